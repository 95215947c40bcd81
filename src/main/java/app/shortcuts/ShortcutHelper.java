/*
 * Creates, rebuilds and removes the launcher's dynamic shortcuts for switches, outputs typed "pgm"
 * and areas, and hands their ids to a sync service. Shortcut ids have the form itemId|type|userId.
 * createShortcutFromUri reads the item from URI query parameters, builds an intent for
 * SwitchActionActivity or AreaActionActivity, adds the shortcut and starts the matching status
 * service with the item and shortcut ids. updateShortcut and updateShortcutsByPgm later replace a
 * shortcut under the same id with a new icon, label and intent. The removal methods match ids
 * exactly or by user suffix, and syncShortcuts passes the current ids to
 * IntentServiceSyncShortcuts through a SharedPreferences set.
 */
package app.shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import text.LabelSanitizer;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.activities.AreaActionActivity;
import lt.lanlelin.protegus_dissel.activities.SwitchActionActivity;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ShortcutResult;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_dissel.services.IntentServiceSyncShortcuts;

public class ShortcutHelper {

    private final Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
    }

    @SuppressWarnings("SameParameterValue")
    private void logDebug(String text) {
        // Debug messages are discarded.
    }

    /**
     * Returns ShortcutResult(false, "") when type, item_id, u or item_name is missing or empty,
     * when no ShortcutManager is available, or when type is not switch, pgm or area. Otherwise it
     * returns (true, shortcutId), including when the id already exists.
     */
    @SuppressWarnings("ConstantConditions")
    public ShortcutResult createShortcutFromUri(String sourceUri) {
        Uri source = Uri.parse(sourceUri);
        String type = source.getQueryParameter("type");
        if (type == null || type.contentEquals("")) {
            return new ShortcutResult(false, "");
        }

        String itemId = source.getQueryParameter("item_id");
        if (itemId == null || itemId.contentEquals("")) {
            return new ShortcutResult(false, "");
        }

        String userId = source.getQueryParameter("u");
        if (userId == null || userId.contentEquals("")) {
            return new ShortcutResult(false, "");
        }

        String itemName = source.getQueryParameter("item_name");
        if (itemName == null || itemName.contentEquals("")) {
            return new ShortcutResult(false, "");
        }

        // Optional parameters default to "0". on and alarmed count as true only when exactly "1",
        // so "true" or "yes" read as off.
        String iconNumber = source.getQueryParameter("icon");
        if (iconNumber == null || iconNumber.contentEquals(""))
            iconNumber = "0";

        String isOnString = source.getQueryParameter("on");
        if (isOnString == null || isOnString.contentEquals(""))
            isOnString = "0";

        String isAlarmedString = source.getQueryParameter("alarmed");
        if (isAlarmedString == null || isAlarmedString.contentEquals(""))
            isAlarmedString = "0";

        // Example: type=area&item_id=7&u=42 gives "7|area|42". The same item for another user gets
        // a distinct id, and removeShortcutsForUri relies on this trailing user part.
        String shortcutId = itemId + "|" + type + "|" + userId;
        Intent actionIntent = null;
        Icon icon = null;
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return new ShortcutResult(false, "");
        }

        // An existing id returns success at once without rebuilding, so a changed name, icon or
        // state in the URI is not applied here; updateShortcut does that.
        for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
            if (shortcut.getId().contentEquals(shortcutId)) {
                logDebug("Shortcut already exists.");
                return new ShortcutResult(true, shortcutId);
            }
        }

        if (type.contentEquals("switch") || type.contentEquals("pgm")) {
            // pgm_id defaults to "0". Integer.valueOf throws NumberFormatException for a
            // non-numeric value such as "abc", ending the method before anything is added.
            String pgmId = source.getQueryParameter("pgm_id");
            if (pgmId == null || pgmId.contentEquals(""))
                pgmId = "0";

            icon = getSwitchIcon(iconNumber, isOnString.equals("1"));

            actionIntent = new Intent(context, SwitchActionActivity.class);
            actionIntent.setAction("open");
            actionIntent.putExtra("icon_number", iconNumber);
            actionIntent.putExtra("shortcut_id", shortcutId);
            actionIntent.putExtra("is_on", isOnString.equals("1"));
            actionIntent.putExtra("pgm_id", Integer.valueOf(pgmId));

            // widget_type is 0 for switch, 1 for pgm and 2 for area; updateShortcut writes the
            // same codes.
            if (type.contentEquals("switch"))
                actionIntent.putExtra("widget_type", 0);
            else if (type.contentEquals("pgm"))
                actionIntent.putExtra("widget_type", 1);
        } else if (type.contentEquals("area")) {
            icon = getAreaIcon(iconNumber, isAlarmedString.contentEquals("1"), true);

            actionIntent = new Intent(context, AreaActionActivity.class);
            actionIntent.setAction("open");
            actionIntent.putExtra("shortcut_id", shortcutId);
            actionIntent.putExtra("icon_number", iconNumber);
            // For areas, item_id must parse as an int; a non-numeric id throws
            // NumberFormatException before the shortcut is built.
            actionIntent.putExtra("area_id", Integer.parseInt(itemId));
            actionIntent.putExtra("widget_type", 2);
        }

        if (icon == null)
            icon = Icon.createWithResource(context, R.drawable.app_shortcut1);

        // Only an unknown type reaches here without an intent, so nothing is added and failure is
        // returned.
        if (actionIntent == null)
            return new ShortcutResult(false, "");

        // Replaces the "open" action set in either branch, so every shortcut intent built here
        // carries "openShortcut".
        actionIntent.setAction("openShortcut");

        // Short and long labels share the sanitized name. The disabled message is the
        // shortcutNotAvailable text seeded in AppPreferences.
        String sanitizedLabel = LabelSanitizer.sanitize(itemName);

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(sanitizedLabel)
                .setLongLabel(sanitizedLabel)
                .setIcon(icon)
                .setIntent(actionIntent)
                .setDisabledMessage(AppPreferences.getInstance()
                        .getStringValue("mobileapp.errors.shortcutNotAvailable"));

        shortcutManager.addDynamicShortcuts(Collections.singletonList(builder.build()));

        // The service class follows the type and receives item_id as the raw string plus the
        // shortcut id. It is started only after the shortcut has been added.
        Intent serviceIntent = null;
        if (type.contentEquals("switch"))
            serviceIntent = new Intent(context, IntentServiceGetSwitchStatus.class);
        else if (type.contentEquals("pgm"))
            serviceIntent = new Intent(context, IntentServiceGetPgmStatus.class);
        if (type.contentEquals("area"))
            serviceIntent = new Intent(context, IntentServiceGetAreaStatus.class);

        if (serviceIntent != null) {
            serviceIntent.setAction("get");
            serviceIntent.putExtra("item_id", itemId);
            serviceIntent.putExtra("shortcut_id", shortcutId);
            context.startService(serviceIntent);
        }

        return new ShortcutResult(true, shortcutId);
    }

    /**
     * Removes every dynamic shortcut of one user, whose id is taken from the URI's last path
     * segment. Example: ".../42" removes "7|area|42" but not "7|area|142", because the match
     * includes the "|". A URI with no path yields null, so only ids ending in "|null" would match.
     */
    public void removeShortcutsForUri(String sourceUri) {
        Uri sourceUriParam = Uri.parse(sourceUri);
        String userId = sourceUriParam.getLastPathSegment();
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }

        List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
        List<String> shortcutsToDelete = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts)
            if (shortcut.getId().endsWith("|" + userId))
                shortcutsToDelete.add(shortcut.getId());

        shortcutManager.removeDynamicShortcuts(shortcutsToDelete);
    }

    /**
     * Removes the dynamic shortcut whose id equals the "shortcut" query parameter. On Android O
     * and later, with pin support, it also disables that id so pinned copies can no longer be
     * launched. An id not found among the dynamic shortcuts is neither removed nor disabled.
     */
    public void removeShortcutFromUri(String sourceUri) {
        String shortcutId = null;
        Uri sourceUriParam = Uri.parse(sourceUri);
        String shortcutIdString = sourceUriParam.getQueryParameter("shortcut");
        if (shortcutIdString == null || shortcutIdString.equals(""))
            return;

        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }

        for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts())
            if (shortcut.getId().equals(shortcutIdString)) {
                shortcutId = shortcut.getId();
                break;
            }

        if (shortcutId != null)
            shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));
        else
            logDebug("Shortcut not found. Might have been deleted already.");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && shortcutId != null
                && shortcutManager.isRequestPinShortcutSupported())
            shortcutManager.disableShortcuts(Collections.singletonList(shortcutId));
    }

    /**
     * Removes the id directly, without checking that such a shortcut exists.
     */
    public void removeShortcutById(String shortcutId) {
        logDebug("Remove shortcut by id");
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            logDebug("Shortcut manager is null");
            return;
        }
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));
    }

    /**
     * Rebuilds one shortcut under shortcutId from the given state. areaId carries the pgm id for
     * switch and pgm shortcuts and the area id for areas. uriType must not be null.
     */
    public void updateShortcut(String shortcutId, boolean isActivated, boolean isEnabled, String labelString, String iconId, String uriType, int areaId) {
        logDebug("UPDATE SHORTCUT");
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            logDebug("Shortcut manager is null");
            return;
        }

        // A null labelString keeps the current long label of the same id; if the id is not found
        // or has no long label, the label becomes "". This lookup must come before the removal
        // below, which would lose the label.
        if (labelString == null) {
            for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
                if (shortcut.getId().equals(shortcutId)) {
                    if (shortcut.getLongLabel() == null) {
                        labelString = "";
                        break;
                    }

                    labelString = shortcut.getLongLabel().toString();
                    break;
                }
            }
        }
        if (labelString == null)
            labelString = "";

        Icon shortcutIcon = null;
        Intent toActivateIntent = null;

        // Removal happens before the type is checked, so an unknown uriType returns below with no
        // shortcut left under this id.
        shortcutManager.removeDynamicShortcuts(Collections.singletonList(shortcutId));

        if (uriType.contentEquals("switch") || uriType.contentEquals("pgm")) {
            shortcutIcon = getSwitchIcon(iconId, isActivated);

            toActivateIntent = new Intent(context, SwitchActionActivity.class);
            toActivateIntent.setAction("open");
            toActivateIntent.putExtra("icon_number", iconId);
            toActivateIntent.putExtra("shortcut_id", shortcutId);
            toActivateIntent.putExtra("is_on", isActivated);
            toActivateIntent.putExtra("pgm_id", areaId);

            if (uriType.contentEquals("switch"))
                toActivateIntent.putExtra("widget_type", 0);
            else if (uriType.contentEquals("pgm"))
                toActivateIntent.putExtra("widget_type", 1);
        } else if (uriType.contentEquals("area")) {
            shortcutIcon = getAreaIcon(iconId, isActivated, true);

            toActivateIntent = new Intent(context, AreaActionActivity.class);
            toActivateIntent.setAction("open");
            toActivateIntent.putExtra("shortcut_id", shortcutId);
            toActivateIntent.putExtra("icon_number", iconId);
            toActivateIntent.putExtra("area_id", areaId);
            toActivateIntent.putExtra("widget_type", 2);
            // Area intents built here also carry area_alarmed, which createShortcutFromUri does
            // not set.
            toActivateIntent.putExtra("area_alarmed", isActivated);
        }

        if (shortcutIcon == null)
            shortcutIcon = Icon.createWithResource(context, R.drawable.app_shortcut1);

        if (toActivateIntent == null)
            return;

        toActivateIntent.setAction("openShortcut");

        String sanitizedLabel = LabelSanitizer.sanitize(labelString);

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(sanitizedLabel)
                .setLongLabel(sanitizedLabel)
                .setIcon(shortcutIcon)
                .setDisabledMessage(AppPreferences.getInstance()
                        .getStringValue("mobileapp.errors.shortcutNotAvailable"))
                .setIntent(toActivateIntent);

        shortcutManager.addDynamicShortcuts(Collections.singletonList(builder.build()));
    }

    /**
     * Icon codes "1" to "5" map to fixed drawables, and any other code gives the unknown drawable.
     * forShortcut (true for launcher shortcuts, false for widgets and screens) picks the set, and
     * isAlarmed matters only for codes 2, 3 and 4. icon must not be null.
     */
    public Icon getAreaIcon(String icon, boolean isAlarmed, boolean forShortcut) {
        if (forShortcut) {
            if (icon.contentEquals("1"))
                return Icon.createWithResource(context, R.drawable.app_widget_area_on_general_icon);
            else if (icon.contentEquals("2"))
                if (isAlarmed)
                    return Icon.createWithResource(context, R.drawable.app_widget_area_on_shield_icon);
                else
                    return Icon.createWithResource(context, R.drawable.app_widget_area_off_shield_icon);
            else if (icon.contentEquals("3"))
                if (isAlarmed)
                    return Icon.createWithResource(context, R.drawable.app_widget_area_on_light_icon);
                else
                    return Icon.createWithResource(context, R.drawable.app_widget_area_off_light_icon);
            else if (icon.contentEquals("4"))
                if (isAlarmed)
                    return Icon.createWithResource(context, R.drawable.app_widget_area_on_lock_icon);
                else
                    return Icon.createWithResource(context, R.drawable.app_widget_area_off_lock_icon);
            else if (icon.contentEquals("5"))
                return Icon.createWithResource(context, R.drawable.app_widget_area_on_bell_icon);

            // Codes are compared as exact strings, so "01" or " 2" fall through to the unknown
            // drawable.
            return Icon.createWithResource(context, R.drawable.app_widget_area_on_unknown_icon);
        } else {
            // The non-shortcut set uses "off" drawables for code 1, code 5 and unknown codes,
            // whatever isAlarmed is.
            if (icon.contentEquals("1"))
                return Icon.createWithResource(context, R.drawable.app_widget_area_off_general_icon);
            else if (icon.contentEquals("2"))
                if (isAlarmed)
                    return Icon.createWithResource(context, R.drawable.app_widget_area_on_general_shield_icon);
                else
                    return Icon.createWithResource(context, R.drawable.app_widget_area_off_general_shield_icon);
            else if (icon.contentEquals("3"))
                if (isAlarmed)
                    return Icon.createWithResource(context, R.drawable.app_widget_area_on_general_light_icon);
                else
                    return Icon.createWithResource(context, R.drawable.app_widget_area_off_general_light_icon);
            else if (icon.contentEquals("4"))
                if (isAlarmed)
                    return Icon.createWithResource(context, R.drawable.app_widget_area_on_general_lock_icon);
                else
                    return Icon.createWithResource(context, R.drawable.app_widget_area_off_general_lock_icon);
            else if (icon.contentEquals("5"))
                return Icon.createWithResource(context, R.drawable.app_widget_area_off_general_bell_icon);

            return Icon.createWithResource(context, R.drawable.app_widget_area_off_unknown_icon);
        }
    }

    /**
     * Sets the same drawables as getAreaIcon directly on imageView. In both sets it also maps code
     * "-1" to the circle-pin drawable, which getAreaIcon would treat as unknown. iconString and
     * imageView must not be null.
     */
    public void setAreaIconOnView(String iconString, boolean isAlarmed, boolean forShortcut, ImageView imageView) {
        if (forShortcut) {
            if (iconString.contentEquals("-1"))
                imageView.setImageResource(R.drawable.main_areas_area_circle_pin);
            else if (iconString.contentEquals("1"))
                imageView.setImageResource(R.drawable.app_widget_area_on_general_icon);
            else if (iconString.contentEquals("2"))
                if (isAlarmed)
                    imageView.setImageResource(R.drawable.app_widget_area_on_shield_icon);
                else
                    imageView.setImageResource(R.drawable.app_widget_area_off_shield_icon);
            else if (iconString.contentEquals("3"))
                if (isAlarmed)
                    imageView.setImageResource(R.drawable.app_widget_area_on_light_icon);
                else
                    imageView.setImageResource(R.drawable.app_widget_area_off_light_icon);
            else if (iconString.contentEquals("4"))
                if (isAlarmed)
                    imageView.setImageResource(R.drawable.app_widget_area_on_lock_icon);
                else
                    imageView.setImageResource(R.drawable.app_widget_area_off_lock_icon);
            else if (iconString.contentEquals("5"))
                imageView.setImageResource(R.drawable.app_widget_area_on_bell_icon);
            else
                imageView.setImageResource(R.drawable.app_widget_area_on_unknown_icon);

        } else {
            if (iconString.contentEquals("-1"))
                imageView.setImageResource(R.drawable.main_areas_area_circle_pin);
            else if (iconString.contentEquals("1"))
                imageView.setImageResource(R.drawable.app_widget_area_off_general_icon);
            else if (iconString.contentEquals("2"))
                if (isAlarmed)
                    imageView.setImageResource(R.drawable.app_widget_area_on_general_shield_icon);
                else
                    imageView.setImageResource(R.drawable.app_widget_area_off_general_shield_icon);
            else if (iconString.contentEquals("3"))
                if (isAlarmed)
                    imageView.setImageResource(R.drawable.app_widget_area_on_general_light_icon);
                else
                    imageView.setImageResource(R.drawable.app_widget_area_off_general_light_icon);
            else if (iconString.contentEquals("4")) {
                if (isAlarmed)
                    imageView.setImageResource(R.drawable.app_widget_area_on_general_lock_icon);
                else
                    imageView.setImageResource(R.drawable.app_widget_area_off_general_lock_icon);
            } else if (iconString.contentEquals("5"))
                imageView.setImageResource(R.drawable.app_widget_area_off_general_bell_icon);
            else
                imageView.setImageResource(R.drawable.app_widget_area_off_unknown_icon);
        }
    }

    /**
     * Picks a custom PNG by isActivated; e.g. "12" with isActivated true reads
     * filesDir/switch_icons/12/on/icon.png. A missing directory or file, or a file BitmapFactory
     * cannot decode, gives the built-in switch_on or switch_off drawable, so the result is never
     * null.
     */
    public Icon getSwitchIcon(String iconNumber, boolean isActivated) {
        Icon finalIcon = null;
        File iconDir = new File(context.getFilesDir() + "/switch_icons/" + iconNumber);
        if (iconDir.exists() && iconDir.isDirectory()) {
            // Jei sukurtas pasirinktas HA ikonų katalogas, jo viduje ieškom on/off katalogo
            File iconFile = new File(iconDir.getPath() + (isActivated ? "/on" : "/off") + "/icon.png");
            if (iconFile.exists()) {
                // Jei yra on/off katalogas, juose ieškom pačios ikonos
                Bitmap myBitmap = BitmapFactory.decodeFile(iconFile.getPath());
                // decodeFile returns null for unreadable image data, which leaves finalIcon null
                // and falls to the built-in drawable below.
                if (myBitmap != null)
                    finalIcon = Icon.createWithBitmap(myBitmap);
            }

            if (finalIcon == null) {
                if (isActivated)
                    finalIcon = Icon.createWithResource(context, R.drawable.switch_on_icon);
                else
                    finalIcon = Icon.createWithResource(context, R.drawable.switch_off_icon);
            }
        } else {
            if (isActivated)
                finalIcon = Icon.createWithResource(context, R.drawable.switch_on_icon);
            else
                finalIcon = Icon.createWithResource(context, R.drawable.switch_off_icon);
        }

        return finalIcon;
    }

    /**
     * Runs only on Android 7.1 (N_MR1) and later, where ShortcutManager exists. It writes the
     * current dynamic shortcut ids to "shortcuts-to-sync" in the
     * "lt.lanlelin.protegus.SwitchWidget" prefs file, then enqueues IntentServiceSyncShortcuts.
     */
    public void syncShortcuts() {
        logDebug("SYNC shortcuts");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (shortcutManager == null) {
                logDebug("Shortcut manager is null");
                return;
            }

            Set<String> shortCutNames = new HashSet<>();
            // With no shortcuts, the set holds only the placeholder "0|fake|0", which keeps the
            // three-part id shape, so the stored set is never empty.
            if (shortcutManager.getDynamicShortcuts().size() == 0) {
                shortCutNames.add("0|fake|0");
                SharedPreferences.Editor prefsEditor = context
                        .getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
                prefsEditor.putStringSet("shortcuts-to-sync", shortCutNames);
                prefsEditor.apply();
                IntentServiceSyncShortcuts.enqueue(context);
                return;
            }

            for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts())
                shortCutNames.add(shortcut.getId());

            SharedPreferences.Editor prefsEditor = context
                    .getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();
            // apply() updates the in-memory prefs before enqueue runs, so a reader of the same
            // file in this process already sees the new set.
            prefsEditor.putStringSet("shortcuts-to-sync", shortCutNames);
            prefsEditor.apply();
            IntentServiceSyncShortcuts.enqueue(context);
        }
    }

    /**
     * Refreshes every dynamic shortcut whose intent int extra named intentName equals pgmId,
     * passing a null label so each keeps its current one. getIntExtra defaults to 0, so a pgmId of
     * 0 also matches shortcuts without that extra. shortcutType must not be null.
     */
    public void updateShortcutsByPgm(int pgmId, boolean isActivated, boolean isEnabled, String iconId,
                                     String intentName, String shortcutType) {
        logDebug("UPDATE SHORTCUT by PGM");
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            logDebug("Shortcut manager is null");
            return;
        }
        for (ShortcutInfo shortcut : shortcutManager.getDynamicShortcuts()) {
            String shortcutIdString = shortcut.getId();
            Intent shortcutIntent = shortcut.getIntent();
            // split takes a regex, so the pipe is escaped; ids without exactly three fields, such
            // as "a|b", are skipped.
            String[] shortcutParams = shortcutIdString.split("\\|");
            if (shortcutParams.length != 3)
                continue;

            // An empty shortcutType takes each id's own type field.
            String type = shortcutType.contentEquals("") ? shortcutParams[1] : shortcutType;

            // Example: id "7|pgm|42", with intentName "pgm_id", pgmId 3 and shortcutType "", is
            // rebuilt as type "pgm" when its pgm_id extra is 3. pgmId is passed as areaId, so a
            // matching area shortcut receives it as area_id.
            if (shortcutIntent != null)
                if (shortcutIntent.getIntExtra(intentName, 0) == pgmId)
                    updateShortcut(shortcutIdString, isActivated, isEnabled, null, iconId, type, pgmId);
        }
    }
}
