/*
 * A Retrofit interface: each method builds a Call for one endpoint. Path ids are filled from @Path
 * arguments, GET queries from @Query arrays, and POST bodies from form fields. Whoever runs the
 * Call gets the JSON answer as the paired result class. Every one of those classes extends
 * SimpleResult, so success and error can be checked before the rest is read.
 */
package lt.lanlelin.protegus_dissel.requests;

import java.util.Map;

import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.AreaStatusChangeResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.AreaStatusResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.GetAreaListResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.GetSwitchListResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.PgmStatusResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ReactResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetIdResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SetSwitchStatusResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchIconsResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SwitchStatusResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.SynchronizeShortcutsResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.TranslationResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.UpdatePushTokenResult;
import lt.lanlelin.protegus_dissel.objects.simplejsonobjects.ZoneBypassResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The cloud's API, relative to ApiClient's server address. Every call carries the portal page's
 * session cookie (see ApiClient).
 */
public interface IRequestService {

    /**
     * Lists every area of the session's account. The areas come back as JSON text through
     * GetAreaListResult.getAreas, next to the logged_in flag.
     */
    @GET("api/areas")
    Call<GetAreaListResult> getAreaList();

    /**
     * areaId is a String here, while bypassZones and react take int ids; Retrofit writes either
     * into the path as text, e.g. "11" gives api/areas/11.
     */
    @GET("api/areas/{area_id}")
    Call<AreaStatusResult> getAreaStatus(@Path("area_id") String areaId);

    /** status is the wanted mode: 1 disarm, 2 arm, 3 stay, 4 sleep. */
    @FormUrlEncoded
    @POST("api/areas/{area_id}/status")
    Call<AreaStatusChangeResult> setAreaStatus(@Path("area_id") String areaId, @Field("pin") String pin,
                                               @Field("status") String status);

    /** zones holds one "zone[id]" = "on" entry per zone to bypass. */
    @FormUrlEncoded
    @POST("api/systems/{system_id}/areas/{area_id}/bypass")
    Call<ZoneBypassResult> bypassZones(@Path("system_id") int systemId, @Path("area_id") int areaId,
                                       @Field("pin") String pin, @FieldMap Map<String, String> zones);

    @POST("api/systems/{system_id}/areas/{area_id}/react")
    Call<ReactResult> react(@Path("system_id") int systemId, @Path("area_id") int areaId);

    /**
     * Lists every output. Each entry's switch_id and pgm_id have the same names as the path ids of
     * the two status calls below.
     */
    @GET("api/switches")
    Call<GetSwitchListResult> getSwitchList();

    /**
     * Asks for one output by its switch id.
     */
    @GET("api/switches/{switch_id}")
    Call<SwitchStatusResult> getSwitchStatus(@Path("switch_id") String switchId);

    /**
     * Asks for the same kind of output by its pgm id. PgmStatusResult adds no fields, so both
     * answers read alike.
     */
    @GET("api/pgms/{pgm_id}")
    Call<PgmStatusResult> getPgmStatus(@Path("pgm_id") String pgmId);

    /** on is 1 to switch the output on, 0 to switch it off. */
    @FormUrlEncoded
    @POST("api/systems/{system_id}/pgms/{pgm_id}")
    Call<SetSwitchStatusResult> setSwitchStatus(@Path("system_id") String systemId, @Path("pgm_id") int pgmId,
                                                @Field("on") int on);

    /** installed lists the icon numbers already on the device. */
    @GET("api/switch-icons")
    Call<SwitchIconsResult> getSwitchIcons(@Query("installed[]") int[] installed);

    /**
     * Each key becomes its own keys[] query pair, e.g. {"a","b"} gives keys[]=a&keys[]=b.
     */
    @GET("api/translations")
    Call<TranslationResult> getMultiTranslations(@Query("keys[]") String[] keys);

    /** params are "name:value" flags. */
    @FormUrlEncoded
    @POST("api/device")
    Call<SetIdResult> setDeviceId(@Field("device_id") String deviceId, @Field("params[]") String[] params);

    /**
     * Sends the new push token and the one it replaces as two form fields. The answer has only
     * success and error.
     */
    @FormUrlEncoded
    @POST("api/push-token")
    Call<UpdatePushTokenResult> updatePushToken(@Field("token") String token, @Field("old_token") String oldToken);

    /**
     * Every id in shortcutIds becomes its own shortcuts[] field, sent together with the device id.
     * The answer's deletable names which of these ids to drop.
     */
    @FormUrlEncoded
    @POST("api/shortcuts/sync")
    Call<SynchronizeShortcutsResult> synchronizeShortcuts(@Field("shortcuts[]") String[] shortcutIds,
                                                          @Field("device_id") String deviceId);
}
