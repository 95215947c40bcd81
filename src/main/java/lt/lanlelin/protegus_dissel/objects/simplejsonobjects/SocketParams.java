package lt.lanlelin.protegus_dissel.objects.simplejsonobjects;

/**
 * The realtime socket's parameters, as the portal page hands them to window.jsi: port, token,
 * options (sent on as client-options; may hold "systems") and system_ids.
 */
public class SocketParams {
    private int port;
    private String token;
    private Object options;
    private int[] system_ids;

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }

    public Object getOptions() {
        return options;
    }

    public int[] getSystemIds() {
        return system_ids;
    }
}
