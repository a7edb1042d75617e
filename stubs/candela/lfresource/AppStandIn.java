package candela.lfresource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * STAND-IN for the app that embeds the resource (on a phone, an Android app; a host
 * program that is not part of this project).  Started with lfresource's options, it
 * hands the resource what an app hands it: a PlatformInfo read from this machine, an
 * AndroidUI that prints each call and answers from what it was last told, and traffic
 * counters read from this machine's /proc/net/dev each second; then it starts the
 * resource the way lfresource.main does.  It has no Wi-Fi radio: configureWifi only
 * remembers the SSID and security (not the key) for the port it names, and a scan finds the networks
 * it was told about.
 */
public class AppStandIn implements AndroidUI {
   Map<String, String[]> wifi = new HashMap<String, String[]>(); // dev -> {ssid, security}

   public static void main(String[] args) throws Exception {
      AppStandIn app = new AppStandIn();
      LANforgeMgr.setPlatformInfo(app.requestPlatformUpdate());
      LANforgeMgr.setUI(app);
      new lfresource().init(false, args);
      while (true) {
         app.feedTrafficStats();
         Thread.sleep(1000);
      }
   }

   static Map<String, String> readKeyed(String file, String sep) {
      Map<String, String> rv = new HashMap<String, String>();
      try (BufferedReader r = new BufferedReader(new FileReader(file))) {
         String line;
         while ((line = r.readLine()) != null) {
            int i = line.indexOf(sep);
            if ((i > 0) && !rv.containsKey(line.substring(0, i).trim())) {
               rv.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
         }
      } catch (Exception e) {
         System.out.println("APP: cannot read " + file + ": " + e);
      }
      return rv;
   }

   static long kb(Map<String, String> meminfo, String key) {
      String v = meminfo.get(key);
      return (v == null) ? 0 : Long.parseLong(v.split("\\s+")[0]);
   }

   /** Sums this machine's interface counters; rmnet, epdg and ccmni count as mobile. */
   void feedTrafficStats() {
      long[] tot = new long[4], mobile = new long[4]; // rx bytes, rx pkts, tx bytes, tx pkts
      for (Map.Entry<String, String> e : readKeyed("/proc/net/dev", ":").entrySet()) {
         String[] f = e.getValue().split("\\s+");
         if (e.getKey().equals("lo") || (f.length < 10) || !Stdlib.isInteger(f[0])) {
            continue;
         }
         long[] v = {Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[8]), Long.parseLong(f[9])};
         boolean is_mobile = e.getKey().matches("(rmnet|epdg|ccmni).*");
         for (int i = 0; i < 4; i++) {
            tot[i] += v[i];
            mobile[i] += is_mobile ? v[i] : 0;
         }
      }
      LANforgeMgr.setTrafficStats(System.currentTimeMillis(), tot[0], tot[1], tot[2], tot[3],
            mobile[0], mobile[1], mobile[2], mobile[3]);
   }

   @Override
   public PlatformInfo requestPlatformUpdate() {
      PlatformInfo pi = new PlatformInfo();
      Map<String, String> cpu = readKeyed("/proc/cpuinfo", ":");
      Map<String, String> mem = readKeyed("/proc/meminfo", ":");
      pi.manufacturer = System.getProperty("os.name");
      pi.model = System.getProperty("os.arch");
      pi.release = System.getProperty("os.version");
      pi.version_sdk_number = System.getProperty("java.version");
      pi.processor = cpu.containsKey("model name") ? cpu.get("model name") : pi.model;
      pi.mhz = cpu.containsKey("cpu MHz") ? (int)Double.parseDouble(cpu.get("cpu MHz")) : 0;
      pi.cores = Runtime.getRuntime().availableProcessors();
      pi.load = (float)ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
      pi.system_tot_mem_kb = kb(mem, "MemTotal");
      pi.system_avail_mem_kb = kb(mem, "MemAvailable");
      pi.totalMem = pi.system_tot_mem_kb * 1024;
      pi.availMem = pi.system_avail_mem_kb * 1024;
      pi.wecan_user_name = System.getProperty("user.name");
      try {
         pi.host = InetAddress.getLocalHost().getHostName();
      } catch (Exception e) {
         pi.host = "localhost";
      }
      // The radio this stand-in pretends to have.
      pi.wifi_capabilities = new Vector<StringKeyVal>();
      pi.wifi_capabilities.add(new StringKeyVal("supports_2G", "true"));
      pi.wifi_capabilities.add(new StringKeyVal("supports_5G", "true"));
      pi.wifi_capabilities.add(new StringKeyVal("11-N", "true"));
      pi.wifi_capabilities.add(new StringKeyVal("11-AC", "true"));
      System.out.println("APP: requestPlatformUpdate: " + pi.host + ", " + pi.processor + ", " + pi.cores + " cores");
      return pi;
   }

   @Override
   public Vector<StringKeyVal> configureWifi(String dev, String ssid, String security, String key) {
      System.out.println("APP: configureWifi " + dev + " ssid '" + ssid + "' security " + security
            + " key of " + key.length() + " chars");
      wifi.put(dev, new String[]{ssid, security});
      return requestPortUpdate(dev);
   }

   @Override
   public Vector<StringKeyVal> requestPortUpdate(String dev) {
      Vector<StringKeyVal> rv = new Vector<StringKeyVal>();
      String[] w = wifi.get(dev);
      if (w != null) {
         rv.add(new StringKeyVal("SSID", w[0]));
         rv.add(new StringKeyVal("Security", w[1]));
      }
      System.out.println("APP: requestPortUpdate " + dev + ": " + rv);
      return rv;
   }

   @Override
   public void requestScan() {
      Vector<String> found = new Vector<String>();
      for (String[] w : wifi.values()) {
         found.add("SSID: " + w[0] + " security: " + w[1] + "\n");
      }
      System.out.println("APP: requestScan, found " + found.size());
      LANforgeMgr.notifyScanResults(found, true);
   }

   @Override
   public void setResourceInfo(int shelf_id, int card_id) {
      System.out.println("APP: setResourceInfo shelf " + shelf_id + " card " + card_id);
   }

   @Override
   public void setTestId(String test_id) {
      System.out.println("APP: setTestId " + test_id);
   }

   @Override
   public void notifyManagerConnectException(Exception e) {
      System.out.println("APP: notifyManagerConnectException " + e);
   }

   @Override
   public void notifyCxChanged() {
      System.out.println("APP: notifyCxChanged, connected: " + LANforgeMgr.isConnected());
   }
}
