package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.JsonElement;

/**
 * A refused mode change lists the open zones that stopped it as JSON text, an object of zone id
 * to zone name, or "[]" when no zone is to blame.
 */
public class AreaStatusChangeResult extends SimpleResult {
    private JsonElement failed_zones;

    public String getFailedZones() {
        return failed_zones.toString();
    }
}
