package candela.lfresource;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * STAND-IN for the LANforge Manager.  The real manager is a server that commands
 * other machines and is not rebuilt here; this plain stand-in only lets the
 * resource's jobs be driven by hand and in tests.
 * <p>
 * It listens on 127.0.0.1 (port 4002, or the first argument), serves one resource
 * connection at a time, prints each message the resource sends, and sends the
 * commands it reads from standard input, one a line, once a resource has registered:
 * <pre>
 *   text CLI-LINE                        21  text command, e.g. text probe_ports
 *   msg TEXT                             12  text message
 *   keyed KEY TEXT                       62  keyed text message
 *   cmd CMD_TYPE TYPE [ID1..ID4] [NAME]   0  CmdReq, e.g. cmd 0 2 -1 -1 -1
 *   endp KEY=VALUE ...                    8  endpoint config: name id type(udp|udp6|tcp|tcp6)
 *                                            role port ip lport dst dport rate size pattern
 *                                            payload(hex) checksum(on|off), and run or stop
 *   l4 KEY=VALUE ...                     35  L4 config: name id port url urls(per 10 min)
 *                                            speed timeout, and run or stop
 *   cardcfg | ifcfg | null               79 | 26 | 63
 *   sleep MS | quit
 * </pre>
 * An endp or l4 line starts from that endpoint's previous values, so
 * "endp name=a run" starts what an earlier line created.  Quote a value that
 * holds spaces: l4 name=f url='dl http://127.0.0.1:8000/f /dev/null'.
 */
public class ManagerStandIn {
   DataOutputStream out;
   volatile int card_id = -1;
   short op_id = 1;
   Map<String, Map<String, String>> endps = new HashMap<String, Map<String, String>>();

   public static void main(String[] args) throws Exception {
      Log.instance().setLevel(Log.ERR);
      int port = (args.length > 0) ? Stdlib.parseInt(args[0]) : 4002;
      new ManagerStandIn().run(port);
   }

   void run(int port) throws Exception {
      final ServerSocket ss = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
      System.out.println("Manager stand-in listening on 127.0.0.1:" + port);
      Thread acceptor = new Thread() {
         @Override
         public void run() {
            while (true) {
               try {
                  serve(ss.accept());
               } catch (Exception e) {
                  System.out.println("accept: " + e);
                  return;
               }
            }
         }
      };
      acceptor.setDaemon(true);
      acceptor.start();

      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while (((line = in.readLine()) != null) && !line.trim().equals("quit")) {
         if (PhraseBank.is(line)) {
            command(line.trim());
         }
      }
      Thread.sleep(500); // let the last answers arrive
      System.exit(0);
   }

   /** Reads and prints the messages of one resource connection, until it closes. */
   void serve(Socket s) throws Exception {
      System.out.println("Resource connected from " + s.getRemoteSocketAddress());
      DataInputStream in = new DataInputStream(s.getInputStream());
      synchronized (this) {
         out = new DataOutputStream(s.getOutputStream());
      }
      try {
         while (true) {
            LfCtrlHdr hdr = new LfCtrlHdr();
            byte[] pld = readMessage(in, hdr);
            System.out.println("<- " + hdr.lf_type + " op " + hdr.op_id + ": " + describe(hdr.lf_type, pld));
         }
      } catch (Exception e) {
         System.out.println("Resource connection closed: " + e);
      }
      synchronized (this) {
         out = null;
         card_id = -1;
      }
   }

   /** Reads one message: its header into hdr; returns its payload. */
   static byte[] readMessage(DataInputStream in, LfCtrlHdr hdr) throws Exception {
      byte[] hb = new byte[8];
      in.readFully(hb);
      hdr.decode(hb);
      if ((hdr.flags & 0x800) != 0) {
         hdr.payload_len_32 |= in.readUnsignedShort() << 16;
         in.readShort();
      }
      byte[] pld = new byte[hdr.payload_len_32];
      in.readFully(pld);
      return pld;
   }

   /** Writes one message with the flag (0x4000) the resource checks for. */
   static void writeMessage(DataOutputStream out, int lf_type, short op, byte[] pld) throws Exception {
      LfCtrlHdr h = new LfCtrlHdr();
      h.flags = 0x4000;
      h.lf_type = (short)lf_type;
      h.op_id = op;
      h.payload_len_32 = pld.length;
      out.write(h.encode());
      out.write(pld);
      out.flush();
   }

   String describe(int lf_type, byte[] pld) throws Exception {
      DataInputStream d = new DataInputStream(new ByteArrayInputStream(pld));
      switch (lf_type) {
         case 14: {
            LfCmdResponse r = new LfCmdResponse(pld);
            return "response to lf_type " + r.lf_type + ": err_code " + r.err_code;
         }
         case 1: {
            CardInfoPayload c = new CardInfoPayload(pld);
            card_id = c.card_id;
            return "card shelf " + c.shelf_id + " card " + c.card_id + " realm " + c.realm
                  + " machine '" + c.os_pld.machine_name + "' hardware '" + c.hw_pld.version
                  + "' version " + c.os_pld.version + " flags 0x" + Integer.toHexString(c.flags);
         }
         case 45: {
            StringBuilder sb = new StringBuilder("port ids on " + d.readUnsignedShort() + "." + d.readUnsignedShort() + ":");
            for (int n = d.readInt(); n > 0; n--) {
               sb.append(" ").append(d.readUnsignedShort());
            }
            return sb.toString();
         }
         case 15: {
            EidListing l = new EidListing(pld);
            return "eid listing, type " + Eid.eidTypeStr(l.type) + ": " + Stdlib.toString(l.eids);
         }
         case 5:
            return "endpoint " + Stdlib.makeString(Arrays.copyOf(pld, 48), true) + " id " + at16(pld, 60)
                  + " flags 0x" + Long.toHexString(at32(pld, 84))
                  + " tx_pkts " + at64(pld, 712) + " tx_bytes " + at64(pld, 952)
                  + " rx_pkts " + at64(pld, 664) + " rx_bytes " + at64(pld, 856)
                  + " drops " + at64(pld, 1024) + " dup " + at64(pld, 1072) + " ooo " + at64(pld, 1096)
                  + " crc_failed " + at64(pld, 1144) + " bit_errors " + at64(pld, 1168);
         case 36:
            return "L4 endpoint " + Stdlib.makeString(Arrays.copyOf(pld, 48), true)
                  + " flags 0x" + Long.toHexString(at32(pld, 64))
                  + " urls_processed " + at64(pld, 1472) + " bytes_read " + at64(pld, 1496)
                  + " errors " + at64(pld, 2072);
         case 9: {
            d.skipBytes(68);
            long rx_pkts = d.readLong(), tx_pkts = d.readLong(), rx_bytes = d.readLong(), tx_bytes = d.readLong();
            d.skipBytes(19 * 8);
            InterfaceReport r = new InterfaceReport(0, 0, 0);
            r.decode(d);
            return "port " + r.cfg.self.toDotNotation() + " " + r.cfg.dev_name + " ip " + Stdlib.toStringIp(r.cfg.ip_rpt)
                  + " mac " + Stdlib.toHexString(Arrays.copyOf(r.cfg.mac, 6), false)
                  + " rx_pkts " + rx_pkts + " rx_bytes " + rx_bytes + " tx_pkts " + tx_pkts + " tx_bytes " + tx_bytes;
         }
         case 60: {
            WifiPortInfoPayload w = new WifiPortInfoPayload(pld);
            return "wifi port " + w.rpt.dev_name_40 + " ssid '" + w.rpt.essid + "'";
         }
         case 21:
            return "text command: " + new VarPayload(pld).pld;
         case 12:
         case 62:
            return "text: " + Stdlib.makeString(pld, false);
         default:
            return pld.length + " bytes";
      }
   }

   static long at16(byte[] b, int off) {
      return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
   }

   static long at32(byte[] b, int off) {
      return (at16(b, off) << 16) | at16(b, off + 2);
   }

   static long at64(byte[] b, int off) throws Exception {
      Counter64 c = new Counter64();
      c.decode(b, off);
      return c.toInt64();
   }

   void command(String line) throws Exception {
      Vector<String> t = Stdlib.cliTokenize(line, 0);
      String verb = t.remove(0);
      String rest = line.substring(verb.length()).trim();
      try {
         switch (verb) {
            case "sleep":
               Thread.sleep(Stdlib.parseInt(rest));
               return;
            case "text":
               send(21, new VarPayload(rest).encode());
               return;
            case "msg":
               send(12, Stdlib.getBytes(rest, rest.length() + 1));
               return;
            case "keyed": {
               String m = t.get(0) + "::" + rest.substring(t.get(0).length()).trim();
               send(62, Stdlib.getBytes(m, m.length() + 1));
               return;
            }
            case "cmd":
               send(0, cmdReq(t).encode());
               return;
            case "endp":
               send(8, endpConfig(values(t)).encode());
               return;
            case "l4":
               send(35, l4Config(values(t)));
               return;
            case "cardcfg":
               send(79, new CardConfig().encode());
               return;
            case "ifcfg":
               send(26, new InterfaceConfig(1, waitForCard(), 0).encode());
               return;
            case "null":
               send(63, new byte[0]);
               return;
            default:
               System.out.println("? cannot parse, skipped: " + line);
         }
      } catch (Exception e) {
         System.out.println("? skipped: " + line + " (" + e + ")");
      }
   }

   CmdReq cmdReq(Vector<String> t) {
      CmdReq c = new CmdReq();
      c.cmd_type = Stdlib.parseInt(t.get(0));
      c.type = Stdlib.parseInt(t.get(1));
      int[] ids = new int[4];
      int i = 2;
      for (; (i < t.size()) && (i < 6) && Stdlib.isInteger(t.get(i)); i++) {
         ids[i - 2] = Stdlib.parseInt(t.get(i));
      }
      c.id1 = ids[0];
      c.id2 = ids[1];
      c.id3 = ids[2];
      c.id4 = ids[3];
      if (i < t.size()) {
         c.name = t.get(i);
      }
      return c;
   }

   /** KEY=VALUE words merged over the named endpoint's earlier values; run and stop are words. */
   Map<String, String> values(Vector<String> t) {
      Map<String, String> given = new HashMap<String, String>();
      for (String w : t) {
         int eq = w.indexOf('=');
         if (eq > 0) {
            given.put(w.substring(0, eq), w.substring(eq + 1));
         } else if (w.equals("run") || w.equals("stop")) {
            given.put("run", w.equals("run") ? "1" : "0");
         } else {
            throw new IllegalArgumentException("not KEY=VALUE: " + w);
         }
      }
      if (!given.containsKey("name")) {
         throw new IllegalArgumentException("name= is missing");
      }
      Map<String, String> v = endps.get(given.get("name"));
      if (v == null) {
         v = new HashMap<String, String>();
         endps.put(given.get("name"), v);
      }
      v.putAll(given);
      return v;
   }

   static String get(Map<String, String> v, String key, String dflt) {
      return v.containsKey(key) ? v.get(key) : dflt;
   }

   /** Fills what the manager always fills itself: shelf 1, the registered card, the port by name. */
   void fillBase(EndpBaseCfg b, Map<String, String> v, int endp_type) {
      b.name = v.get("name");
      b.shelf_id = 1;
      b.card_id = waitForCard();
      b.port_id = 0xFFFF;
      b.port_name = get(v, "port", "lo");
      b.endp_id = Stdlib.parseInt(get(v, "id", "1"));
      b.endp_type = (short)endp_type;
      if (get(v, "run", "0").equals("1")) {
         b.ep_flags_lo |= 0x2;
      }
   }

   EndpointConfig endpConfig(Map<String, String> v) throws Exception {
      String type = get(v, "type", "udp");
      int endp_type = Arrays.asList("", "udp", "tcp").indexOf(type);
      if (type.equals("udp6")) {
         endp_type = 21;
      } else if (type.equals("tcp6")) {
         endp_type = 20;
      } else if (endp_type < 1) {
         throw new IllegalArgumentException("type is udp, udp6, tcp or tcp6: " + type);
      }
      boolean v6 = (endp_type >= 20);
      EndpointConfig c = new EndpointConfig();
      fillBase(c.base, v, endp_type);
      if (get(v, "checksum", "off").equals("on")) {
         c.base.ep_flags_lo |= 0x200;
      }
      c.role = (short)Stdlib.parseInt(get(v, "role", "0"));
      if (v.containsKey("ip")) {
         if (v6) {
            c.ip6_addr = v.get("ip");
         } else {
            c.ip_addr = Stdlib.toIpString(v.get("ip"));
         }
      }
      String dst = get(v, "dst", v6 ? "::1" : "127.0.0.1");
      if (v6) {
         c.dst_ip6 = dst;
      } else {
         c.dst_ip = Stdlib.toIpString(dst);
      }
      c.min_ip_port = Stdlib.parseInt(get(v, "lport", "0"));
      c.max_ip_port = c.min_ip_port;
      c.dst_ip_port = Stdlib.parseInt(get(v, "dport", "0"));
      c.min_desired_tx_rate = Long.parseLong(get(v, "rate", "0"));
      c.max_desired_tx_rate = c.min_desired_tx_rate;
      c.min_pkt_size = Stdlib.parseInt(get(v, "size", "1000"));
      c.max_pkt_size = c.min_pkt_size;
      String p = get(v, "pattern", "0");
      c.pattern = (short)(Stdlib.isInteger(p) ? Stdlib.parseInt(p)
            : Arrays.asList(BaseEndpoint.pld_pattern_strs).indexOf(p.toUpperCase()));
      if (v.containsKey("payload")) {
         c.setPayloadBytesFromHex(v.get("payload"));
      }
      c.min_connection_duration_timer_ms = -1;
      c.max_connection_duration_timer_ms = -1;
      return c;
   }

   byte[] l4Config(Map<String, String> v) throws Exception {
      L4Endp e = new L4Endp(new byte[1448]);
      fillBase(e.cfg.base, v, 11);
      e.url = get(v, "url", "");
      e.urls_to_process_per_600_sec = Stdlib.parseInt(get(v, "urls", "600"));
      e.max_desired_speed.setValue(Long.parseLong(get(v, "speed", "10000000")));
      e.timeout = Stdlib.parseInt(get(v, "timeout", "5000"));
      return Arrays.copyOf(e.encode(), 1448);
   }

   int waitForCard() {
      while (card_id < 0) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            return card_id;
         }
      }
      return card_id;
   }

   void send(int lf_type, byte[] pld) throws Exception {
      waitForCard();
      synchronized (this) {
         if (out == null) {
            System.out.println("? no resource connected, not sent");
            return;
         }
         writeMessage(out, lf_type, op_id, pld);
         System.out.println("-> " + lf_type + " op " + op_id++);
      }
   }
}
