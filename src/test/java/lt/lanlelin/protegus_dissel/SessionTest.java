/*
 * Checks the work the app does when a portal page loads with a logged-in session. Each test starts
 * with a fixed ANDROID_ID, registration token token-0, an empty old token and the sent flag
 * cleared. A page with android_app=1 is then loaded in MainActivity. The assertions read the
 * devices and push_tokens arrays in state(), translated strings in AppPreferences, switch icon
 * files and the dynamic shortcut list. Loads without login() must leave all of these as they were,
 * and logging in later with the same activity then starts the work.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;
import app.shortcuts.ShortcutHelper;

import lt.lanlelin.protegus_dissel.services.ServiceGCMListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The first finished portal page with a session starts the session work. */
public class SessionTest extends AppRun {

    @Before
    public void device() {
        // The device id the registration should report.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        AppPreferences.getInstance().setDeviceRegistrationId("token-0");
        // An empty old token and the cleared flag make the token upload depend only on what
        // happens in the test.
        AppPreferences.getInstance().setOldDeviceRegistrationId("");
        AppPreferences.getInstance().setGcmTokenSent(false);
    }

    /**
     * Returns shortcut ids in the order ShortcutManager lists them.
     */
    private List<String> shortcutIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    @Test
    public void firstPageWithSessionStartsTheSessionWork() throws Exception {
        // A token arrives before any session; token-1 replaces token-0, which becomes the old
        // token sent with it.
        Robolectric.setupService(ServiceGCMListener.class).onNewToken("token-1");
        awaitWork();
        ShortcutHelper shortcuts = new ShortcutHelper(context);
        shortcuts.createShortcutFromUri(ApiClient.SERVER_URL + "shortcut/add?type=switch&item_id=31&u=5&item_name=Light");
        shortcuts.createShortcutFromUri(ApiClient.SERVER_URL + "shortcut/add?type=area&item_id=99&u=5&item_name=Gone");
        // The activity is open before login(), so the session exists only from the next load on.
        WebView page = webView(openMain());
        login();

        loadPage(page, ApiClient.SERVER_URL + "?android_app=1");
        awaitWork();

        JSONObject state = state();
        // The "[srv]" prefix marks a string that came from the server's translations, not from the
        // app's defaults.
        assertEquals("[srv] Add widget", AppPreferences.getInstance().getStringValue("mobileapp.buttons.addWidget"));
        JSONObject device = state.getJSONArray("devices").getJSONObject(0);
        assertEquals("device-1", device.getString("device_id"));
        // The params array must match exactly, in this order.
        assertEquals("[\"shortcuts_supported:yes\",\"device_type:android\"]", device.getJSONArray("params").toString());
        JSONObject token = state.getJSONArray("push_tokens").getJSONObject(0);
        assertEquals("token-1", token.getString("token"));
        assertEquals("token-0", token.getString("old_token"));
        // The "on" icon for 7 must decode as an image; for 8 only the "off" file is checked to
        // exist.
        assertNotNull(BitmapFactory.decodeFile(new File(context.getFilesDir(), "switch_icons/7/on/icon.png").getPath()));
        assertTrue(new File(context.getFilesDir(), "switch_icons/8/off/icon.png").isFile());
        // Both shortcuts are sent to the server, but only switch 31 remains afterwards, so area 99
        // is removed after the sync.
        assertEquals(2, state.getJSONArray("shortcut_syncs").getJSONObject(0).getJSONArray("shortcuts").length());
        assertEquals(List.of("31|switch|5"), shortcutIds());
    }

    @Test
    public void loggingInLaterWithTheAppOpenStartsTheSameWork() throws Exception {
        WebView page = webView(openMain());
        // The same request made without a session; no device must be stored by it.
        request("GET", "?android_app=1");
        loadPage(page, ApiClient.SERVER_URL + "?android_app=1");
        awaitWork();
        // Without a session, the page load stores no device.
        assertEquals(0, state().getJSONArray("devices").length());

        // After login the same activity reloads the page, and this time the work runs.
        login();
        loadPage(page, ApiClient.SERVER_URL + "?android_app=1");
        awaitWork();

        assertEquals("device-1", state().getJSONArray("devices").getJSONObject(0).getString("device_id"));
        assertEquals("[srv] Press again to exit", AppPreferences.getInstance().getStringValue("mobileapp.titles.clickToExit"));
    }

    @Test
    public void withoutTheSessionCookieTheServerRefusesAndNothingIsStored() throws Exception {
        // The string as it stood, so the test can show that no translation replaced it.
        String before = AppPreferences.getInstance().getStringValue("mobileapp.buttons.logIn");
        WebView page = webView(openMain());

        loadPage(page, ApiClient.SERVER_URL + "?android_app=1");
        awaitWork();

        JSONObject state = state();
        assertEquals(0, state.getJSONArray("devices").length());
        assertEquals(0, state.getJSONArray("push_tokens").length());
        assertEquals(before, AppPreferences.getInstance().getStringValue("mobileapp.buttons.logIn"));
        // No icon directory is created when the server refuses.
        assertTrue(!new File(context.getFilesDir(), "switch_icons/7").exists());
    }
}
