/*
 * Holds getAreaStatus's answer for one area. Each field is named after the JSON key it is read
 * from, and the getters return the values unchanged.
 */
package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * One area's state. status is the icon number (1 disarmed, 2 armed, 3 stay, 4 sleep); the two pgm
 * flags are 0 or 1.
 */
public class AreaStatusResult extends SimpleResult {
    private String name;
    /**
     * system_id and area_id are boxed, so they stay null if the answer leaves them out.
     */
    private Integer system_id;
    private Integer area_id;
    private String status;
    private boolean alarmed;
    private boolean ask_for_pin;
    private boolean no_stay_sleep;
    private boolean react;
    private boolean use_password;
    private int area_bound_to_pgm;
    private int pgm_enabled;

    public String getName() {
        return name;
    }

    public Integer getSystem_id() {
        return system_id;
    }

    public Integer getArea_id() {
        return area_id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isAlarmed() {
        return alarmed;
    }

    public boolean isAsk_for_pin() {
        return ask_for_pin;
    }

    public boolean isNo_stay_sleep() {
        return no_stay_sleep;
    }

    public boolean isReact() {
        return react;
    }

    public boolean isUsePassword() {
        return use_password;
    }

    /**
     * Although it is named like a boolean getter, this method (like isPgmEnabled) returns the raw
     * int, so 1 stands for true and 0 for false.
     */
    public int isAreaBoundToPgm() {
        return area_bound_to_pgm;
    }

    public int isPgmEnabled() {
        return pgm_enabled;
    }
}
