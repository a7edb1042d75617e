package candela.lfresource;

/* Global configuration options that change behavior of the executable. */
public class LFGlobalConfig {
    /**
     * Fixed defaults: never daemon mode, and websocket messages are discarded.
     */
    public boolean isDaemonMode() {
        return false;
    }
    public void sendWebSocketMessage(String key, String msg) { }
}
