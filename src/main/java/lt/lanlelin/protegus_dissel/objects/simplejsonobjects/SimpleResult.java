package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * The fields every answer of the API has: "success", and "error" with the server's text when it
 * is false.
 */
public class SimpleResult {
    private boolean success;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
