/*
 * Fetches the user's switch list from the server and publishes it on the local broadcast action
 * "lt.protegus.SWITCH_LIST". On a successful result the switches go under "list"; otherwise the
 * server's logged-in value goes under "error_not_logged_in".
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.GetSwitchListResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchList extends IntentService {
  public IntentServiceGetSwitchList() {
    super("IntentServiceGetSwitchList");
  }

  private void log(String message)
  {
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null){
      log("Begin");
      Call<GetSwitchListResult> call = ApiClient.getRequestService().getSwitchList();
      try {
        Response<GetSwitchListResult> response = call.execute();
        // A non-2xx HTTP reply or an exception ends the work with no broadcast, so receivers get
        // nothing back in those cases.
        if (response.isSuccess()){
          log("Switches received.");
          GetSwitchListResult result = response.body();
          if (result.isSuccess()) {
            log("Is a success");
            Intent broadcastIntent = new Intent("lt.protegus.SWITCH_LIST");
            broadcastIntent.putExtra("list", result.getSwitches());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
          } else {
            log("Is a failure");
            // A failed result still broadcasts on the same action, and receivers tell the outcomes
            // apart by which extra is present.
            Intent notLoggedIn = new Intent("lt.protegus.SWITCH_LIST");
            notLoggedIn.putExtra("error_not_logged_in", result.getLoggedIn());
            LocalBroadcastManager.getInstance(this).sendBroadcast(notLoggedIn);
          }
        }
      } catch (Exception exc){
      }
    }
  }

}
