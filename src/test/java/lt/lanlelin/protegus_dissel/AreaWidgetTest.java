/*
 * Drives the area features end to end through WidgetRun helpers. It adds an area widget through
 * its configure screen and opens AreaActionActivity from a widget tap or a launcher shortcut. Each
 * test then checks both the server state recorded at the end and what the screens and the widget
 * show. Every test logs in first and runs the app's started services by hand, because the requests
 * are made there; the asserted run counts tell how many service runs each step needed. Deleting a
 * widget is checked to clear its preference entries too.
 */
package lt.lanlelin.protegus_dissel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import lt.lanlelin.protegus_dissel.activities.AreaActionActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The area widget, area control, bypassing zones, react. */
public class AreaWidgetTest extends WidgetRun {

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void configureListsTheAreasAndAddDrawsTheWidgetWhoseTapOpensAreaControl() throws Exception {
        login();
        int id = shadowOf(widgets).createWidget(AreaWidget.class, R.layout.area_widget);
        AreaWidgetConfigureActivity screen = configure(AreaWidgetConfigureActivity.class, id);
        // One service run loads the area list that the configure rows are built from.
        assertEquals(1, runStartedServices());

        row(screen, "Ground floor").performClick();
        // Confirming returns RESULT_OK with the widget id and draws the name and the area's icon.
        screen.findViewById(R.id.confirm_widget).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("Ground floor", ((TextView) widget(id, R.id.widget_holder_name)).getText().toString());
        assertTrue(showsBitmap(widget(id, R.id.area_widget_icon), R.drawable.app_widget_area_off_general_icon));
        Intent tapped = tap(widget(id, R.id.area_widget_icon));
        assertEquals(AreaActionActivity.class.getName(), tapped.getComponent().getClassName());
        // item_id 11 and widget_type 2 match the preferences file name
        // lt.lanlelin.protegus.SwitchWidget.11.2 checked below, which joins the item id and the
        // widget type.
        assertEquals(11, tapped.getIntExtra("item_id", 0));
        assertEquals(2, tapped.getIntExtra("widget_type", 0));
        assertEquals(id, tapped.getIntExtra("widget_id", 0));

        deleteWidget(AreaWidget.class, id);
        SharedPreferences index = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", 0);
        // Deleting the widget must remove both its key and its _t key from the shared index.
        assertFalse(index.contains("w" + id) || index.contains("w" + id + "_t"));
        assertTrue(context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget.11.2", 0).getAll().isEmpty());
    }

    @Test
    public void fromAShortcutTheModeIsSentWithThePinAndTheNewIconShows() throws Exception {
        login();
        AreaActionActivity screen = open(AreaActionActivity.class,
                shortcut("type=area&item_id=12&u=5&item_name=Garage&icon=2&alarmed=1").getIntent());
        // Loading the area's state takes one service run before the mode buttons show.
        assertEquals(1, runStartedServices());
        // Armed: only disarm is offered.
        assertTrue(visible(screen, R.id.areaActionActivityIcon1));
        assertFalse(visible(screen, R.id.areaActionActivityIcon2) || visible(screen, R.id.areaActionActivityIcon3));

        // Tapping disarm asks for the PIN before anything is sent; entering it takes one more
        // service run.
        screen.findViewById(R.id.areaActionActivityIcon1).performClick();
        assertTrue(visible(screen, R.id.areaActionActivityPinField));
        enterPin(screen, "123456");
        assertEquals(1, runStartedServices());

        // On the server, area 12 now has status 1.
        assertEquals(1, item("areas", "area_id", 12).getInt("status"));
        assertEquals(R.drawable.app_widget_area_off_general_icon, drawable(screen.findViewById(R.id.areaActionActivityIconImage)));
        // The shortcut id joins the item id, the type and u from the shortcut's query,
        // "12|area|5", and that shortcut gets a new icon as well.
        assertEquals(R.drawable.app_widget_area_on_general_icon, shortcutInfo("12|area|5").getIcon().getResId());
        // After a second of looper time the screen closes on its own.
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openZonesAreListedAndBypassedAndTheModeIsResent() throws Exception {
        login();
        int id = addWidget(AreaWidget.class, "Ground floor");
        AreaActionActivity screen = open(AreaActionActivity.class, tap(widget(id, R.id.area_widget_icon)));
        assertEquals(1, runStartedServices());
        // Icon2 asks to arm Ground floor. The refusal shows the zone picker instead of closing the
        // screen.
        screen.findViewById(R.id.areaActionActivityIcon2).performClick();
        enterPin(screen, "1234");
        assertEquals(1, runStartedServices());

        assertTrue(visible(screen, R.id.selectZonesLayout));
        assertTrue(screen.findViewById(R.id.selectZonesBypassZonesButton).isEnabled());
        screen.findViewById(R.id.selectZonesBypassZonesButton).performClick();
        // Two more runs follow the bypass tap; afterwards the area is armed and its first zone is
        // bypassed.
        assertEquals(2, runStartedServices());

        JSONObject area = item("areas", "area_id", 11);
        assertEquals(2, area.getInt("status"));
        assertTrue(area.getJSONArray("zones").getJSONObject(0).getBoolean("bypassed"));
        // Only zone 3 was bypassed, and it is recorded as the first bypass.
        assertEquals("[3]", state().getJSONArray("bypasses").getJSONObject(0).getJSONArray("zones").toString());
        // The screen and the widget both switch to the same shield icon.
        assertEquals(R.drawable.app_widget_area_off_general_shield_icon, drawable(screen.findViewById(R.id.areaActionActivityIconImage)));
        assertTrue(showsBitmap(widget(id, R.id.area_widget_icon), R.drawable.app_widget_area_off_general_shield_icon));
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void reactAsksToConfirmCancelRestoresAndConfirmIsRecorded() throws Exception {
        login();
        // The widget is added for Garage, which the recorded reaction shows to be area 12 of
        // system 1.
        AreaActionActivity screen = open(AreaActionActivity.class, tap(widget(addWidget(AreaWidget.class, "Garage"), R.id.area_widget_icon)));
        assertEquals(1, runStartedServices());

        // React hides the mode icons and shows confirm and cancel; cancel brings the icons back.
        screen.findViewById(R.id.areaActionActivityReactButton).performClick();
        assertTrue(visible(screen, R.id.areaActionActivityReactConfirmButton));
        assertFalse(visible(screen, R.id.areaActionActivityIcon1));
        screen.findViewById(R.id.areaActionActivityReactCancelButton).performClick();
        assertTrue(visible(screen, R.id.areaActionActivityIcon1));
        assertFalse(visible(screen, R.id.areaActionActivityReactConfirmButton));

        screen.findViewById(R.id.areaActionActivityReactButton).performClick();
        screen.findViewById(R.id.areaActionActivityReactConfirmButton).performClick();
        // Confirming sends exactly one react, which takes one service run.
        assertEquals(1, runStartedServices());

        assertEquals("[{\"system_id\":1,\"area_id\":12}]", state().getJSONArray("reactions").toString());
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }
}
