/*
 * Carries one wireless port's configuration, reported capabilities, airtime buckets, signal and
 * noise text, and connection counters and timings, and converts them to and from one byte layout.
 * init must build the nested buckets, configs and TimeVal before decode runs, because decode fills
 * those objects in place; both constructors do this. encode and decode walk the fields in the same
 * order, so changing one means changing the other. The getters derive percentages, stream counts
 * and elapsed times from the decoded values.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;

public class WifiPortInfoPayload extends BugCatcher implements LFCommand {

   WifiInterfaceConfig cfg;
   /**
    * Reported values, as opposed to cfg, which is the configured values; most of the
    * reported-state getters read rpt.
    */
   WifiInterfaceConfig rpt;  // reported wireless capabilities

   BriefBucketPayload channel_time;
   BriefBucketPayload busy_time;
   BriefBucketPayload tx_time;
   BriefBucketPayload rx_time;
   String signal;
   String noise;
   BriefBucketPayload rx_inval_crypt;
   BriefBucketPayload tx_retries;
   BriefBucketPayload tx_excessive_retry;
   BriefBucketPayload rx_inval_misc;
   BriefBucketPayload missed_beacon;
   long auth_ok_count;
   long auth_fail_count;
   long assoc_ok_count;
   long assoc_fail_count;
   long connect_count;    // Count number of re-connects.
   long deauth_fail_count;
   TimeVal last_connect_start;
   long connect_time_us;
   long disconnect_duration_us;
   long anqp_duration_us;
   long duration_4way_us;
   byte beacon_signal;  /* signal from beacon */

   public long getAnqpDurationUs() { return anqp_duration_us; }
   public long get4wayDurationUs() { return duration_4way_us; }
   public long getDisconnectDurationUs() { return disconnect_duration_us; }
   public long getConnCount() { return connect_count; }
   public long getConnectDurationUs() { return connect_time_us; }
   /**
    * Connection start in ms plus the connect duration converted from us, e.g. start 50000 ms and
    * 3000000 us gives 53000 ms.
    */
   public long getLastConnectionAtTimestampMs() {
      return  getLastConnectionStartTimestampMs() + getConnectDurationUs()/1000;
   }
   public long getLastConnectionStartTimestampMs() {
      return last_connect_start.getMs();
   }
   public int getBeaconRxSignal() { return beacon_signal; }
   public int getRxSignal() {
      // The signal text is split on whitespace and only its first token is parsed; an empty string
      // or a parse failure gives 0.
      if (signal.length() > 0) {
         try {
            StringTokenizer st = new StringTokenizer(signal);
            return Stdlib.parseInt(st.nextToken()); // first field is signal
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
      return 0; // no signal returned
   }

   /** Copies the configuration and counter values from the request.
    */
   public void becomeCopyOf(WifiPortInfoPayload request, Port cur_port) {
      // Nested configs are filled in place, while the four airtime buckets are assigned by
      // reference and the error buckets and TimeVal are new objects built from the request's, so
      // later changes to the request's airtime buckets show through here.
      cfg.becomeCopyOf(request.cfg, cur_port);
      rpt.becomeCopyOf(request.rpt, cur_port);
      channel_time = request.channel_time;
      busy_time = request.busy_time;
      tx_time = request.tx_time;
      rx_time = request.rx_time;
      signal = request.signal;
      beacon_signal = request.beacon_signal;
      noise = request.noise;
      rx_inval_crypt = new BriefBucketPayload(request.rx_inval_crypt);
      rx_inval_misc = new BriefBucketPayload(request.rx_inval_misc);
      tx_retries = new BriefBucketPayload(request.tx_retries);
      tx_excessive_retry = new BriefBucketPayload(request.tx_excessive_retry);
      missed_beacon = new BriefBucketPayload(request.missed_beacon);
      auth_ok_count = request.auth_ok_count;
      auth_fail_count = request.auth_fail_count;
      assoc_ok_count = request.assoc_ok_count;
      assoc_fail_count = request.assoc_fail_count;
      connect_count = request.connect_count;
      deauth_fail_count = request.deauth_fail_count;
      last_connect_start = new TimeVal(request.last_connect_start);
      connect_time_us = request.connect_time_us;
      disconnect_duration_us = request.disconnect_duration_us;
      anqp_duration_us = request.anqp_duration_us;
      duration_4way_us = request.duration_4way_us;
   }


   public WifiPortInfoPayload() {
      init();
   }

   public WifiPortInfoPayload(byte[] pld) throws Exception  {
      init();
      // The whole array must be consumed; any leftover or missing bytes trip the assertion.
      int used = decode(pld);
      LANforgeMgr.lfassert(used == pld.length, "used: "+used +" should be: "+pld.length);
   }

   public void init() {
      cfg = new WifiInterfaceConfig();
      rpt = new WifiInterfaceConfig();
      channel_time = new BriefBucketPayload();
      busy_time = new BriefBucketPayload();
      tx_time = new BriefBucketPayload();
      rx_time = new BriefBucketPayload();
      rx_inval_crypt = new BriefBucketPayload();
      rx_inval_misc = new BriefBucketPayload();
      tx_retries = new BriefBucketPayload();
      tx_excessive_retry = new BriefBucketPayload();
      missed_beacon = new BriefBucketPayload();
      last_connect_start = new TimeVal();
   }

   /**
    * Busy time as a percentage of channel time, e.g. busy 50 over channel 200 gives 25.0; zero
    * channel time gives 0 rather than dividing by zero, and results above 101 are held at 101.
    */
   float getLinkActivity1m() {
      float f = (float)(channel_time.getCurSize());
      if (f == 0.0f) {
         return 0.0f;
      }
      float rv = (float)(busy_time.getCurSize() * 100.0f) / f;
      if (rv > 101) {
         rv = 101;
      }
      return rv;
   }
   public boolean is6e() { if (null != rpt) return rpt.is6e(); return false;  }
   public int getWifiFreqRpt() { if (null != rpt) return rpt.getFreq(); return 0; }
   public int getWifiFreqCfg() { if (null != cfg) return cfg.getFreq(); return 0; }
   public int getWifiModeRpt() { if (null != rpt) return rpt.mode; return 5; }
   public String getWifiBwRptStr() { if (null != rpt) return rpt.getBwStr(); return ""; }
   public int getWifiBwRpt() { if (null != rpt) return rpt.getBw(); return 0; }
   /**
    * The OR of the tx and rx masks is checked for a run of set low bits: 0x0f or more in the low
    * nibble gives 4, 0x07 gives 3, 0x03 gives 2, bit 0 gives 1. A mask such as 0x02, with bit 0
    * clear, and a null rpt both fall through to 3.
    */
   public int getWifiStreamsRpt() {
      if (null != rpt) {
         int s = rpt.tx_mask_max | rpt.rx_mask_max;
         if ((s & 0x0f) >= (0x08 | 0x04 | 0x2 | 0x1)) return 4;
         if ((s & 0x07) >= (0x04 | 0x2 | 0x1)) return 3;
         if ((s & 0x03) >= (0x2 | 0x1)) return 2;
         if ((s & 0x01) >= (0x1)) return 1;
      }
      return 3;
   }
   public int getMaxVapCount() { if (null != rpt) return rpt.max_vap; return 0;  }
   public int getMaxVifsCount() { if (null != rpt) return rpt.max_vifs; return 0;  }
   public boolean allowPriSecSwitch() { if (null != cfg) return cfg.allowPriSecSwitch(); return false;  }
   public boolean isStatusConnected() {
      if (null != rpt) return rpt.isStatusConnected(); return false;  }
   /**
    * With a start 10000 ms ago and connect_time_us of 2000000, the result is 10000 - 2000 = 8000
    * ms; a zero start time means no attempt and gives 0.
    */
   public long getConnectedAgo() {
      // Time since the connection was made: since the attempt started,
      // less the time the connection took.
      long last_con = last_connect_start.getMs();
      if (last_con != 0) {
         long lca = System.currentTimeMillis() - last_con;
         return lca - getConnectDurationUs()/1000;
      }
      return 0; // no connection made
   }

   /**
    * Unlike getConnectedAgo, this does not subtract the connect duration and returns formatted
    * text, "0" when no start time is set.
    */
   public String getConnectAttemptAgo() {
      // Time since the last connection attempt started.
      long last_con = last_connect_start.getMs();
      if (last_con != 0) {
         long lca = System.currentTimeMillis() - last_con;
         return Stdlib.toStringMsecs(lca, LANforgeMgr.getNumberFormat());
      }
      return "0"; // no connection attempt made
   }

   public int getMaxStaCount() { if (null != rpt) return rpt.max_sta; return 0;  }

  public String getWifiModeStrRpt() {
    if (null != rpt) {
      return rpt.getWifiModeStr();
    }
    return "UNKNOWN";
  }

   public byte[] encode() throws Exception {
      ByteArrayOutputStream  bos = new ByteArrayOutputStream(1000);
      DataOutputStream dos = new DataOutputStream(bos);

      cfg.encode(dos);
      rpt.encode(dos);
      channel_time.encode(dos);
      busy_time.encode(dos);
      tx_time.encode(dos);
      rx_time.encode(dos);
      // Signal and noise each take a fixed 16-byte field, matching the two 16-byte reads in
      // decode.
      dos.write(Stdlib.getBytes(signal, 16));
      dos.write(Stdlib.getBytes(noise, 16));
      rx_inval_crypt.encode(dos);
      tx_retries.encode(dos);
      tx_excessive_retry.encode(dos);
      rx_inval_misc.encode(dos);
      missed_beacon.encode(dos);
      // Counters and durations are written as 32-bit ints, so values above the int range keep only
      // their low 32 bits; decode reads them back as unsigned.
      dos.writeInt((int)auth_ok_count);
      dos.writeInt((int)auth_fail_count);
      dos.writeInt((int)assoc_ok_count);
      dos.writeInt((int)assoc_fail_count);
      dos.writeInt((int)connect_count);
      dos.writeInt((int)deauth_fail_count);
      last_connect_start.encode(dos);
      dos.writeInt((int)connect_time_us);
      dos.writeInt((int)disconnect_duration_us);
      dos.writeInt((int)anqp_duration_us);
      dos.writeInt((int)duration_4way_us);
      dos.writeByte(beacon_signal);
      // Three zero bytes follow beacon_signal; decode reads and discards the same three.
      dos.writeByte(0);
      dos.writeByte(0);
      dos.writeByte(0);
      
      dos.flush();
      return bos.toByteArray();
   }

   public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;

      try {
         consumed += cfg.decode(dos);
         consumed += rpt.decode(dos);
         // One 16-byte buffer is reused for both signal and noise; each is turned into a String
         // before the next read overwrites it.
         byte[] b16 = new byte[16];

         consumed += channel_time.decode(dos);
         consumed += busy_time.decode(dos);
         consumed += tx_time.decode(dos);
         consumed += rx_time.decode(dos);

         dos.readFully(b16);
         consumed += 16;
         signal = Stdlib.makeString(b16, true);

         dos.readFully(b16);
         consumed += 16;
         noise = Stdlib.makeString(b16, true);

         consumed += rx_inval_crypt.decode(dos);
         consumed += tx_retries.decode(dos);
         consumed += tx_excessive_retry.decode(dos);
         consumed += rx_inval_misc.decode(dos);
         consumed += missed_beacon.decode(dos);
         auth_ok_count = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         auth_fail_count = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         assoc_ok_count = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         assoc_fail_count  = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         connect_count = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         deauth_fail_count = Stdlib.readUnsignedInt(dos);  // uint32_t
         consumed += 4;
         consumed += last_connect_start.decode(dos);
         connect_time_us = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         disconnect_duration_us = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         anqp_duration_us = Stdlib.readUnsignedInt(dos);
         consumed += 4;
         duration_4way_us = Stdlib.readUnsignedInt(dos);
         consumed += 4;


         beacon_signal = dos.readByte();
         consumed += 1;
         dos.readByte();
         dos.readByte();
         dos.readByte();
         consumed += 3;
      }
      catch (Exception exc) {
         // Prints how far decoding got before the failure, then rethrows so callers still see the
         // error.
         System.out.println("consumed: "+consumed);
         throw exc;
      }
      return consumed;
   }

}
