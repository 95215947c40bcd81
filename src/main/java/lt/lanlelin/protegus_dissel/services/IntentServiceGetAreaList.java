/*
 * Fetches the user's area list from the server and publishes it on the local broadcast action
 * "lt.protegus.AREA_LIST". On a successful reply the areas go under "list"; when the server
 * reports failure, its logged-in value goes under "error_not_logged_in" instead.
 */
package lt.lanlelin.protegus_dissel.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.ApiClient;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.GetAreaListResult;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaList extends IntentService {
  public IntentServiceGetAreaList() {
    super("IntentServiceGetAreaList");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // A non-2xx HTTP reply or any exception sends no broadcast at all, so receivers hear nothing
      // in those cases.
      Call<GetAreaListResult> call = ApiClient.getRequestService().getAreaList();


      try {
        Response<GetAreaListResult> response = call.execute();
        if (response.isSuccess()) {
          GetAreaListResult result = response.body();

          // A failed result still sends a broadcast, and receivers tell the two outcomes apart by
          // which extra is present.
          if (result.isSuccess()) {
            Intent broadcastIntent = new Intent("lt.protegus.AREA_LIST");
            broadcastIntent.putExtra("list", result.getAreas());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
          } else {
            Intent notLoggedIn = new Intent("lt.protegus.AREA_LIST");
            notLoggedIn.putExtra("error_not_logged_in", result.getLoggedIn());
            LocalBroadcastManager.getInstance(this).sendBroadcast(notLoggedIn);
          }
        }
      } catch (Exception exc) {
      }

    }
  }
}
