/*
 * Registers this device's ID with the server as a one-time WorkManager job. sendDeviceId reads
 * Settings.Secure.ANDROID_ID and builds two "name:value" parameters describing shortcut support
 * and device type. It then executes the request synchronously on the worker thread. When the
 * server accepts the ID, it calls setMainOpen(true) on the AppContext instance if one exists.
 * doWork reports success regardless of the outcome, so WorkManager does not retry.
 */
package lt.lanlelin.protegus_dissel.services;

import app.network.ApiClient;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetIdResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetId extends Worker {

    public IntentServiceSetId(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        sendDeviceId();
        return Result.success();
    }

    /**
     * Each call enqueues a separate one-time run with no uniqueness constraint.
     */
    public static void enqueue(Context context) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(IntentServiceSetId.class)
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    protected void sendDeviceId() {
        logMessage("Siunciamas irenginio ID...");
        // ANDROID_ID is the platform's per-device identifier read from secure settings.
        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        logMessage("ID yra : " + deviceId);

        // Sized for exactly the two parameters filled in below.
        String[] extraParams = new String[2];

        // App shortcuts through ShortcutManager exist from API 25 (N_MR1), so the flag reports
        // whether this device can use them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            extraParams[0] = "shortcuts_supported:yes";
        } else {
            extraParams[0] = "shortcuts_supported:no";
        }

        extraParams[1] = "device_type:android";

        Call<SetIdResult> call = ApiClient.getRequestService().setDeviceId(deviceId, extraParams);

        try {
            Response<SetIdResult> response = call.execute();
            if (response.isSuccess()) {
                // HTTP success alone is not enough; the body's own success flag decides whether
                // the ID was accepted.
                if (response.body().isSuccess()) {
                    // The null check means the flag is set only when an AppContext instance
                    // already exists.
                    if (AppContext.getInstance() != null) {
                        AppContext.getInstance().setMainOpen(true);
                    }
                    logMessage("Irenginio ID sekmingai nusiustas.");
                } else {
                    logMessage("Irenginio ID nebuvo priimtas.");
                }
            } else {
                logMessage("Nepavyko nusiusti irenginio ID. Nepavyko uzklausa.");
            }
        } catch (Exception e) {
            if (e.getMessage() == null) {
                logMessage("Nepavyko nusiusti irenginio ID. Klaidos teksto nera.");
            } else {
                logMessage("Nepavyko nusiusti irenginio ID: " + e.getMessage());
            }
        }
    }

    private void logMessage(String message) {
    }
}
