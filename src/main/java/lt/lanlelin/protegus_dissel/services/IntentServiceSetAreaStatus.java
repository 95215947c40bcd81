/*
 * Asks the server to change an area's status using a PIN and reports the result as a local
 * broadcast. The request carries the area ID, area_pin and icon_number from the intent. As in the
 * get-switch service, transport failures (connection_error) are handled apart from response
 * handling. The caller's step is echoed on each broadcast. A refused change that lists failed
 * zones is reported as area_failed_zones instead of a plain error.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.AreaStatusChangeResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetAreaStatus extends IntentService {
    public IntentServiceSetAreaStatus() {
        super("IntentServiceSetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(workIntent == null) {
            return;
        }
        String iconNumber = workIntent.getStringExtra("icon_number");
        String shortcutId = workIntent.getStringExtra("shortcut_id");
        Integer widgetId = workIntent.getIntExtra("widget_id", 0);
        // The area ID comes from the "item_id" extra, defaults to 0 and is sent as text, so 7
        // becomes "7".
        int areaId = workIntent.getIntExtra("item_id", 0);
        String areaPin = workIntent.getStringExtra("area_pin");
        String step = workIntent.getStringExtra("step");

        Call<AreaStatusChangeResult> call = ApiClient
                .getRequestService()
                .setAreaStatus(Integer.toString(areaId), areaPin, iconNumber);

        // Remains null if execute throws, which makes the check after the catch stop once the
        // connection-error broadcast has gone out.
        Response<AreaStatusChangeResult> response = null;

        try {
            response = call.execute();

        } catch (Exception e) {
            if (e.getMessage() != null) {
                logMessage(e.getMessage());
            }

            Intent connectionErrorIntent =
                    new Intent("lt.protegus.BROADCAST")
                            .putExtra("widget_id", widgetId)
                            .putExtra("shortcut_id", shortcutId)
                            .putExtra("step", step)
                            .putExtra("connection_error", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(connectionErrorIntent);
        }

        if (response == null) {
            return;
        }

        try {

            if (response.isSuccess()) {

                AreaStatusChangeResult areaStatusChangeResult = response.body();

                if (areaStatusChangeResult.isSuccess()) {
                    logMessage("success");
                    // The success broadcast carries only the step, not the widget or shortcut IDs.
                    Intent sendIntent = new Intent("lt.protegus.BROADCAST");
                    sendIntent.putExtra("step", step);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
                } else {
                    // The failed-zone list is compared as text with "[]". For example "[3,5]"
                    // sends area_failed_zones with that text, while "[]" falls through to the
                    // plain error broadcast.
                    if (!areaStatusChangeResult.getFailedZones().contentEquals("[]")) {
                        // do not log this incident.
                        Intent failedZonesIntent =
                                new Intent("lt.protegus.BROADCAST")
                                        .putExtra("step", step)
                                        .putExtra("area_failed_zones", areaStatusChangeResult.getFailedZones());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(failedZonesIntent);
                    } else {
                        logMessage("Failed to change Area status. " + areaStatusChangeResult.getError());
                        Intent errorIntent = new Intent("lt.protegus.BROADCAST");
                        errorIntent.putExtra("error", areaStatusChangeResult.getError());
                        errorIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
                    }
                }
            } else {
                // Unlike the body-level outcomes, HTTP failures also carry widget_id and
                // shortcut_id alongside the step.
                Intent requestErrorIntent =
                        new Intent("lt.protegus.BROADCAST")
                                .putExtra("widget_id", widgetId)
                                .putExtra("shortcut_id", shortcutId)
                                .putExtra("step", step)
                                .putExtra("request_error", Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(requestErrorIntent);
                logMessage("Request failed");

            }
        } catch (Exception e) {
            // Exceptions while reading the response are only logged, and no broadcast is sent for
            // them.
            if (e.getMessage() != null) {
                logMessage(e.getMessage());
            }
        }
    }

    private void logMessage(String message) {
    }
}
