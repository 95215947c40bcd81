/*
 * Keeps the app's user settings and display texts in the private "protegus_app_user"
 * SharedPreferences file, used through one shared instance. Construction seeds default English
 * texts for message keys that are still missing, so getStringValue finds a value for them before
 * any other text has been saved. saveStringIfNotEmpty lets callers replace those texts later. The
 * other getters and setters work in pairs on a few fixed keys: a registration id, its previous
 * value, a sent flag and a notification counter, each setter writing through apply().
 */
package app.shortcuts;

import android.content.Context;
import android.content.SharedPreferences;

import lt.lanlelin.protegus_dissel.AppContext;

public class AppPreferences {

    /**
     * Built eagerly when the class is first initialized, so AppContext.getInstance() must already
     * supply a context at that moment. The constructor is also public, and each extra instance
     * repeats the seeding below on the same file.
     */
    private static final AppPreferences instance = new AppPreferences();
    private final SharedPreferences prefs;

    public AppPreferences() {
        Context context = AppContext.getInstance();
        prefs = context.getSharedPreferences("protegus_app_user", Context.MODE_PRIVATE);

        // One editor collects all defaults, so they are stored by the single apply() at the end.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Each default is written only when its key is absent, so a text stored earlier, for
        // example through saveStringIfNotEmpty, survives later constructions.
        if (!prefs.contains("mobileapp.errors.noConnection"))
            prefsEditor.putString("mobileapp.errors.noConnection", "No internet connection");

        if (!prefs.contains("general.download.started"))
            prefsEditor.putString("general.download.started", "Downloading ...");

        if (!prefs.contains("general.download.finished"))
            prefsEditor.putString("general.download.finished", "Download complete");

        if (!prefs.contains("mobileapp.errors.shortcutNotAvailable"))
            prefsEditor.putString("mobileapp.errors.shortcutNotAvailable", "Delete this manually.");

        if (!prefs.contains("mobileapp.statuses.loadingSwitches"))
            prefsEditor.putString("mobileapp.statuses.loadingSwitches", "Loading list of switches.");

        if (!prefs.contains("mobileapp.titles.switchWidgetConfigurationHeader"))
            prefsEditor.putString("mobileapp.titles.switchWidgetConfigurationHeader", "Select the switch");

        if (!prefs.contains("mobileapp.buttons.addWidget"))
            prefsEditor.putString("mobileapp.buttons.addWidget", "Add");

        if (!prefs.contains("mobileapp.errors.switchListFailed"))
            prefsEditor.putString("mobileapp.errors.switchListFailed", "Unable to retrieve the list.");

        if (!prefs.contains("mobileapp.buttons.logIn"))
            prefsEditor.putString("mobileapp.buttons.logIn", "Log in");

        if (!prefs.contains("mobileapp.errors.notLoggedIn"))
            prefsEditor.putString("mobileapp.errors.notLoggedIn", "Not logged in.");

        if (!prefs.contains("mobileapp.statuses.noSwitchesFound"))
            prefsEditor.putString("mobileapp.statuses.noSwitchesFound", "No switches to chose from.");

        if (!prefs.contains("mobileapp.errors.connectionErrorTryAgain"))
            prefsEditor.putString("mobileapp.errors.connectionErrorTryAgain", "Connection error.");

        if (!prefs.contains("mobileapp.titles.clickToExit"))
            prefsEditor.putString("mobileapp.titles.clickToExit", "Click again to exit.");

        if (!prefs.contains("mobileapp.errors.pinTooShort"))
            prefsEditor.putString("mobileapp.errors.pinTooShort", "Incorrect PIN length. Must be 4 digits.");

        if (!prefs.contains("mobileapp.statuses.loadingAreas"))
            prefsEditor.putString("mobileapp.statuses.loadingAreas", "Loading list of areas.");

        if (!prefs.contains("mobileapp.statuses.noAreasFound"))
            prefsEditor.putString("mobileapp.statuses.noAreasFound", "No areas found.");

        if (!prefs.contains("mobileapp.errors.areaListFailed"))
            prefsEditor.putString("mobileapp.errors.areaListFailed", "Failed to load area list.");

        if (!prefs.contains("mobileapp.titles.areaWidgetConfigurationHeader"))
            prefsEditor.putString("mobileapp.titles.areaWidgetConfigurationHeader", "Choose an Area.");

        if (!prefs.contains("systems.notifications.reactMessage"))
            prefsEditor.putString("systems.notifications.reactMessage", "Do react?");

        if (!prefs.contains("mobileapp.errors.requestError"))
            prefsEditor.putString("mobileapp.errors.requestError", "Request error: ");

        if (!prefs.contains("systems.titles.bypassZones"))
            prefsEditor.putString("systems.titles.bypassZones", "Bypass zones");

        if (!prefs.contains("mobileapp.errors.areaPgmDisabled"))
            prefsEditor.putString("mobileapp.errors.areaPgmDisabled", "Output assigned to this area is no longer enabled");

        if (!prefs.contains("mobileapp.errors.areaPgmUnbound"))
            prefsEditor.putString("mobileapp.errors.areaPgmUnbound", "Output no longer assigned to this area.");

        // Unlike the keys above, these two are written unconditionally, so every construction
        // resets them to these texts even if another value was saved.
        prefsEditor.putString("mobileapp.errors.badHost",
                "ERROR: Host name could not be resolved. \n\nIf this error repeats, please contact us at");

        prefsEditor.putString("mobileapp.errors.connectionTimedout",
                "ERROR: Connection to the server has timed out. Please make sure you are connected to an internet and try again.\n\nIf this error repeats, please contact us at");

        // apply() updates the in-memory values at once and writes to disk in the background, so
        // reads right after construction already see the defaults.
        prefsEditor.apply();
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Gives "" when no id was stored; the old-id getter below behaves the same.
     */
    public String getDeviceRegistrationId() {
        return prefs.getString("device_registration_id", "");
    }

    /**
     * 0 until setNotificationId has stored a value.
     */
    public int getNotificationId() {
        return prefs.getInt("notificationId", 0);
    }

    public String getOldDeviceRegistrationId() {
        return prefs.getString("old_device_registration_id", "");
    }

    /**
     * Any key in this file can be read this way; a missing key gives "", never null.
     */
    public String getStringValue(String fieldName) {
        return prefs.getString(fieldName, "");
    }

    public boolean isGcmTokenSent() {
        return prefs.getBoolean("gcm_token_sent", false);
    }

    public void setDeviceRegistrationId(String id) {
        prefs.edit().putString("device_registration_id", id).apply();
    }

    public void setGcmTokenSent(boolean sent) {
        prefs.edit().putBoolean("gcm_token_sent", sent).apply();
    }

    public void setNotificationId(int newId) {
        prefs.edit().putInt("notificationId", newId).apply();
    }

    public void setOldDeviceRegistrationId(String deviceRegId) {
        prefs.edit().putString("old_device_registration_id", deviceRegId).apply();
    }

    /**
     * A null or empty key or value is ignored without writing, so this method cannot clear a text;
     * e.g. ("mobileapp.buttons.logIn", "") keeps the current "Log in".
     */
    public void saveStringIfNotEmpty(String key, String value) {
        if (key != null && value != null
                && !key.contentEquals("") && !value.contentEquals(""))
            prefs.edit().putString(key, value).apply();
    }
}
