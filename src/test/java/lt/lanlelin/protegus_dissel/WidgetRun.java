package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import app.network.ApiClient;
import app.shortcuts.ShortcutHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Widgets, launcher shortcuts and action screens as Android drives them: the host gives a widget
 * id and opens the configure screen, a tap on the widget or a shortcut starts its intent.
 */
public abstract class WidgetRun extends AppRun {

    protected final AppWidgetManager widgets = AppWidgetManager.getInstance(context);

    /** The configure screen as the host opens it for the new widget id. */
    protected <T extends Activity> T configure(Class<T> screen, int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The row of the configure list that names the item, or null. */
    protected static View row(Activity screen, String name) {
        ViewGroup list = screen.findViewById(screen instanceof AreaWidgetConfigureActivity ? R.id.buttonHolder : R.id.centerContainer);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (names(list.getChildAt(i), name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean names(View view, String name) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (names(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return view instanceof TextView && name.contentEquals(((TextView) view).getText());
    }

    /** Places a widget of the provider showing the named item: configure, list, choose, Add. */
    protected int addWidget(Class<? extends AppWidgetProvider> provider, String name) throws Exception {
        boolean area = provider == AreaWidget.class;
        int id = shadowOf(widgets).createWidget(provider, area ? R.layout.area_widget : R.layout.switch_widget);
        Activity screen = area ? configure(AreaWidgetConfigureActivity.class, id) : configure(SwitchWidgetConfigureActivity.class, id);
        assertEquals(1, runStartedServices());
        row(screen, name).performClick();
        screen.findViewById(area ? R.id.confirm_widget : R.id.btn_add_widget).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return id;
    }

    /** Deletes the widget as the host does: ACTION_APPWIDGET_DELETED to its provider. */
    protected void deleteWidget(Class<? extends AppWidgetProvider> provider, int id) {
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        idle();
    }

    /** The widget's view as the host draws it. */
    protected View widget(int id, int child) {
        return shadowOf(widgets).getViewFor(id).findViewById(child);
    }

    /** Taps the view and returns the intent it started. */
    protected Intent tap(View view) {
        view.performClick();
        return shadowOf((Application) context).getNextStartedActivity();
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The launcher shortcut a portal link /shortcut/add?query creates, its status refresh run. */
    protected ShortcutInfo shortcut(String query) throws Exception {
        String id = new ShortcutHelper(context).createShortcutFromUri(ApiClient.SERVER_URL + "shortcut/add?" + query).getShortcutId();
        runStartedServices();
        return shortcutInfo(id);
    }

    protected ShortcutInfo shortcutInfo(String id) {
        for (ShortcutInfo shortcut : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (shortcut.getId().equals(id)) {
                return shortcut;
            }
        }
        throw new AssertionError("no shortcut " + id);
    }

    /** Types the PIN and presses Done, as the keyboard would. */
    protected static void enterPin(Activity screen, String pin) {
        PinField field = screen.findViewById(R.id.areaActionActivityPinField);
        field.setText(pin);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    protected static int drawable(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Whether the image view shows the bitmap of the drawable resource (RemoteViews carry bitmaps). */
    protected boolean showsBitmap(View view, int drawable) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(context.getResources(), drawable));
    }

    /** The stand-in's item of the list ("areas" or "outputs") whose key has the value. */
    protected static JSONObject item(String list, String key, int value) throws Exception {
        JSONArray items = state().getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optInt(key) == value) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + key + " " + value);
    }
}
