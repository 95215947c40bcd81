/*
 * Tests the switch widget and the toggle screen from placement to removal, with the
 * AppWidgetManager shadow as the widget host and WidgetRun driving configure screens, taps and
 * shortcuts. Each test logs in first, then counts the started services it runs to check how many
 * requests a screen sent. It reads the cloud's outputs to confirm a switch really changed. The
 * toggle tests start SwitchActionActivity from a widget tap or a shortcut, expect the new state
 * drawn on the screen, widget or shortcut, and expect the screen to finish within a second.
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
import android.content.pm.ShortcutInfo;
import android.widget.TextView;

import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The switch widget, and the switch toggle from a widget or a shortcut. */
public class SwitchWidgetTest extends WidgetRun {

    @Test
    public void configureListsTheOutputsAndAddDrawsTheWidgetWhoseTapOpensTheToggle() throws Exception {
        login();
        // createWidget hands out the id the host would pass to the configure screen.
        int id = shadowOf(widgets).createWidget(SwitchWidget.class, R.layout.switch_widget);
        SwitchWidgetConfigureActivity screen = configure(SwitchWidgetConfigureActivity.class, id);
        // The configure screen starts one service; the list that row() searches next is only
        // filled once it has run.
        assertEquals(1, runStartedServices());

        row(screen, "Gate relay").performClick();
        screen.findViewById(R.id.btn_add_widget).performClick();

        // The screen must return RESULT_OK with the same widget id, or the host would not keep the
        // widget.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("Gate relay", ((TextView) widget(id, R.id.widget_title)).getText().toString());
        // A freshly placed widget draws the off bulb; the tap below shows Gate relay is item 22.
        assertEquals(R.drawable.ic_lightbulb_off, drawable(widget(id, R.id.widgetIcon)));
        Intent tapped = tap(widget(id, R.id.widgetIcon));
        assertEquals(SwitchActionActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(22, tapped.getIntExtra("item_id", 0));
        // The tap intent carries widget_type 1 for this switch widget.
        assertEquals(1, tapped.getIntExtra("widget_type", 0));
        assertEquals(id, tapped.getIntExtra("widget_id", 0));

        // Deleting must clear both index keys, w<id> and w<id>_t, and leave empty the per-item
        // file named by item 22 and type 1.
        deleteWidget(SwitchWidget.class, id);
        SharedPreferences index = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", 0);
        assertFalse(index.contains("w" + id) || index.contains("w" + id + "_t"));
        assertTrue(context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget.22.1", 0).getAll().isEmpty());
    }

    @Test
    public void toggleFromTheWidgetFlipsTheSwitchAndRedrawsTheWidget() throws Exception {
        login();
        int id = addWidget(SwitchWidget.class, "Garden light");
        SwitchActionActivity screen = open(SwitchActionActivity.class, tap(widget(id, R.id.widgetIcon)));

        // Two services run here, against one when the screen is left before the answer, as the
        // last test shows.
        assertEquals(2, runStartedServices());

        // Garden light is switch_id 31 in the cloud's outputs; on being true confirms the toggle
        // reached it.
        assertTrue(item("outputs", "switch_id", 31).getBoolean("on"));
        assertEquals(R.drawable.switch_on_icon, drawable(screen.findViewById(R.id.img_status)));
        // The provider's update broadcast, delivered by Robolectric to the manifest receiver.
        assertEquals(R.drawable.ic_lightbulb_on, drawable(widget(id, R.id.widgetIcon)));
        // The screen closes itself once 1000 ms of looper time pass after the result.
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void toggleFromAShortcutFlipsThePgmAndRedrawsTheShortcut() throws Exception {
        login();
        // The query copies a portal link for output 22 with on=0, so the shortcut starts in the
        // off state.
        ShortcutInfo shortcut = shortcut("type=pgm&item_id=22&u=5&item_name=Gate%20relay&icon=8&on=0&pgm_id=22");
        SwitchActionActivity screen = open(SwitchActionActivity.class, shortcut.getIntent());

        assertEquals(2, runStartedServices());

        assertTrue(item("outputs", "pgm_id", 22).getBoolean("on"));
        assertEquals(R.drawable.switch_on_icon, drawable(screen.findViewById(R.id.img_status)));
        // The shortcut id joins item id, type and u as 22|pgm|5; after the toggle it is
        // republished with the on icon and is_on true.
        shortcut = shortcutInfo("22|pgm|5");
        assertEquals(R.drawable.switch_on_icon, shortcut.getIcon().getResId());
        assertTrue(shortcut.getIntent().getBooleanExtra("is_on", false));
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aToggleLeftBeforeTheAnswerSendsNothing() throws Exception {
        login();
        Intent intent = shortcut("type=pgm&item_id=22&u=5&item_name=Gate%20relay&icon=8&on=0&pgm_id=22").getIntent();
        // The activity is destroyed before its started services are run, so no screen is left when
        // the answer would come.
        Robolectric.buildActivity(SwitchActionActivity.class, intent).setup().pause().stop().destroy();

        // Only one service runs and output 22 stays off: leaving the screen stops the toggle from
        // being sent.
        assertEquals(1, runStartedServices());
        assertFalse(item("outputs", "pgm_id", 22).getBoolean("on"));
    }
}
