/*
 * Renders home-screen switch widgets and keeps them in step with stored state. A shared index file
 * maps each widget id ("w<id>") to an item id and ("w<id>_t") to a type 0 or 1, and each item has
 * its own preferences file holding its name, on/off state, icon number and pgm id. updateWidget
 * reads both layers to build the RemoteViews and a click intent for SwitchActionActivity.
 * updateWidgetState and updateWidgetsForPgm rewrite the stored state and then broadcast an update,
 * which reaches onUpdate and redraws through updateWidget. onDeleted removes both layers for
 * deleted widgets.
 */
package lt.lanlelin.protegus_dissel;

import app.util.AppUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.File;

import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;

/**
 * Implementation of App Widget functionality.
 * App Widget Configuration implemented in {@link SwitchWidgetConfigureActivity SwitchWidgetConfigureActivity}
 */
public class SwitchWidget extends AppWidgetProvider {

    private static void log(String message) {
    }

    /** Sukuria ir įtraukia ikoną. */
    private static void setWidgetIcon(RemoteViews views, boolean isOn, String iconNumber, Context context) {

        // Implementacija Api 23+

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Kelias iki realaus ON/OFF paveiksliuko.
            File presetIcon = new File(context.getFilesDir()+"/switch_icons/"+iconNumber);

            // The icon is looked up as files/switch_icons/<iconNumber>/on/icon.png or
            // .../off/icon.png; for example iconNumber "3" with isOn true reads
            // switch_icons/3/on/icon.png. Any missing step falls through to the bundled drawables.
            if(presetIcon.exists() && presetIcon.isDirectory()) {

                // ON ar OFF
                presetIcon = new File(presetIcon.getPath() + (isOn ? "/on" : "/off") + "/icon.png");

                if (presetIcon.exists()) {

                    // decodeFile returns null for a file that exists but cannot be decoded, so
                    // that case also ends in the drawable fallback.
                    Bitmap bitmap = BitmapFactory.decodeFile(presetIcon.getPath());

                    if (bitmap != null) {

                        // Icon and RemoteViews.setImageViewIcon exist only from API 23, which is
                        // why this branch is inside the SDK check; the return keeps the fallback
                        // below from overwriting the custom icon.
                        views.setImageViewIcon(R.id.widgetIcon,   Icon.createWithBitmap(bitmap));
                        return;

                    }

                }

            }

        }

        // Reached on devices below API 23 and whenever the custom icon is missing or unreadable.
        if(isOn) {

            views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_lightbulb_on);
        } else {

            views.setImageViewResource(R.id.widgetIcon, R.drawable.ic_lightbulb_off);
        }

    }

    /**
     * Builds and pushes the RemoteViews for one widget from stored preferences. The index file
     * maps "w<id>" to an item id and "w<id>_t" to a type. Type 0 reads
     * "lt.lanlelin.protegus.SwitchWidget.<itemId>" and type 1 reads
     * "lt.lanlelin.protegus.SwitchWidget.<itemId>.1"; for example, widget 42 with item 7 and type 1
     * reads file "...SwitchWidget.7.1".
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                 int appWidgetId) {

        log("UPDATE: Widget "+appWidgetId);

        int switchId = 0;

        // Jei nerastas ID -- vadinasi tai kažkodėl negalioja realus widgetas.
        SharedPreferences preferences = context.getSharedPreferences(
                "lt.lanlelin.protegus.SwitchWidget",
                Context.MODE_PRIVATE);

        // 0 is the "no entry" default, so a widget the configure screen never saved resolves to
        // switchId 0.
        switchId = preferences.getInt("w" + appWidgetId, 0);

        // Laikome visą informaciją apie intertjutą
        int widgetType = preferences.getInt("w" + appWidgetId + "_t", 0);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);

        // Nerastas swID, vadinasi tai netikras ID arba kažkoks nesusipratimas, jį ignoruojam.
        if (switchId == 0) {
            // Returning here skips updateAppWidget, so the host keeps whatever layout the widget
            // already shows.
            return;
        }

        // Stays null for any type other than 0 or 1, which also ends the update without drawing.
        SharedPreferences widgetData = null;

        // Pagal esamą tipą mėginame surasti konfigūraciją.
        if(widgetType == 0) {

            // Gal koks paltformos Inteltjutas?
            widgetData = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget." + switchId,
                    Context.MODE_PRIVATE);

        }

        else if(widgetType == 1) {

            // Inteltjutas
            widgetData = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget." + switchId + "." + widgetType,
                    Context.MODE_PRIVATE);

        }

        // Jei nepavyko rasti konfigūracijos, tada mes apskritai negalim nurodyt, kas čia yra.
        // Kažkaip neturi prasmės.
        if (widgetData == null) {
            return;

        }

        // Attach saved data

        // Pavadinimas
        views.setTextViewText(R.id.widget_title, widgetData.getString("switch_name", "N/A"));

        // Mygtuko būsena (paleistas arba sustabdytas)
        boolean isOn = widgetData.getBoolean("pgm_state", false);

        // Jei ikona nenurodyta, įkeliamas default sting'as
        String iconNumber = widgetData.getString("icon_number", "0");

        // Simbolis
        setWidgetIcon(views, isOn, iconNumber, context);

        // The extras carry everything the action screen needs to act on this item and to identify
        // the widget again afterwards.
        Intent intent = new Intent(context, SwitchActionActivity.class);
        intent.putExtra("icon_number", iconNumber);
        intent.putExtra("widget_id", appWidgetId);
        intent.putExtra("is_on", isOn);
        intent.putExtra("item_id", switchId);
        intent.putExtra("widget_type", widgetType);
        intent.setAction("handleWidget");

        PendingIntent pendingIntent;

            // FLAG_IMMUTABLE exists only from API 23, so older devices pass no flags.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Android ignores extras when matching PendingIntents, so the request code is what
                // keeps this intent apart from other widgets' intents that share the same action.
                pendingIntent = PendingIntent.getActivity(context, AppUtils.nextGlobalId(context),
                        intent, PendingIntent.FLAG_IMMUTABLE);

            } else {

                pendingIntent = PendingIntent.getActivity(context, AppUtils.nextGlobalId(context),
                    intent, 0);

            }

        // Both the icon and the title open the same action, so a tap anywhere on the visible
        // content works.
        views.setOnClickPendingIntent(R.id.widgetIcon, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_title, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

    /**
     * Writes a new on/off state and icon number into the item file for one widget, then asks the
     * provider to redraw it. The icon number arrives as an int and is stored as a string because
     * updateWidget reads "icon_number" with getString. For a type other than 0 or 1 nothing is
     * written, but the update broadcast is still sent.
     */
    public static void updateWidgetState(Context context, Integer widgetId, boolean newState, int iconNumber) {

        log("Init update widget: "+widgetId);

        // Jei nerastas ID -- vadinasi tai kažkodėl negalioja realus widgetas.
        SharedPreferences widgetPrefs = context.getSharedPreferences(
                "lt.lanlelin.protegus.SwitchWidget",
                Context.MODE_PRIVATE);

        // Iš karto nustatomas default.
        int switchId = widgetPrefs.getInt("w" + widgetId, 0);

        // Laikome visą informaciją apie intertjutą
        int widgetType = widgetPrefs.getInt("w" + widgetId + "_t", 0);

        // An unconfigured widget has no item file to write into, so nothing is changed and no
        // redraw is requested.
        if (switchId == 0) {

            log("Preference ID = 0");

            return;

        }

        log("UPDATE_INIT: Switch ID is "+switchId);

        // Tai laikysime tikrąja konstrukcija
        SharedPreferences.Editor widgetEdit;

        // Pagal esamą tipą mėginame surasti konfigūraciją.
        if(widgetType == 0) {

            // Gal koks paltformos Inteltjutas?
            widgetEdit = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget." + switchId,
                    Context.MODE_PRIVATE)
                    .edit();

            widgetEdit.putBoolean("pgm_state", newState);
            widgetEdit.putString("icon_number", String.valueOf(iconNumber));
            widgetEdit.apply();

        }

        else if(widgetType == 1) {

            // Inteltjutas
            widgetEdit = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget." + switchId + "." + widgetType,
                    Context.MODE_PRIVATE)
                    .edit();

            widgetEdit.putBoolean("pgm_state", newState);
            widgetEdit.putString("icon_number", String.valueOf(iconNumber));
            widgetEdit.apply();

        }

        // An explicit ACTION_APPWIDGET_UPDATE broadcast to this provider carrying
        // EXTRA_APPWIDGET_IDS makes AppWidgetProvider call onUpdate for just that id, which then
        // runs updateWidget on the values written above.
        Intent updateFromHere = new Intent(context, SwitchWidget.class);
        updateFromHere.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateFromHere.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        updateFromHere.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
        context.sendBroadcast(updateFromHere);

    }

    /**
     * Finds every placed widget whose item file stores the given pgm id and pushes the new state
     * to each through updateWidgetState. Several widgets can match, and each one gets its own
     * write and its own update broadcast.
     */
    public static void updateWidgetsForPgm(Context context, Integer pgmId, boolean newState, int iconNumber) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Only widgets the host currently lists for this provider are scanned; index entries for
        // other ids are ignored.
        int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context, SwitchWidget.class));

        // Widgets lokacija.
        SharedPreferences widgetsPrefs = context.getSharedPreferences(
                "lt.lanlelin.protegus.SwitchWidget",
                Context.MODE_PRIVATE);

        for (int widgetId : widgetIds) {

            // Nuskaitome:
            int switchId = widgetsPrefs.getInt("w" + widgetId, 0);
            int widgetType = widgetsPrefs.getInt("w" + widgetId + "_t", 0);

            // Widgets without an index entry cannot be matched to an item, so they are skipped.
            if (switchId == 0) {

                // Kažkoks nevalidus widgetas!
                continue;

            }

            SharedPreferences widgetPrefs = null;
            // Stays 0 for unknown types and for item files that never stored "pgm_id", and 0 never
            // counts as a match.
            int widgetPgmId = 0;

            if (widgetType == 0) {

                widgetPrefs = context.getSharedPreferences(
                        "lt.lanlelin.protegus.SwitchWidget." + switchId,
                        Context.MODE_PRIVATE);
                widgetPgmId = widgetPrefs.getInt("pgm_id", 0);

            }

            else if (widgetType == 1) {

                // Inteltjutas
                widgetPrefs = context.getSharedPreferences(
                        "lt.lanlelin.protegus.SwitchWidget." + switchId + "." + widgetType,
                        Context.MODE_PRIVATE);
                widgetPgmId = widgetPrefs.getInt("pgm_id", 0);

            }

            if (widgetPgmId == 0) {

                log("Nerastas pgm id");

            }

            else if (widgetPgmId == pgmId) {

                // Atnaujinam!
                updateWidgetState(context, widgetId, newState, iconNumber);

            }

        }

    }

    /**
     * Each id is redrawn on its own; ids without stored configuration are left unchanged by
     * updateWidget.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            updateWidget(context, appWidgetManager, appWidgetId);

        }

    }

    /**
     * For each deleted widget, removes its index entries and then empties the item file it pointed
     * to, using the same type-to-file rule as updateWidget. Ids with no index entry are skipped.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        log("Widget deleted.");

        for (int widgetId : appWidgetIds) {

            log("Widget: "+widgetId);

            // Jei nerastas ID -- vadinasi tai kažkodėl negalioja realus widgetas.
            SharedPreferences preferences = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget",
                    Context.MODE_PRIVATE);

            int switchId = preferences.getInt("w" + widgetId, 0);

            // Laikome visą informaciją apie intertjutą
            int widgetType = preferences.getInt("w" + widgetId + "_t", 0);

            if (switchId == 0) {

                continue;
            }

            // Ištrinam iš widgetų
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget",
                    Context.MODE_PRIVATE)
                    .edit();

            // The type must already be read into widgetType above, because this removes the "_t"
            // entry that selects the item file.
            editor.remove("w"+widgetId);
            editor.remove("w"+widgetId+"_t");
            editor.apply();

            if(widgetType == 0) {

                // Channel
                editor = context.getSharedPreferences(
                        "lt.lanlelin.protegus.SwitchWidget." + switchId,
                        Context.MODE_PRIVATE)
                        .edit();
                // clear() empties the whole item file, including the pgm id that
                // updateWidgetsForPgm matches on.
                editor.clear();
                editor.apply();

            }

            else if(widgetType == 1) {

                // Inteltjutas
                editor = context.getSharedPreferences(
                        "lt.lanlelin.protegus.SwitchWidget." + switchId + "." + widgetType,
                        Context.MODE_PRIVATE)
                        .edit();
                editor.clear();
                editor.apply();

            }

        }

    }

    @Override
    public void onEnabled(Context context) {

        log("Widget enabled");

        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {

        log("Widget disabled");

        // Enter relevant functionality for when the last widget is disabled
    }
}
