/*
 * Exercises the launcher shortcuts that the portal's links create, refresh and remove. After login
 * and openMain, tests call the page's WebViewClient.shouldOverrideUrlLoading with portal links, as
 * a tap would. A shortcut/add link is overridden, and the app loads the same link with shortcut_id
 * appended, which is "0" when a field is missing or the type is unknown. Shortcuts are looked up
 * by the id "item|type|user". API requests and runStartedServices then check that server state
 * reaches each shortcut's label and extras. shortcut/remove and user/delete links remove one
 * shortcut or every shortcut of a user.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import app.network.ApiClient;

import lt.lanlelin.protegus_dissel.activities.AreaActionActivity;
import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;

import org.junit.Before;
import org.junit.Test;

/** Launcher shortcuts created, refreshed and removed from the portal's links. */
public class ShortcutTest extends AppRun {

    private WebView page;
    private WebViewClient client;
    private ShortcutManager shortcuts;

    @Before
    public void openThePortal() throws Exception {
        login();
        page = webView(openMain());
        client = shadowOf(page).getWebViewClient();
        shortcuts = context.getSystemService(ShortcutManager.class);
    }

    /**
     * Returns null when no dynamic shortcut has the id.
     */
    private ShortcutInfo shortcut(String id) {
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            if (shortcut.getId().equals(id)) {
                return shortcut;
            }
        }
        return null;
    }

    /**
     * Ids in ShortcutManager's order, which the removal test compares as a list.
     */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    /** The portal's add link; returns the page the app loads instead. */
    private String add(String query) {
        String url = ApiClient.SERVER_URL + "shortcut/add?" + query;
        // The add link must be overridden, not loaded by the WebView itself.
        assertTrue(client.shouldOverrideUrlLoading(page, url));
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void addLinkCreatesTheShortcutAndItsStatusRefreshesIt() throws Exception {
        String loaded = add("type=switch&item_id=31&u=5&item_name=Light&icon=7&on=0&pgm_id=21");

        // The id joins item, type and user: item_id 31, type switch and u 5 give 31|switch|5.
        assertTrue(loaded, loaded.startsWith(ApiClient.SERVER_URL + "shortcut/add?") && loaded.endsWith("&pgm_id=21&shortcut_id=31|switch|5"));
        assertEquals("Light", shortcut("31|switch|5").getShortLabel().toString());
        Intent intent = shortcut("31|switch|5").getIntent();
        assertEquals(SwitchActionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("openShortcut", intent.getAction());
        assertEquals(21, intent.getIntExtra("pgm_id", 0));
        // The default of true makes the assertion fail if the is_on extra is missing, not only if
        // it is wrong.
        assertFalse(intent.getBooleanExtra("is_on", true));

        // Turning pgm 21 on runs one service, which refreshes the shortcut's label and state from
        // the server.
        request("POST", "api/systems/1/pgms/21", "on=1");
        assertEquals(1, runStartedServices());

        assertEquals("Garden light", shortcut("31|switch|5").getShortLabel().toString());
        assertTrue(shortcut("31|switch|5").getIntent().getBooleanExtra("is_on", false));
    }

    @Test
    public void pgmAndAreaShortcutsOpenTheirScreensWithTheServersState() throws Exception {
        // Each add starts one refresh service, two in all.
        add("type=pgm&item_id=22&u=5&item_name=Relay&icon=8");
        add("type=area&item_id=12&u=5&item_name=Garage&icon=1");
        assertEquals(2, runStartedServices());

        Intent pgm = shortcut("22|pgm|5").getIntent();
        // The label now comes from the server and replaces the link's item_name.
        assertEquals("Gate relay", shortcut("22|pgm|5").getShortLabel().toString());
        assertEquals(SwitchActionActivity.class.getName(), pgm.getComponent().getClassName());
        // A pgm shortcut opens the switch screen with widget_type 1.
        assertEquals(1, pgm.getIntExtra("widget_type", -1));
        assertEquals(22, pgm.getIntExtra("pgm_id", 0));
        Intent area = shortcut("12|area|5").getIntent();
        assertEquals(AreaActionActivity.class.getName(), area.getComponent().getClassName());
        assertEquals(12, area.getIntExtra("area_id", 0));
        // Icon number and alarm state come from the server's area data, not from the link's icon.
        assertEquals("2", area.getStringExtra("icon_number"));
        assertTrue(area.getBooleanExtra("area_alarmed", false));
    }

    @Test
    public void aMissingFieldOrAnUnknownTypeGivesShortcutIdZero() {
        // No u parameter, so no user part for the id; the camera link fails on its type.
        assertTrue(add("type=switch&item_id=31&item_name=Light").endsWith("&shortcut_id=0"));
        assertTrue(add("type=camera&item_id=31&u=5&item_name=Cam").endsWith("&shortcut_id=0"));
        // Neither link creates a shortcut.
        assertEquals(List.of(), ids());
    }

    @Test
    public void removeLinksRemoveTheShortcutOrAllOfTheUsers() throws Exception {
        add("type=switch&item_id=31&u=5&item_name=Light");
        add("type=pgm&item_id=22&u=5&item_name=Relay");
        add("type=area&item_id=12&u=6&item_name=Garage");

        // A remove link returns false, so the WebView still loads it; %7C is the URL-encoded "|".
        assertFalse(client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "shortcut/remove?shortcut=31%7Cswitch%7C5"));
        assertEquals(List.of("22|pgm|5", "12|area|6"), ids());

        // Deleting user 5 removes both remaining shortcuts of user 5 and keeps user 6's.
        client.shouldOverrideUrlLoading(page, ApiClient.SERVER_URL + "user/delete/5");
        assertEquals(List.of("12|area|6"), ids());
    }
}
