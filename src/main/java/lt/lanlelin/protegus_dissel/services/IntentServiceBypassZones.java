/*
 * Asks the server to bypass a chosen set of zones in one area and reports the outcome over a local
 * broadcast. The broadcast uses action "lt.protegus.BROADCAST" and carries the caller's "step"
 * value back. The request runs synchronously on the IntentService worker thread. The broadcast is
 * exactly one of three kinds: a connection error, a server-side result, or an HTTP error code.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceBypassZones extends IntentService {
  public IntentServiceBypassZones(){
    super("IntentServiceBypassZones");
  }

  private void log(String message){
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null){
      // A missing system or area id falls back to 0.
      int systemId = intent.getIntExtra("system_id", 0);
      int areaId = intent.getIntExtra("area_id", 0);
      String areaPinCode = intent.getStringExtra("area_pin");
      String step = intent.getStringExtra("step");

      ArrayList<String> zonesToBypass = intent.getStringArrayListExtra("zones_to_bypass");
      Map<String, String> postParams = new HashMap<>();
      for (String zoneIndex: zonesToBypass){
        // Each zone index becomes a form field set to "on". For example ["3","7"] gives {3=on,
        // 7=on}, and a duplicate index collapses into a single field.
        postParams.put(zoneIndex, "on");
      }

      Call<ZoneBypassResult> call = ApiClient.getRequestService().bypassZones(systemId, areaId, areaPinCode, postParams);

      Response<ZoneBypassResult> response = null;
      try {
        response = call.execute();
      }catch (Exception exc){
        log(exc.getMessage());

        Intent broadcastConnectionError = new Intent("lt.protegus.BROADCAST").putExtra("step", step).
                putExtra("connection_error", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastConnectionError);
      }

      // A connection failure has already been broadcast above, so returning here keeps a second
      // broadcast from going out.
      if (response == null){ return; }

      try {
        if (response.isSuccess()) {
          ZoneBypassResult result = response.body();

          Intent broadcastBypassResult = new Intent("lt.protegus.BROADCAST").putExtra("step", step);
          // The success broadcast carries only "step". An "error" extra is added only when the
          // server rejects the bypass, so its presence is what marks a failure.
          if (!result.isSuccess()){
            broadcastBypassResult.putExtra("error", result.getError());
          }
          LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastBypassResult);
        } else {
          // A non-2xx reply sends the HTTP status code as a string under "request_error".
          Intent broadcastRequestError = new Intent("lt.protegus.BROADCAST").putExtra("step", step).
                  putExtra("request_error", Integer.toString(response.code()));
          LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastRequestError);
          log("Request failed");
        }
      }catch (Exception exc){
        log(exc.getMessage());
      }
    }
  }

}
