/*
 * Keeps the push-notification token in step with the server as a one-shot WorkManager job. The job
 * reads an action string from shared preferences and does one of three things: refresh the stored
 * token, send the stored token, or both. AppPreferences holds the shared state: the current
 * registration id, the previous ("old") id, and a flag saying whether the token was sent.
 * refreshToken clears the sent flag and moves the current id into the old slot before it stores
 * the new one.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.UpdatePushTokenResult;

import app.network.ApiClient;
import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Worker that registers or re-sends the push token, depending on the "gcm-actions" value in the
 * "lt.lanlelin.protegus.SwitchWidget" preferences.
 */
public class IntentServiceGCMRegistration extends Worker {

    public IntentServiceGCMRegistration(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    private void log(String message) { }

    /**
     * Schedules one run of this worker with no constraints and no input data.
     */
    public static void enqueue(Context context)
    {
        WorkRequest request = new OneTimeWorkRequest.Builder(IntentServiceGCMRegistration.class)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Order matters here. The sent flag is cleared and the current id is copied to the old slot
     * first, and only then is the new id written. This lets sendToken pair the new token with the
     * one it replaces.
     */
    private void refreshToken(boolean sendToken)
    {
        String token = "";
        AppPreferences.getInstance().setGcmTokenSent(false);
        persistToken();
        try
        {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
            String receivedToken = prefs.getString("new-token-received", "");


            // Fall back to the stored token when no new one was received
            if (receivedToken.isEmpty())
            {
                receivedToken = AppPreferences.getInstance().getDeviceRegistrationId();
            }

            log("GCM Registration Token: " + receivedToken);

            // The token is sent to the server only when the caller asked for it and the app is
            // currently visible. Otherwise it is only stored.
            if (sendToken && AppContext.getInstance().getAppVisible()) {
                sendToken(receivedToken);
            }

            token = receivedToken;
        }
        catch (Exception e)
        {
            log("Failed to complete token refresh " + e.getCause());
        }
        // This runs even after a caught failure. In that case the stored id becomes the empty
        // string that token started as.
        AppPreferences.getInstance().setDeviceRegistrationId(token);
    }

    private void sendToken(String token)
    {
        try
        {
            log("Send FCM token [Param1:" + AppPreferences.getInstance().getDeviceRegistrationId() + "] " +
                    "[Param2:" + token + "]");

            // The new token is sent together with the previously stored old id.
            Call<UpdatePushTokenResult> call = ApiClient.getRequestService().updatePushToken(token, AppPreferences.getInstance().getOldDeviceRegistrationId());

            Response<UpdatePushTokenResult> response = call.execute();
            if (response.isSuccess())
            {
                UpdatePushTokenResult result = response.body();
                if (result != null)
                {
                    log("status " + result.isSuccess());
                    if (result.isSuccess())
                    {
                        // Only a confirmed server success marks the token as sent and makes it the
                        // new old id. Failures leave the sent flag false.
                        AppPreferences.getInstance().setGcmTokenSent(true);
                        AppPreferences.getInstance().setOldDeviceRegistrationId(token);
                    }
                }

            } else {
                AppUtils.logIfEnabled(false, "GCMRegistration", response.errorBody().toString());
            }
        }
        catch (Exception e) {
            log(e.toString());
        }
    }

    private void persistToken()
    {
        String currentGcmToken = AppPreferences.getInstance().getDeviceRegistrationId();
        // An empty current id is skipped, so a blank value never overwrites the old id.
        if (!currentGcmToken.isEmpty())
        {
            AppPreferences.getInstance().setOldDeviceRegistrationId(currentGcmToken);
        }
    }

    @NonNull
    @Override
    public Result doWork() {

        handleGcmAction();


        // The job reports success even when the action failed, so WorkManager never retries it.
        return Result.success();
    }

    protected void handleGcmAction(){
        log("Service GCM register started...");

        try {

            SharedPreferences clientData = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
            String gcmAction = clientData.getString("gcm-actions", "");
            // With no pending action in preferences, the worker does nothing.
            if (gcmAction.isEmpty())
            {
                return;
            }

            switch (gcmAction)
            {
                case "action_register_to_gcm":
                    refreshToken(false);
                    break;

                // Sends the stored id as it is, without reading "new-token-received". An
                // unrecognised action matches no case and is ignored.
                case "action_send_token":
                    String token = AppPreferences.getInstance().getDeviceRegistrationId();
                    sendToken(token);
                    break;

                case "action_register_to_gcm_and_send_token":
                    refreshToken(true);
                    break;
            }
        }
        catch (Exception e)
        {
            if (e.getMessage() != null)
            {
                log(e.getMessage());
            }
            else
            {
                log("Nepavyko atlikti veiksmo su GCM tokenu ir nebuvo klaidos teksto.");
            }
        }
    }

}
