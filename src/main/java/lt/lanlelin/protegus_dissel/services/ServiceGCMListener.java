/*
 * Receives Firebase push messages and routes each by its "type" field: "pgm" and "area" payloads
 * refresh launcher shortcuts and home-screen widgets, and any other type, including a missing one,
 * becomes a system notification. Every message first advances a persisted notification id, which
 * the default path reuses both as the notify id and as the PendingIntent request code. On Android
 * O and later, notifications go to one of three channels that are created once and picked by the
 * sound fields. A token refresh stores the token in shared preferences and then enqueues
 * IntentServiceGCMRegistration.
 */
package lt.lanlelin.protegus_dissel.services;

import app.shortcuts.AppPreferences;
import app.shortcuts.ShortcutHelper;

import app.util.AppUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import lt.lanlelin.protegus_dissel.AppContext;
import lt.lanlelin.protegus_dissel.AreaWidget;
import lt.lanlelin.protegus_dissel.R;
import lt.lanlelin.protegus_dissel.SwitchWidget;

public class ServiceGCMListener extends FirebaseMessagingService {

    private void logMessage(String message) {
    }

    /**
     * Static, so it is shared by every instance of this service; it is looked up lazily the first
     * time a default message arrives on API 26 or later.
     */
    private static NotificationManager notificationManager;

    private void handleMessage(Map<String, String> data) {
        // A stored value of 50 or more wraps to 0, and anything lower goes up by one (7 becomes 8,
        // 50 becomes 0), so ids cycle through 51 values and a new notification replaces the one
        // posted 51 messages earlier. The id is advanced and saved even for "pgm" and "area"
        // messages, which post nothing.
        int notificationId = AppPreferences.getInstance().getNotificationId();
        if (notificationId >= 50) {
            notificationId = 0;
        } else {
            notificationId++;
        }
        AppPreferences.getInstance().setNotificationId(notificationId);

        // A key can be present with a null value, so the null check is still needed after
        // containsKey; a missing or null type falls through to the default notification path.
        String type = data.containsKey("type") ? data.get("type") : "";
        if (type == null) {
            type = "";
        }

        // The comparison is exact and case-sensitive, so a type of "PGM" becomes a notification.
        if (type.contentEquals("pgm")) {
            handlePgmMessage(data);
        } else if (type.contentEquals("area")) {
            handleAreaMessage(data);
        } else {
            handleDefaultMessage(data, notificationId);
        }
    }

    private void handlePgmMessage(Map<String, String> data) {
        // Without an "id" key, no shortcut or widget is touched.
        if (!data.containsKey("id")) {
            return;
        }

        String id_str = data.get("id");
        String on_str = data.get("on");
        String enabled_str = data.get("enabled");
        String icon_number_str = data.get("icon_number");

        // A missing id becomes 0, but a non-numeric id throws NumberFormatException, which nothing
        // in this class catches.
        int id = Integer.parseInt((id_str == null) ? "0" : id_str);
        // Only the exact string "1" counts as true here; unlike the area handler, "true" gives
        // false.
        boolean on = on_str != null && on_str.contentEquals("1");
        boolean enabled = enabled_str != null && enabled_str.contentEquals("1");
        String icon_number = icon_number_str != null ? icon_number_str : "0";

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Launcher shortcuts need ShortcutManager, which exists from API 25, while widgets are
        // updated on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            new ShortcutHelper(context).updateShortcutsByPgm(id, on, enabled, icon_number, "pgm_id", "");
        }
        // icon_number is parsed again here and defaults to "0" when absent.
        SwitchWidget.updateWidgetsForPgm(context, id, on, Integer.parseInt(icon_number));
    }

    private void handleAreaMessage(Map<String, String> data) {
        if (!data.containsKey("id")) {
            return;
        }

        String id_str = data.get("id");
        String alarmed_str = data.get("alarmed");
        String status_str = data.get("status");
        String is_bound_to_pgm_str = data.get("is_bound_to_pgm");
        String pgm_enabled_str = data.get("pgm_enabled");

        int id = Integer.parseInt((id_str == null) ? "0" : id_str);
        // An absent "alarmed" value is treated as "", which gives false; "1" and "true" both give
        // true.
        boolean alarmed = (alarmed_str != null ? alarmed_str : "").contentEquals("1") || (alarmed_str != null ? alarmed_str : "").contentEquals("true");
        String status = status_str != null ? status_str : "0";
        boolean is_bound_to_pgm = is_bound_to_pgm_str != null && (is_bound_to_pgm_str.contentEquals("1") || is_bound_to_pgm_str.contentEquals("true"));
        boolean pgm_enabled = pgm_enabled_str != null && (pgm_enabled_str.contentEquals("1") || pgm_enabled_str.contentEquals("true"));

        Context context = getContext();
        if (context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Areas reuse the PGM shortcut update: enabled is forced to true, the status string
            // goes in the icon slot, and the keys passed are "area_id" and "area".
            new ShortcutHelper(context).updateShortcutsByPgm(id, alarmed, true, status, "area_id", "area");
        }
        AreaWidget.updateWidgetsForArea(context, id, alarmed, Integer.parseInt(status), is_bound_to_pgm, pgm_enabled);
    }

    private void handleDefaultMessage(Map<String, String> data, int notificationId) {
        // message and icon can still be null when their keys map to null; a null icon is handled
        // below and means no large icon.
        String message = (data.containsKey("message")) ? data.get("message") : "";
        String icon = (data.containsKey("icon")) ? data.get("icon") : "";

        String systemName = (data.containsKey("systemName")) ? data.get("systemName") : null;
        String play_sound = (data.containsKey("sound")) ? data.get("sound") : null;
        String customsound = (data.containsKey("customSound")) ? data.get("customSound") : null;
        Uri sound = null;
        // Sound plays only when "sound" is exactly "true"; the bundled raw sound is used only when
        // customSound equals "customSound.wav", and otherwise the default notification ringtone is
        // used.
        if (play_sound != null && play_sound.contentEquals("true")) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (customsound != null && customsound.equals("customSound.wav")) {
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.customsound);
            }

            AppUtils.logIfEnabled(false, "MyGcmListenerService", "play sound");
        } else {
            AppUtils.logIfEnabled(false, "MyGcmListenerService", "play sound - no");
        }

        NotificationCompat.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) {
                notificationManager = getSystemService(NotificationManager.class);
            }
            if (notificationManager == null) {
                return;
            }

            // Since android Oreo notification channel is needed.
            // The user can only choose a sound when the app requests that sound for a channel.
            notificationManager.deleteNotificationChannel("protegus_ch");

            // No custom sound
            if (notificationManager.getNotificationChannel("protegus_sound") == null) {
                // A channel's sound cannot be changed by the app once the channel exists, so each
                // channel is created only when it is missing and gets its sound fixed at creation.
                NotificationChannel channel = new NotificationChannel("protegus_sound", "Notifications (Phone default sound)", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("");
                notificationManager.createNotificationChannel(channel);
            }

            // muted
            if (notificationManager.getNotificationChannel("protegus_muted") == null) {
                NotificationChannel channel = new NotificationChannel("protegus_muted", "Notifications (No sound)", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("");
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }

            // Custom sound
            if (notificationManager.getNotificationChannel("protegus_alert") == null) {
                NotificationChannel channel = new NotificationChannel("protegus_alert", "Notifications (Alert sound)", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("");
                channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.customsound), null);
                notificationManager.createNotificationChannel(channel);
            }

            // The channel is chosen only by whether customSound is present, so a customSound of
            // "other.wav" with sound "true" still goes to "protegus_alert". On O and later the
            // channel's sound governs, and setSound on the builder has no effect.
            if (sound != null) {
                if (customsound != null) {
                    notificationBuilder = new NotificationCompat.Builder(this, "protegus_alert").setSound(sound);
                } else {
                    notificationBuilder = new NotificationCompat.Builder(this, "protegus_sound").setSound(sound);
                }
            } else {
                notificationBuilder = new NotificationCompat.Builder(this, "protegus_muted");
            }
        } else {
            // Before O there are no channels, so the sound is set directly on the builder.
            notificationBuilder = new NotificationCompat.Builder(this);
            if (sound != null) notificationBuilder.setSound(sound);
        }

        notificationBuilder.setContentText(message)
                .setSmallIcon(getSmallIconResId())
                .setAutoCancel(true);

        if (systemName != null) {
            notificationBuilder.setContentTitle(systemName);
        } else {
            notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        }

        // Records whether a large icon was set, because the right_icon hiding below applies only
        // in that case.
        boolean hasLeftOrRightIcon = true;
        // A missing icon key gives "", which is not "0", so it still reaches loadIconBitmap and
        // gets the launcher icon as its large icon; only "0" or a null value skips the large icon.
        if (icon != null && !icon.contentEquals("0")) {
            Bitmap iconBitmap = loadIconBitmap(icon);
            // Wide icons are scaled to the large icon size
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // A bitmap wider than it is tall is stretched to the platform large-icon
                // dimensions without filtering, so its aspect ratio is not kept.
                if (iconBitmap.getWidth() > iconBitmap.getHeight()) {
                    iconBitmap = Bitmap.createScaledBitmap(
                            iconBitmap,
                            (int) getResources().getDimension(android.R.dimen.notification_large_icon_width),
                            (int) getResources().getDimension(android.R.dimen.notification_large_icon_height),
                            false);
                }
            }
            notificationBuilder.setLargeIcon(iconBitmap);
        } else {
            hasLeftOrRightIcon = false;
        }

        // The big-text style lets a long message expand beyond a single line.
        applyBigTextStyle(notificationBuilder, message);

        // Handle path
        if (data.containsKey("path")) {
            String path = data.get("path");
            if (path != null && !path.isEmpty()) {
                Context context = getContext();
                if (context != null) {
                    // Tapping starts IServiceOpenNotification with action "open" and the path as
                    // an extra. The request code is notificationId, so the PendingIntents of
                    // different notifications do not overwrite each other's extras. FLAG_ONE_SHOT
                    // allows a single send, and FLAG_IMMUTABLE is added from API 23.
                    Intent intent = new Intent(context, IServiceOpenNotification.class);
                    intent.setAction("open");
                    intent.putExtra("path", path);
                    notificationBuilder.setContentIntent(PendingIntent.getService(context, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT));
                }
            }
        }

        // This lookup is separate from the cached static manager and is done on every API level,
        // because the pre-O path never fills the cache.
        NotificationManager notificationManagerService = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManagerService == null) {
            return;
        }

        Notification myNotification = notificationBuilder.build();
        if (myNotification != null) {
            // On API 21-23, hide the system right_icon view in the notification layouts
            if (hasLeftOrRightIcon) {
                // On API 21 to 23 the platform layout id "right_icon" is found by name;
                // getIdentifier returns 0 when it does not exist, and then nothing is hidden.
                // INVISIBLE keeps the view's space in the layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    int hideLargeIconResId = getResources().getIdentifier("right_icon", "id",
                            android.R.class.getPackage() != null ? android.R.class.getPackage().getName() : "");
                    if (hideLargeIconResId != 0) {
                        if (myNotification.contentView != null) {
                            myNotification.contentView.setViewVisibility(hideLargeIconResId, View.INVISIBLE);
                        }

                        if (myNotification.headsUpContentView != null) {
                            myNotification.headsUpContentView.setViewVisibility(hideLargeIconResId, View.INVISIBLE);
                        }

                        if (myNotification.bigContentView != null) {
                            myNotification.bigContentView.setViewVisibility(hideLargeIconResId, View.INVISIBLE);
                        }
                    }
                }
            }

            notificationManagerService.notify(notificationId, myNotification);
        }
    }

    private void applyBigTextStyle(NotificationCompat.Builder notificationBuilder, String bigText) {
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
    }

    /**
     * On Lollipop and later, codes "1" to "7" each map to their own drawable, and any other code,
     * including "", gives the launcher icon; before Lollipop the launcher icon is always used.
     */
    private Bitmap loadIconBitmap(String icon) {
        Bitmap iconBitmap = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (icon.contentEquals("3")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_windows_event_placeholder);
            } else if (icon.contentEquals("4")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_temperature_placeholder);
            } else if (icon.contentEquals("1")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_engine_placeholder);
            } else if (icon.contentEquals("2")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_battery_placeholder);
            } else if (icon.contentEquals("5")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_water_placeholder);
            } else if (icon.contentEquals("6")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_panic_placeholder);
            } else if (icon.contentEquals("7")) {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notif_alarm_placeholder);
            } else {
                iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }

            return iconBitmap;
        } else {
            return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
    }

    /**
     * Before Lollipop the launcher mipmap is used as the small icon.
     */
    private int getSmallIconResId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.drawable.ic_stat_notification;
        }
        return R.mipmap.ic_launcher;
    }

    /**
     * Prefers the AppContext singleton, then the application context, and finally the service
     * itself, so the result is never null.
     */
    private Context getContext() {
        Context context = AppContext.getInstance();
        if (context == null) {
            context = getApplicationContext();
        }
        if (context == null) {
            context = this;
        }
        return context;
    }

    /**
     * Called when message is received.
     *
     * @param message the received message.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppUtils.logIfEnabled(
                false,
                "MyGcmListenerService",
                "Notification received"
        );

        // Only the data payload is read; fields in a notification block of the message are
        // ignored.
        handleMessage(message.getData());
    }


    @Override
    public void onNewToken(String token) {
        try {
            Context context = getContext();
            if (context == null) {
                logMessage("Token refresh negalimas, nes nepavyko gaut konteksto.");
                return;
            }

            // The token and an action marker go into the "lt.lanlelin.protegus.SwitchWidget"
            // preferences file before the registration work is enqueued. apply() updates the
            // in-memory preferences at once and writes to disk later.
            SharedPreferences.Editor prefs = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();

            prefs.putString("gcm-actions", "action_register_to_gcm_and_send_token");
            prefs.putString("new-token-received", token);
            prefs.apply();

            IntentServiceGCMRegistration.enqueue(context);
        } catch (Exception e) {
            // Any exception from the preference write or the enqueue is logged and swallowed, so a
            // failed refresh is not retried here.
            if (e.getMessage() != null) {
                AppUtils.logIfEnabled(false, "ServiceInstanceIDListen", e.getMessage());
            } else {
                logMessage("Token refresh nepavyko, bet klaidos teksto negauta.");
            }
        }
    }
}
