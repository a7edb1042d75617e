/*
 * Tests that drive the resource over the shared ResourceLink as its manager would. Each request is
 * a CmdReq (lf_type 0), a text command (lf_type 21) or a plain message, and the tests check the
 * frames that come back up to the matching response. Most checks read the error code from the last
 * frame, which exchange guarantees is the lf_type 14 response to that op. All three tests share
 * one resource, so state one test changes (a renamed port, the card id) is visible to later tests,
 * which is why the card id is set back at the end.
 */
package candela.lfresource;

import static candela.lfresource.ResourceLink.cmd;
import static candela.lfresource.ResourceLink.errCode;
import static candela.lfresource.ResourceLink.ofType;
import static candela.lfresource.ResourceLink.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The manager's requests, text commands and messages, over the resource's own link. */
public class ManagerRequestsTest {
   /**
    * The resource number the resource was started with; requests use it as id2, or in text lines,
    * to address this resource.
    */
   static final int C = ResourceLink.CARD;

   /**
    * Parses an lf_type 45 frame: a 16-bit field that must be 1, a 16-bit card that must be C, then
    * a 32-bit count followed by that many 16-bit port ids. A count of 0 gives an empty list.
    */
   static List<Integer> portIds(ResourceLink.Frame f) throws Exception {
      DataInputStream d = f.data();
      assertEquals(1, d.readUnsignedShort());
      assertEquals(C, d.readUnsignedShort());
      List<Integer> rv = new ArrayList<Integer>();
      for (int n = d.readInt(); n > 0; n--) {
         rv.add(d.readUnsignedShort());
      }
      return rv;
   }

   @Test
   public void cmdReqsAreAnsweredAsTheHandlerSays() throws Exception {
      ResourceLink l = ResourceLink.get();
      // Type 1 must answer with an lf_type 1 frame describing card C, ahead of a response with
      // error 0.
      List<ResourceLink.Frame> r = l.exchange(0, cmd(0, 1, 0, 0, 0, 0, ""));
      assertEquals(C, new CardInfoPayload(ofType(r, 1).get(0).pld).card_id);
      assertEquals(0, errCode(r));

      // With every id -1, at least one lf_type 9 port report comes back.
      r = l.exchange(0, cmd(0, 2, -1, -1, -1, 0, ""));
      assertEquals(0, errCode(r));
      assertTrue(ofType(r, 9).size() >= 1);
      DataInputStream d = ofType(r, 9).get(0).data();
      d.skipBytes(68 + 4 * 8 + 19 * 8); // to the InterfaceReport, as the stand-in reads it
      // 68 + 4 * 8 + 19 * 8 = 252 bytes are skipped, so decoding starts at the report; the first
      // lf_type 9 frame must be loopback with ::1/128.
      InterfaceReport lo = new InterfaceReport(0, 0, 0);
      lo.decode(d);
      assertEquals("lo", lo.cfg.dev_name);
      assertEquals("0:0:0:0:0:0:0:1/128  Host", lo.cfg.ipv6_global.toString());
      // The same request naming card C with id3 99 is refused with -22, and type 3 (the endpoint
      // report ResourceLink.report asks for) with id4 999 gets -19.
      assertEquals(-22, errCode(l.exchange(0, cmd(0, 2, 1, C, 99, 0, ""))));
      assertEquals(-19, errCode(l.exchange(0, cmd(0, 3, 0, 0, 0, 999, ""))));

      r = l.exchange(0, cmd(0, 100, 0, 0, 0, 0, ""));
      assertEquals(0, errCode(r));
      // Type 100 answers with two lf_type 15 listings, the first of type 1 holding only card C and
      // the second of type 3, plus one lf_type 45 frame.
      EidListing cards = new EidListing(ofType(r, 15).get(0).pld);
      assertEquals(1, cards.type);
      assertEquals(1, cards.length);
      assertEquals(C, cards.eids[0].id2);
      assertEquals(1, ofType(r, 45).size());
      assertEquals(3, new EidListing(ofType(r, 15).get(1).pld).type);

      assertEquals(0, errCode(l.exchange(0, cmd(1, 1, -1, -1, 0, 0, ""))));
      assertEquals(0, errCode(l.exchange(0, cmd(1, 2, -1, -1, -1, 0, ""))));
      // A type 3 request that names an endpoint by a name no endpoint has is refused.
      assertEquals(-22, errCode(l.exchange(0, cmd(1, 3, 0, 0, 0, 0, "no-such-endp"))));
      assertEquals(-22, errCode(l.exchange(0, cmd(2, 2, 1, C, 0, 0, ""))));
      assertEquals(0, errCode(l.exchange(0, cmd(3, 1, 0, 0, 0, 0, ""))));

      // With id1 7, log level 32 is off afterwards; the next request sends 39, which is 7 + 32.
      assertEquals(0, errCode(l.exchange(0, cmd(6, 0, 7, 0, 0, 0, ""))));
      assertFalse(Log.instance().ofLevel(32));
      assertEquals(0, errCode(l.exchange(0, cmd(6, 0, 39, 0, 0, 0, ""))));
      assertEquals(-22, errCode(l.exchange(0, cmd(9, 1, 0, 0, 0, 0, ""))));
   }

   @Test
   public void textCommandsAreAnsweredAsTheHandlerSays() throws Exception {
      ResourceLink l = ResourceLink.get();
      // A port that has gone: it is not found by the next probe, so it turns phantom.
      Card card = LANforgeMgr.findCard();
      Port gone;
      synchronized (LANforgeMgr.biglock) {
         // Takes the last slot of the card's port array and renames it under biglock, which the
         // test holds while it changes card state.
         gone = card.findPort(card.ports.length - 1, true);
         gone.setName("gone0");
      }
      assertEquals(0, errCode(l.exchange(21, text("probe_ports"))));
      assertTrue(gone.isPhantom());
      // Removing the phantom port succeeds, and the lf_type 45 list that follows no longer holds
      // its id; removing lo, a port the probe still finds, gives -22.
      List<ResourceLink.Frame> r = l.exchange(21, text("rm_vlan 1 " + C + " gone0"));
      assertEquals(0, errCode(r));
      assertFalse(portIds(ofType(r, 45).get(0)).contains(gone.getIdNum()));
      assertEquals(-22, errCode(l.exchange(21, text("rm_vlan 1 " + C + " lo"))));

      // These error codes come back for an unknown device (-19) and for Wi-Fi commands aimed at lo
      // (-93).
      assertEquals(-19, errCode(l.exchange(21, text("set_wifi_extra 1 " + C + " wlan77 x"))));
      assertEquals(-93, errCode(l.exchange(21, text("scan_wifi 1 " + C + " lo tok"))));
      assertEquals(-93, errCode(l.exchange(21, text("add_vsta 1 " + C + " lo sta0 1024 ssid NA key"))));
      assertEquals(0, errCode(l.exchange(21, text("set_test_id 1 t1"))));
      assertEquals(0, errCode(l.exchange(21, text("set_resource 1 " + C + " 1 2"))));
      assertEquals(0, errCode(l.exchange(21, text("show_alerts"))));
      assertEquals(0, errCode(l.exchange(21, text("set_flag manager 1"))));
      assertEquals(-22, errCode(l.exchange(21, text("no_such_command 1 2"))));

      // The resource takes the realm, shelf and card it is given, then goes back.
      assertEquals(0, errCode(l.exchange(21, text("auto_assigned_resource 2 1 9"))));
      // The arguments are realm 2, shelf 1 and card 9, and the card info must now report card 9 in
      // realm 2.
      CardInfoPayload cip = new CardInfoPayload(ofType(l.exchange(0, cmd(0, 1, 0, 0, 0, 0, "")), 1).get(0).pld);
      assertEquals(9, cip.card_id);
      assertEquals(2, cip.realm);
      // Even after the change the first listing still holds exactly one card.
      r = l.exchange(0, cmd(0, 100, 0, 0, 0, 0, ""));
      assertEquals(1, new EidListing(ofType(r, 15).get(0).pld).length);
      // Setting card C and realm 1 back is needed because later tests, and StartJobTest, expect
      // card ResourceLink.CARD.
      assertEquals(0, errCode(l.exchange(21, text("auto_assigned_resource 1 1 " + C))));
   }

   @Test
   public void messagesAreTakenAsTheirHandlersSay() throws Exception {
      ResourceLink l = ResourceLink.get();
      String seen = ResourceLink.printedDuring(() -> {
         // "MYKEY::hello" is 12 characters, so the 13-byte field ends in one NUL. send writes
         // without reading anything, unlike exchange.
         short keyed_op = l.send(62, Stdlib.getBytes("MYKEY::hello", 13));
         short null_op = l.send(63, new byte[0]);
         List<ResourceLink.Frame> r = l.exchange(12, Stdlib.getBytes("hi there", 9));
         assertEquals(0, errCode(r));
         // exchange reads every frame until the response to the lf_type 12 message, so a response
         // to either earlier op would be in r; none may appear.
         for (ResourceLink.Frame f : ofType(r, 14)) {
            assertTrue(f.op_id != keyed_op && f.op_id != null_op);
         }
         assertEquals(0, errCode(l.exchange(79, new CardConfig().encode())));
         assertEquals(0, errCode(l.exchange(26, new InterfaceConfig(1, C, 0).encode())));
      });
      // Log output goes to standard output, so the captured text shows how the text and keyed
      // messages were taken.
      assertTrue(seen.contains("RECEIVED TEXT-MSG: hi there"));
      assertTrue(seen.contains("key -:MYKEY:-"));
   }
}
