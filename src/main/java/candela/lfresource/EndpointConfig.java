/*
 * Holds the settings for one traffic endpoint and converts them to and from a fixed-length
 * big-endian binary record: first the shared base config, then this class's addresses, ports,
 * rates, sizes, timers and fixed-size buffers. init allocates every array at its wire size, and
 * decode fills those arrays in place with readFully, so init must run before decode; both
 * constructors call it. encode and decode walk the fields in the same order and widths, so a
 * change to one must be mirrored in the other.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EndpointConfig extends BugCatcher implements LFCommand {
   /**
    * Size of payload_bytes. The whole buffer is always written to the wire, and payload_bytes_len
    * says how much of it is real payload.
    */
   public static final int MAX_CUSTOM_PAYLOAD_BYTES = 2048;

   EndpBaseCfg base;

   public int mcast_source_addr;
   public int mcast_source_port;
   public byte ttl;
   public byte pad;
   public byte[] dst_mac;
   public short pattern;
   public int dst_ip;
   public int min_ip_port;
   public int max_ip_port;
   public int tcp_mss;
   public int ip_addr;
   public byte[] mac_addr;
   public short pad16;
   public int skb_priority;
   public int dst_ip_port;
   public short role;
   public long min_desired_tx_rate;
   public long max_desired_tx_rate;
   public int min_pkt_size;
   public int max_pkt_size;
   public int peer_max_pkt_size;


   protected int payload_bytes_len;
   protected int send_bad_crc_per_million;
   protected int sndbuf_size;
   protected int rcvbuf_size;
   protected long min_connection_duration_timer_ms;
   protected long max_connection_duration_timer_ms;
   protected long min_reconn_pause_ms;
   protected long max_reconn_pause_ms;
   protected long conn_timeout_ms;
   protected long pkts_to_send;
   protected int multi_conn;
   protected byte[] file_name;
   protected byte[] payload_bytes;
   protected String dst_ip6;
   protected String ip6_addr;

   public void setTosCfg(short s) { base.tos_cfg = s; }
   public short getTosCfg() { return base.tos_cfg; }


   public EndpointConfig() {
      init();
   }

   public EndpointConfig(byte[] data) throws Exception {
      init();
      decode(data);
   }

   public String getName() {
      return base.name;
   }

   /**
    * These array sizes fix the record layout: 6-byte MACs, a 256-byte file name and a 2048-byte
    * payload, which decode reads at exactly these lengths.
    */
   public void init() {
      base = new EndpBaseCfg();
      dst_mac = new byte[6];
      mac_addr = new byte[6];
      file_name = new byte[256];
      payload_bytes = new byte[MAX_CUSTOM_PAYLOAD_BYTES];
      ttl = 1;
      dst_ip6 = new String();
      ip6_addr = new String();
      peer_max_pkt_size = 0;
   }

   /**
    * Accepts 1 to 2048 parsed bytes and otherwise throws, leaving the config unchanged. The bytes
    * are copied to the start of payload_bytes; with 3 bytes parsed, payload_bytes_len becomes 3
    * and positions 3 to 2047 keep their previous contents.
    */
   public void setPayloadBytesFromHex(String hex_string) throws Exception {
      byte[] tmp = Stdlib.getBinaryFromHexString(hex_string);
      if (tmp.length > MAX_CUSTOM_PAYLOAD_BYTES) {
         throw new Exception("Custom payload is too long, must be "+MAX_CUSTOM_PAYLOAD_BYTES+" or shorter.");
      }
      if (tmp.length == 0) {
         throw new Exception("Customer payload is too short, must be greater than zero length!");
      }
      payload_bytes_len = tmp.length;
      for (int i=0; i<tmp.length; i++) {
         payload_bytes[i] = tmp[i];
      }
   }

   @Override public byte[] encode() throws Exception {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
      DataOutputStream dos = new DataOutputStream(bos);

      dos.write(base.encode());

      dos.writeInt(mcast_source_addr);
      dos.writeShort(mcast_source_port);
      dos.writeByte(ttl);
      dos.writeByte(pad);

      dos.write(dst_mac);
      dos.writeShort(pattern);
      dos.writeInt(min_ip_port);
      // Ports and the MSS are written as 16-bit shorts, so only values 0 to 65535 round-trip;
      // decode reads them back as unsigned.
      dos.writeShort(max_ip_port);
      dos.writeShort(tcp_mss);
      dos.writeInt(ip_addr);
      dos.write(mac_addr);
      dos.writeShort(pad16);
      dos.writeInt(skb_priority);
      dos.writeInt(dst_ip);
      dos.writeShort(dst_ip_port);
      dos.writeShort(role);

      new Counter64(min_desired_tx_rate).encode(dos);
      new Counter64(max_desired_tx_rate).encode(dos);

      dos.writeInt(min_pkt_size);
      dos.writeInt(max_pkt_size);
      dos.writeInt(peer_max_pkt_size);
      dos.writeInt(payload_bytes_len);
      dos.writeInt(send_bad_crc_per_million);
      dos.writeInt(sndbuf_size);
      dos.writeInt(rcvbuf_size);
      // The millisecond timers and the packet count are longs but travel as 32-bit ints, so a
      // value must fit in an int to come back unchanged.
      dos.writeInt((int)min_connection_duration_timer_ms);
      dos.writeInt((int)max_connection_duration_timer_ms);
      dos.writeInt((int)min_reconn_pause_ms);
      dos.writeInt((int)max_reconn_pause_ms);
      dos.writeInt((int)conn_timeout_ms);
      dos.writeInt((int)pkts_to_send);
      dos.writeInt(multi_conn);
      dos.write(file_name);
      dos.write(payload_bytes);
      // Each IPv6 address string takes a fixed 48-byte slot, written through Stdlib.getBytes.
      dos.write(Stdlib.getBytes(dst_ip6, 48));
      dos.write(Stdlib.getBytes(ip6_addr, 48));


      dos.flush();

      return bos.toByteArray();
   }

   @Override public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));

      return decode(dos);
   }

   /**
    * Returns the number of bytes consumed: the base config size, plus what Counter64 reports, plus
    * 2504 bytes for this class (48 bytes of address and port fields, 56 bytes of ints, 2400 bytes
    * of buffers). A short input makes the read calls throw EOFException.
    */
   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;

      consumed += base.decode(dos);

      mcast_source_addr = dos.readInt();
      consumed += 4;

      mcast_source_port = dos.readUnsignedShort();
      consumed += 2;

      ttl = dos.readByte();
      consumed++;

      pad = dos.readByte();
      consumed++;

      dos.readFully(dst_mac);
      consumed += dst_mac.length;

      pattern = dos.readShort();
      consumed += 2;

      min_ip_port = dos.readInt();
      consumed += 4;

      max_ip_port = dos.readUnsignedShort();
      consumed += 2;

      tcp_mss = dos.readUnsignedShort();
      consumed += 2;

      ip_addr = dos.readInt();
      consumed += 4;

      dos.readFully(mac_addr);
      consumed += mac_addr.length;

      pad16 = dos.readShort();
      consumed += 2;

      skb_priority = dos.readInt();
      consumed += 4;

      dst_ip = dos.readInt();
      consumed += 4;

      dst_ip_port = dos.readUnsignedShort();
      consumed += 2;

      role = dos.readShort();
      consumed += 2;

      // One Counter64 is reused for both rates; each decode overwrites it before toInt64 copies
      // the value out.
      Counter64 r = new Counter64();
      consumed += r.decode(dos);
      min_desired_tx_rate = r.toInt64();

      consumed += r.decode(dos);
      max_desired_tx_rate = r.toInt64();

      min_pkt_size = dos.readInt();
      consumed += 4;

      max_pkt_size = dos.readInt();
      consumed += 4;

      peer_max_pkt_size = dos.readInt();
      consumed += 4;

      payload_bytes_len = dos.readInt();
      consumed += 4;

      send_bad_crc_per_million = dos.readInt();
      consumed += 4;

      sndbuf_size = dos.readInt();
      consumed += 4;

      rcvbuf_size = dos.readInt();
      consumed += 4;

      min_connection_duration_timer_ms = dos.readInt();
      consumed += 4;

      max_connection_duration_timer_ms = dos.readInt();
      consumed += 4;

      min_reconn_pause_ms = dos.readInt();
      consumed += 4;

      max_reconn_pause_ms = dos.readInt();
      consumed += 4;

      conn_timeout_ms = dos.readInt();
      consumed += 4;

      pkts_to_send = dos.readInt();
      consumed += 4;

      multi_conn = dos.readInt();
      consumed += 4;

      dos.readFully(file_name);
      consumed += file_name.length;
      dos.readFully(payload_bytes);
      consumed += payload_bytes.length;
      // The 48-byte scratch buffer is reused for both IPv6 strings, because readFully overwrites
      // it completely.
      byte[] b48 = new byte[48];
      dos.readFully(b48);
      consumed += b48.length;
      dst_ip6 = Stdlib.makeString(b48, true);

      dos.readFully(b48);
      consumed += b48.length;
      ip6_addr = Stdlib.makeString(b48, true);

      return consumed;
   }
}
