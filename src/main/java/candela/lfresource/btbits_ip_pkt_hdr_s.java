/*
 * Encodes and decodes a compact 16-byte header in big-endian order: two single bytes, a 16-bit
 * flags field, 32-bit magic and sequence number, then 16-bit time and latency. Each wide int field
 * holds a value written in fewer bits, so encode sends only the low bits and decode widens them
 * back.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Short packet header for btbits IP traffic. */
class btbits_ip_pkt_hdr_s {
   int payload_len;
   int payload_pattern_8;
  
   /* Some flags to indicate specific needs. */
   short flags;
  
   int magic;

   /* Packet sequence number. */
   int seq_num;


   /* Tx Time. */
   int tx_time_ms;


   /* Used for latency calculations. */
   int last_rx_lat;


   public byte[] encode() throws Exception {
      ByteArrayOutputStream  bos = new ByteArrayOutputStream(100);
      DataOutputStream dos = new DataOutputStream(bos);
      encode(dos);
      dos.flush();
      return bos.toByteArray();
   }

   public void encode(DataOutputStream dos) throws Exception {
      // Only the low 8 bits of payload_len and payload_pattern_8 are written, so a payload_len of
      // 300 goes out as 44.
      dos.writeByte(payload_len);
      dos.writeByte(payload_pattern_8);
      dos.writeShort(flags);
      dos.writeInt(magic);      
      dos.writeInt(seq_num);
      // Time and latency each get 16 bits; decode reads time as unsigned, 0 to 65535, and latency
      // as signed, so negative latencies survive the round trip.
      dos.writeShort(tx_time_ms);
      dos.writeShort(last_rx_lat);
   }

   public int decode(byte[] buf) throws Exception  {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   public int decode(byte[] buf, int offset) throws Exception  {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset));
      return decode(dos);
   }

   public int decode(DataInputStream dos) throws Exception  {

      int consumed = 0;

      payload_len = dos.readUnsignedByte();
      consumed ++;
      payload_pattern_8 = dos.readUnsignedByte();
      consumed ++;
      flags = dos.readShort();
      consumed += 2;
      magic = dos.readInt();
      consumed += 4;
      seq_num = dos.readInt();
      consumed += 4;
      // Returns 16 when every field is read; a short buffer throws before a count is returned.
      tx_time_ms = dos.readUnsignedShort();
      consumed += 2;
      last_rx_lat = dos.readShort(); //signed
      consumed += 2;
      return consumed;
   }
}
