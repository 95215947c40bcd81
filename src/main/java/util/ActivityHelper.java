package util;

import android.app.Activity;
import android.webkit.CookieSyncManager;

public abstract class ActivityHelper {

    /**
     * The main screen's WebView set-up: DisselWebViewClient.onPageFinished syncs cookies through
     * CookieSyncManager.getInstance(), which needs the instance created first.
     */
    public static void setup(Activity activity) {
        CookieSyncManager.createInstance(activity);
    }
}
