/*
 * Performs a one-shot toggle of a switch or PGM output for a home-screen shortcut or widget. The
 * launch intent picks a status-query service. The local broadcast receiver then steps through a
 * small state machine. The first reply gives the fresh on/off state, which is inverted and sent to
 * the set service. The second reply updates the icon and the shortcut or widget, then closes the
 * screen after a second. An error extra at either step shows a toast, resets the state and closes
 * the screen after two seconds.
 */
package lt.lanlelin.protegus_dissel.activities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.shortcuts.ShortcutHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.SwitchWidget;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceSetSwitchStatus;

public class SwitchActionActivity extends Activity {
    /**
     * Tracks which service reply the receiver expects next; updateFromIntent and the receiver both
     * read and change it.
     */
    private enum ActionState
    {
        None,
        GetPrimaryStatus,
        SendNewStatus,
        GetSecondaryStatus
    }

    private ActionState status = ActionState.None;
    /**
     * Kept so that the delayed finish callbacks can close this screen.
     */
    private Activity activity = null;
    private StatusReceiver serviceReceiver = null;

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (action == null)
                return;

            if (!action.contentEquals("lt.protegus.BROADCAST"))
                return;

            // Replies that arrive after an error reset or after completion are dropped here, so a
            // late or repeated broadcast cannot start a second toggle.
            if (status == ActionState.None)
                return;

            if (status == ActionState.GetPrimaryStatus)
            {
                // Errors are checked in a fixed order: error, then connection_error, then
                // request_error. An intent carrying several shows only the first. The
                // request_error text is appended to a localized prefix after a space.
                if (broadcastIntent.hasExtra("error")) {
                    showErrorAndReset(broadcastIntent.getStringExtra("error"));
                    return;
                }
                else if (broadcastIntent.hasExtra("connection_error")) {
                    showErrorAndReset(AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                else if (broadcastIntent.hasExtra("request_error")) {
                    showErrorAndReset(AppPreferences.getInstance().getStringValue("mobileapp.errors.requestError") + " " + broadcastIntent.getStringExtra("request_error"));
                    return;
                }

                // The state advances before the set request goes out, so the next broadcast is
                // read as the set result.
                status = ActionState.SendNewStatus;

                String shortcutId = broadcastIntent.getStringExtra("shortcut_id");
                String iconNumber = broadcastIntent.getStringExtra("icon_number");
                boolean isOn = broadcastIntent.getBooleanExtra("is_on", false);
                // Missing ids default to 0.
                Integer pgmId = broadcastIntent.getIntExtra("pgm_id", 0);
                Integer systemId = broadcastIntent.getIntExtra("system_id", 0);
                Integer widgetId = broadcastIntent.getIntExtra("widget_id", 0);
                int widgetType = broadcastIntent.getIntExtra("widget_type", 0);

                ImageView imageView = findViewById(R.id.img_status);

                // Shows the state the query just returned before toggling. Below Android M, the
                // image set in updateFromIntent stays.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ShortcutHelper shortcutHelper = new ShortcutHelper(getApplicationContext());
                    Icon newIcon = shortcutHelper.getSwitchIcon(iconNumber, isOn);
                    imageView.setImageIcon(newIcon);
                }

                Intent intentToSend = new Intent(getApplicationContext(), IntentServiceSetSwitchStatus.class);
                intentToSend.setAction("set");
                // Sends the inverse of the reported state; for example, is_on true from the query
                // asks the set service to turn the output off.
                intentToSend.putExtra("is_on", !isOn);
                intentToSend.putExtra("pgm_id", pgmId);
                intentToSend.putExtra("system_id", systemId);
                intentToSend.putExtra("shortcut_id", shortcutId);
                intentToSend.putExtra("widget_id", widgetId);
                intentToSend.putExtra("widget_type", widgetType);

                getApplicationContext().startService(intentToSend);


            }
            else if (status == ActionState.SendNewStatus)
            {
                // Cleared first, so no later broadcast is processed whatever this reply contains.
                status = ActionState.None;

                ProgressBar progress = findViewById(R.id.progress);
                progress.setVisibility(View.INVISIBLE);

                if (broadcastIntent.hasExtra("error")) {
                    showErrorAndReset(broadcastIntent.getStringExtra("error"));
                    return;
                }
                else if (broadcastIntent.hasExtra("connection_error")) {
                    showErrorAndReset(AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionErrorTryAgain"));
                    return;
                }
                else if (broadcastIntent.hasExtra("request_error")) {
                    showErrorAndReset(AppPreferences.getInstance().getStringValue("mobileapp.errors.requestError") + " " + broadcastIntent.getStringExtra("request_error"));
                    return;
                }

                String shortcutId = broadcastIntent.getStringExtra("shortcut_id");
                // Here icon_number is read as an int, while the first reply's handler reads it as
                // a string. It is turned back into a string for ShortcutHelper.
                int iconNumber = broadcastIntent.getIntExtra("icon_number", 0);
                boolean isOn = broadcastIntent.getBooleanExtra("is_on", false);
                boolean isEnabled = broadcastIntent.getBooleanExtra("enabled", false);

                int widgetId = broadcastIntent.getIntExtra("widget_id", 0);
                int pgmId = broadcastIntent.getIntExtra("pgm_id", 0);
                int widgetType = broadcastIntent.getIntExtra("widget_type", 0);

                ImageView imageView = findViewById(R.id.img_status);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    ShortcutHelper shortcutHelper = new ShortcutHelper(getApplicationContext());
                    Icon newIcon = shortcutHelper.getSwitchIcon(Integer.toString(iconNumber), isOn);
                    imageView.setImageIcon(newIcon);
                }

                // A widget id of 0 means the action came from a shortcut. That shortcut is updated
                // with type pgm for widget type 1 and switch for any other type. A nonzero id
                // updates that home-screen widget instead.
                if (widgetId == 0) {
                    String type;
                    if (widgetType == 1)
                        type = "pgm";
                    else
                        type = "switch";

                    ShortcutHelper shortcutHelper = new ShortcutHelper(getApplicationContext());
                    shortcutHelper.updateShortcut(shortcutId, isOn, isEnabled, null, Integer.toString(iconNumber), type, pgmId);

                }
                else {
                    SwitchWidget.updateWidgetState(getApplicationContext(), widgetId, isOn, iconNumber);
                }

                // The one-second delay leaves the new icon visible before the screen closes.
                new Handler().postDelayed(() -> {
                    activity.finish();
                }, 1000);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_action);

        activity = this;

        // Registered before updateFromIntent starts the first service, so that service's reply has
        // a receiver waiting for it.
        IntentFilter updateFilter = new IntentFilter("lt.protegus.BROADCAST");
        serviceReceiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, updateFilter);

        updateFromIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // A screen left before its answer must not go on to send the new state.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    private void updateFromIntent(Intent intent) {

        String iconNumber = intent.getStringExtra("icon_number");
        String shortcutId = intent.getStringExtra("shortcut_id");
        boolean isOn = intent.getBooleanExtra("is_on", false);
        Integer widgetId = intent.getIntExtra("widget_id",0);
        // The PGM id arrives here as item_id, not pgm_id, and defaults to 0.
        Integer pgmId = intent.getIntExtra("item_id", 0);
        int widgetType = intent.getIntExtra("widget_type", 0);

        ImageView imageView = findViewById(R.id.img_status);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ShortcutHelper shortcutHelper = new ShortcutHelper(getApplicationContext());
            Icon newIcon = shortcutHelper.getSwitchIcon(iconNumber, isOn);
            imageView.setImageIcon(newIcon);
        } else {
            if (isOn)
                imageView.setImageResource(R.drawable.hook_chk);
            else
                imageView.setImageResource(R.drawable.hook);
        }

        // Set before the query service starts, so its reply is handled as the primary status.
        status = ActionState.GetPrimaryStatus;

        Intent intentToSend = null;
        String shortcut = shortcutId;
        // Type 0 queries a switch and type 1 a PGM. Without a shortcut id, one is built as
        // id|type|0; for example, item_id 12 with type 1 gives 12|pgm|0. Any other type only logs
        // and sends no request, leaving the state at GetPrimaryStatus.
        if (widgetType == 0) {
            intentToSend = new Intent(getApplicationContext(), IntentServiceGetSwitchStatus.class);
            if (shortcut == null)
                shortcut = pgmId + "|switch|0";
        }
        else if (widgetType == 1) {
            intentToSend = new Intent(getApplicationContext(), IntentServiceGetPgmStatus.class);
            if (shortcut == null)
                shortcut = pgmId + "|pgm|0";
        }
        if (intentToSend == null)
        {
            logWarning("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. "+widgetType);
            return;
        }
        intentToSend.setAction("get");
        intentToSend.putExtra("shortcut_id", shortcut);
        intentToSend.putExtra("widget_id", widgetId);
        getApplicationContext().startService(intentToSend);
    }

    private void showErrorAndReset(String text) {
        // Resetting to None makes the receiver ignore anything that arrives during the two seconds
        // before the screen closes.
        status = ActionState.None;

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();

        new Handler().postDelayed(() -> {
            finishActivity();
        }, 2000);
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Both openShortcut and handleWidget restart the query flow with the new extras, replacing
        // whatever step was in progress. Other actions and null actions are ignored.
        if (newIntent != null && newIntent.getAction() != null) {
            if (newIntent.getAction().equals("openShortcut")) {
                //Extract the string extra out of the intent
                updateFromIntent(newIntent);
            }
            else if (newIntent.getAction().equals("handleWidget")) {
                updateFromIntent(newIntent);
            }
        }
    }

    private void finishActivity() {

        activity.finish();
    }

    private static void logWarning(String value) {
    }
}
