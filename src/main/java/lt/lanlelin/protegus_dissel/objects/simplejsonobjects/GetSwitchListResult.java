package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

import com.google.gson.JsonElement;

/**
 * "switches" is handed on as JSON text: a list of objects with output_type, switch_id, pgm_id,
 * is_on, icon_number, system_name and item_name.
 */
public class GetSwitchListResult extends SimpleResult {
    private boolean logged_in;
    private JsonElement switches;

    public boolean getLoggedIn() {
        return logged_in;
    }

    public String getSwitches() {
        return switches.toString();
    }
}
