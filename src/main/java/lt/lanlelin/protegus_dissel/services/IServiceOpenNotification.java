/*
 * Turns a notification tap into opening the main screen. When the incoming intent carries a "path"
 * extra, it starts MainActivity with action "open", that same path, and a flag marking the path as
 * coming from a notification; without a "path" extra nothing happens.
 */
package lt.lanlelin.protegus_dissel.services;

import app.util.AppUtils;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.activities.MainActivity;

public class IServiceOpenNotification extends IntentService {
  public IServiceOpenNotification() {
    super("IServiceOpenNotif");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      if (intent.hasExtra("path")) {
        AppUtils.logIfEnabled(false, "IServiceOpenNotif", "starting MainActivity");
        String path = intent.getStringExtra("path");
        //create a new intent to start your activity
        Intent startIntent = new Intent(this, MainActivity.class);
        startIntent.setAction("open");
        startIntent.putExtra("path", path);
        startIntent.putExtra("path_from_notification", true);
        // A service is not an activity, so Android requires the new-task flag when it starts an
        // activity.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startIntent);
      }
    }
  }
}
