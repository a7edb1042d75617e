/*
 * Checks that an AndroidUI installed with LANforgeMgr.setUI receives the scan_wifi, add_vsta,
 * set_test_id and auto_assigned_resource commands sent as text over ResourceLink, plus two small
 * checks on wifi bandwidth rules and on copying an interface report.
 */
package candela.lfresource;

import static candela.lfresource.ResourceLink.errCode;
import static candela.lfresource.ResourceLink.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** An app's AndroidUI, handed in through LANforgeMgr.setUI, answers scan_wifi and add_vsta. */
public class AppSideTest {

   /**
    * Records the last configureWifi arguments in configured and the last test id or resource
    * notice in told, so the test can see what reached the UI.
    */
   static class TestUI implements AndroidUI {
      String configured;
      String told;

      public void setResourceInfo(int shelf_id, int card_id) { told = "resource " + shelf_id + "." + card_id; }
      public void setTestId(String test_id) { told = "test id " + test_id; }
      public void notifyManagerConnectException(Exception e) { }
      public void notifyCxChanged() { }
      public PlatformInfo requestPlatformUpdate() { return null; }
      public Vector<StringKeyVal> requestPortUpdate(String dev) { return new Vector<StringKeyVal>(); }

      /**
       * Answers the scan at once by pushing two results through LANforgeMgr.notifyScanResults; the
       * test then expects them joined after the scan token.
       */
      public void requestScan() {
         Vector<String> found = new Vector<String>();
         found.add("net-a;");
         found.add("net-b;");
         LANforgeMgr.notifyScanResults(found, true);
      }

      public Vector<StringKeyVal> configureWifi(String dev, String ssid, String security, String key) {
         configured = dev + " " + ssid + " " + security + " " + key;
         return new Vector<StringKeyVal>();
      }
   }

   @Test
   public void wifiRulesAndReportsKeepWhatTheyAreGiven() throws Exception {
      // The 2.4 GHz 802.11ax mode on port type 10 is held to 40 MHz, as 802.11ac is.
      assertTrue(WifiInterfaceConfig.modeSupportsBw(WifiInterfaceConfig.WIFI_MODE_BGNAX, 40, 10));
      assertFalse(WifiInterfaceConfig.modeSupportsBw(WifiInterfaceConfig.WIFI_MODE_BGNAX, 80, 10));

      ResourceLink.get();
      InterfaceReport portal = new InterfaceReport(LANforgeMgr.findCard(), 0);
      portal.ifreport_flags = 0x2;
      InterfaceReport copy = new InterfaceReport(LANforgeMgr.findCard(), 0);
      // The flag value set on the source must survive becomeCopyOf.
      copy.becomeCopyOf(portal);
      assertEquals(0x2, copy.ifreport_flags);
   }

   @Test
   public void scanAddVstaAndAssignmentsGoThroughTheAppsUi() throws Exception {
      ResourceLink l = ResourceLink.get();
      TestUI ui = new TestUI();
      // The finally block sets the UI back to null, so later tests do not reach this TestUI.
      LANforgeMgr.setUI(ui);
      try {
         int c = ResourceLink.CARD;
         assertEquals(0, errCode(l.exchange(21, text("scan_wifi 1 " + c + " lo scan-tok"))));
         ResourceLink.Frame f;
         // Other frames can arrive first, so frames are read until a type 62 one; its payload is
         // the token, "::" and the results joined, e.g. "scan-tok::net-a;net-b;".
         do {
            f = l.read();
         } while (f.lf_type != 62);
         assertEquals("scan-tok::net-a;net-b;", Stdlib.makeString(f.pld, false));

         // The quoted SSID 'my net' arrives at configureWifi as one value without its quotes.
         assertEquals(0, errCode(l.exchange(21, text("add_vsta 1 " + c + " wiphy0 lo 1024 'my net' NA 0x6b6579"))));
         assertEquals("lo my net psk2 key", ui.configured);
         // An unknown device gets -19, the code getErrnoMsg shows as "No such device".
         assertEquals(-19, errCode(l.exchange(21, text("add_vsta 1 " + c + " wiphy0 nosuch 0 x NA y"))));

         assertEquals(0, errCode(l.exchange(21, text("set_test_id 1 t-7"))));
         assertEquals("test id t-7", ui.told);
         assertEquals(0, errCode(l.exchange(21, text("auto_assigned_resource 2 1 " + c))));
         assertEquals("resource 1." + c, ui.told);
         assertEquals(0, errCode(l.exchange(21, text("auto_assigned_resource 1 1 " + c))));
      } finally {
         LANforgeMgr.setUI(null);
      }
   }
}
