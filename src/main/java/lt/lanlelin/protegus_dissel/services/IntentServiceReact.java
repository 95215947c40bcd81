/*
 * Sends a react request for one area of a system and reports the result as a local broadcast. The
 * caller's "step" extra is echoed on every broadcast, so a receiver can tie the reply to the step
 * it started. Success carries only the step. A server refusal adds its error text, an HTTP failure
 * adds the status code as request_error, and any exception adds the fixed error "App error".
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ReactResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceReact extends IntentService {
    public IntentServiceReact() {
        super("IntentServiceReact");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }
        // Both IDs default to 0 when the extra is absent and are sent to the server unchanged.
        int systemId = workIntent.getIntExtra("system_id", 0);
        int areaId = workIntent.getIntExtra("area_id", 0);
        String step = workIntent.getStringExtra("step");

        Call<ReactResult> call = ApiClient
                .getRequestService()
                .react(systemId, areaId);

        try {
            Response<ReactResult> response = call.execute();
            if (response.isSuccess()) {
                ReactResult result = response.body();
                // The body's own success flag is separate from HTTP success; a 2xx response can
                // still carry a refusal with error text.
                if (result.isSuccess()) {
                    Intent intent = new Intent("lt.protegus.BROADCAST");
                    intent.putExtra("step", step);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    logMessage("Failed react. " + result.getError());
                    Intent intent = new Intent("lt.protegus.BROADCAST");
                    intent.putExtra("error", result.getError());
                    intent.putExtra("step", step);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } else {
                Intent intent =
                        new Intent("lt.protegus.BROADCAST")
                                .putExtra("step", step)
                                .putExtra("request_error", Integer.toString(response.code()));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // The check avoids logging the literal text "null" for exceptions that have no
            // message.
            if (e.getMessage() != null) {
                logMessage("Failed to react. " + e.getMessage());
            }
            // Exceptions from the request and from reading the body both end here, and receivers
            // get the fixed text "App error" rather than the exception message.
            Intent intent = new Intent("lt.protegus.BROADCAST");
            intent.putExtra("error", "App error");
            intent.putExtra("step", step);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void logMessage(String message) {
    }
}
