/*
 * Groups platform description values as public fields that callers set directly: memory totals,
 * processor details, load, Wi-Fi capability key/value pairs and device identification strings.
 */
package candela.lfresource;

import java.util.Vector;

public class PlatformInfo {

	public long availMem; 

    public long totalMem;
    /**
     * Starts as an empty string, as wecan_user_name does, while the other String fields start as
     * null.
     */
    public String processor = "";
    public int mhz;
    public int cores;
    public float load;

    /**
     * Stays null until a caller assigns a vector, because no constructor or initializer creates
     * one.
     */
    public Vector<StringKeyVal> wifi_capabilities;

    public String manufacturer;
    public String username;
    public String model;

    public String host;
    public String id;
    public String product;
    public String hardware;
    public String release;
    public String brand;
    public String board;
    public String cpu_abi;
    public String cpu_abi2;
    public String version_incremental;
    public String version_sdk_number;

    public String wecan_user_name = "";

    public long system_tot_mem_kb;
    public long system_avail_mem_kb;

    public static void setUsername(String x) {
    }

    public static void setModel(String x) {
    }

    public static void setManufacturer(String x) {
    }

    public static void setWifiCapabilities(Vector<String> wc) {
    }

    public static void setWifiEncryption(Vector<String> we) {
    }

}
