/*
 * Loads the on/off state of one PGM output for a shortcut or widget. The PGM id comes from the
 * first part of a pipe-separated shortcut id whose second part must be "pgm". On success, shortcut
 * requests (widget id 0) get their shortcut refreshed, and a status broadcast with widget_type 1
 * goes out on "lt.protegus.BROADCAST". Unlike the area status code, none of these broadcasts carry
 * a "step" extra.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.shortcuts.ShortcutHelper;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.PgmStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetPgmStatus extends IntentService{
  public IntentServiceGetPgmStatus(){
    super("IntentServiceGetPgmStatus");
  }

  private void log(String message)
  {
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null){

      String shortcutId = intent.getStringExtra("shortcut_id");

      // A missing widget id falls back to 0, which marks a shortcut request.
      Integer widgetId = intent.getIntExtra("widget_id", 0);

      String pgmId = "0";
      String[] shortcutIdSections = shortcutId.split("\\|");
      // "4|pgm|x" gives pgmId "4", while "4|area|x" returns with no broadcast. Ids that do not
      // have exactly three parts fall back to pgmId "0".
      if (shortcutIdSections.length == 3){
        pgmId = shortcutIdSections[0];
        if (!shortcutIdSections[1].contentEquals("pgm")){ return; }
      }

      log("Getting current status of pgm " + shortcutId);

      Call<PgmStatusResult> call = ApiClient.getRequestService().getPgmStatus(pgmId);
      Response<PgmStatusResult> response = null;

      try {
        response = call.execute();
      } catch (Exception exc) {

        Intent broadcastConnectionError = new Intent("lt.protegus.BROADCAST").putExtra("widget_id", widgetId).
                putExtra("shortcut_id", shortcutId).putExtra("connection_error", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastConnectionError);
      }

      // A connection error has already been broadcast, so processing stops here.
      if (response == null){ return; }

      try {
        if (response.isSuccess()){
          log("Pgm status received, updating icon.");
          PgmStatusResult result = response.body();

          if (result.isSuccess()) {

            boolean isOn = result.isOn();
            boolean enabled = result.isEnabled();
            String nameOfPgm = result.getName();
            String iconNumber = result.getIcon();
            Integer pgmNumber = result.getPgm_id();
            Integer systemId = result.getSystem_id();


            // Only shortcut requests refresh the pinned shortcut, passing both the on state and
            // the enabled state.
            if (widgetId == 0) {
              ShortcutHelper shortcuts = new ShortcutHelper(getApplicationContext());
              shortcuts.updateShortcut(shortcutId, isOn, enabled, nameOfPgm, iconNumber, "pgm", pgmNumber);
            }


            Intent broadcastPgmStatus = new Intent("lt.protegus.BROADCAST").putExtra("icon_number", iconNumber).
                    putExtra("is_on", isOn).putExtra("enabled", enabled).putExtra("pgm_id", pgmNumber).
                    putExtra("system_id", systemId).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).
                    putExtra("widget_type", 1);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastPgmStatus);
          } else {
            // A server-side failure echoes the widget and shortcut ids along with the server's
            // error text.
            Intent broadcastErrorResult = new Intent("lt.protegus.BROADCAST").putExtra("widget_id", widgetId).
                    putExtra("shortcut_id", shortcutId).putExtra("error", result.getError());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastErrorResult);
          }
        } else {

          // A non-2xx reply sends the HTTP status code as a string under "request_error".
          // Exceptions in this block send nothing.
          Intent broadcastRequestError = new Intent("lt.protegus.BROADCAST").putExtra("widget_id", widgetId).
                  putExtra("shortcut_id", shortcutId).putExtra("request_error", Integer.toString(response.code()));
          LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastRequestError);

        }
      }catch (Exception exc){
      }

    }
  }
}
