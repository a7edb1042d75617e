/*
 * Carries a per-port interface report: an InterfaceConfig plus reset state, bus and speed values,
 * portal-script flags, DHCP time, tx rate, portal counters and fixed-width driver and Windows
 * identity strings. encode writes the config record first and the report fields after it, in the
 * same order decode reads them. decode returns the bytes used, so the byte-array constructor can
 * compare that count against the payload length. The other methods format the fields, expose them,
 * or pass requests through to the config.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class InterfaceReport extends BugCatcher implements LFCommand {
   /**
    * All three constructors create this through init, and many methods dereference it.
    */
   InterfaceConfig cfg;

   public int getPriIPRpt() {
      return cfg.getPriIPRpt();
   }

   byte  reset_state;  /* Enum of Interface-report-reset-state */
   byte  cur_bus_width;
   byte  max_bus_width;
   int   ifreport_flags;
   int   cur_speed;
   int   max_speed;

   /** Duration, measured in dhcp, in milliseconds. */
   long  dhcp_duration_ms;
   long  txrate;

   long  portal_logins_ok;
   long  portal_logins_failed;
   long  portal_logouts_ok;
   long  portal_logouts_failed;

   String driver;    // 32 chars
   String version;   // 32 chars
   String fw_version;// 32 chars
   String bus_info;  // 32 chars
   String win32_name;  // 64 chars
   String win32_description; // 96 chars

   public long getDhcpNegotiationDuration() {
       return dhcp_duration_ms;
   }

   public int getResetState() {
       return reset_state;
   }

   public boolean isDoingAnyPortalScript() {
       // Tests both portal bits at once, so a flags value of 0x2 (a logout script only) still
       // gives true.
       return ((ifreport_flags & (0x1|0x2)) != 0);
   }

   public boolean isDoingPortalLoginScript() {
       return ((ifreport_flags & 0x1) != 0);
   }

   public boolean isDoingPortalLogoutScript() {
       return ((ifreport_flags & 0x2) != 0);
   }


   public String getResetStateStr() {
      switch(reset_state) {
         case 0: return "Idle";
         case 1: return "Pending";
         case 2: return "Resetting";
         case 3: return "Complete";
         default: return "OUT_OF_RANGE--BUG";
      }
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder(2000);
      PhraseBank.cat(sb, "      [InterfaceReport]   ", this.cfg,
         "        driver: ",driver,
         " version: ", version,
         " fw_version: ", fw_version, "\n",
         "        bus_info: ",bus_info,
         " win32_name: ", win32_name,
         " win32_desc: ", win32_description, "\n"
         );
      return sb.toString();
   }

   /**
    * s is a speed code in tenths of GT/s and w is a lane count. busStats(80, (byte)16) gives
    * "8GT/s x16". An unknown code adds no speed text, and a zero width leaves out the x part.
    */
   public static String busStats(int s, byte w) {
      String rv = "";
      if (s == 25) {
          rv = rv + "2.5GT/s ";
      }
      else if (s == 50) {
          rv = rv + "5GT/s ";
      }
      else if (s == 80) {
          rv = rv + "8GT/s ";
      }
      if (w != 0) {
          rv = rv + "x" + w;
      }
      return rv;
   }

   public String getDriverInfo() {
       // An empty driver string, such as one decoded from a blank field, switches to the Windows
       // name and description. The "Unknown" default set by init is not empty, so it takes the
       // last branch.
       if (driver.length() == 0) {
           if (win32_name.length() != 0) {
               return "ID: " + win32_name + "  Desc: " + win32_description;
           }
           return "Cannot Detect";
       }
       return "Driver: " + driver + "(" + version + ")" + "  Bus: " + bus_info;
   }


   /**
    * The config is copied through its own becomeCopyOf. The strings are shared references, which
    * Java's immutable strings allow.
    */
   public void becomeCopyOf(InterfaceReport p) {
      this.cfg.becomeCopyOf(p.cfg);
      this.driver = p.driver;
      this.reset_state = p.reset_state;
      this.cur_bus_width = p.cur_bus_width;
      this.max_bus_width = p.max_bus_width;
      this.ifreport_flags = p.ifreport_flags;
      this.cur_speed = p.cur_speed;
      this.max_speed = p.max_speed;
      this.dhcp_duration_ms = p.dhcp_duration_ms;
      this.txrate = p.txrate;

      this.portal_logins_ok = p.portal_logins_ok;
      this.portal_logins_failed = p.portal_logins_failed;
      this.portal_logouts_ok = p.portal_logouts_ok;
      this.portal_logouts_failed = p.portal_logouts_failed;
      this.version = p.version;
      this.fw_version = p.fw_version;
      this.bus_info = p.bus_info;
      this.win32_name = p.win32_name;
      this.win32_description = p.win32_description;
   }

   public InterfaceReport(Card c, int p) {
      init(c.getSelf().getShelf(),
              c.getSelf().getCard(), p);
   }

   public boolean interestedInRptTimer() {
      return cfg.interestedInRptTimer();
   }

   public String getGw6Rpt() {
      return cfg.getIpv6GwString(false);
   }

   public String getDriver() {
       return driver;
   }
   public String getVersion() {
       return version;
   }

   public String getBusInfo() {
       return bus_info;
   }

   public String getFwVersion() {
       return fw_version;
   }

   public String getWin32Name() {
       return win32_name;
   }

   public String getWin32Description() {
       return win32_description;
   }

   public Card getCard() {
       return cfg.getCard();
   }

   /**
    * Starts from zero ids and defaults, then overwrites every field from the payload. The consumed
    * count goes to lfassert against the payload length, so leftover bytes are flagged.
    */
   public InterfaceReport(byte[] pld) throws Exception {
      init(0, 0, 0);
      int i = decode(pld);
      LANforgeMgr.lfassert(i == pld.length, "used: " + i + " should be: " + pld.length);
   }

   public InterfaceReport(int s, int c, int p) {
      init(s, c, p);
   }

   public void init(int s, int c, int p) {
      // init is where the strings get their non-null defaults, which toString and getDriverInfo
      // depend on.
      cfg = new InterfaceConfig(s, c, p);
      version = "Unknown";
      fw_version = "Unknown";
      driver = "Unknown";
      bus_info = "Unknown";
      this.win32_name = "";
      this.win32_description = "";
   }//init

   @Override
   public byte[] encode() throws Exception {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
      DataOutputStream dos = new DataOutputStream(bos);
      encode(dos);
      dos.flush();
      return bos.toByteArray();
   }

   public void encode(DataOutputStream dos) throws Exception {
      cfg.encode(dos);
      dos.writeByte(this.reset_state);
      dos.writeByte(this.cur_bus_width);
      dos.writeByte(this.max_bus_width);
      // Only the low byte of the flags is written. The speeds go out as 16-bit values and are read
      // back unsigned, so 0 to 65535 round-trips.
      dos.writeByte(ifreport_flags);
      dos.writeShort(this.cur_speed);
      dos.writeShort(this.max_speed);
      // Both values are narrowed to 32 bits and read back unsigned, so 4294967295 is written as -1
      // and returns as 4294967295.
      dos.writeInt((int)this.dhcp_duration_ms);
      dos.writeInt((int)this.txrate);
      (new Counter64(this.portal_logins_ok)).encode(dos);
      (new Counter64(this.portal_logins_failed)).encode(dos);
      (new Counter64(this.portal_logouts_ok)).encode(dos);
      (new Counter64(this.portal_logouts_failed)).encode(dos);
      // Strings follow in widths 32, 32, 32, 32, 64 and 96, 288 bytes in all, in the order decode
      // reads them.
      dos.write(Stdlib.getBytes(driver, 32));
      dos.write(Stdlib.getBytes(version, 32));
      dos.write(Stdlib.getBytes(fw_version, 32));
      dos.write(Stdlib.getBytes(bus_info, 32));
      dos.write(Stdlib.getBytes(win32_name, 64));
      dos.write(Stdlib.getBytes(win32_description, 96));
   }

   @Override
   public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   /**
    * After the config comes a fixed 336 bytes: four single bytes, two shorts, two unsigned ints,
    * four 8-byte counters and 288 string bytes. The result is therefore the config's count plus
    * 336.
    */
   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;
      consumed += cfg.decode(dos);
      this.reset_state = dos.readByte();
      consumed++;
      this.cur_bus_width = dos.readByte();
      consumed++;
      this.max_bus_width = dos.readByte();
      consumed++;
      ifreport_flags = dos.readByte();
      ifreport_flags = ifreport_flags & 0xFF; // mask for java
      consumed++;
      this.cur_speed = dos.readUnsignedShort();
      consumed += 2;
      this.max_speed = dos.readUnsignedShort();
      consumed += 2;
      this.dhcp_duration_ms = Stdlib.readUnsignedInt(dos);
      consumed += 4;
      this.txrate = Stdlib.readUnsignedInt(dos);
      consumed += 4;
      portal_logins_ok = Counter64.readLong(dos);
      consumed += 8;
      portal_logins_failed = Counter64.readLong(dos);
      consumed += 8;
      portal_logouts_ok = Counter64.readLong(dos);
      consumed += 8;
      portal_logouts_failed = Counter64.readLong(dos);
      consumed += 8;
      byte tmp32[] = new byte[32];
      byte tmp64[] = new byte[64];
      byte tmp96[] = new byte[96];
      dos.readFully(tmp32);
      consumed += tmp32.length;
      // Bytes are decoded with the platform default charset. trim then drops NUL padding and
      // spaces, since it strips every char at or below U+0020 from both ends.
      this.driver = new String(tmp32).trim();
      dos.readFully(tmp32);
      consumed += tmp32.length;
      this.version = new String(tmp32).trim();
      dos.readFully(tmp32);
      consumed += tmp32.length;
      this.fw_version = new String(tmp32).trim();
      dos.readFully(tmp32);
      consumed += tmp32.length;
      this.bus_info = new String(tmp32).trim();
      dos.readFully(tmp64);
      consumed += tmp64.length;
      this.win32_name = new String(tmp64).trim();
      dos.readFully(tmp96);
      consumed += tmp96.length;
      this.win32_description = new String(tmp96).trim();
      return consumed;
   }
}
