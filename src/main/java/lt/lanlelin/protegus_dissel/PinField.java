package lt.lanlelin.protegus_dissel;

import app.shortcuts.PinEntryListener;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class PinField extends EditText {
    private PinEntryListener backListener;

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Back released while the keyboard is up hands the current text to the listener as a submitted
     * PIN. The event then goes on to the normal pre-IME handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction()== KeyEvent.ACTION_UP){
            if(backListener != null) {
                backListener.onPinSubmitted(this, getText().toString());
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(PinEntryListener listener) {
        backListener = listener;
    }
}
