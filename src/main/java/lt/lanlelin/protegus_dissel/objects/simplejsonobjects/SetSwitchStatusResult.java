package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * "pgm" is the output's new state (on, enabled, icon_number); a refusal lists its texts in
 * "errors", grouped.
 */
public class SetSwitchStatusResult extends SimpleResult {
    private Object pgm;
    private String[][] errors;

    public Object getPgm() {
        return pgm;
    }

    public String[][] getErrors() {
        return errors;
    }
}
