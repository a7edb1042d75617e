/*
 * Encodes and decodes a fixed 36-byte packet header in big-endian order: two 32-bit words, three
 * 16-bit fields, two single bytes, then 32-bit sequence and time fields, two 16-bit fields and a
 * signed 32-bit latency. Both directions use the same field order, and decode returns the bytes
 * consumed, which is 36 on success.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Packet header for btbits IP traffic. */
class btbits_ip_pkt_hdr_b {
   int crc;
   int magic;
   int src_session_id;
   int dst_session_id;
   int payload_len_l;
   int payload_len_h;
   int payload_pattern_8;
   long   seq_num;
   int tx_time_s;
   int tx_time_ns;
   short flags;
   short pad;

   int last_rx_lat; // signed, latency of previous rx packet.

   public byte[] encode() throws Exception {
      ByteArrayOutputStream  bos = new ByteArrayOutputStream(100);
      DataOutputStream dos = new DataOutputStream(bos);
      encode(dos);
      dos.flush();
      return bos.toByteArray();
   }

   public void encode(DataOutputStream dos) throws Exception {
      dos.writeInt(crc);
      dos.writeInt(magic);

      // Session ids and the low length part are written as 16 bits, so only the low 16 bits of
      // each int go out; decode reads them back unsigned.
      dos.writeShort(src_session_id);
      dos.writeShort(dst_session_id);
      dos.writeShort(payload_len_l);
      dos.writeByte(payload_len_h);
      dos.writeByte(payload_pattern_8);
      // The sequence number goes out as its low 32 bits; decode reads it back unsigned into the
      // long, so values up to 4294967295 survive a round trip.
      dos.writeInt((int)seq_num);
      dos.writeInt(tx_time_s);
      dos.writeInt(tx_time_ns);
      dos.writeShort(flags);
      dos.writeShort(pad);
      dos.writeInt(last_rx_lat);
   }

   public int decode(byte[] buf) throws Exception  {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   public int decode(byte[] buf, int offset) throws Exception  {
      // Reading starts at offset and may run to the end of buf, so a header embedded in a larger
      // packet can be decoded in place.
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset));
      return decode(dos);
   }

   public int decode(DataInputStream dos) throws Exception  {

      int consumed = 0;

      crc = dos.readInt();
      consumed += 4;

      magic = dos.readInt();
      consumed += 4;

      src_session_id = dos.readUnsignedShort();
      consumed += 2;
      dst_session_id = dos.readUnsignedShort();
      consumed += 2;
      payload_len_l = dos.readUnsignedShort();
      consumed += 2;
      payload_len_h = (int)(dos.readUnsignedByte());
      consumed ++;
      payload_pattern_8 = dos.readUnsignedByte();
      consumed ++;
      seq_num = Stdlib.readUnsignedInt(dos);
      consumed += 4;

      tx_time_s = dos.readInt();
      consumed += 4;
      tx_time_ns = dos.readInt();
      consumed += 4;
      flags = dos.readShort();
      consumed += 2;

      pad = dos.readShort();
      consumed += 2;

      last_rx_lat = dos.readInt();
      consumed += 4;

      return consumed;
   }
}
