/*
 * Builds and checks packet headers in two forms: a big one carrying session ids, split send time
 * and a CRC, and a small one without session ids or CRC. buildPkt encodes a header into the front
 * of a buffer whose payload the caller has already written. For the big form, it then has
 * calculateCRC store a CRC of the bytes past the 36-byte header in the first four bytes.
 * validateCRC recomputes that CRC and, on mismatch, counts bit errors against the expected payload
 * pattern, using the PRBS tables that init fills.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BtbitsIpProtocol {
   public static final int BTBITS_IP_HDR_LEN_B = 36;
   public static final int BTBITS_IP_HDR_LEN_S = 16;
   /**
    * The CRC covers only bytes after the big header, so its range starts where that 36-byte header
    * ends.
    */
   public static final int LF_IP_CRC_OFFSET_START = BTBITS_IP_HDR_LEN_B;
   // 0x1a2b3c4d
   public static final int BTBITS_HDR_MAGIC_B = 439041101;
   // 0x1a2b3c4e
   public static final int BTBITS_HDR_MAGIC_S = 439041102;

   public static final int RXLAT_VALID = 0;

   /**
    * Expected PRBS payload tables, one per pattern; they stay null until init runs, and
    * validateCRC skips bit counting for a pattern whose table is null.
    */
   static byte[] prb_4_0_3 = null;
   static byte[] prb_7_0_6 = null;
   static byte[] prb_11_8_10 = null;
   static byte[] prb_15_0_14 = null;

   static void init() {
      // Each table holds 65535 bytes and generatePRBS is asked for 65535 * 8 bits, which fills it
      // exactly; validateCRC compares payload bytes against it from index 0.
      prb_4_0_3 = new byte[65535];
      Stdlib.generatePRBS(prb_4_0_3, 0, 65535 * 8, 1, 4, 0, 3);
      prb_7_0_6 = new byte[65535];
      Stdlib.generatePRBS(prb_7_0_6, 0, 65535 * 8, 1, 7, 0, 6);
      prb_11_8_10 = new byte[65535];
      Stdlib.generatePRBS(prb_11_8_10, 0, 65535 * 8, 1, 11, 8, 10);
      prb_15_0_14 = new byte[65535];
      Stdlib.generatePRBS(prb_15_0_14, 0, 65535 * 8, 1, 15, 0, 14);
   }

   static void printHeader(btbits_ip_pkt_hdr_b hdr, StringBuilder rslt) {
   }

   void printHeader(btbits_ip_pkt_hdr_s hdr, StringBuilder rslt) {
   }

   // Fill the txbuf first! Then, call buildPkt to do the rest.
   static int buildPkt(int msg_id, byte[] total_pkt, int payload_len, int src_sess_id, int dst_sess_id, boolean use_checksum,
         short payload_pattern, int last_rx_lat, short flags, boolean small_hdr) throws Exception {
      int pkt_len;
      byte[] enc;

      long now = BaseEndpoint.getCurMs();

      if (small_hdr) {
         btbits_ip_pkt_hdr_s hdr = new btbits_ip_pkt_hdr_s();
         hdr.payload_len = payload_len;
         hdr.seq_num = msg_id;
         // The small header keeps only the millisecond clock truncated to 32 bits.
         hdr.tx_time_ms = (int) (now);
         hdr.payload_pattern_8 = payload_pattern;
         hdr.magic = BTBITS_HDR_MAGIC_S;
         hdr.last_rx_lat = last_rx_lat;
         hdr.flags = flags;
         enc = hdr.encode();
         // The total length is the encoded header plus the payload the caller already placed after
         // it.
         pkt_len = enc.length + payload_len;
      } // build large one
      else {
         btbits_ip_pkt_hdr_b hdr = new btbits_ip_pkt_hdr_b();
         hdr.src_session_id = src_sess_id;
         hdr.dst_session_id = dst_sess_id;

         // The length is split: the low 16 bits go in a short and the rest shifted down, e.g.
         // 70000 (0x11170) gives low 0x1170 and high 1.
         hdr.payload_len_l = (short) payload_len;
         hdr.payload_len_h = payload_len >> 16;

         hdr.seq_num = msg_id;
         // Milliseconds become seconds plus nanoseconds within the second, e.g. now = 12345 gives
         // tx_time_s 12 and tx_time_ns 345000000.
         hdr.tx_time_ns = (int) ((now % 1000) * 1000000);
         hdr.tx_time_s = (int) (now / 1000);

         hdr.payload_pattern_8 = payload_pattern;
         hdr.magic = BTBITS_HDR_MAGIC_B;
         hdr.last_rx_lat = last_rx_lat;
         hdr.flags = flags;
         hdr.pad = 0;
         // calculateCRC later writes the real CRC into the first four bytes of the buffer when
         // checksums are on.
         hdr.crc = 0;
         enc = hdr.encode();
         pkt_len = enc.length + payload_len;
      }

      // Copy 'enc' to 'total_pkt'.
      System.arraycopy(enc, 0, total_pkt, 0, enc.length);
      // Only the big header gets a CRC, and the header copy above must come first or it would
      // overwrite the CRC bytes calculateCRC writes.
      if (use_checksum && !small_hdr) {
         calculateCRC(total_pkt, pkt_len);
      }
      return pkt_len;
   }

   static boolean validateCRC(byte[] msg, int msg_offset, int len, int payload_pattern, /*
         * Output parameter
         */MutableInt bit_errors) throws Exception {
      int old_crc;
      int new_crc;

      // The stored CRC is read as a big-endian int from the four bytes at msg_offset, the same
      // encoding calculateCRC writes.
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(msg, msg_offset, msg.length - msg_offset));
      old_crc = dos.readInt();
      int offset = BTBITS_IP_HDR_LEN_B;
      // len counts the whole packet, so the payload is len - 36 bytes starting 36 bytes past
      // msg_offset.
      int l = len - offset;
      offset += msg_offset;

      // Calculate the crc only for the payload of the packet.
      new_crc = Stdlib.doCalculateCRC(msg, offset, l);
      // Zeroed first, so it stays 0 when the CRC matches or the pattern has no case below.
      bit_errors.set(0);
      byte[] prb = null;

      if (new_crc != old_crc) {
         // Count the bit errors against the expected payload pattern.
         switch (payload_pattern) {
         case BaseEndpoint.INCREASING: {
            // incrementing pattern starting at 0
            byte c = 0;
            // Byte arithmetic wraps, so the expected value runs 0..127 then -128..-1 and repeats
            // every 256 bytes; e.g. payload byte 300 is expected to be 44.
            for (int i = 0; i < l; i++) {
               if (msg[i + offset] != c) {
                  bit_errors.add(Stdlib.calcBitErrors(msg[i + offset], c));
               }
               c++;
            }
            break;
         }
         case BaseEndpoint.DECREASING: {
            // decrementing pattern starting at 0xFF
            byte c = (byte) 0xFF;
            for (int i = 0; i < l; i++) {
               if (msg[i + offset] != c) {
                  bit_errors.add(Stdlib.calcBitErrors(msg[i + offset], c));
               }
               c--;
            }
            break;
         }
         case BaseEndpoint.ZEROS: {
            // all zeroes
            byte c = 0;
            for (int i = 0; i < l; i++) {
               if (msg[i + offset] != c) {
                  bit_errors.add(Stdlib.calcBitErrors(msg[i + offset], c));
               }
            }
            break;
         }
         case BaseEndpoint.ONES: {
            // all ones
            byte c = (byte) 0xFF;
            for (int i = 0; i < l; i++) {
               if (msg[i + offset] != c) {
                  bit_errors.add(Stdlib.calcBitErrors(msg[i + offset], c));
               }
            }
            break;
         }
         case BaseEndpoint.PRBS_4_0_3:
            prb = prb_4_0_3;
            break;
         case BaseEndpoint.PRBS_7_0_6:
            prb = prb_7_0_6;
            break;
         case BaseEndpoint.PRBS_11_8_10:
            prb = prb_11_8_10;
            break;
         case BaseEndpoint.PRBS_15_0_14:
            prb = prb_15_0_14;
         default:
            bit_errors.set(0);
            break;
         }// switch

         // PRBS payloads are compared against the table from its start, payload byte i to table
         // byte i.
         if (prb != null) {
            for (int i = 0; i < l; i++) {
               byte c = prb[i];
               if (msg[i + offset] != c) {
                  bit_errors.add(Stdlib.calcBitErrors(msg[i + offset], c));
               }
            }
         }
      }
      return new_crc == old_crc;
   }

   /**
    * Computes the CRC over bytes 36 up to len and writes it big-endian into msg[0..3], also
    * returning the value.
    */
   static int calculateCRC(byte[] msg, int len) throws Exception {
      int new_crc;
      int l = len - BTBITS_IP_HDR_LEN_B;
      new_crc = Stdlib.doCalculateCRC(msg, BTBITS_IP_HDR_LEN_B, l);
      // Fill the CRC in the buffer.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(12);
      DataOutputStream dos = new DataOutputStream(bos);
      dos.writeInt(new_crc);
      dos.flush();
      byte[] enc = bos.toByteArray();
      for (int i = 0; i < 4; i++) {
         msg[i] = enc[i];
      }
      return new_crc;
   }

}
