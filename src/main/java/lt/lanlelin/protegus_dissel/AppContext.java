/*
 * Keeps three process-wide boolean flags on the Application object, reachable from anywhere
 * through a static accessor; the fields are unsynchronized and start false with each new instance.
 */
package lt.lanlelin.protegus_dissel;

import android.app.Application;

public class AppContext extends Application {
    private boolean appVisible;

    private boolean alarmActive = false;
    private boolean mainOpen = false;

    private static AppContext instance;
    /**
     * Null until the platform has called onCreate on this Application.
     */
    public static AppContext getInstance() {
        return instance;
    }

    public boolean getAppVisible() {
        return this.appVisible;
    }
    public boolean getMainOpen() {
        return this.mainOpen;
    }

    public boolean getAlarmActive() {
        return this.alarmActive;
    }

    public void setMainOpen(boolean val) {
        this.mainOpen = val;
    }

    public void setAppVisible(boolean val) {
        this.appVisible = val;
    }

    public void setAlarmActive(boolean val) {
        this.alarmActive = val;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
