/*
 * Shows a splash layout, waits a configured delay on a background task, and then opens
 * MainActivity. Any link path taken from the launch intent's data URI is passed along to it. While
 * the delay runs, onCreate may also start push-token registration. This happens when no device
 * registration id is stored and a network is available. It writes an action marker into shared
 * preferences and enqueues the registration service. The path field is filled once in readUriPath
 * and cleared when it is handed to MainActivity.
 */
package lt.lanlelin.protegus_dissel.activities;

import app.shortcuts.AppPreferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import app.util.AppUtils;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;

public class SplashActivity extends Activity {

    private String path;

    private void readUriPath() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            path = data.toString().replace(data.getScheme() + "://", "https://");
            AppUtils.logIfEnabled(false, "SplashActivity", "Path from custom url scheme link "+path);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        readUriPath();

        AppUtils.logIfEnabled(false, "SplashActivity", getIntent().toString());

        // The waiter starts before the registration check, so the early return in the registration
        // branch does not stop MainActivity from opening.
        new WaiterTask().execute();
        if ((AppPreferences.getInstance().getDeviceRegistrationId().equals("")) && AppUtils.isNetworkAvailable()) {
            Context context = getContextOrDefault();

            if (context == null) {
                logError("Nepavyko token registracija, nes nera konteksto.");
                return;
            }

            // Same preferences file that MainActivity uses for its first-launch flag. The action
            // marker is written before the registration service is enqueued.
            SharedPreferences sharedPrefs = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString("gcm-actions", "action_register_to_gcm");
            ed.apply();

            IntentServiceGCMRegistration.enqueue(context);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.logIfEnabled(false, "SplashActivity", "onPause");
    }

    private class WaiterTask extends AsyncTask<Void, Void, Void> {
        protected Void waitForDelay(Void... nothing) {

            try {
                AppUtils.logIfEnabled(false, "SplashActivity", "Launched waiter async task");
                // The delay comes from an integer resource and is used as milliseconds by
                // Thread.sleep. An interruption or any other exception is only logged. The null
                // result still reaches onPostExecute, so the main screen opens, just sooner.
                Thread.sleep(getResources().getInteger(R.integer.MainActivity_delay));
            } catch (Exception e) {
                AppUtils.logIfEnabled(false, "SplashActivity", "waiterAsyncTask interrupted");
            }
            return null;
        }

        protected void onWaitFinished(Void result) {
            AppUtils.logIfEnabled(false, "SplashActivity", "Waiter task completed");

            openMainActivity();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return waitForDelay(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onWaitFinished(result);
        }
    }

    private void logError(String value) {
    }

    /**
     * Falls back from the application context to the app singleton and then to the activity
     * itself, so a non-null context is returned.
     */
    private Context getContextOrDefault() {
        Context context = getApplicationContext();
        if (context == null) {
            context = AppContext.getInstance();
        }
        if (context == null) {
            context = this;
        }
        return context;
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setAction("open");
        // The path extra is added only when a link was read, and it is marked as not coming from a
        // notification. finish removes the splash from the back stack, so Back does not return to
        // it.
        if (path != null) {
            intent.putExtra("path", path);
            intent.putExtra("path_from_notification", false);
            path = null;
        }
        startActivity(intent);
        finish();
    }
}
