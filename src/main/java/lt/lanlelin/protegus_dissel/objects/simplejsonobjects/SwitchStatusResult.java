/*
 * Holds getSwitchStatus's answer for one output, with fields named after their JSON keys.
 * PgmStatusResult reuses it unchanged for getPgmStatus.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * The state of one output, asked for as a switch.
 */
public class SwitchStatusResult extends SimpleResult {
    private boolean on;
    private boolean enabled;
    private String name;
    private String icon;
    /**
     * pgm_id and system_id are boxed, so they stay null when the answer omits them.
     */
    private Integer pgm_id;
    private Integer system_id;

    public boolean isOn() {
        return on;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public Integer getPgm_id() {
        return pgm_id;
    }

    public Integer getSystem_id() {
        return system_id;
    }
}
