/*
 * Turns a PGM output on or off and reports its new state as a local broadcast. The intent supplies
 * pgm_id, system_id and the wanted is_on, and the request sends the system ID as text and the
 * state as 1 or 0. On success, the returned pgm object is written back to JSON with Gson and read
 * with org.json to extract on, icon_number and enabled. Those values are broadcast with the
 * caller's IDs and widget_type. Connection failures, HTTP errors and server refusals each get
 * their own broadcast.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import com.google.gson.Gson;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetSwitchStatusResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetSwitchStatus extends IntentService {
    public IntentServiceSetSwitchStatus() {
        super("IntentServiceSetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        String shortcutId = workIntent.getStringExtra("shortcut_id");
        boolean isOn = workIntent.getBooleanExtra("is_on", false);
        Integer pgmId = workIntent.getIntExtra("pgm_id", 0);
        Integer systemId = workIntent.getIntExtra("system_id", 0);
        Integer widgetId = workIntent.getIntExtra("widget_id", 0);
        // Forwarded unchanged to receivers, defaulting to 0 when absent.
        int widgetType = workIntent.getIntExtra("widget_type", 0);

        // For example system 42 with is_on true sends "42" and state 1.
        String controlSystemStringId = systemId.toString();
        Call<SetSwitchStatusResult> call = ApiClient
                .getRequestService()
                .setSwitchStatus(controlSystemStringId, pgmId, isOn ? 1 : 0);

        Response<SetSwitchStatusResult> response = null;

        try {
            // Leaves response null when it throws, so the check after the catch stops once the
            // connection-error broadcast is sent.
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
            if (response.isSuccess()) {
                SetSwitchStatusResult switchStatusResult = response.body();
                if (switchStatusResult.isSuccess()) {
                    logMessage("success");
                    Object pgmObject = switchStatusResult.getPgm();

                    // getPgm returns an untyped Object, so it is turned into JSON text and parsed
                    // to read fields by name; getInt throws if any of the three fields is missing,
                    // which ends in the catch with no broadcast.
                    Gson serializer = new Gson();
                    String pgmString = serializer.toJson(pgmObject);
                    JSONObject json = new JSONObject(pgmString);

                    // on and enabled are compared with 1 below, so any other value, such as 0 or
                    // 2, is broadcast as false.
                    int is_on = json.getInt("on");
                    // icon_number goes out as an int extra here, while the get-switch service
                    // sends it as a string, so receivers must read it with the matching getter.
                    Integer icon_number = json.getInt("icon_number");
                    int enabled = json.getInt("enabled");

                    Intent sendIntent = new Intent("lt.protegus.BROADCAST")
                            .putExtra("icon_number", icon_number)
                            .putExtra("is_on", is_on == 1)
                            .putExtra("enabled", enabled == 1)
                            .putExtra("pgm_id", pgmId)
                            .putExtra("system_id", systemId)
                            .putExtra("shortcut_id", shortcutId)
                            .putExtra("widget_id", widgetId)
                            .putExtra("widget_type", widgetType)
                            ;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);

                } else {

                    logMessage("Failed to change PGM status. " + switchStatusResult.getError());
                    Intent errorIntent =
                            new Intent("lt.protegus.BROADCAST")
                                    .putExtra("pgm_id", pgmId)
                                    .putExtra("system_id", systemId)
                                    .putExtra("shortcut_id", shortcutId)
                                    .putExtra("error", switchStatusResult.getError());

                    // The first entry of the first error group, when there is one, replaces the
                    // server's error text. This broadcast carries no widget_id.
                    if( switchStatusResult.getErrors().length > 0 &&
                            switchStatusResult.getErrors()[0].length > 0) {
                        errorIntent.putExtra("error", switchStatusResult.getErrors()[0][0]);
                    }

                    LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                }
            } else {
                // The HTTP status code travels as text, for example "404".
                Intent requestErrorIntent =
                        new Intent("lt.protegus.BROADCAST")
                                .putExtra("widget_id", widgetId)
                                .putExtra("shortcut_id", shortcutId)
                                .putExtra("request_error", Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(requestErrorIntent);
                logMessage("Request failed");

            }
        } catch(Exception e) {
            // Exceptions while reading the response, including JSON parsing, are only logged.
            logMessage(e.getMessage());
        }
    }

    private void logMessage(String message) {
    }
}
