/*
 * Holds the configuration and live state of one wireless interface, and converts it to and from a
 * fixed big-endian binary record that decode counts as 1972 bytes. encode writes the fields in a
 * set order and decode reads them back in that same order, so the two must change together. init
 * must run before decode, because mac and hessid are filled in place. The flags_lo and flags_hi
 * words are unpacked by single-bit accessors, which isOpen and getSecurityStr combine into a
 * security label. Static helpers map WIFI_MODE_* codes to labels, to a BW_MODE_* family and to
 * width and stream limits, and theoreticalRate turns these into bits per second using the
 * per-stream rate tables.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Instances start through one of the two constructors, both of which call init, and are then
 * filled either by decode or field by field before encode.
 */
public class WifiInterfaceConfig extends BugCatcher implements LFCommand {
   /**
    * These getters return the stored fields unchanged, with no decoding; for example getFwVer
    * yields radius_port and getFwName yields network_auth_type.
    */
   public String getFwName() {
       return network_auth_type;
   }

   public int getFwVer() {
       return radius_port;
   }

   public short getVifs() {
       return max_vifs;
   }

   public int getStations() {
       return max_sta;
   }

   public int getPeers() {
       return ignore_assoc;
   }

   public int getActivePeers() {
       return corrupt_gtk_rekey_mic;
   }

   public int getRcObjects() {
       return ignore_reassoc;
   }

   public int getTxDesc() {
       return beacon;
   }

   public int getSkidLimit() {
       // Casting the long rxrate to int keeps its low 32 bits, so a value above 2147483647 comes
       // back negative: 3000000000 returns -1294967296.
       return (int)rxrate;
   }

   public int getTids() {
       return radius_ip;
   }

   /**
    * shelf_id and card_id open the record, two bytes each.
    */
   short shelf_id;
   short card_id;
   String radio_dev;
   /**
    * Occupies 40 bytes on the wire, matching buf40 in decode.
    */
   String dev_name_40; // name of netdev
   /**
    * flags_lo and flags_hi are bit sets read by the accessor methods further down; each is a
    * 4-byte word in the record.
    */
   int flags_lo;
   int flags_hi;
   /**
    * essid takes 33 bytes on the wire, one more than the 32-byte fields.
    */
   String essid;
   /**
    * max_vap is a short in memory but a single byte on the wire; decode masks it to 0..255.
    */
   short max_vap;
   byte tx_mask_cur;
   byte rx_mask_cur;
   String key_mgmt;
   String eap;
   String pairwise;
   String group;
   String identity;
   String psk;
   String password;
   String key;
   String ca_cert;
   String anonymous_identity;
   String phase1;
   String phase2;
   String pin;
   String pac_file;
   String wpa_cfg_file;
   String private_key;
   String pk_passwd;
   byte venue_group;
   byte venue_type;
   /**
    * country, beacon and radius_port are held as int but travel as unsigned 2-byte values, so only
    * 0..65535 survives a round trip.
    */
   int country;
   /**
    * mode holds one of the WIFI_MODE_* codes, read by getWifiModeStr.
    */
   byte mode;
   byte antenna;
   int beacon;
   /**
    * status is one of the codes listed above isStatusConnected; only 3 counts as connected.
    */
   int status;
   /**
    * rxrate is a long so decode can keep the 4-byte field unsigned; encode writes back its low 32
    * bits.
    */
   long rxrate;

    /**
     * ap is changed only by the setAP overloads, by decode through setAP, and by becomeCopyOf.
     */
    private String ap;

    /**
     * wifi_rate is kept as text and parsed by getLinkSpeed on demand.
     */
    String wifi_rate;
   String rts;
   String txpower;
   /**
    * The array is allocated by init and filled in place by decode, so its length fixes its width
    * in the record.
    */
   byte[] mac; // 6 bytes

   short frag_thresh;
   short frequency;
   /**
    * max_vifs and max_sta are read as signed shorts, so wire values of 32768 or more come back
    * negative.
    */
   short max_vifs;
   short max_sta;
   byte dtim_period;
   byte max_amsdu;
   byte ampdu_factor;
   byte ampdu_density;
   byte tx_mask_max;
   byte rx_mask_max;
   int bridge_ip;
   /**
    * Like mac, allocated as 6 bytes by init and filled in place by decode.
    */
   byte[] hessid;
   byte network_type;
   byte ipaddr_type_avail;
   String realm;
   String client_cert;
   String imsi;
   String milenage;
   String domain;
   String roaming_consortium;
   String network_auth_type;
   String anqp_3gpp_cell_net;
   int tx_pulses;
   int pulse2_interval_us;
   int ignore_probe;
   int ignore_auth;
   int ignore_assoc;
   int ignore_reassoc;
   int corrupt_gtk_rekey_mic;
   int radius_ip;
   int radius_port;
   byte rate_ctrl;
   byte ieee80211w;
   float x_coord;
   float y_coord;
   float z_coord;
   short freq_24;
   byte ocsp;
   byte cur_nss;
   int freq_5;
   int venue_id;
   public static final int MSG_TYPE_EAPOL = 0;
   public static final int MSG_TYPE_DEAUTH = 1;
   public static final int MSG_TYPE_EAPOL_1_OF_4 = 2;
   public static final int MSG_TYPE_EAPOL_2_OF_4 = 3;
   public static final int MSG_TYPE_EAPOL_3_OF_4 = 4;
   public static final int MSG_TYPE_EAPOL_4_OF_4 = 5;
   public static final int MSG_TYPE_EAPOL_1_OF_2 = 6;
   public static final int MSG_TYPE_EAPOL_2_OF_2 = 7;
   public static final int MSG_TYPE_EAPOL_KEY_REQ = 8;
   public static final int MSG_TYPE_ASSOC = 9;
   public static final int MSG_TYPE_EAPOL_ID_REQ = 10;
   public static final int MSG_TYPE_EAPOL_ID_RESP = 11;
   public static final int MSG_TYPE_EAPOL_OTHER_REQ = 12;
   public static final int MSG_TYPE_EAPOL_OTHER_RESP = 13;
   int ignore_flags;
   int corrupt_flags;
   int dup_flags;
   int delay_flags;
   /**
    * delay_min, delay_max and dup_per are held as int but carried as unsigned 2-byte values, range
    * 0..65535.
    */
   int delay_min;
   int delay_max;
   int dup_per;
   /**
    * cur_bandwidth is a code, not MHz; getBw and getBwStr translate it (0=20, 1=40, 2=80, 3=160,
    * 4=80p80).
    */
   byte cur_bandwidth;
   /**
    * txo_txpower is a short but one byte on the wire; decode masks it to 0..255.
    */
   short txo_txpower;
   byte txo_pream;
   byte txo_mcs;
   byte txo_nss;
   byte txo_bw;
   byte txo_retries;
   byte txo_sgi;
   /**
    * aid is read unsigned from 2 bytes.
    */
   int aid;
   byte sae_pwe;
   /**
    * pad8 and pad16 close the record; encode and decode carry them so the byte count stays fixed.
    */
   byte pad8;
   short pad16;

  /**
   * BW_MODE_* select the rate family in theoreticalRate; getBwModeFromMode derives one from a
   * WIFI_MODE_* code.
   */
  static final int BW_MODE_CCK = 0;
  static final int BW_MODE_OFDM = 1;
  static final int BW_MODE_VHT = 2; // This includes 802.11n
  static final int BW_MODE_HE = 3; // This includes 802.11ax

  /** Rates in Mbps per spatial stream, indexed by MCS. **/
  static final double [] mcs_lgi_20 = { 6.5, 12.0, 19.5, 26.0, 39.0, 52.0, 58.5, 65.0, 78.0, 86.7 };
  /**
   * Each HT table has 10 entries, MCS 0..9; theoreticalRate clamps a higher MCS to 9 before
   * indexing.
   */
  static final double [] mcs_sgi_20 = { 7.2, 14.4, 21.7, 28.9, 43.3, 57.8, 65.0, 72.2, 86.7, 96.3 };
  static final double [] mcs_lgi_40 = { 13.5, 27.0, 40.5, 54.0, 81.0, 108.0, 120.0, 135.0, 162.0, 180.0 };
  static final double [] mcs_sgi_40 = { 15.0, 30.0, 45.0, 60.0, 90.0, 120.0, 135.0, 150.0, 180.0, 200.0 };

  static final double [] mcs_lgi_80 = { 29.3, 58.5, 87.8, 117.0, 175.5, 234.0, 263.3, 292.5, 351.0, 390.0 };
  static final double [] mcs_sgi_80 = { 32.5, 65.0, 97.5, 130.0, 195.0, 260.0, 292.5, 325.0, 390.0, 433.3 };

  /**
   * The HE 20 MHz tables have 13 entries and the 40 and 80 MHz ones 12; theoreticalRate indexes
   * them without clamping, so the MCS must fit the chosen table.
   */
  static final double [] he_mcs_lgi_20 = { 8.1, 16.3, 24.4, 32.5, 48.8, 65.0, 73.1, 81.0, 3.0, 97.5, 108.3, 121.9, 134.4 };
  static final double [] he_mcs_sgi_20 = { 8.3, 17.2, 25.8, 34.4, 51.6, 68.8, 77.0, 4.0, 86.0, 102.2, 114.7, 129.0, 143.4 };
  static final double [] he_mcs_lgi_40 = { 16.3, 32.5, 49.9, 65.0, 97.5, 120.0, 146.3, 162.5, 195.0, 216.7, 243.8, 270.8 };
  static final double [] he_mcs_sgi_40 = { 17.2, 34.4, 51.6, 68.8, 103.2, 137.6, 154.9, 172.1, 206.5, 229.4, 258.1, 286.8 };

  static final double [] he_mcs_lgi_80 = { 34.0, 68.1, 102.1, 136.1, 204.2, 272.2, 306.3, 340.3, 408.3, 453.7, 510.4, 567.1 };
  static final double [] he_mcs_sgi_80 = { 36.0, 72.1, 108.1, 144.1, 216.2, 299.2, 324.3, 360.3, 432.4, 480.4, 540.4, 600.5 };


  /**
   * WIFI_MODE_* codes double as indexes into mode_strs, so their values must stay 0..16 in this
   * order.
   */
  public static final int WIFI_MODE_AUTO = 0;
  public static final int WIFI_MODE_A = 1;
  public static final int WIFI_MODE_B = 2;
  public static final int WIFI_MODE_G = 3;
  public static final int WIFI_MODE_ABG = 4;
  public static final int WIFI_MODE_ABGN = 5;
  public static final int WIFI_MODE_BGN = 6;
  public static final int WIFI_MODE_BG = 7;
  public static final int WIFI_MODE_ABGNAC = 8;
  public static final int WIFI_MODE_ANAC = 9;
  public static final int WIFI_MODE_AN = 10;
  public static final int WIFI_MODE_BGNAC = 11;
  public static final int WIFI_MODE_ABGNAX = 12;
  public static final int WIFI_MODE_BGNAX = 13;
  public static final int WIFI_MODE_ANAX = 14;
  public static final int WIFI_MODE_AX = 15;
  public static final int WIFI_MODE_LAST = 16;

  public static final String WIFI_MODE_AUTO_S = "Auto";
  public static final String WIFI_MODE_A_S = "802.11a";
  public static final String WIFI_MODE_B_S = "802.11b";
  public static final String WIFI_MODE_G_S = "802.11g";
  public static final String WIFI_MODE_ABG_S = "802.11abg";
  public static final String WIFI_MODE_ABGN_S = "802.11abgn";
  public static final String WIFI_MODE_BGN_S = "802.11bgn";
  public static final String WIFI_MODE_BG_S = "802.11bg";
  public static final String WIFI_MODE_ABGNAC_S = "802.11abgn-AC";
  public static final String WIFI_MODE_ABGNAX_S = "802.11abgn-AX";
  public static final String WIFI_MODE_BGNAX_S = "802.11bgn-AX";
  public static final String WIFI_MODE_ANAX_S = "802.11an-AX";
  public static final String WIFI_MODE_ANAC_S = "802.11an-AC";
  public static final String WIFI_MODE_AN_S = "802.11an";
  public static final String WIFI_MODE_AX_S = "802.11a-AX";
  public static final String WIFI_MODE_BGNAC_S = "802.11bgn-AC";
  public static final String WIFI_MODE_LAST_S = "UNKNOWN";

  /**
   * The order must follow the WIFI_MODE_* numbers, not the order of the _S constants above: index
   * 9 is ANAC, 10 is AN and 11 is BGNAC.
   */
  public static final String[] mode_strs = {
    WIFI_MODE_AUTO_S, WIFI_MODE_A_S, WIFI_MODE_B_S, WIFI_MODE_G_S, WIFI_MODE_ABG_S,
    WIFI_MODE_ABGN_S, WIFI_MODE_BGN_S, WIFI_MODE_BG_S, WIFI_MODE_ABGNAC_S, WIFI_MODE_ANAC_S,
    WIFI_MODE_AN_S,  WIFI_MODE_BGNAC_S,
    WIFI_MODE_ABGNAX_S, WIFI_MODE_BGNAX_S, WIFI_MODE_ANAX_S, WIFI_MODE_AX_S,
    WIFI_MODE_LAST_S };

  /**
   * An out-of-range or negative mode raises an index exception that is caught, printed and turned
   * into a label, so getModeStr(20) returns "INTERNAL-ERROR: 20". Mode 0 gives "Auto" here but
   * "AUTO" from getWifiModeStr.
   */
  public static String getModeStr(int mode) {
      try {
            return mode_strs[mode];
      } catch (Exception ex1) {
            ex1.printStackTrace();
            return "INTERNAL-ERROR: " + mode;
      }
  }

    /**
     * Both constructors call this first. It allocates the 6-byte mac and hessid arrays that decode
     * fills in place and encode writes whole; without it, decode would fail on a null array.
     */
    public void init() {
        frequency = 0;
        mac = new byte[6];
        hessid = new byte[6];
    }

    /**
     * The 1000 is only the starting capacity and the buffer grows as needed. The flush happens
     * before toByteArray so that nothing is left inside the DataOutputStream.
     */
    public byte[] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        DataOutputStream dos = new DataOutputStream(bos);
        encode(dos);
        dos.flush();
        return bos.toByteArray();
    }

    /**
     * Writes every field big-endian, in exactly the order and widths decode reads them. Moving,
     * adding or resizing a field here without the same change in decode shifts every later field.
     * Each string goes through Stdlib.getBytes with the fixed width of its slot.
     */
    public void encode(DataOutputStream dos) throws Exception {
        dos.writeShort(shelf_id);
        dos.writeShort(card_id);
        dos.write(Stdlib.getBytes(radio_dev, 16));
        dos.write(Stdlib.getBytes(dev_name_40, 40));
        dos.writeInt(flags_lo);
        dos.writeInt(flags_hi);
        dos.write(Stdlib.getBytes(essid, 33));
        // writeByte keeps only the low 8 bits, so a max_vap of 255 goes out as 0xFF and decode's
        // mask restores 255.
        dos.writeByte(max_vap);
        dos.writeByte(tx_mask_cur);
        dos.writeByte(rx_mask_cur);
        dos.write(Stdlib.getBytes(key_mgmt, 64));
        dos.write(Stdlib.getBytes(eap, 64));
        dos.write(Stdlib.getBytes(pairwise, 32));
        dos.write(Stdlib.getBytes(group, 32));
        dos.write(Stdlib.getBytes(identity, 88));
        dos.write(Stdlib.getBytes(psk, 64));
        dos.write(Stdlib.getBytes(password, 96));
        dos.write(Stdlib.getBytes(key, 64));
        dos.write(Stdlib.getBytes(ca_cert, 64));
        dos.write(Stdlib.getBytes(anonymous_identity, 64));
        dos.write(Stdlib.getBytes(phase1, 64));
        dos.write(Stdlib.getBytes(phase2, 64));
        dos.write(Stdlib.getBytes(pin, 32));
        dos.write(Stdlib.getBytes(pac_file, 64));
        dos.write(Stdlib.getBytes(wpa_cfg_file, 64));
        dos.write(Stdlib.getBytes(private_key, 64));
        dos.write(Stdlib.getBytes(pk_passwd, 32));
        dos.writeByte(venue_group);
        dos.writeByte(venue_type);
        // writeShort keeps the low 16 bits of country and of beacon below; decode reads both back
        // unsigned.
        dos.writeShort(country);
        dos.writeByte(mode);
        dos.writeByte(antenna);
        dos.writeShort(beacon);
        dos.writeInt(status);
        // The cast keeps the low 32 bits, so an unsigned value such as 3000000000 is written as
        // the same four bytes decode read.
        dos.writeInt((int)rxrate);
        dos.write(Stdlib.getBytes(ap, 20));
        dos.write(Stdlib.getBytes(wifi_rate, 64));
        dos.write(Stdlib.getBytes(rts, 16));
        dos.write(Stdlib.getBytes(txpower, 16));
        // mac and hessid are written at their array length; the record expects six bytes each.
        dos.write(mac);
        dos.writeShort(frag_thresh);
        dos.writeShort(frequency);
        // max_vifs and max_sta are written as 16-bit values, matching decode's signed short reads.
        dos.writeShort(max_vifs);
        dos.writeShort(max_sta);
        dos.writeByte(dtim_period);
        dos.writeByte(max_amsdu);
        dos.writeByte(ampdu_factor);
        dos.writeByte(ampdu_density);
        dos.writeByte(tx_mask_max);
        dos.writeByte(rx_mask_max);
        dos.writeInt(bridge_ip);
        dos.write(hessid);
        dos.writeByte(network_type);
        dos.writeByte(ipaddr_type_avail);
        dos.write(Stdlib.getBytes(realm, 64));
        dos.write(Stdlib.getBytes(client_cert, 64));
        dos.write(Stdlib.getBytes(imsi, 64));
        dos.write(Stdlib.getBytes(milenage, 128));
        dos.write(Stdlib.getBytes(domain, 64));
        dos.write(Stdlib.getBytes(roaming_consortium, 16));
        dos.write(Stdlib.getBytes(network_auth_type, 128));
        dos.write(Stdlib.getBytes(anqp_3gpp_cell_net, 64));
        dos.writeInt(tx_pulses);
        dos.writeInt(pulse2_interval_us);
        dos.writeInt(ignore_probe);
        dos.writeInt(ignore_auth);
        dos.writeInt(ignore_assoc);
        dos.writeInt(ignore_reassoc);
        dos.writeInt(corrupt_gtk_rekey_mic);
        dos.writeInt(radius_ip);
        dos.writeShort(radius_port);
        dos.writeByte(rate_ctrl);
        dos.writeByte(ieee80211w);
        dos.writeFloat(x_coord);
        dos.writeFloat(y_coord);
        dos.writeFloat(z_coord);
        dos.writeShort(freq_24);
        dos.writeByte(ocsp);
        dos.writeByte(cur_nss);
        dos.writeInt(freq_5);
        dos.writeInt(venue_id);
        dos.writeInt(ignore_flags);
        dos.writeInt(corrupt_flags);
        dos.writeInt(dup_flags);
        dos.writeInt(delay_flags);
        // delay_min, delay_max and dup_per are cut to 16 bits here, matching the unsigned shorts
        // decode reads.
        dos.writeShort(delay_min);
        dos.writeShort(delay_max);
        dos.writeShort(dup_per);
        dos.writeByte(cur_bandwidth);
        // txo_txpower goes out as one byte, matching decode's masked byte read.
        dos.writeByte(txo_txpower);
        dos.writeByte(txo_pream);
        dos.writeByte(txo_mcs);
        dos.writeByte(txo_nss);
        dos.writeByte(txo_bw);
        dos.writeByte(txo_retries);
        dos.writeByte(txo_sgi);
        dos.writeShort(aid);
        dos.writeByte(sae_pwe);
        dos.writeByte(pad8);
        // With the two pad fields, the written sequence ends at the same field decode reads last.
        dos.writeShort(pad16);
    }

    /**
     * Bytes after the record are left unread; the returned count lets the caller check the length,
     * as the byte[] constructor does. A buffer that is too short makes the reads throw
     * EOFException.
     */
    public int decode(byte[] buf) throws Exception { // returns bytes consumed
        // Big-endian data!
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
        return decode(dis);
    }

   // ----- Access flags_lo bits
   public boolean is6e() {
       return (flags_lo & 0x40000000) != 0;
   }
   public boolean softwareCrypt() {
       // Unlike the other accessors, this returns true when bit 0x00020000 is clear; enable80211u
       // tests the same bit, so the two always return opposite values.
       return (flags_lo & 0x00020000) == 0;
   }
   public boolean ctStaMode() {
     return (flags_lo & 0x00040000) != 0;
   }
   public boolean customizeFw() {
       return (flags_lo & 0x00080000) != 0;
   }
   public boolean allowAllMcs() {
       return (flags_lo & 0x00400000) != 0;
   }
   public boolean supportsCtStaMode() {
       return (flags_lo & 0x00100000) != 0;
   }
   public boolean allowPriSecSwitch() {
     return (flags_lo & 0x00000100) != 0;
   }
   public boolean useWpa() {
     return (flags_lo & 0x00000010) != 0;
   }
   public boolean useCustomWpa() {
     return (flags_lo & 0x00000020) != 0;
   }
   public boolean enable80211D() {
     return (flags_lo & 0x00000040) != 0;
   }
   public boolean enable80211h() {
     return (flags_lo & 0x10000000) != 0;
   }
   public boolean allowShortPreamble() {
     return (flags_lo & 0x00000080) != 0;
   }
   public boolean useWep() {
     return (flags_lo & 0x00000200) != 0;
   }
   public boolean useWpa2() {
     return (flags_lo & 0x00000400) != 0;
   }
   public boolean disableHT40() {
     return (flags_lo & 0x00000800) != 0;
   }
   public boolean scanHidden() {
     return (flags_lo & 0x00001000) != 0;
   }
   public boolean passiveScan() {
     return (flags_lo & 0x00002000) != 0;
   }
   public boolean disableSGI() {
     return (flags_lo & 0x00004000) != 0;
   }
   public boolean allowMigration() {
     return (flags_lo & 0x00008000) != 0;
   }
   public boolean verboseDebug() {
     return (flags_lo & 0x00010000) != 0;
   }
   public boolean enable80211u() {
     return (flags_lo & 0x00020000) != 0;
   }
   public boolean auto80211u() {
     return (flags_lo & 0x00040000) != 0;
   }
   public boolean enableInternet11U() {
     return (flags_lo & 0x00080000) != 0;
   }
   public boolean asra11U() {
     return (flags_lo & 0x00100000) != 0;
   }
   public boolean esr11U() {
     return (flags_lo & 0x00200000) != 0;
   }
   public boolean uesa11U() {
     return (flags_lo & 0x00400000) != 0;
   }
   public boolean hs20() {
     return (flags_lo & 0x00800000) != 0;
   }
   public boolean disableDGAF() {
     return (flags_lo & 0x01000000) != 0;
   }
   public boolean use8021x() {
     return (flags_lo & 0x02000000) != 0;
   }
   public boolean enablePKC() {
     return (flags_lo & 0x04000000) != 0;
   }
   public boolean disableHT80() {
     return (flags_lo & 0x08000000) != 0;
   }
   public boolean ibssMode() {
     return (flags_lo & 0x20000000) != 0;
   }
   public boolean useOSEN() {
     return (flags_lo & 0x40000000) != 0;
   }
   // disable-ess-roaming
   public boolean disableEssRoaming() {
     // 0x80000000 is the sign bit of flags_lo, so this is true exactly when flags_lo is negative.
     return (flags_lo & 0x80000000) != 0;
   }


    // ---- Access flags_hi bits
   public boolean enableVHT160() {
     return (flags_hi & 0x00000001) != 0;
   }
   public boolean disableFastReauth() {
     return (flags_hi & 0x00000002) != 0;
   }
   public boolean meshMode() {
     return (flags_hi & 0x00000004) != 0;
   }
   public boolean powersave() {
     return (flags_hi & 0x00000008) != 0;
   }
   public boolean wdsMode() {
     return (flags_hi & 0x00000020) != 0;
   }
   public boolean disableOperClassIe() {
     return (flags_hi & 0x00000040) != 0;
   }
   public boolean isTxoEnabled() {
     return (flags_hi & 0x00000080) != 0;
   }

    public boolean useWpa3() {
        return (flags_hi & 0x00000100) != 0;
    }
    public boolean enableBssLoad() {
        return (flags_hi & 0x00000200) != 0;
    }
    public boolean enableRrmReport() {
        return (flags_hi & 0x00000400) != 0;
    }
    public boolean enableBssTransition() {
        return (flags_hi & 0x00000800) != 0;
    }
    public boolean disableTwt() {
        return (flags_hi & 0x00001000) != 0;
    }
    public boolean disableOfdma() {
        return (flags_hi & 0x00002000) != 0;
    }
    public boolean disableObssScan() {
        return (flags_hi & 0x00004000) != 0;
    }

   public short getFreq() {
       return frequency;
   }

   public String getRate() {
       return wifi_rate;
   }

   public byte getAntenna() {
       return antenna;
   }

   public byte getCurNss() {
       return cur_nss;
   }

   /**
    * Converts the cur_bandwidth code to MHz for use with theoreticalRate. 80p80 (code 4) counts as
    * 160, and any other code is returned unchanged, so code 5 yields 5.
    */
   public int getBw() {
       if (cur_bandwidth == 0) {
           return 20;
       }
       else if (cur_bandwidth == 1) {
           return 40;
       }
       else if (cur_bandwidth == 2) {
           return 80;
       }
       else if (cur_bandwidth == 3) {
           return 160;
       }
       else if (cur_bandwidth == 4) { // 80p80
           return 160;
       }
       return cur_bandwidth;
   }

   /**
    * Unlike getBw, this keeps 80p80 distinct and labels unrecognized codes; for example, 7 gives
    * "?? 7".
    */
   public String getBwStr() {
       if (cur_bandwidth == 0) {
           return "20";
       }
       else if (cur_bandwidth == 1) {
           return "40";
       }
       else if (cur_bandwidth == 2) {
           return "80";
       }
       else if (cur_bandwidth == 3) {
           return "160";
       }
       else if (cur_bandwidth == 4) {
           return "80p80";
       }
       else if (cur_bandwidth == 5) {
           return "5";
       }
       else if (cur_bandwidth == 10) {
           return "10";
       }
       return "?? " + cur_bandwidth;
   }

   /**
    * Returns 0 both when PhraseBank.not finds no wifi_rate and when Stdlib.parseLongPRSF throws,
    * so callers cannot tell an unparsable rate from a missing one.
    */
   public long getLinkSpeed() {
       if (PhraseBank.not(wifi_rate)) {
           return 0;
       }
       try {
           return Stdlib.parseLongPRSF(wifi_rate, 1000000L, 0, "Mbps");
       }
       catch (Exception ex) {
           return 0;
       }
   }

   // Status values: 0: NONE
   //                1: AUTH
   //                2: ASSOC
   //                3: AUTHORIZED
   public boolean isStatusConnected() {
       // Only AUTHORIZED counts; a port that is associated but not yet authorized reports false.
       return status == 3;
   }

   /**
    * Unrecognized status codes fall through to a labelled number, for example "Unknown: 7".
    */
   public String getStatusString() {
       if (status == 0) {
           return "NONE";
       }
       else if (status == 1) {
           return "Authenticated";
       }
       else if (status == 2) {
           return "Associated";
       }
       else if (status == 3) {
           return "Authorized";
       }
       return "Unknown: " + status;
   }

   /**
    * Anything not matched by the checks below falls through to BW_MODE_HE, including
    * WIFI_MODE_AUTO, WIFI_MODE_LAST and out-of-range codes. As an example, WIFI_MODE_BGN (6)
    * yields BW_MODE_VHT.
    */
   public static int getBwModeFromMode(int mode) {

       if (mode == WifiInterfaceConfig.WIFI_MODE_B) {
           return BW_MODE_CCK;
       }

       if ((mode == WifiInterfaceConfig.WIFI_MODE_A)
               || (mode == WifiInterfaceConfig.WIFI_MODE_G)
               || (mode == WifiInterfaceConfig.WIFI_MODE_ABG)
               || (mode == WifiInterfaceConfig.WIFI_MODE_BG)) {
           return BW_MODE_OFDM;
       }

       if ((mode == WifiInterfaceConfig.WIFI_MODE_ABGNAC)
               || (mode == WifiInterfaceConfig.WIFI_MODE_ANAC)
               || (mode == WifiInterfaceConfig.WIFI_MODE_BGNAC)
               || (mode == WifiInterfaceConfig.WIFI_MODE_ABGN)
               || (mode == WifiInterfaceConfig.WIFI_MODE_AN)
               || (mode == WifiInterfaceConfig.WIFI_MODE_BGN)) {
           return BW_MODE_VHT;
       }

       // Remaining are 802.11ax modes
       return BW_MODE_HE;
   }

   /** Theoretical rate, as calculated from tables above.
    * Returns bits per second.
    *
    * Defaults to 2 Nss when nss is not positive.
    * @param bw_mode see WifiInterfaceConfig.BW_MODE_XXX above.
    * @param bw bandwidth:  20 == 20Mhz, 40 == 40Mhz, 80 == 80Mhz, etc.
    * @param mcs  MCS index
    * @param nss number of spatial streams
    * @param sgi short guard interval mode?
    * @return bits-per-second (double number)
    */
   public static double theoreticalRate(int bw_mode, int bw, int mcs, int nss, boolean sgi) {
       // The default is applied before any branch, so a negative nss is also treated as two
       // streams; the CCK and OFDM branches ignore nss anyway.
       if (nss <= 0) {
           nss = 2; // default
       }

       // 1, 2, 5.5, and 11 Mbps in 802.11b
       if (bw_mode == BW_MODE_CCK) {
           // CCK and OFDM rates depend only on mcs, and bw, nss and sgi are ignored. Any mcs past
           // the listed cases, or a negative one, gets the top rate of 11 or 54 Mbps.
           switch(mcs) {
           case 0: return (1.0)*1000000;
           case 1: return (2.0)*1000000;
           case 2: return (5.5)*1000000;
           default:
               return (11.0)*1000000;
           }
       }
       else if (bw_mode == BW_MODE_OFDM) { // 6, 9, 12, 18, 24, 36, 48, 54 Mbps in 802.11g
           switch(mcs) {
           case 0: return (6.0)*1000000;
           case 1: return (9.0)*1000000;
           case 2: return (12.0)*1000000;
           case 3: return (18.0)*1000000;
           case 4: return (24.0)*1000000;
           case 5: return (36.0)*1000000;
           case 6: return (48.0)*1000000;
           default:
               return (54.0)*1000000;
           }
       }
       else if (bw_mode == BW_MODE_HE) { // 802.11ax
           // Any bw other than 20, 40 or 80 takes the default branch and doubles the 80 MHz rate.
           // 160 and 80p80, which getBw both reports as 160, land there.
           if (sgi) {
               switch (bw) {
               case 20:
                   return he_mcs_sgi_20[mcs]*nss*1000000;
               case 40:
                   return he_mcs_sgi_40[mcs]*nss*1000000;
               case 80:
                   return he_mcs_sgi_80[mcs]*nss*1000000;
               default:
                   return he_mcs_sgi_80[mcs]*nss*2.0*1000000; // 160
               }
           }
           else {
               // Example: bw 80, mcs 11, nss 2 reads he_mcs_lgi_80[11] = 567.1 and returns
               // 567.1*2*1000000 = 1134200000 bps.
               switch (bw) {
               case 20:
                   return he_mcs_lgi_20[mcs]*nss*1000000;
               case 40:
                   return he_mcs_lgi_40[mcs]*nss*1000000;
               case 80:
                   return he_mcs_lgi_80[mcs]*nss*1000000;
               default:
                   return he_mcs_lgi_80[mcs]*nss*2.0*1000000; // 160
               }
           }
       }
       else { // Assume HT mode
           // Clamping keeps a high mcs within the 10-entry HT tables. A negative mcs is not
           // clamped and still throws on indexing.
           if (mcs > 9) {
               mcs = 9;
           }
           // Example: bw 80, mcs 9, nss 2 gives 433.3*2*1000000 = 866600000 bps; with bw 160 the
           // default branch doubles this to 1733200000.
           if (sgi) {
               switch(bw) {
               case 20:
                   return mcs_sgi_20[mcs]*nss*1000000;
               case 40:
                   return mcs_sgi_40[mcs]*nss*1000000;
               case 80:
                   return mcs_sgi_80[mcs]*nss*1000000;
               default:
                   return mcs_sgi_80[mcs]*nss*2.0*1000000; // just assume it is two 80s.
               }
           }
           else {
               switch(bw) {
               case 20:
                   return mcs_lgi_20[mcs]*nss*1000000;
               case 40:
                   return mcs_lgi_40[mcs]*nss*1000000;
               case 80:
                   return mcs_lgi_80[mcs]*nss*1000000;
               default:
                   return mcs_lgi_80[mcs]*nss*2.0*1000000; // just assume it is two 80s.
               }
           }
       }
   }

   /**
    * The LF_VSTA checks run before the AUTO and 20 MHz shortcut below. For those ports, even 20
    * MHz is refused for the listed AC/AX modes, and BGNAC/BGNAX refuse 20 and 80 but allow 40.
    */
   static boolean modeSupportsBw(int mode, int bw, int port_type) {
       // Adjust for silly firmware restrictions
       if (port_type == Port.LF_VSTA) {
           if (((mode == WIFI_MODE_ABGNAC) || (mode == WIFI_MODE_ANAC)
                   || (mode == WIFI_MODE_AX)
                   || (mode == WIFI_MODE_ANAX) || (mode == WIFI_MODE_ABGNAX))
                   && ((bw == 20) || (bw == 40))) { // force these to 80
               // Please override the requested bandwidth setting
               return false;
           }
           if (((mode == WIFI_MODE_BGNAC) || (mode == WIFI_MODE_BGNAX)) && (bw == 20 || bw == 80)) {
               // Please override the requested bandwidth setting
               return false;
           }
       }

       // Past the port checks, AUTO accepts any width, and 20 MHz or less is always allowed.
       if (mode == WIFI_MODE_AUTO || bw <= 20) {
           return true;
       }

       if (bw > 40) { // 80+ requires 802.11ac+
           // BGNAC is not in this list, so it never passes at 80 MHz or more, while BGNAX does.
           // For a non-VSTA port, BGNAX at 80 returns true and BGNAC at 80 returns false.
           if ((mode == WIFI_MODE_ABGNAC)
                   || (mode == WIFI_MODE_ANAC)
                   || (mode == WIFI_MODE_AX) || (mode == WIFI_MODE_ANAX)
                   || (mode == WIFI_MODE_BGNAX) || (mode == WIFI_MODE_ABGNAX)) {
               return true;
           }
           return false;
       }
       else if (bw == 40) {
           // 40 MHz is refused only for the legacy a/b/g modes; every n, ac and ax mode accepts
           // it.
           if ((mode == WIFI_MODE_A) || (mode == WIFI_MODE_B) || (mode == WIFI_MODE_G)
                   || (mode == WIFI_MODE_ABG) || (mode == WIFI_MODE_BG)) {
               return false;
           }
           return true;
       }
       // shouldn't have other values...ignore
       return true;
   }

   /**
    * Only the legacy a/b/g modes are limited to one stream. AUTO, any n/ac/ax mode and any nss of
    * 1 or less pass.
    */
   static boolean modeSupportsNss(int mode, int nss) {
       // Adjust for silly firmware restrictions

       if (mode == WIFI_MODE_AUTO || nss <= 1) {
           return true;
       }

       // More that 1 Nss.  does not support 11a, 11b, 11g
       if (nss > 1) {
           if ((mode == WIFI_MODE_A) || (mode == WIFI_MODE_B ) || (mode == WIFI_MODE_G)
                   || (mode == WIFI_MODE_ABG) || (mode == WIFI_MODE_BG)) {
               return false;
           }
       }

       return true;

   }

   /**
    * Similar to getModeStr, but this prints "AUTO" for 0 and the bare number for anything
    * unmatched, including WIFI_MODE_LAST: 16 gives "16" where getModeStr gives "UNKNOWN".
    */
   static String getWifiModeStr(int mode) {
      if (mode == WIFI_MODE_AUTO) {
          return "AUTO";
      }
      else if (mode == WIFI_MODE_A) {
          return "802.11a";
      }
      else if (mode == WIFI_MODE_B) {
          return "802.11b";
      }
      else if (mode == WIFI_MODE_G) {
          return "802.11g";
      }
      else if (mode == WIFI_MODE_ABG) {
          return "802.11abg";
      }
      else if (mode == WIFI_MODE_ABGN) {
          return "802.11abgn";
      }
      else if (mode == WIFI_MODE_ABGNAC) {
          return "802.11abgn-AC";
      }
      else if (mode == WIFI_MODE_ABGNAX) {
          return "802.11abgn-AX";
      }
      else if (mode == WIFI_MODE_BGNAX) {
          return "802.11bgn-AX";
      }
      else if (mode == WIFI_MODE_ANAX) {
          return "802.11an-AX";
      }
      else if (mode == WIFI_MODE_AX) {
          return "802.11a-AX";
      }
      else if (mode == WIFI_MODE_BGNAC) {
          return "802.11bgn-AC";
      }
      else if (mode == WIFI_MODE_ANAC) {
          return "802.11an-AC";
      }
      else if (mode == WIFI_MODE_BGN) {
          return "802.11bgn";
      }
      else if (mode == WIFI_MODE_BG) {
          return "802.11bg";
      }
      else if (mode == WIFI_MODE_AN) {
          return "802.11an";
      }
      else {
          return ""+mode;
      }
   }

   /**
    * Reduces each mode to the newest standard it includes; for example, ABGNAC gives "802.11ac"
    * and BGN gives "802.11n". ABG maps to "802.11a" and BG to "802.11g".
    */
   static String getWifiModeBriefStr(int mode) {
      if (mode == WIFI_MODE_AUTO) {
          return "AUTO";
      }
      else if (mode == WIFI_MODE_A) {
          return "802.11a";
      }
      else if (mode == WIFI_MODE_B) {
          return "802.11b";
      }
      else if (mode == WIFI_MODE_G) {
          return "802.11g";
      }
      else if (mode == WIFI_MODE_ABG) {
          return "802.11a";
      }
      else if (mode == WIFI_MODE_ABGN) {
          return "802.11n";
      }
      else if (mode == WIFI_MODE_ABGNAC) {
          return "802.11ac";
      }
      else if (mode == WIFI_MODE_ABGNAX) {
          return "802.11ax";
      }
      else if (mode == WIFI_MODE_BGNAX) {
          return "802.11ax";
      }
      else if (mode == WIFI_MODE_ANAX) {
          return "802.11ax";
      }
      else if (mode == WIFI_MODE_AX) {
          return "802.11ax";
      }
      else if (mode == WIFI_MODE_BGNAC) {
          return "802.11ac";
      }
      else if (mode == WIFI_MODE_ANAC) {
          return "802.11ac";
      }
      else if (mode == WIFI_MODE_BGN) {
          return "802.11n";
      }
      else if (mode == WIFI_MODE_BG) {
          return "802.11g";
      }
      else if (mode == WIFI_MODE_AN) {
          return "802.11n";
      }
      else {
          return ""+mode;
      }
   }

   /**
    * Uses the byte mode field as decoded, so an unknown code comes back as its number.
    */
   public String getWifiModeStr() {
       return getWifiModeStr(mode);
   }

   /**
    * The order sets precedence when several bits are set: 802.1x wins over WPA3, then WPA2, WPA,
    * OSEN and WEP. Example: flags_lo 0x02000400 (WPA2 plus 802.1x) gives "802.1x". The 802.1x bit
    * alone, with no cipher bit, still yields "Open" because isOpen is checked first.
    */
   public String getSecurityStr() {
       if (isOpen()) {
           return "Open";
       }
       else if (use8021x()) {
           return "802.1x";
       }
       else if (useWpa3()) {
           return "WPA3";
       }
       else if (useWpa2()) {
           return "WPA2";
       }
       else if (useWpa()) {
           return "WPA";
       }
       else if (useOSEN()) {
           return "OSEN";
       }
       else if (useWep()) {
           return "WEP";
       }
       else {
           return "UNKNOWN";
       }
   }

   /**
    * Open means none of the WEP, WPA, WPA2, OSEN or WPA3 bits is set; the 802.1x bit does not
    * count here.
    */
   public boolean isOpen() {
       return !useWep() && !useWpa() && !useWpa2() && !useOSEN() && !useWpa3();
   }

   /**
    * Needs a WPA-family or OSEN bit as well as the 802.1x bit, so WEP with 802.1x returns false.
    */
   public boolean is8021x() {

       return (useWpa() || useWpa2() || useOSEN() || useWpa3()) && use8021x();
   }

    public String getAP() {
        return ap;
    }

    /**
     * Stores the value as given, without the empty check and upper-casing done by the other
     * overload.
     */
    public void setAP(String new_ap) {
        ap = new_ap;
    }

    // Empty and not-associated values are ignored.
    public void setAP(Port port, String orig_bssid, boolean check_sr_changes) {
        // Null or absent input is turned into an empty string so that the test below can treat
        // both cases the same way.
        String my_bssid = orig_bssid;
        if (PhraseBank.not(orig_bssid)) {
            my_bssid = "";
        }
        String old_ap = ap;
        // When this test fails, ap keeps its previous value, so decoding a record with an empty or
        // not-associated AP leaves the old AP in place.
        if (PhraseBank.is(my_bssid) && !PhraseBank.anyArei(my_bssid, "Not Associated", "Not-Associated") ) {
            try {
                // The return value is discarded; the call decides only, by throwing or not,
                // whether the value is stored upper-cased or as received.
                Stdlib.toMacString(orig_bssid, "setAP");
                // uppercase everything, makes comparisons to stored macs much easier/faster.
                ap = orig_bssid.toUpperCase();
            }
            catch (Exception ex) {
                ap = my_bssid;
            }
        }
    }

   /**
    * Fields are assigned one by one. mac and hessid are copied by reference, so both objects then
    * share those arrays, and a later decode into either one rewrites the other's bytes. ap is
    * taken directly, bypassing the filtering done by setAP.
    */
   public void becomeCopyOf(WifiInterfaceConfig config, Port port) {
       shelf_id = config.shelf_id;
       card_id = config.card_id;
       radio_dev = config.radio_dev;
       dev_name_40 = config.dev_name_40;
       flags_lo = config.flags_lo;
       flags_hi = config.flags_hi;
       essid = config.essid;
       max_vap = config.max_vap;
       antenna = config.antenna;
       tx_mask_cur = config.tx_mask_cur;
       rx_mask_cur = config.rx_mask_cur;
       key_mgmt = config.key_mgmt;
       eap = config.eap;
       pairwise = config.pairwise;
       group = config.group;
       identity = config.identity;
       psk = config.psk;
       password = config.password;
       key = config.key;
       ca_cert = config.ca_cert;
       anonymous_identity = config.anonymous_identity;
       phase1 = config.phase1;
       phase2 = config.phase2;
       pin = config.pin;
       pac_file = config.pac_file;
       wpa_cfg_file = config.wpa_cfg_file;
       private_key = config.private_key;
       pk_passwd = config.pk_passwd;
       country = config.country;
       mode =  config.mode;
       status = config.status;
       rxrate = config.rxrate;
       beacon = config.beacon;
       String old_ap = ap;
       ap = config.ap;
       wifi_rate = config.wifi_rate;
       rts = config.rts;
       txpower = config.txpower;
       mac = config.mac;
       frag_thresh = config.frag_thresh;
       venue_group = config.venue_group;
       venue_type = config.venue_type;
       frequency = config.frequency;
       max_vifs = config.max_vifs;
       max_sta = config.max_sta;
       dtim_period = config.dtim_period;
       max_amsdu = config.max_amsdu;
       ampdu_factor = config.ampdu_factor;
       ampdu_density = config.ampdu_density;
       tx_mask_max = config.tx_mask_max;
       rx_mask_max = config.rx_mask_max;
       bridge_ip = config.bridge_ip;
       hessid = config.hessid;
       network_type = config.network_type;
       ipaddr_type_avail = config.ipaddr_type_avail;
       realm = config.realm;
       client_cert = config.client_cert;
       imsi = config.imsi;
       milenage = config.milenage;
       domain = config.domain;
       roaming_consortium = config.roaming_consortium;
       network_auth_type = config.network_auth_type;
       anqp_3gpp_cell_net = config.anqp_3gpp_cell_net;
       tx_pulses = config.tx_pulses;
       pulse2_interval_us = config.pulse2_interval_us;
       ignore_probe = config.ignore_probe;
       ignore_auth = config.ignore_auth;
       ignore_assoc = config.ignore_assoc;
       ignore_reassoc = config.ignore_reassoc;
       corrupt_gtk_rekey_mic = config.corrupt_gtk_rekey_mic;
       radius_ip = config.radius_ip;
       radius_port = config.radius_port;
       rate_ctrl = config.rate_ctrl;
       ieee80211w = config.ieee80211w;
       x_coord = config.x_coord;
       y_coord = config.y_coord;
       z_coord = config.z_coord;
       freq_24 = config.freq_24;
       ocsp = config.ocsp;
       cur_nss = config.cur_nss;
       freq_5 = config.freq_5;
       venue_id = config.venue_id;
       ignore_flags = config.ignore_flags;
       corrupt_flags = config.corrupt_flags;
       dup_flags = config.dup_flags;
       delay_flags = config.delay_flags;
       delay_min = config.delay_min;
       delay_max = config.delay_max;
       dup_per = config.dup_per;
       cur_bandwidth = config.cur_bandwidth;
       txo_txpower = config.txo_txpower;
       txo_pream = config.txo_pream;
       txo_mcs = config.txo_mcs;
       txo_nss = config.txo_nss;
       txo_bw = config.txo_bw;
       txo_retries = config.txo_retries;
       txo_sgi = config.txo_sgi;
       aid = config.aid;
       sae_pwe = config.sae_pwe;
   }

   public
   WifiInterfaceConfig() {
    init();
   }

    /**
     * init must come before decode so that mac and hessid exist. The payload must be exactly one
     * record long, which lfassert checks after decoding; by decode's own count, that is 1972
     * bytes.
     */
    public WifiInterfaceConfig(byte[] pld) throws Exception {
        init();
        int i = decode(pld);
        LANforgeMgr.lfassert(i == pld.length, "used: " + i + " should be: " + pld.length);
    }

    /**
     * Reads the same layout encode writes and adds each field's width to consumed. If the stream
     * ends early, a read throws EOFException after earlier fields have already been overwritten,
     * which leaves the object partly updated.
     */
    public int decode(DataInputStream dis) throws Exception {
        // Big-endian data!
        int consumed = 0;

        shelf_id = dis.readShort();
        consumed += 2;
        card_id = dis.readShort();
        consumed += 2;

        // Each scratch buffer is reused for every field of its width; readFully overwrites the
        // whole buffer each time, so no bytes carry over between fields.
        byte[] buf16 = new byte[16];
        byte[] buf32 = new byte[32];
        byte[] buf33 = new byte[33];
        byte[] buf40 = new byte[40];
        byte[] buf64 = new byte[64];
        byte[] buf88 = new byte[88];
        byte[] buf96 = new byte[96];
        byte[] buf128 = new byte[128];

        dis.readFully(buf16);
        consumed += buf16.length;
        radio_dev = Stdlib.makeString(buf16, true);

        dis.readFully(buf40);
        consumed += buf40.length;
        dev_name_40 = Stdlib.makeString(buf40, true);

        flags_lo = dis.readInt();
        consumed += 4;
        flags_hi = dis.readInt();
        consumed += 4;

        dis.readFully(buf33);
        consumed += buf33.length;
        // essid, identity, psk, password, anonymous_identity and pk_passwd are converted with
        // false as makeString's second argument, and the other strings with true; keep each
        // field's flag when editing.
        essid = Stdlib.makeString(buf33, false);

        max_vap = dis.readByte();
        consumed += 1;
        // readByte sign-extends, so a wire byte 0xC8 reads as -56; masking with 0xFF restores 200.
        max_vap &= 0xFF; // Make it unsigned

        tx_mask_cur = dis.readByte();
        consumed += 1;

        rx_mask_cur = dis.readByte();
        consumed += 1;

        dis.readFully(buf64);
        consumed += buf64.length;
        key_mgmt = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        eap = Stdlib.makeString(buf64, true);

        dis.readFully(buf32);
        consumed += buf32.length;
        pairwise = Stdlib.makeString(buf32, true);

        dis.readFully(buf32);
        consumed += buf32.length;
        group = Stdlib.makeString(buf32, true);

        dis.readFully(buf88);
        consumed += buf88.length;
        identity = Stdlib.makeString(buf88, false);

        dis.readFully(buf64);
        consumed += buf64.length;
        psk = Stdlib.makeString(buf64, false);

        dis.readFully(buf96);
        consumed += buf96.length;
        password = Stdlib.makeString(buf96, false);

        dis.readFully(buf64);
        consumed += buf64.length;
        key = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        ca_cert = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        anonymous_identity = Stdlib.makeString(buf64, false);

        dis.readFully(buf64);
        consumed += buf64.length;
        phase1 = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        phase2 = Stdlib.makeString(buf64, true);

        dis.readFully(buf32);
        consumed += buf32.length;
        pin = Stdlib.makeString(buf32, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        pac_file = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        wpa_cfg_file = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        private_key = Stdlib.makeString(buf64, true);

        dis.readFully(buf32);
        consumed += buf32.length;
        pk_passwd = Stdlib.makeString(buf32, false);

        venue_group = dis.readByte();
        consumed += 1;

        venue_type = dis.readByte();
        consumed += 1;

        // Read unsigned so that codes up to 65535 stay positive in the int field.
        country = dis.readUnsignedShort();
        consumed += 2;

        mode = dis.readByte();
        consumed += 1;

        antenna = dis.readByte();
        consumed += 1;

        beacon = dis.readUnsignedShort();
        consumed += 2;

        status = dis.readInt();
        consumed += 4;

        // Stdlib.readUnsignedInt fills a long, which is why rxrate is wider than its 4-byte slot.
        rxrate = Stdlib.readUnsignedInt(dis);
        consumed += 4;

        byte[] buf20 = new byte[20];
        dis.readFully(buf20);
        consumed += buf20.length;
        // The AP goes through setAP rather than a direct assignment, so empty or not-associated
        // text leaves the previous ap in place and MAC-shaped text is upper-cased.
        setAP(null, Stdlib.makeString(buf20, true), false);

        dis.readFully(buf64);
        consumed += buf64.length;
        wifi_rate = Stdlib.makeString(buf64, true);

        dis.readFully(buf16);
        consumed += buf16.length;
        rts = Stdlib.makeString(buf16, true);

        dis.readFully(buf16);
        consumed += buf16.length;
        txpower = Stdlib.makeString(buf16, true);

        // Reads straight into the mac array allocated by init and consumes its length.
        dis.readFully(mac);
        consumed += mac.length;

        frag_thresh = dis.readShort();
        consumed += 2;

        // frequency is read signed, and getFreq returns it as is.
        frequency = dis.readShort();
        consumed += 2;

        max_vifs = dis.readShort();
        consumed += 2;

        max_sta = dis.readShort();
        consumed += 2;

        dtim_period = dis.readByte();
        consumed += 1;

        max_amsdu = dis.readByte();
        consumed += 1;

        ampdu_factor = dis.readByte();
        consumed += 1;

        ampdu_density = dis.readByte();
        consumed += 1;

        tx_mask_max = dis.readByte();
        consumed += 1;

        rx_mask_max = dis.readByte();
        consumed += 1;

        bridge_ip = dis.readInt();
        consumed += 4;

        // Fills the hessid array allocated by init, in place.
        dis.readFully(hessid);
        consumed += hessid.length;

        network_type = dis.readByte();
        consumed += 1;

        ipaddr_type_avail = dis.readByte();
        consumed += 1;

        dis.readFully(buf64);
        consumed += buf64.length;
        realm = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        client_cert = Stdlib.makeString(buf64, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        imsi = Stdlib.makeString(buf64, true);

        dis.readFully(buf128);
        consumed += buf128.length;
        milenage = Stdlib.makeString(buf128, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        domain = Stdlib.makeString(buf64, true);

        dis.readFully(buf16);
        consumed += buf16.length;
        roaming_consortium = Stdlib.makeString(buf16, true);

        dis.readFully(buf128);
        consumed += buf128.length;
        network_auth_type = Stdlib.makeString(buf128, true);

        dis.readFully(buf64);
        consumed += buf64.length;
        anqp_3gpp_cell_net = Stdlib.makeString(buf64, true);

        tx_pulses = dis.readInt();
        consumed += 4;

        pulse2_interval_us = dis.readInt();
        consumed += 4;

        ignore_probe = dis.readInt();
        consumed += 4;

        ignore_auth = dis.readInt();
        consumed += 4;

        ignore_assoc = dis.readInt();
        consumed += 4;

        ignore_reassoc = dis.readInt();
        consumed += 4;

        corrupt_gtk_rekey_mic = dis.readInt();
        consumed += 4;

        radius_ip = dis.readInt();
        consumed += 4;

        // Read unsigned, so the full 0..65535 port range fits in the int.
        radius_port = dis.readUnsignedShort();
        consumed += 2;

        rate_ctrl = dis.readByte();
        consumed += 1;

        ieee80211w = dis.readByte();
        consumed += 1;

        x_coord = dis.readFloat();
        consumed += 4;

        y_coord = dis.readFloat();
        consumed += 4;

        z_coord = dis.readFloat();
        consumed += 4;

        freq_24 = dis.readShort();
        consumed += 2;

        ocsp = dis.readByte();
        consumed += 1;

        cur_nss = dis.readByte();
        consumed += 1;

        freq_5 = dis.readInt();
        consumed += 4;

        venue_id = dis.readInt();
        consumed += 4;

        ignore_flags = dis.readInt();
        consumed += 4;

        corrupt_flags = dis.readInt();
        consumed += 4;

        dup_flags = dis.readInt();
        consumed += 4;

        delay_flags = dis.readInt();
        consumed += 4;

        // delay_min, delay_max and dup_per are read unsigned, matching the int fields that hold
        // them.
        delay_min = dis.readUnsignedShort();
        consumed += 2;

        delay_max = dis.readUnsignedShort();
        consumed += 2;

        dup_per = dis.readUnsignedShort();
        consumed += 2;

        cur_bandwidth = dis.readByte();
        consumed += 1;

        txo_txpower = dis.readByte();
        consumed += 1;
        // Same unsigned fix as max_vap: a wire byte of 0xFF becomes 255, not -1.
        txo_txpower &= 0xFF;

        txo_pream = dis.readByte();
        consumed += 1;

        txo_mcs = dis.readByte();
        consumed += 1;

        txo_nss = dis.readByte();
        consumed += 1;

        txo_bw = dis.readByte();
        consumed += 1;

        txo_retries = dis.readByte();
        consumed += 1;

        txo_sgi = dis.readByte();
        consumed += 1;

        aid = dis.readUnsignedShort();
        consumed += 2;

        sae_pwe = dis.readByte();
        consumed += 1;

        pad8 = dis.readByte();
        consumed += 1;

        // pad16 is read signed and only carried through so encode can write it back.
        pad16 = dis.readShort();
        consumed += 2;

        // A complete read returns 1972; the byte[] constructor compares this with the payload
        // length.
        return consumed;
    }
}
