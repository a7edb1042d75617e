/*
 * Tests the receive rules of a UDP endpoint: sequence tracking for drops, out-of-order and
 * duplicate packets, refusing datagrams too short for a header, and CRC and pattern checks with
 * bit-error counts. They also cover token bucket filling, the size of the base report, and placing
 * a custom payload. Packets are built with BtbitsIpProtocol from the endpoint's own payload bytes.
 */
package candela.lfresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.util.Arrays;

import org.junit.Test;

/** The receive rules the traffic endpoints rest on. */
public class TrafficRulesTest {

   /**
    * Copies the endpoint's payload so the endpoint is not changed, writes the header with len - 36
    * payload bytes after the 36-byte header, and sends only the first len bytes.
    */
   static DatagramPacket pkt(int seq, int len, int pattern, boolean checksum, Endpoint pattern_src) throws Exception {
      byte[] b = pattern_src.getPayloadBytes(0).clone();
      BtbitsIpProtocol.buildPkt(seq, b, len - 36, 5, 6, checksum, (short)pattern, 0, (short)0, false);
      return new DatagramPacket(b, len);
   }

   /**
    * A UDP endpoint on lo with 200-byte writes; last_rx_seq_num -1 makes sequence 0 the next one
    * expected.
    */
   static UdpEndpoint endp(String pattern) {
      BtbitsIpProtocol.init();
      UdpEndpoint e = new UdpEndpoint(1, 3, 0xFFFF, "rules", 0, 120, 500, 5, 0, "lo", false, 1);
      e.setWriteSize(200, 200);
      e.setPattern(pattern, null, 0);
      e.last_rx_seq_num = -1;
      return e;
   }

   @Test
   public void dropsOutOfOrderAndDuplicatesFollowTheSequenceNumbers() throws Exception {
      UdpEndpoint e = endp("increasing");
      long now = System.currentTimeMillis();
      // 0 and 1 arrive in order; 4 skips 2 and 3, giving 2 drops; the late 3 is out of order and
      // the second 3 a duplicate.
      for (int seq : new int[]{0, 1, 4, 3, 3}) {
         e.handleRcvPkt(pkt(seq, 200, 0, false, e), now, true);
      }
      // Every packet counts toward the receive totals: 5 × 200 = 1000 bytes.
      assertEquals(5, e.rx_pkts.getTotalSofar());
      assertEquals(1000, e.rx_bytes.getTotalSofar());
      assertEquals(2, e.rx_dropped_pkts_3s.getTotalSofar());
      assertEquals(1, e.rx_ooo_pkts.getTotalSofar());
      assertEquals(1, e.rx_dup_pkts.getTotalSofar());
   }

   @Test
   public void aDatagramTooShortForItsHeaderIsRefused() throws Exception {
      UdpEndpoint e = endp("increasing");
      // Both 10 and 20 bytes are shorter than the 36-byte header, so both are refused with -22. A
      // fresh endpoint is used so rx_pkts starts at 0.
      assertEquals(-22, e.handleRcvPkt(new DatagramPacket(new byte[10], 10), System.currentTimeMillis(), true));
      e = endp("increasing");
      assertEquals(-22, e.handleRcvPkt(new DatagramPacket(new byte[20], 20), System.currentTimeMillis(), true));
      assertEquals(0, e.rx_pkts.getTotalSofar());
   }

   @Test
   public void aLowRateBucketFillsAtItsRate() {
      TokenBucket b = new TokenBucket();
      b.clear(0);
      // At 500 per second each 1 ms step is worth half a token; reaching 500 after 1000 steps
      // shows the fractions are kept.
      for (long now = 1; now <= 1000; now++) {
         b.fill(500, now);
      }
      assertEquals(500, b.getCurTokens());
   }

   @Test
   public void theBaseReportIsAsLongAsItsDecodeSize() throws Exception {
      // The encoding must be as long as decodeSize, or readers of the report would be misaligned.
      assertEquals(new EndpBaseReport().encode().length, EndpBaseReport.decodeSize());
   }

   @Test
   public void checksumAndPatternCatchACorruptedByte() throws Exception {
      for (String pattern : new String[]{"increasing", "prbs_7_0_6"}) {
         UdpEndpoint e = endp(pattern);
         DatagramPacket good = pkt(0, 200, e.getPldPattern(), true, e);
         MutableInt bits = new MutableInt(0);
         // The bits holder is passed again to the second check, which must count 2 flipped bits.
         assertTrue(BtbitsIpProtocol.validateCRC(good.getData(), 0, 200, e.getPldPattern(), bits));

         DatagramPacket bad = pkt(1, 200, e.getPldPattern(), true, e);
         // 0x05 flips two bits of byte 100, inside the payload.
         bad.getData()[100] ^= 0x05;
         assertFalse(pattern, BtbitsIpProtocol.validateCRC(bad.getData(), 0, 200, e.getPldPattern(), bits));
         assertEquals(pattern, 2, bits.longValue());

         e.setChecksumPayload(true);
         // With payload checksums on, only the corrupted packet fails, adding its 2 bit errors.
         e.handleRcvPkt(good, System.currentTimeMillis(), true);
         e.handleRcvPkt(bad, System.currentTimeMillis(), true);
         assertEquals(1, e.rx_crc_failed.getTotalSofar());
         assertEquals(2, e.rx_bit_errors.getTotalSofar());
      }
   }

   @Test
   public void aCustomPayloadFollowsItsHeader() {
      UdpEndpoint e = new UdpEndpoint(1, 3, 0xFFFF, "custom", 0, 120, 500, 6, 0, "lo", false, 1);
      e.setWriteSize(30, 30); // small packets, small header
      byte[] custom = new byte[40];
      for (int i = 0; i < custom.length; i++) {
         custom[i] = (byte)(i + 1);
      }
      e.setPattern("custom", custom, custom.length);
      // The minimum write grows to hold the 36-byte header plus all 40 custom bytes, 76, above the
      // 30 asked for, and the custom bytes sit right after the header.
      assertEquals(36 + 40, e.getMinWritePktSize());
      assertArrayEquals(custom, Arrays.copyOfRange(e.getPayloadBytes(0), 36, 76));
   }
}
