/*
 * Configures pairs of endpoints on loopback with EndpointConfig messages, runs each pair for two
 * seconds and compares the sender's and receiver's report counters. runPair holds the shared
 * sequence of starts, stops, reports and a final counter reset; the UDP and TCP tests differ only
 * in their configs.
 */
package candela.lfresource;

import static candela.lfresource.ManagerStandIn.at64;
import static candela.lfresource.ResourceLink.cmd;
import static candela.lfresource.ResourceLink.errCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.Test;

/** UDP and TCP endpoint pairs configured, run and reported through the resource's own link. */
public class EndpointPairsTest {
   /**
    * Byte offsets in an endpoint report, read with at64.
    */
   static final int TX_PKTS = 712, TX_BYTES = 952, RX_PKTS = 664, RX_BYTES = 856, DROPS = 1024, CRC_FAILED = 1144;

   ManagerStandIn mgr = new ManagerStandIn();

   void endp(String kv) throws Exception {
      mgr.card_id = ResourceLink.CARD;
      // The card id is set first, so the config built from the key=value words is addressed to the
      // tested resource.
      EndpointConfig c = mgr.endpConfig(mgr.values(Stdlib.cliTokenize(kv, 0)));
      assertEquals(0, errCode(ResourceLink.get().exchange(8, c.encode())));
   }

   static byte[] report(int endp_id) throws Exception {
      return ResourceLink.get().report(endp_id, 5);
   }

   /**
    * Binds an ephemeral UDP port and closes it, handing back only the number.
    */
   static int freePort() throws Exception {
      try (DatagramSocket s = new DatagramSocket(0)) {
         return s.getLocalPort();
      }
   }

   /** Runs sender a (id) at rate for 2 s into receiver b (id + 1), stopped, checks both reports; returns a's. */
   byte[] runPair(String a, String b, int id, long rate) throws Exception {
      // The receiver runs before the sender starts and stops only after it, with a pause between,
      // so packets still in flight are counted.
      endp(b + " run");
      endp(a + " run");
      Thread.sleep(2000);
      endp(a + " stop");
      Thread.sleep(500);
      endp(b + " stop");
      Thread.sleep(300);
      byte[] ra = report(id);
      byte[] rb = report(id + 1);
      long sent = at64(ra, TX_PKTS);
      // Bits per second times 2 s over 8 gives bytes, divided by the average packet size; e.g.
      // 400000 * 2 / 8 = 100000 bytes, at 1000 bytes a packet 100, so 51 to 149 packets pass.
      long expected = rate * 2 / 8 / (at64(ra, TX_BYTES) / sent);
      assertTrue("sent " + sent + " expected about " + expected, (sent > expected / 2) && (sent < expected * 3 / 2));
      assertEquals(sent, at64(rb, RX_PKTS));
      assertEquals(at64(ra, TX_BYTES), at64(rb, RX_BYTES));
      assertEquals(0, at64(rb, DROPS));
      assertEquals(0, at64(rb, CRC_FAILED));
      Thread.sleep(300);
      assertEquals("a stopped endpoint stops sending", sent, at64(report(id), TX_PKTS));

      // The endpoint name is the word after "name=", e.g. "ub"; after this command the receiver
      // reports zero received packets.
      assertEquals(0, errCode(ResourceLink.get().exchange(0, cmd(1, 3, 0, 0, 0, 0, b.split("[= ]")[1]))));
      assertEquals(0, at64(report(id + 1), RX_PKTS));
      return ra;
   }

   @Test
   public void udpPairDeliversWhatItSends() throws Exception {
      int pa = freePort(), pb = freePort();
      String common = " type=udp checksum=on pattern=prbs_7_0_6 size=1000";
      endp("name=ub id=41 lport=" + pb + " dport=" + pa + " rate=0" + common);
      endp("name=ua id=40 lport=" + pa + " dport=" + pb + " rate=400000" + common);
      runPair("name=ua", "name=ub", 40, 400000);
   }

   @Test
   public void tcpPairDeliversWhatItSends() throws Exception {
      int pb = freePort();
      String common = " type=tcp checksum=on pattern=custom payload=" + "0123456789abcdef0123456789abcdef0123456789abcdef";
      endp("name=tb id=51 role=3 lport=" + pb + " rate=0" + common);
      endp("name=ta id=50 role=2 lport=0 dport=" + pb + " rate=300000" + common);
      byte[] ra = runPair("name=ta", "name=tb", 50, 300000);
      // The 48 hex digits of payload make 24 bytes, so each 60-byte packet leaves 36 bytes for the
      // header.
      assertEquals("header and all 24 custom bytes", 60 * at64(ra, TX_PKTS), at64(ra, TX_BYTES));
   }
}
