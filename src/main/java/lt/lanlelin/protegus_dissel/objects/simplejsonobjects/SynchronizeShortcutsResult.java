package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * "deletable" lists the shortcut ids whose items the server no longer has.
 */
public class SynchronizeShortcutsResult extends SimpleResult {
    private String[] deletable;

    public String[] getDeletable() {
        return deletable;
    }
}
