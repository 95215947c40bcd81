/*
 * Fetches the current state of one switch for a pinned shortcut or widget and reports the outcome
 * as a local broadcast with the "lt.protegus.BROADCAST" action. onHandleIntent runs on the
 * IntentService worker thread. It parses the shortcut ID, executes the status request
 * synchronously and, on success, refreshes the pinned shortcut only when no widget ID was given.
 * Connection failures, HTTP errors, server-reported errors and received statuses each go out as a
 * broadcast carrying widget_id and shortcut_id, so receivers can match the reply to the item that
 * asked for it.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.shortcuts.ShortcutHelper;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchStatus extends IntentService {

    /**
     * The string passed to super names the worker thread that IntentService creates for
     * onHandleIntent.
     */
    public IntentServiceGetSwitchStatus() {
        super("IntentServiceGetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Returns early so the extra reads below never run against a null intent.
        if (workIntent == null) {
            return;
        }

        String shortcutId = workIntent.getStringExtra("shortcut_id");
        // An absent widget_id becomes 0, and 0 is later read as "no widget", meaning the request
        // came from a shortcut.
        Integer widgetId = workIntent.getIntExtra("widget_id", 0);

        // only switch shortcuts are handled here
        String[] parts = shortcutId.split("\\|");
        String switchId;
        // Only IDs with exactly three "|"-separated parts are checked: the first part is the
        // switch ID, the second the item type. Any other shape is queried with switch ID "0". For
        // example, "12|switch|5" queries switch "12".
        if (parts.length == 3) {
            switchId = parts[0];
            String itemType = parts[1];
            // The comparison is exact, so an ID whose middle part is any other item type ends here
            // with no request and no broadcast.
            if (!itemType.contentEquals("switch")) {
                return;
            }
        } else {
            switchId = "0";
        }

        logMessage("Getting current status of switch " + shortcutId);

        Call<SwitchStatusResult> call = ApiClient
                .getRequestService()
                .getSwitchStatus(switchId);

        // Stays null when execute throws, so the check after the catch stops processing once the
        // connection-error broadcast is sent.
        Response<SwitchStatusResult> response = null;

        try {
            // execute is Retrofit's blocking call, which is acceptable here because onHandleIntent
            // runs off the main thread.
            response = call.execute();
        } catch (Exception e) {
            logMessage(e.getMessage());
            Intent connectionErrorIntent =
                    new Intent("lt.protegus.BROADCAST")
                            .putExtra("widget_id", widgetId)
                            .putExtra("shortcut_id", shortcutId)
                            .putExtra("connection_error", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(connectionErrorIntent);
        }

        if (response == null) {
            return;
        }

        try {

            // isSuccess reflects the HTTP status only; the server's own success flag in the body
            // is checked separately below.
            if (response.isSuccess()) {

                logMessage("Status received, updating icon.");

                SwitchStatusResult switchStatusResult = response.body();

                if (switchStatusResult.isSuccess()) {

                    boolean isOn = switchStatusResult.isOn();
                    boolean isEnabled = switchStatusResult.isEnabled();
                    String name = switchStatusResult.getName();
                    String iconNumber = switchStatusResult.getIcon();
                    Integer pgmId = switchStatusResult.getPgm_id();
                    Integer systemId = switchStatusResult.getSystem_id();

                    // Only shortcut requests (widget ID 0) update the pinned shortcut directly;
                    // widgets rely on the broadcast alone.
                    if (widgetId == 0) {
                        new ShortcutHelper(getApplicationContext()).updateShortcut(shortcutId, isOn, isEnabled, name, iconNumber, "switch", pgmId);
                    }

                    // widget_type is always 0 here, whereas the set-switch service forwards the
                    // caller's widget_type.
                    Intent sendIntent =
                            new Intent("lt.protegus.BROADCAST")
                                    .putExtra("icon_number", iconNumber)
                                    .putExtra("is_on", isOn)
                                    .putExtra("enabled", isEnabled)
                                    .putExtra("pgm_id", pgmId)
                                    .putExtra("system_id", systemId)
                                    .putExtra("widget_id", widgetId)
                                    .putExtra("shortcut_id", shortcutId)
                                    .putExtra("widget_type", 0)
                                    ;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);

                } else {

                    Intent errorIntent =
                            new Intent("lt.protegus.BROADCAST")
                                    .putExtra("widget_id", widgetId)
                                    .putExtra("shortcut_id", shortcutId)
                                    .putExtra("error", switchStatusResult.getError());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                }

            } else {

                // The HTTP status travels as text, for example a 500 response gives request_error
                // "500".
                Intent requestErrorIntent =
                        new Intent("lt.protegus.BROADCAST")
                                .putExtra("widget_id", widgetId)
                                .putExtra("shortcut_id", shortcutId)
                                .putExtra("request_error", Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(requestErrorIntent);
            }

        } catch (Exception e) {

            // Exceptions raised while reading the body or building broadcasts end here and produce
            // no further broadcast.
            logMessage(e.getMessage());

        }
    }

    private void logMessage(String message) {
    }
}
