/*
 * Opens a logged-in portal page, hands the page's socket parameters to the app and checks that
 * realtime events from the server become javascript: loads in the WebView. Before each test, the
 * parameters are built from the server URL's port and the socket_token in state() and passed to
 * the page's "jsi" interface, after which awaitSocket runs. Events are raised by API requests.
 * loadsUntil steps the main looper one task at a time and records each distinct load, which
 * getLastLoadedUrl alone would hide behind the last one. The last two tests leave the page or
 * recreate the activity and then expect an event to produce no load.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.network.ApiClient;

import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.fragments.MainActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The page's socket params open the realtime socket; its events reach the page. */
public class RealtimeTest extends AppRun {

    /**
     * The controller is kept, not only the activity, so rotationClosesTheOldPagesSocket can call
     * recreate on it.
     */
    private ActivityController<MainActivity> main;
    private WebView page;

    @Before
    public void openThePortal() throws Exception {
        login();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class).setAction("open")).setup();
        page = webView(main.get());
        // URL.getPort returns -1 when the server URL has no explicit port, so the port comes from
        // SERVER_URL as written.
        String params = "{\"port\": " + new URL(ApiClient.SERVER_URL).getPort() + ", \"token\": \""
                + state().getString("socket_token") + "\", \"options\": {\"systems\": [1]}, \"system_ids\": [1]}";
        // What the page's script hands to window.jsi.
        ((MainActivityFragment.JavaScriptInterface) shadowOf(page).getJavascriptInterface("jsi")).onSocketParamsGot(params);
        // Each test starts only after the socket is open, so no event is missed.
        awaitSocket();
    }

    /** Runs the main looper task by task, collecting each page load, until one contains last. */
    private List<String> loadsUntil(String last) throws InterruptedException {
        // Consecutive identical URLs are stored once, so each entry marks a change of the page's
        // last load.
        List<String> loads = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // A 15 second deadline; the assertion below fails with the marker in its message once it
        // passes.
        long end = System.currentTimeMillis() + 15000;
        // Only the newest load is tested for the marker, so the loop stops at the first load that
        // contains it.
        while (loads.isEmpty() || !loads.get(loads.size() - 1).contains(last)) {
            assertTrue("timed out waiting for " + last, System.currentTimeMillis() < end);
            // An idle looper means the socket has posted nothing yet; sleeping 20 ms lets its
            // thread post before the next check.
            if (looper.isIdle()) {
                Thread.sleep(20);
                continue;
            }
            // One task at a time, so two loads made by separate tasks are both seen in the
            // WebView.
            looper.runOneTask();
            String url = shadowOf(page).getLastLoadedUrl();
            if (loads.isEmpty() || !loads.get(loads.size() - 1).equals(url)) {
                loads.add(url);
            }
        }
        return loads;
    }

    @Test
    public void socketEventsReachThePageFunctions() throws Exception {
        // The options from the params reach the server in compact JSON form.
        assertEquals("{\"systems\":[1]}", state().getJSONObject("socket_client_options").toString());

        // The area request is sent first, so its load is expected first below.
        request("POST", "api/areas/12/status", "pin=123456", "status=1");
        request("POST", "api/systems/1/pgms/21", "on=1");

        // Waits for the pgm 21 event, which follows the area event.
        List<String> loads = loadsUntil("\"pgm_id\":21");
        // The first load calls showAreaStatusIcon with area 12; the next two call
        // updateSystemStatus.
        assertTrue(loads.get(0), loads.get(0).startsWith("javascript:(function() { showAreaStatusIcon(") && loads.get(0).contains("\"area_id\":12"));
        assertTrue(loads.get(1), loads.get(1).contains("updateSystemStatus("));
        assertTrue(loads.get(2), loads.get(2).contains("updateSystemStatus("));
    }

    /** Asserts that an event the cloud sends now no longer reaches the page. */
    private void assertNoEventReachesThePage() throws Exception {
        // The last load before the event, compared after it.
        String before = shadowOf(page).getLastLoadedUrl();

        request("POST", "api/systems/1/pgms/21", "on=1");
        // One second lets the socket deliver the event if it is still open; idle then runs
        // anything it posted.
        Thread.sleep(1000);
        idle();

        // An unchanged last load means no script call reached the page.
        assertEquals(before, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theNextPageClosesTheSocket() throws Exception {
        // Loading another portal page must close the socket opened for this page.
        loadPage(page, ApiClient.SERVER_URL + "systems/1");
        assertNoEventReachesThePage();
    }

    @Test
    public void rotationClosesTheOldPagesSocket() throws Exception {
        // recreate destroys the activity and builds a new one, whose page must not get the old
        // socket's events.
        main.recreate();
        assertNoEventReachesThePage();
    }
}
