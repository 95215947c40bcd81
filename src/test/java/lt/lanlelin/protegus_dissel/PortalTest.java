/*
 * Checks MainActivity's WebView handling by calling the app's WebViewClient and the page's jsi
 * object directly, the way the WebView would. The result is then read from the last URL the shadow
 * WebView loaded. It covers portal link rewriting, the error overlay and its reload, the SSL
 * retry, the pause and resume calls into the page, the back key's round trip through the page,
 * exiting with a second press, and two page helpers. Each test starts from a fresh main screen
 * opened with the splash's open action.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Map;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The portal's navigation rules, error overlay, page hooks, back and page helpers. */
public class PortalTest extends AppRun {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView page;
    private WebViewClient client;

    /**
     * The controller is kept so tests can pause, resume and deliver new intents to the same
     * activity.
     */
    @Before
    public void openThePortal() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).setAction("open")).setup();
        main = controller.get();
        page = webView(main);
        client = shadowOf(page).getWebViewClient();
    }

    /**
     * The newest URL passed to loadUrl, javascript: calls included.
     */
    private String loaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    /**
     * The object the app registered under the name jsi, which the page's script calls.
     */
    private MainActivityFragment.JavaScriptInterface jsi() {
        return (MainActivityFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("jsi");
    }

    /**
     * Toasts here use a custom view, so the text is read from its toastText view.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /** A main-frame error on url as the WebView reports it. */
    private void reportError(String url, String description) {
        // isForMainFrame is true, so each reported error belongs to a page load rather than to a
        // sub-resource.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Every error uses ERROR_CONNECT; only the description differs between the tests.
        client.onReceivedError(page, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return description; }
        });
    }

    @Test
    public void portalLinksAreRewrittenAsThePortalExpects() {
        // A register link gets device_type=android added and is loaded by the app itself, so the
        // method returns true.
        assertTrue(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "register"));
        assertEquals(ApiClient.SERVER_URL + "register?device_type=android", loaded());

        assertTrue(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "profile/edit"));
        assertEquals(ApiClient.SERVER_URL + "profile/edit?google_linked=0", loaded());
        // A query of its own, with case-sensitive values, stays as it is.
        assertTrue(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "register?invite=AbC"));
        assertEquals(ApiClient.SERVER_URL + "register?invite=AbC&device_type=android", loaded());
        // The rewritten URL is let through as it is, so the rewrite cannot loop.
        assertFalse(client.shouldOverrideUrlLoading(page, loaded()));
        assertTrue(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "profile/edit?tab=Pw"));
        assertEquals(ApiClient.SERVER_URL + "profile/edit?tab=Pw&google_linked=0", loaded());

        // Pages started on the portal's host, with or without www, are loaded again under
        // SERVER_URL with the same path.
        client.onPageStarted(page, "https://www.alarmpanel.example/Systems/1", null);
        assertEquals(ApiClient.SERVER_URL + "Systems/1", loaded());
        client.onPageStarted(page, "https://alarmpanel.example/help", null);
        assertEquals(ApiClient.SERVER_URL + "help", loaded());

        // Other portal paths load in the WebView untouched, so the method returns false.
        assertFalse(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "systems/1"));
    }

    @Test
    public void pageErrorShowsTheOverlayAndReloadLoadsThePageAgain() {
        AppPreferences.getInstance().saveStringIfNotEmpty("mobileapp.errors.noConnection", "No connection");
        loadPage(page, ApiClient.SERVER_URL + "systems/1");
        // The error is reported for systems/2, which started after systems/1 had finished.
        client.onPageStarted(page, ApiClient.SERVER_URL + "systems/2", null);
        reportError(ApiClient.SERVER_URL + "systems/2", "net::ERR_INTERNET_DISCONNECTED");

        // The failed page is swapped for about:blank behind the overlay. The no-connection message
        // shows without its title.
        assertEquals("about:blank", loaded());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("No connection", ((TextView) main.findViewById(R.id.loading_layout_message)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout_title).getVisibility());

        main.findViewById(R.id.loading_layout_reload).performClick();
        // Reload loads the URL that failed, not the blank page.
        assertEquals(ApiClient.SERVER_URL + "systems/2", loaded());

        // With no active network, reload only shows the message as a toast.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.loading_layout_reload).performClick();
        assertEquals("No connection", toastText());
    }

    @Test
    public void eachErrorKindHasItsMessageAndOthersAreLeftAlone() {
        // The expected texts are read from AppPreferences under the keys used for these errors, so
        // the check holds whatever text is stored.
        String[][] kinds = {
            {"net::ERR_NAME_NOT_RESOLVED", AppPreferences.getInstance().getStringValue("mobileapp.errors.badHost")},
            {"net::ERR_CONNECTION_TIMED_OUT", AppPreferences.getInstance().getStringValue("mobileapp.errors.connectionTimedout")},
        };
        for (String[] kind : kinds) {
            loadPage(page, ApiClient.SERVER_URL + "systems/1");
            reportError(ApiClient.SERVER_URL + "systems/1", kind[0]);
            assertEquals(kind[1], ((TextView) main.findViewById(R.id.loading_layout_message)).getText().toString());
            // Unlike the no-connection case, these errors show the title.
            assertEquals(View.VISIBLE, main.findViewById(R.id.loading_layout_title).getVisibility());
        }
        // After this new load and the two errors below, the overlay left by the loop must be
        // hidden: a cache miss and an error on another host do not show it.
        loadPage(page, ApiClient.SERVER_URL + "systems/1");
        reportError(ApiClient.SERVER_URL + "systems/1", "net::ERR_CACHE_MISS");
        reportError("https://cdn.example/x.js", "net::ERR_NAME_NOT_RESOLVED");
        assertEquals(View.GONE, main.findViewById(R.id.loading_layout).getVisibility());
    }

    @Test
    public void aRepeatedSslErrorReloadsThePageOnlyOnce() {
        String url = ApiClient.SERVER_URL + "systems/1";
        // The first SSL error loads the same URL again; a second one for that URL is ignored, so
        // about:blank stays.
        reportError(url, "net::ERR_SSL_PROTOCOL_ERROR");
        assertEquals(url, loaded());
        page.loadUrl("about:blank");
        reportError(url, "net::ERR_SSL_PROTOCOL_ERROR");
        assertEquals("about:blank", loaded());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        // Pause and resume each call a page function through a javascript: URL.
        controller.pause();
        assertEquals("javascript: setSuppressPreloader();", loaded());
        controller.resume();
        assertEquals("javascript: unsetSuppressPreloader();", loaded());
    }

    @Test
    public void backKeyAsksThePageAndFollowsItsAnswer() {
        // A back press needs both the down and the up event; the app then runs a script that asks
        // the page for its back target.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(loaded(), loaded().startsWith("javascript: var elements = document.getElementsByClassName('btn');"));

        // The page answers through jsi. The answer is handled on the main looper, so idle() must
        // run before a plain URL is loaded.
        jsi().setBackButtonUrl(ApiClient.SERVER_URL + "systems");
        idle();
        assertEquals(ApiClient.SERVER_URL + "systems", loaded());

        // A #func: answer calls the named function with its arguments: goBack;sa,sb gives
        // goBack('a','b'), with each argument's leading s dropped and the rest quoted.
        jsi().setBackButtonUrl("#func:goBack;sa,sb");
        idle();
        assertEquals("javascript: goBack('a','b');", loaded());
    }

    @Test
    public void closeAsksToPressAgainAndTheSecondPressExits() {
        // The first close only shows the press-again toast and starts nothing.
        AppPreferences.getInstance().saveStringIfNotEmpty("mobileapp.titles.clickToExit", "Press again");
        jsi().setBackButtonUrl("close");
        idle();
        assertEquals("Press again", toastText());
        assertNull(shadowOf(main).getNextStartedActivity());

        jsi().setBackButtonUrl("close");
        idle();
        Intent close = shadowOf(main).getNextStartedActivity();
        // The close intent is delivered back to the same activity, which then finishes.
        controller.newIntent(close);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageHelpersReportNotificationsAndOpenTheSettings() {
        // areNotificationsEnabled follows NotificationManager's setting.
        assertTrue(jsi().areNotificationsEnabled());
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(jsi().areNotificationsEnabled());

        // openSettings opens this package's details page in the system settings.
        jsi().openSettings();
        Intent settings = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
    }
}
