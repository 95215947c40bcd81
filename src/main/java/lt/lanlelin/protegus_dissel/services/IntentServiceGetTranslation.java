/*
 * Downloads translated UI strings for a fixed list of keys as a one-time WorkManager job and
 * stores them in app preferences. enqueue schedules a run, and doWork calls fetchTranslations.
 * fetchTranslations requests all keys in one call, parses the returned translations text as a JSON
 * object and saves each value under its translation key. doWork reports success whatever the
 * request outcome, so WorkManager does not retry it, and failures are only logged.
 */
package lt.lanlelin.protegus_dissel.services;

import app.shortcuts.AppPreferences;

import app.network.ApiClient;

import app.util.AppUtils;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.TranslationResult;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetTranslation extends Worker {

    public IntentServiceGetTranslation(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Each call enqueues a new independent request with no uniqueness constraint, so calling it
     * twice runs the download twice.
     */
    public static void enqueue(Context context) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(IntentServiceGetTranslation.class)
                .build();
        WorkManager.getInstance(context).enqueue(workRequest);
    }

    private void fetchTranslations() {
        AppUtils.logIfEnabled(false, "ISGetTranslations", "Gaunami vertimai...");

        // The same array is sent to the server and used to read the response, so adding a key here
        // both requests it and stores it.
        String[] keysToFetch = new String[] {
                "mobileapp.errors.noConnection",
                "general.download.started",
                "general.download.finished",
                "mobileapp.errors.shortcutNotAvailable",
                "mobileapp.statuses.loadingSwitches",
                "mobileapp.titles.switchWidgetConfigurationHeader",
                "mobileapp.buttons.addWidget",
                "mobileapp.errors.switchListFailed",
                "mobileapp.buttons.logIn",
                "mobileapp.errors.notLoggedIn",
                "mobileapp.statuses.noSwitchesFound",
                "mobileapp.errors.connectionErrorTryAgain",
                "mobileapp.titles.clickToExit",
                "mobileapp.errors.pinTooShort",
                "mobileapp.statuses.loadingAreas",
                "mobileapp.statuses.noAreasFound",
                "mobileapp.titles.areaWidgetConfigurationHeader",
                "mobileapp.errors.areaListFailed",
                "systems.notifications.reactMessage",
                "mobileapp.errors.requestError",
                "systems.titles.bypassZones",
                "mobileapp.errors.areaPgmDisabled",
                "mobileapp.errors.areaPgmUnbound"
        };

        Call<TranslationResult> call = ApiClient
                .getRequestService()
                .getMultiTranslations(keysToFetch);

        try {
            // The blocking execute is acceptable because Worker.doWork runs on a background
            // thread.
            Response<TranslationResult> response = call.execute();
            if (response.isSuccess()) {
                TranslationResult translationResult = response.body();
                if (translationResult.isSuccess()) {
                    // getTranslations supplies JSON text that is parsed into an object keyed by
                    // translation key.
                    JSONObject translations = new JSONObject(translationResult.getTranslations());
                    for (String key : keysToFetch) {
                        // getString throws when a key is absent from the response, which jumps to
                        // the catch and skips the remaining keys; keys saved before that point
                        // stay saved.
                        String translated = translations.getString(key);
                        AppPreferences.getInstance().saveStringIfNotEmpty(key, translated);
                    }
                } else {
                    AppUtils.logIfEnabled(false, "ISGetTranslations", "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.");
                }
            } else {
                AppUtils.logIfEnabled(false, "ISGetTranslations", "Nepavyko gauti vertimu: " + response.errorBody().toString());
            }
        } catch (Exception error) {
            AppUtils.logIfEnabled(false, "ISGetTranslations", error.toString());
        }
        AppUtils.logIfEnabled(false, "ISGetTranslations", "Baigta");
    }

    @Override
    public Result doWork() {
        fetchTranslations();
        // Success is returned even after a failed download, so a later enqueue is the only way to
        // try again.
        return Result.success();
    }


}
