package lt.lanlelin.protegus_dissel;

import app.shortcuts.ShortcutHelper;

import app.util.AppUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RemoteViews;

import lt.lanlelin.protegus_dissel.activities.AreaActionActivity;

/**
 * Implementation of App Widget functionality.
 */
public class AreaWidget extends AppWidgetProvider {
    private static void log(String message) {
    }

    /**
     * RemoteViews cannot take an ImageView, so the icon is drawn into a throwaway ImageView and
     * its bitmap is copied over. The cast throws if the helper sets any drawable other than a
     * BitmapDrawable.
     */
    private static void setIconImage(RemoteViews views, boolean mAreaAlarmed, String mIconNumber, Context context) {
        ImageView areaIcon = new ImageView(context);
        ShortcutHelper iconHelper = new ShortcutHelper(context);
        iconHelper.setAreaIconOnView(mIconNumber, mAreaAlarmed, false, areaIcon);
        views.setImageViewBitmap(R.id.area_widget_icon, ((BitmapDrawable)areaIcon.getDrawable()).getBitmap());
    }

    /**
     * Two lookups: "w" + appWidgetId gives the item id, then the item's own file
     * "lt.lanlelin.protegus.SwitchWidget.<id>.2", where 2 is the area type. Example: widget 17 bound
     * to area 5 reads file "lt.lanlelin.protegus.SwitchWidget.5.2".
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        log("UPDATE: Widget " + appWidgetId);

        // SharedPreferences informacija apie mūsų sukurtą widget'ą.
        SharedPreferences prefa = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
        // 0 means this widget has no saved area, so it returns before updateAppWidget and the
        // widget is not drawn.
        int id = prefa.getInt("w" + appWidgetId, 0);
        // Sukuriamas Widget ekranas.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.area_widget);

        // Nesurastas nei vienas objektas su šiuo widget id, iš jo neįmanoma sužinoti nieko.
        if(id == 0) {
            return; // Skip
        }

        // Surandamos sukurtos preferencijos (iš programos paimti atvaizdavimo duomenimis)
        SharedPreferences options = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + id + "." + 2, Context.MODE_PRIVATE);
        if(options == null) {
            // Nesurandam preferencijų apie šitą widget'ą.
            return;
        }
        remoteViews.setTextViewText(R.id.widget_holder_name, options.getString("area_name", "N/A"));
        boolean mAreaAlarmed = options.getBoolean("area_alarmed", false);

        String mIconNumber = options.getString("icon_number", "0");
        boolean areaIsBoundToPgm = options.getBoolean("area_bound_to_pgm", false);
        boolean pgmIsEnabled = options.getBoolean("pgm_enabled", false);

        boolean oldIsBoundToPgm = options.getBoolean("old_area_bound_to_pgm", false);
        // Ar mūsų zona yra susieta su PGM, tačiau jo pačio paleidimo mygtukai nėra įjungti.
        if (areaIsBoundToPgm && !pgmIsEnabled) {
            // "-1" replaces the area icon when the area is bound to a PGM whose controls are off,
            // or when it was bound at configuration time but no longer is.
            setIconImage(remoteViews, mAreaAlarmed, "-1", context);
        } else if (oldIsBoundToPgm && !areaIsBoundToPgm) {
            // Zona buvo pažymėta kaip susieta į PGM (Senos informacijos dar nepasenėjusios)
            setIconImage(remoteViews, mAreaAlarmed, "-1", context);
        } else {
            setIconImage(remoteViews, mAreaAlarmed, mIconNumber, context);
        }

        Intent i = new Intent(context, AreaActionActivity.class);
        i.putExtra("icon_number", mIconNumber);
        i.putExtra("widget_id", appWidgetId);
        i.putExtra("area_alarmed", mAreaAlarmed);
        i.putExtra("item_id", id);
        i.putExtra("widget_type", 2); // 2 = isAreaWidget
        i.putExtra("area_bound_to_pgm", areaIsBoundToPgm);
        i.putExtra("pgm_enabled", pgmIsEnabled);
        i.putExtra("old_area_bound_to_pgm", oldIsBoundToPgm);
        i.setAction("handleWidget");

        // A new request code per call keeps each widget's PendingIntent distinct, so its extras
        // are not reused by another widget's intent. FLAG_IMMUTABLE exists only from API 23.
        PendingIntent ic = PendingIntent.getActivity(context, AppUtils.nextGlobalId(context), i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        remoteViews.setOnClickPendingIntent(R.id.area_widget_icon, ic);
        remoteViews.setOnClickPendingIntent(R.id.widget_holder_name, ic);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * New state is written first, then ACTION_APPWIDGET_UPDATE makes onUpdate redraw from these
     * preferences. apply() updates the in-memory values at once, so the redraw sees them. The icon
     * is stored as text because updateWidget reads it with getString. old_area_bound_to_pgm is
     * left as saved at configuration.
     */
    public static void requestWidgetUpdate(Context context, Integer appWidgetId, boolean alarmed, int iconId, boolean area_bound_to_pgm, boolean pgm_enabled) {
        log("Init update widget: " + appWidgetId);

        // SharedPreferences informacija apie mūsų sukurtą widget'ą.
        SharedPreferences prefa = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
        int id = prefa.getInt("w" + appWidgetId, 0);

        // Nesurastas nei vienas objektas su šiuo widget id, iš jo neįmanoma sužinoti nieko.
        if(id == 0) {
            log("Preference ID = 0");
            return; // Skip
        }

        log("UPDATE_INIT: Area ID is " + id);
        // Surandamos sukurtos preferencijos (iš programos paimti atvaizdavimo duomenimis)
        SharedPreferences options = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + id + "." + 2, Context.MODE_PRIVATE);
        SharedPreferences.Editor opEditor = options.edit();
        opEditor.putBoolean("area_alarmed", alarmed);
        opEditor.putString("icon_number", String.valueOf(iconId));
        opEditor.putBoolean("area_bound_to_pgm", area_bound_to_pgm);
        opEditor.putBoolean("pgm_enabled", pgm_enabled);
        opEditor.apply();

        Intent intent = new Intent(context, AreaWidget.class);
        intent.setAction (AppWidgetManager.ACTION_APPWIDGET_UPDATE );
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        context.sendBroadcast(intent);
    }

    /**
     * Matches widgets by the area_id saved in each item file, so every widget showing this area is
     * refreshed. Widgets with no mapping or area_id 0 are skipped.
     */
    public static void updateWidgetsForArea(Context context, Integer id, boolean mAreaAlarmed, int mIconNumber, boolean area_bound_to_pgm, boolean pgm_enabled) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), AreaWidget.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        SharedPreferences prefa = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            // Paimama id preferencija.
            int savedId = prefa.getInt("w" + appWidgetId, 0);
            // Preferencijos id paimta nuo 0, todėl objektas nerastas
            if(savedId == 0) {
                continue;
            }
            // Paimam nustatymus iš preferencijų.
            SharedPreferences options = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + savedId + "." + 2, Context.MODE_PRIVATE);
            // Gauname ID
            int areaId = options.getInt("area_id", 0);
            if(areaId == 0) {
                // Skip
                log("Nerastas area id");
                continue;
            }
            if (areaId == id) {
                // Atnaujiname widget'a
                requestWidgetUpdate(context, appWidgetId, mAreaAlarmed, mIconNumber, area_bound_to_pgm, pgm_enabled);
            }
        }
    }

    /**
     * Removes the widget's mapping and type keys and clears the whole per-area file. That file is
     * keyed by area id, not widget id; the configure screen hides areas that already have a
     * widget.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log("Widget deleted.");
        // Kai ištrynus widget'ą reikės ištrinti preferences apie jį.
        for (int appWidgetId : appWidgetIds) {
            log("Widget: " + appWidgetId);


            // SharedPreferences informacija apie mūsų sukurtą widget'ą.
            SharedPreferences prefa = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE);
            int id = prefa.getInt("w" + appWidgetId, 0);

            if(id == 0) {
                // Apie šitą widget'ą neturim jokių duomenų
                continue;
            }
            // Iš viso atsisakom nuorodos/nustatymų
            SharedPreferences.Editor preEditor = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
            preEditor.remove("w" + appWidgetId);
            preEditor.remove("w" + appWidgetId + "_t");
            preEditor.apply();

            // Informaciją apie wiget'o savybes
            SharedPreferences options = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget." + id + "." + 2, Context.MODE_PRIVATE);
            SharedPreferences.Editor opEditor = options.edit();
            opEditor.clear();
            opEditor.apply();
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
