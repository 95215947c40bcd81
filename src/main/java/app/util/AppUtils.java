/*
 * Static helpers: a persisted counter that hands out increasing ids, a connectivity check against
 * the app-wide context, and debug logging gated by a flag the caller passes in.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lt.lanlelin.protegus_dissel.AppContext;

public abstract class AppUtils {

    /**
     * Serialises the read-increment-write in nextGlobalId, so two threads in this process can't
     * both read the same value and return the same id.
     */
    private static final Lock lock = new ReentrantLock();

    public static int nextGlobalId(Context context) {
        int nextId;

        lock.lock();
        try {
            nextId = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE)
                    .getInt("protegus_global_id", 0);

            // A missing key reads as 0, so the first id ever returned is 1.
            nextId++;

            SharedPreferences.Editor editor = context.getSharedPreferences("lt.lanlelin.protegus.SwitchWidget", Context.MODE_PRIVATE)
                    .edit();
            editor.putInt("protegus_global_id", nextId);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next call under the lock already sees this value.
            editor.apply();
        } finally {
            lock.unlock();
        }

        return nextId;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports false when there is no active network or it is not both connected and available.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    public static void logIfEnabled(boolean logEnabled, String className, String message) {
        if (logEnabled && className != null && message != null) {
            Log.d(className, message);
        }
    }
}
