package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * What creating a launcher shortcut gave: success and the shortcut's id.
 */
public class ShortcutResult {
    private final boolean success;
    private final String shortcutId;

    public ShortcutResult(boolean success, String shortcutId) {
        this.success = success;
        this.shortcutId = shortcutId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getShortcutId() {
        return shortcutId;
    }
}
