package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.JsonElement;

/**
 * "areas" is handed on as JSON text: a list of objects with area_id, name, status, alarmed,
 * system_name, is_bound_to_pgm and pgm_enabled.
 */
public class GetAreaListResult extends SimpleResult {
    private boolean logged_in;
    private JsonElement areas;

    public boolean getLoggedIn() {
        return logged_in;
    }

    public String getAreas() {
        return areas.toString();
    }
}
