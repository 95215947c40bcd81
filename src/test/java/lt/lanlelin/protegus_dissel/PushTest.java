/*
 * Drives the Firebase message service directly and checks what each message changes in the app.
 * push builds a Bundle from string pairs, wraps it in a RemoteMessage and hands it to a
 * ServiceGCMListener that Robolectric sets up, then calls idle before any assertion. Messages with
 * a type of pgm or area are checked against launcher shortcuts and home-screen widgets made
 * beforehand. Messages without a type are checked through the notification posted to
 * NotificationManager. Those notification tests reset the notification id to 0 first and then read
 * the first post under id 1 and the next under id 2.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import app.network.ApiClient;
import app.shortcuts.AppPreferences;
import app.shortcuts.ShortcutHelper;

import lt.lanlelin.protegus_dissel.activities.AreaActionActivity;
import lt.lanlelin.protegus_dissel.activities.MainActivity;
import lt.lanlelin.protegus_dissel.services.ServiceGCMListener;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages as Firebase hands them, a new token, and the notification's tap. */
public class PushTest extends AppRun {

    /** A data message as Firebase delivers it: key, value, key, value... */
    private static void push(String... data) {
        Bundle bundle = new Bundle();
        // Arguments are read as key, value pairs, so data must have an even length; a trailing key
        // with no value throws ArrayIndexOutOfBoundsException on data[i + 1].
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        // setupService creates a new service instance and runs onCreate on it for every push, and
        // onMessageReceived is called on it straight away, bypassing Firebase delivery.
        Robolectric.setupService(ServiceGCMListener.class).onMessageReceived(new RemoteMessage(bundle));
        // idle() lets work the handler posted run before the caller asserts.
        idle();
    }

    /**
     * Scans the dynamic shortcuts for the id; it returns null when none matches, so a missing
     * shortcut shows up as a NullPointerException at the caller.
     */
    private Intent shortcutIntent(String id) {
        for (ShortcutInfo shortcut : context.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (shortcut.getId().equals(id)) {
                return shortcut.getIntent();
            }
        }
        return null;
    }

    /**
     * Places a widget of item (type 0 switch, 2 area) and stores what its configure screen stores:
     * the index entry and the item's file, with key matched by the push message.
     */
    private int widget(Class<? extends AppWidgetProvider> type, int layout, int item, int itemType, String file, String key, int value) {
        // The shadow creates a widget instance bound to the given provider and layout and returns
        // its id, which the keys below use.
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(type, layout);
        // The index file maps "w" + id to the item and "w" + id + "_t" to its type; for example,
        // widget id 1 showing switch 31 stores w1 = 31 and w1_t = 0.
        context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit()
                .putInt("w" + id, item).putInt("w" + id + "_t", itemType).commit();
        // The item's own file holds the key the push is matched on (pgm_id or area_id) and a
        // starting icon_number of "1" that a push must overwrite; commit() writes both files
        // before the widget is used.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putInt(key, value).putString("icon_number", "1").commit();
        return id;
    }

    /** What a tap on the widget starts. */
    private Intent tapWidget(int id, int view) {
        // getViewFor returns the widget's inflated views, and performClick fires whatever click
        // intent the provider attached to that view.
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(view).performClick();
        // Returns the oldest started activity intent not yet taken, or null when the click started
        // none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pgmMessageUpdatesItsShortcutsAndWidgets() {
        ShortcutHelper shortcuts = new ShortcutHelper(context);
        // Both shortcuts refer to pgm 21: the first is a switch item 31 and the second is the pgm
        // itself, both for user 5.
        shortcuts.createShortcutFromUri(ApiClient.SERVER_URL + "shortcut/add?type=switch&item_id=31&u=5&item_name=Light&icon=7&pgm_id=21");
        shortcuts.createShortcutFromUri(ApiClient.SERVER_URL + "shortcut/add?type=pgm&item_id=21&u=5&item_name=Output&icon=7&pgm_id=21");
        // The widget shows item 31 but stores pgm_id 21, so a pgm push with id 21 has to find it
        // through pgm_id, not through the item id.
        int widget = widget(SwitchWidget.class, R.layout.switch_widget, 31, 0, "lt.lanlelin.protegus.SwitchWidget.31", "pgm_id", 21);

        // A pgm message for id 21 that turns it on and sets icon "7".
        push("type", "pgm", "id", "21", "on", "1", "enabled", "1", "icon_number", "7");

        // Each shortcut keeps its own type.
        assertEquals(0, shortcutIntent("31|switch|5").getIntExtra("widget_type", -1));
        // The pgm shortcut carries widget_type 1 where the switch carries 0, so the update must
        // not overwrite the type.
        assertEquals(1, shortcutIntent("21|pgm|5").getIntExtra("widget_type", -1));
        // Both shortcuts have to pick up on = 1, because both refer to pgm 21.
        assertTrue(shortcutIntent("31|switch|5").getBooleanExtra("is_on", false));
        assertTrue(shortcutIntent("21|pgm|5").getBooleanExtra("is_on", false));
        // The tap's intent carries the state the push wrote into the widget's file, including icon
        // "7" in place of the starting "1".
        Intent tap = tapWidget(widget, R.id.widgetIcon);
        assertTrue(tap.getBooleanExtra("is_on", false));
        assertEquals("7", tap.getStringExtra("icon_number"));
    }

    @Test
    public void areaMessageUpdatesItsShortcutsAndWidgets() {
        new ShortcutHelper(context).createShortcutFromUri(ApiClient.SERVER_URL + "shortcut/add?type=area&item_id=12&u=5&item_name=Garage&icon=1");
        // Area widgets use item type 2 and a per-item file ending in ".12.2", matched on area_id
        // 12.
        int widget = widget(AreaWidget.class, R.layout.area_widget, 12, 2, "lt.lanlelin.protegus.SwitchWidget.12.2", "area_id", 12);

        // The message carries no icon_number; the icon number the assertions expect, "2", comes
        // from status "2".
        push("type", "area", "id", "12", "alarmed", "1", "status", "2");

        Intent shortcut = shortcutIntent("12|area|5");
        // Area shortcuts launch AreaActionActivity, not the switch screen.
        assertEquals(AreaActionActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("area_alarmed", false));
        assertEquals("2", shortcut.getStringExtra("icon_number"));
        Intent tap = tapWidget(widget, R.id.area_widget_icon);
        assertTrue(tap.getBooleanExtra("area_alarmed", false));
        assertEquals("2", tap.getStringExtra("icon_number"));
    }

    @Test
    public void otherMessagePostsTheNotification() {
        // With the counter at 0, this message's notification is posted under id 1.
        AppPreferences.getInstance().setNotificationId(0);
        // The message has a title, a sound flag, a custom sound file, a large icon number and a
        // path to open on tap.
        push("message", "Front door opened", "systemName", "Home", "icon", "7", "sound", "true",
                "customSound", "customSound.wav", "path", "systems/1/events");

        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Home", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Front door opened", notification.extras.getString(Notification.EXTRA_TEXT));
        // The text is also set as big text, so the expanded notification shows it in full.
        assertEquals("Front door opened", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // With sound on and a custom sound given, the alert channel is used; the other two
        // channels show up in soundAndTitleChooseTheirDefaults.
        assertEquals("protegus_alert", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        // The tap intent keeps the path so the portal can be opened there.
        assertEquals("systems/1/events", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("path"));
    }

    @Test
    public void tapOnTheNotificationOpensThePortalAtItsPath() throws Exception {
        AppPreferences.getInstance().setNotificationId(0);
        push("message", "Front door opened", "path", "systems/1/events");

        // send() fires the notification's tap intent as the system would.
        shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1).contentIntent.send();
        // The tap goes through exactly one started service before any activity opens.
        assertEquals(1, runStartedServices());
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // MainActivity is created from the intent the service started, the way the launcher would
        // start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).create().get();

        // The page opens at SERVER_URL followed by the message's path.
        assertEquals(ApiClient.SERVER_URL + "systems/1/events", shadowOf(webView(main)).getLastLoadedUrl());
    }

    @Test
    public void soundAndTitleChooseTheirDefaults() {
        AppPreferences.getInstance().setNotificationId(0);
        // No sound, no title and no icon: every field takes its default. The second message has
        // sound but no custom sound, and icon "0".
        push("message", "a");
        push("message", "b", "sound", "true", "icon", "0");

        NotificationManager posted = context.getSystemService(NotificationManager.class);
        // Without systemName, the title falls back to the app name.
        assertEquals(context.getString(R.string.app_name), shadowOf(posted).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // No sound field gives the muted channel; sound true without customSound gives the sound
        // channel.
        assertEquals("protegus_muted", shadowOf(posted).getNotification(1).getChannelId());
        assertEquals("protegus_sound", shadowOf(posted).getNotification(2).getChannelId());
        // Icon "0" posts no large icon, where icon "7" produced one.
        assertNull(shadowOf(posted).getNotification(2).getLargeIcon());
    }

    @Test
    public void newTokenIsRegisteredWithTheServer() throws Exception {
        // token-0 is the stored token before the refresh and should reappear as old_token.
        AppPreferences.getInstance().setDeviceRegistrationId("token-0");
        login();
        // A logged-in portal page is loaded first, so the new token can be sent with a session.
        loadPage(webView(openMain()), ApiClient.SERVER_URL + "?android_app=1");
        awaitWork();

        Robolectric.setupService(ServiceGCMListener.class).onNewToken("token-2");
        awaitWork();

        // Only the newest entry is checked, because earlier session work may already have added
        // entries to push_tokens.
        JSONArray tokens = state().getJSONArray("push_tokens");
        assertEquals("token-2", tokens.getJSONObject(tokens.length() - 1).getString("token"));
        assertEquals("token-0", tokens.getJSONObject(tokens.length() - 1).getString("old_token"));
    }
}
