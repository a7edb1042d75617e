package candela.lfresource;

import java.util.Vector;

/**
 * This interface is used to provide GUI or other functions when running in an android context.
 */
public interface AndroidUI {
    void setResourceInfo(int shelf_id, int card_id);
    void setTestId(String test_id);
    void notifyManagerConnectException(Exception e);
    /**
     * Signals that connection state changed; it carries no data, so the implementation must query
     * the current state itself.
     */
    void notifyCxChanged();
    Vector<StringKeyVal> requestPortUpdate(String dev);
    PlatformInfo requestPlatformUpdate();
    void requestScan();
    Vector<StringKeyVal> configureWifi(String dev, String ssid, String security, String key);
};
