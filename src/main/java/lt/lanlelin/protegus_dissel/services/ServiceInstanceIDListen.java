/*
 * Handles Firebase token refreshes only, storing the new token and a registration action marker in
 * the same preferences file and with the same keys as ServiceGCMListener.onNewToken, then
 * enqueueing IntentServiceGCMRegistration.
 */
package lt.lanlelin.protegus_dissel.services;

import app.util.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

import lt.lanlelin.protegus_dissel.AppContext;

public class ServiceInstanceIDListen extends FirebaseMessagingService {

    private void logMessage(String message) {
    }

    private Context getContext() {
        // The order is reversed from ServiceGCMListener: the application context comes first and
        // the AppContext singleton second, with the service itself as the last fallback.
        Context context = getApplicationContext();
        if (context == null) {
            context = AppContext.getInstance();
        }
        if (context == null) {
            context = this;
        }
        return context;
    }

    @Override
    public void onNewToken(String token) {
        try {
            Context context = getContext();
            if (context == null) {
                logMessage("Token refresh negalimas, nes nepavyko gaut konteksto.");
                return;
            }

            SharedPreferences.Editor prefs = context.getSharedPreferences(
                    "lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE).edit();

            prefs.putString("gcm-actions", "action_register_to_gcm_and_send_token");
            prefs.putString("new-token-received", token);
            prefs.apply();

            // Any exception from the preference write or the enqueue is caught below and only
            // logged.
            IntentServiceGCMRegistration.enqueue(context);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppUtils.logIfEnabled(false, "ServiceInstanceIDListen", e.getMessage());
            } else {
                logMessage("Token refresh nepavyko, bet klaidos teksto negauta.");
            }
        }
    }
}
