/*
 * Drives the app's entry points as the launcher or a link would. launch runs the splash screen
 * until it starts its next screen, then builds that MainActivity, and the tests read the URL its
 * WebView loaded. The launcher test clears the stored registration id and disables notifications.
 * It then expects the start page with the android_app flag, a notification permission request and
 * queued registration work. The link test removes the active network and expects the custom scheme
 * turned into https with no registration work queued.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import androidx.work.WorkManager;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.activities.SplashActivity;
import lt.lanlelin.protegus_dissel.services.IntentServiceGCMRegistration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The launcher intent, the splash delay, the start page; a custom-scheme link. */
public class StartTest extends AppRun {

    /**
     * Starts Splash with the intent, lets its delay pass and creates the MainActivity it starts
     * (not yet resumed, whose page hook would be the last load).
     */
    static MainActivity launch(Intent intent) throws Exception {
        // setup() carries the splash through create, start and resume, so its delayed start of the
        // next screen is scheduled before the wait below.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        ShadowActivity shadowSplash = shadowOf(splash);
        // A one-slot array lets the lambda store the intent it finds, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowSplash.getNextStartedActivity()) != null);
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next[0]).create().get();
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.main_webview)).getLastLoadedUrl();
    }

    @Test
    public void launcherOpensTheStartPageAndAsksForNotifications() throws Exception {
        // An empty registration id is what makes launching queue registration work, tagged with
        // the service's class name, as the last assertion expects.
        AppPreferences.getInstance().setDeviceRegistrationId("");
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);

        MainActivity main = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        assertEquals(ApiClient.SERVER_URL + "?android_app=1", loadedUrl(main));
        // The request is read from MainActivity's shadow, so it is the main screen, not the
        // splash, that asks for POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(WorkManager.getInstance(context).getWorkInfosByTag(IntentServiceGCMRegistration.class.getName()).get().isEmpty());
    }

    @Test
    public void customSchemeLinkOpensItsPathAsHttpsAndNoNetworkRegistersNothing() throws Exception {
        AppPreferences.getInstance().setDeviceRegistrationId("");
        // A null active network means no connection, so no registration work is queued even though
        // the id is empty.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("alarmpanel://m.alarmpanel.example/systems/1"));
        link.setPackage(context.getPackageName());

        assertEquals("https://m.alarmpanel.example/systems/1", loadedUrl(launch(link)));
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(IntentServiceGCMRegistration.class.getName()).get().isEmpty());
    }
}
