/*
 * Loads the current state of one alarm area and spreads it to the UI. The area is identified by a
 * pipe-separated shortcut id. If the request did not come from a widget, the matching home-screen
 * shortcut is refreshed through ShortcutHelper. A detailed state broadcast then goes out on
 * "lt.protegus.BROADCAST". Connection, HTTP and server-side failures each send their own error
 * broadcast, echoing the caller's "step".
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.shortcuts.ShortcutHelper;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.AreaStatusResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaStatus extends IntentService{
  public IntentServiceGetAreaStatus(){
    super("IntentServiceGetAreaStatus");
  }

  private void log(String message)
  {
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null){

      String shortcutId = intent.getStringExtra("shortcut_id");
      // A widget id of 0 means the request came from a shortcut rather than a widget; this decides
      // whether the shortcut gets updated below.
      int widgetId = intent.getIntExtra("widget_id", 0);
      String step = intent.getStringExtra("step");

      String areaId = "0";
      // A three-part id supplies the area id from its first part, and its second part must be
      // "area". For example "12|area|x" gives areaId "12", while "5|pgm|x" returns with no
      // broadcast. Any other number of parts keeps areaId "0".
      String[] shortcutIdSections = shortcutId.split("\\|");
      if (shortcutIdSections.length == 3){
        areaId = shortcutIdSections[0];
        if (!shortcutIdSections[1].contentEquals("area")){ return; }
      }


      log("Getting current status of area " + shortcutId);

      Call<AreaStatusResult> call = ApiClient.getRequestService().getAreaStatus(areaId);
      Response<AreaStatusResult> response = null;

      try {
        response = call.execute();
      } catch (Exception exc) {
        Intent broadcastConnectionError = new Intent("lt.protegus.BROADCAST").putExtra("widget_id", widgetId).
                putExtra("shortcut_id", shortcutId).putExtra("step", step).putExtra("connection_error", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastConnectionError);
      }

      // A connection error has already been broadcast, so processing stops here.
      if (response == null){ return; }

      try {
        if (response.isSuccess()){
          log("Area status received, updating icon.");
          AreaStatusResult result = response.body();

          if (result.isSuccess()) {
            String areaName = result.getName();
            Integer systemId = result.getSystem_id();
            Integer localAreaId = result.getArea_id();
            String iconNumber = result.getStatus();

            // Only shortcut requests (widget id 0) update the pinned shortcut's icon and label;
            // widgets rely on the broadcast alone.
            if (widgetId == 0) {
              ShortcutHelper shortcuts = new ShortcutHelper(getApplicationContext());
              shortcuts.updateShortcut(shortcutId, result.isAlarmed(), false, areaName, iconNumber, "area", localAreaId);
            }

            // widget_type 2 marks this as an area status. The PGM binding and enabled values come
            // as integers and become booleans by comparing them to 1.
            Intent broadcastAreaStatus = new Intent("lt.protegus.BROADCAST").putExtra("area_id", localAreaId).
                    putExtra("system_id", systemId).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).
                    putExtra("icon_number", iconNumber).putExtra("widget_type", 2).
                    putExtra("ask_for_pin", result.isAsk_for_pin()).putExtra("no_stay_sleep_buttons", result.isNo_stay_sleep()).
                    putExtra("step", step).putExtra("area_alarmed", result.isAlarmed()).putExtra("can_react", result.isReact()).
                    putExtra("app_password", result.isUsePassword()).putExtra("area_bound_to_pgm", result.isAreaBoundToPgm() == 1).
                    putExtra("pgm_enabled", result.isPgmEnabled() == 1);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastAreaStatus);
          } else {
            log("Failed to get area status. " + result.getError());

            // Unlike the other broadcasts here, a server-side error carries only "error" and
            // "step", with no widget or shortcut id.
            Intent broadcastErrorResult = new Intent("lt.protegus.BROADCAST");
            broadcastErrorResult.putExtra("error", result.getError());
            broadcastErrorResult.putExtra("step", step);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastErrorResult);
          }
        } else {

          Intent broadcastRequestError = new Intent("lt.protegus.BROADCAST").putExtra("widget_id", widgetId).
                  putExtra("shortcut_id", shortcutId).putExtra("step", step).
                  putExtra("request_error", Integer.toString(response.code()));
          LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastRequestError);

        }
      }catch (Exception exc){
        log(exc.getMessage());

        // Any exception while reading the reply, such as a missing body, is reported as the
        // generic error "App error".
        Intent broadcastErrorResult = new Intent("lt.protegus.BROADCAST");
        broadcastErrorResult.putExtra("error", "App error");
        broadcastErrorResult.putExtra("step", step);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastErrorResult);
      }
    }
  }

}
