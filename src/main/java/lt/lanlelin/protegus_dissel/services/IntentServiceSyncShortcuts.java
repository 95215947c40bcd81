/*
 * Reconciles the app's recorded shortcut IDs with the server and removes the shortcuts the server
 * reports as deletable. syncShortcuts reads the "shortcuts-to-sync" string set from the
 * SwitchWidget shared preferences and sends it with the device's ANDROID_ID. It then removes each
 * returned deletable ID through ShortcutHelper. The work runs as a one-time WorkManager job whose
 * doWork reports success regardless. Non-2xx responses and server refusals lead to no removals.
 */
package lt.lanlelin.protegus_dissel.services;

import app.shortcuts.ShortcutHelper;

import app.network.ApiClient;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Set;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SynchronizeShortcutsResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSyncShortcuts extends Worker {

    public IntentServiceSyncShortcuts(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(IntentServiceSyncShortcuts.class)
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    @Override
    public Result doWork() {
        syncShortcuts();
        return Result.success();
    }

    protected void syncShortcuts() {

        Context context = getApplicationContext();
        SharedPreferences widgetPreferences = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
        // Returns null when the set was never stored, which is treated below as an empty list.
        Set<String> shortcutIds = widgetPreferences.getStringSet("shortcuts-to-sync", null);

        // The array matches the set size, for example 3 IDs give length 3, and a missing set gives
        // length 0, which is still sent.
        String[] shortcutsToSync = new String[shortcutIds == null ? 0 : shortcutIds.size()];
        if (shortcutIds != null) {
            // Because the array already has the exact size, toArray fills it in place rather than
            // allocating a new one.
            shortcutIds.toArray(shortcutsToSync);
        }

        String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Call<SynchronizeShortcutsResult> call = ApiClient.getRequestService().synchronizeShortcuts(shortcutsToSync, deviceId);

        try {
            Response<SynchronizeShortcutsResult> response = call.execute();
            if (response.isSuccess()) {

                logMessage("Synchronization successful on the backend.");

                SynchronizeShortcutsResult ssResult = response.body();

                if (ssResult.isSuccess()) {

                    logMessage("Is a success");

                    // Only the IDs the server returns are removed; shortcuts absent from this list
                    // are left as they are.
                    String[] shortcutsToDelete = ssResult.getDeletable();

                    for (String id : shortcutsToDelete) {
                        new ShortcutHelper(getApplicationContext()).removeShortcutById(id);
                    }

                } else {
                    logMessage("Is a failure");
                }

            }
        } catch (Exception e) {

            // The message check keeps a null message from being logged and substitutes a fixed
            // text instead.
            if (e.getMessage() != null) {
                logMessage(e.getMessage());
            } else {
                logMessage("Nepavyko sinchronizuoti shortcutu. Klaidos tekstas negautas.");
            }
        }

    }

    private void logMessage(String message) {
    }
}
