/*
 * Covers the failure paths of the widget configure screens, the switch and area action screens and
 * shortcuts. Each test sets up one condition: no login, no answer, a wrong PIN, an HTTP error,
 * dropped connections, or an area whose output link changed or is off. It then checks the panel,
 * toast or retry text shown, and that action screens finish themselves. Expected texts are looked
 * up through AppPreferences, so assertions follow whatever strings are stored there rather than
 * fixed wording. The private helpers make a fresh widget id for each configure screen and read the
 * application shadow's queues of started and stopped services and activities.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.shortcuts.AppPreferences;

import lt.lanlelin.protegus_dissel.activities.AreaActionActivity;
import lt.lanlelin.protegus_dissel.activities.SplashActivity;
import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The error paths the widgets, the switch and area screens and the shortcuts rest on. */
public class WidgetErrorTest extends WidgetRun {

    /**
     * Looks up an app text by key, so assertions do not depend on its wording.
     */
    private static String text(String key) {
        return AppPreferences.getInstance().getStringValue(key);
    }

    private ShadowApplication app() {
        return shadowOf((Application) context);
    }

    /**
     * Each call creates a new widget id, so every screen configures a widget of its own.
     */
    private Activity switchScreen() {
        return configure(SwitchWidgetConfigureActivity.class, shadowOf(widgets).createWidget(SwitchWidget.class, R.layout.switch_widget));
    }

    private Activity areaScreen() {
        return configure(AreaWidgetConfigureActivity.class, shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget));
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void notLoggedInTheConfigureScreensShowTheLoginPanelWhoseButtonOpensSplash() throws Exception {
        Activity switches = switchScreen();
        Activity areas = areaScreen();
        // Even logged out, each screen starts one service, and both are run before the panels are
        // checked.
        assertEquals(2, runStartedServices());

        assertTrue(visible(switches, R.id.not_logged_in_window));
        assertTrue(visible(areas, R.id.needLogin));
        assertEquals(text("mobileapp.errors.notLoggedIn"), ((TextView) areas.findViewById(R.id.other_error_code)).getText().toString());
        switches.findViewById(R.id.btn_login).performClick();
        areas.findViewById(R.id.open_login_activity).performClick();
        // Each getNextStartedActivity call takes one intent off the queue, so the two lines check
        // the two buttons' Splash starts in click order.
        assertEquals(SplashActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertTrue(switches.isFinishing() && areas.isFinishing());
    }

    @Test
    public void noAnswerWithin10sShowsTheRetryTextAndRetryAsksAgain() throws Exception {
        login();
        Activity switches = switchScreen();
        Activity areas = areaScreen();
        // 10000 ms of looper time passes without any started service being run, which reaches the
        // screens' answer timeout.
        idleFor(10000);

        assertTrue(visible(switches, R.id.error_switch_list));
        assertTrue(visible(areas, R.id.retry_button));
        assertEquals(text("mobileapp.errors.areaListFailed"), ((TextView) areas.findViewById(R.id.retry_button)).getText().toString());
        // The timer stopped the two unanswered requests; they are dropped.
        assertEquals(app().getNextStartedService(), app().getNextStoppedService());
        // Started and stopped services are matched in queue order, so this second pair checks the
        // other screen's request.
        assertEquals(app().getNextStartedService(), app().getNextStoppedService());

        switches.findViewById(R.id.error_switch_list).performClick();
        areas.findViewById(R.id.retry_button).performClick();
        // Retry starts one new request per screen; running both fills the lists the rows are then
        // found in.
        assertEquals(2, runStartedServices());
        assertNotNull(row(switches, "Garden light"));
        assertNotNull(row(areas, "Gate"));
    }

    @Test
    public void itemsAlreadyOnAWidgetAreNotOffered() throws Exception {
        login();
        // Gate relay and Garage each already have a widget, so the new screens must leave them out
        // while still offering the other items.
        addWidget(SwitchWidget.class, "Gate relay");
        addWidget(AreaWidget.class, "Garage");
        Activity switches = switchScreen();
        Activity areas = areaScreen();
        assertEquals(2, runStartedServices());

        assertNull(row(switches, "Gate relay"));
        assertNotNull(row(switches, "Garden light"));
        assertNull(row(areas, "Garage"));
        assertNotNull(row(areas, "Ground floor"));
    }

    @Test
    public void aPinOfTheWrongLengthSendsNothingAndAWrongPinShowsTheServersErrorAndCloses() throws Exception {
        login();
        AreaActionActivity screen = open(AreaActionActivity.class, tap(widget(addWidget(AreaWidget.class, "Garage"), R.id.area_widget_icon)));
        assertEquals(1, runStartedServices());
        // Choosing the first action icon leads to the PIN field used below.
        screen.findViewById(R.id.areaActionActivityIcon1).performClick();

        // Five digits are refused on the device: the toast shows the pinTooShort text and peek
        // finds no started service.
        enterPin(screen, "12345");
        assertEquals(text("mobileapp.errors.pinTooShort"), ShadowToast.getTextOfLatestToast());
        assertNull(app().peekNextStartedService());

        // Six digits pass the length check and one request is sent; the toast shows the server's
        // own message, not an app text.
        enterPin(screen, "654321");
        assertEquals(1, runStartedServices());
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        // Area 12's status in the cloud is still 2 after the refusal.
        assertEquals(2, item("areas", "area_id", 12).getInt("status"));
        // Error screens close once 2000 ms of looper time pass.
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRequestErrorAndALostConnectionShowAToastAndClose() throws Exception {
        login();
        // A shortcut to an output the cloud has no address for: it answers 404.
        SwitchActionActivity toggle = open(SwitchActionActivity.class, shortcut("type=switch&item_id=-1&u=5&item_name=Gone").getIntent());
        assertEquals(1, runStartedServices());
        // An HTTP failure shows the requestError text followed by the status code, here 404.
        assertEquals(text("mobileapp.errors.requestError") + " 404", ShadowToast.getTextOfLatestToast());

        // The cloud cuts every call's connection without an answer.
        request("POST", "__drop");
        // The area intent is built by hand with action handleWidget, item 11, widget_type 2 and
        // widget id 9.
        AreaActionActivity area = open(AreaActionActivity.class, new Intent(context, AreaActionActivity.class)
                .setAction("handleWidget").putExtra("item_id", 11).putExtra("widget_type", 2).putExtra("widget_id", 9));
        assertEquals(1, runStartedServices());
        // A cut connection has no status code, so the connectionErrorTryAgain text is shown
        // instead.
        assertEquals(text("mobileapp.errors.connectionErrorTryAgain"), ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        // Both screens, one per failure, must be finishing after 2000 ms.
        assertTrue(toggle.isFinishing() && area.isFinishing());
    }

    @Test
    public void aRefusalWithNoErrorListShowsTheServersErrorAndCloses() throws Exception {
        login();
        SwitchActionActivity toggle = open(SwitchActionActivity.class, shortcut("type=pgm&item_id=23&u=5&item_name=Boiler&icon=7&on=0&pgm_id=23").getIntent());
        // Output 23's toggle runs two services and the cloud refuses it without an error list, so
        // the toast shows the message the server sent.
        assertEquals(2, runStartedServices());
        assertEquals("Output is disabled", ShadowToast.getTextOfLatestToast());
        idleFor(2000);
        assertTrue(toggle.isFinishing());
    }

    @Test
    public void aShortcutToAnAreaThatLostItsPgmShowsItsMessageAndKeepsTheShortcut() throws Exception {
        login();
        Intent intent = shortcut("type=area&item_id=13&u=5&item_name=Gate&icon=1").getIntent()
                .putExtra("old_area_bound_to_pgm", true).putExtra("area_bound_to_pgm", false);
        AreaActionActivity screen = open(AreaActionActivity.class, intent);

        assertEquals(text("mobileapp.errors.areaPgmUnbound"), ShadowToast.getTextOfLatestToast());
        // The message does not remove the shortcut: 13|area|5 is still published, with area_id 13.
        assertEquals(13, shortcutInfo("13|area|5").getIntent().getIntExtra("area_id", 0));
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPgmBoundAreaWhosePgmIsOffShowsThePinIconAndItsMessageAndCloses() throws Exception {
        login();
        int id = addWidget(AreaWidget.class, "Gate");
        // The Gate area is bound to an output, so its widget is drawn with the PIN circle icon
        // from the start.
        assertTrue(showsBitmap(widget(id, R.id.area_widget_icon), R.drawable.main_areas_area_circle_pin));
        AreaActionActivity screen = open(AreaActionActivity.class, tap(widget(id, R.id.area_widget_icon)));

        assertEquals(1, runStartedServices());

        assertEquals(text("mobileapp.errors.areaPgmDisabled"), ShadowToast.getTextOfLatestToast());
        // The output being off leaves the widget's PIN circle icon unchanged.
        assertTrue(showsBitmap(widget(id, R.id.area_widget_icon), R.drawable.main_areas_area_circle_pin));
        idleFor(2000);
        assertTrue(screen.isFinishing());
    }
}
