package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class InterfaceConfig extends BugCatcher implements LFCommand {

   EidPort self;

   // Secondary flags, including bypass state
   short flags2;

   String dev_name;
   String dev_alias;

   int interesting_flags; /*!< Flags that reporting entity is interested in
                           * receiving these changes.  */


   int cmd_flags; /* Per-port command flags, see CMD_* */

   /*
    * Devices may be detected that are not yet known on the LANforge mgr
    * device-config list.  These 'phantom' devices are flagged with IF_PHANTOM.
    */
   long cur_flags_l;  /*!< Current Status of lower 32 ETH_STATUS_* flags */
   long cur_flags_h;  /*!< Current Status of upper 32 ETH_STATUS_* flags */
   long partner_flags_l;  /*!< Flags advertised by link partner. */
   long partner_flags_h;  /*!< upper 32 Flags advertised by link partner. */
   long supported_flags_l;  /*!< Flags supported by our HW. */
   long supported_flags_h;  /*!< upper 32 Flags supported by our HW. */

   int ip_rpt;      /*!< Current IP Address, reported to GUI */
   int mask_rpt;
   int gw_rpt;

   int ip_cfg;      /*!< IP Address, Netmask and gateway, user configured */
   int mask_cfg;
   int gw_cfg;

   int mtu;

   int tx_queue_len;

   byte[] mac;
   int br_priority; /*!< Bridge (802.1d) priority, for STP protocol. */
   int br_aging_time; /*!< 802.1d bridge aging time, for STA protocol */
   int br_max_age; /*!< 802.1d bridge max-age, for STA protocol */
   int br_hello_time; /*!< 802.1d bridge hello time, for STA protocol. */
   int br_forwarding_delay; /*!< 802.1d bridge forwarding delay, for STA. */
   int report_timer; /*!< Report rate a port generates */
   int br_port_cost; /*!< 802.1d bridge port cost, for STA protocol */
   int br_port_priority; /*!< 802.1d bridge port priority, for STA protocol */
   byte pad;
   short mac_len;    /*!< length in bytes of MAC Address. */
   int sta_br_id;    /*!< 802.1d bridge-id, 16 bits. */

   /* Upper interest flags. */
   short interest_hi;

   int ifindex;

   int peer_ifindex; /* ifindex of the peer device. */
   int wdt; /*!< WDT value of port. */

   int cpu_mask; /*!< CPU mask for irq and application affinity. */

   IPv6Addr ipv6_global;
   IPv6Addr ipv6_link;     
   IPv6Addr ipv6_gw;

   String dns_servers;    /*!< DNS servers to set for our port, comma separated. */
   String dhcp_client_id; /*!< DHCP client to set on port if we use DHCP. */
   String dhcp_vendor_id; /*!< DHCP vendor to set on port if we use DHCP. */

   int ipsec_concentrator; /*!< Non-zero means enable/disable concentrator. */
   String ipsec_passwd; /*!< IPSEC passwd to apply to concentrator. */
   String ipsec_local_id; /*!< IPSEC local ID */
   String ipsec_remote_id; /*!< IPSEC remote ID */
   String dhcp_hostname; /*! option 12, DHCP hostname */

   //Port flags.  Bit numbers describing the current physical state of the port.
   public static final int IF_lowest = 0; /* You should always use the named values and not
                       * the numeric values of this
                       * flag, since these may change as new bits
                       * are added.
                       * New flags SHOULD be added at the end of the list.
                       */

   public static final int IF_down = IF_lowest; /* Clear this bit
               * to bring administrative state UP.
               */
   public static final int IF_10bt_HD = IF_lowest+1; /* 10Base-T Half Duplex */
   public static final int IF_10bt_FD = IF_lowest+2;
   public static final int IF_100bt_HD = IF_lowest+3;
   public static final int IF_100bt_FD = IF_lowest+4;
   public static final int IF_1000bt_HD = IF_lowest+5;
   public static final int IF_1000bt_FD = IF_lowest+6;
   public static final int IF_100bt4 = IF_lowest+7;
   public static final int IF_auto_negotiate = IF_lowest+8;  /* We autonegotiate */
   public static final int IF_link_OK = IF_lowest+9;

   public static final int IF_flow_control = IF_lowest+10;

   /* Interface is finished with auto-negotiation or manual configuration. */
   public static final int IF_negotiation_complete = IF_lowest+11;

   public static final int IF_remote_fault = IF_lowest+12;
   public static final int IF_link_jabber = IF_lowest+13;
   public static final int IF_802_3X_flow_control = IF_lowest+14; /* Filled from partner */
   public static final int IF_10bt_link = IF_lowest+15; /* Detected phy is 10bt */
   public static final int IF_100bt_link = IF_lowest+16; /* Detected phy is 100bt */

   /* A phantom interface denotes that it was detected, but not present in LANforge
    * config list.
    */
   public static final int IF_PHANTOM = IF_lowest+17;

   /* LANforge SHOULD ignore this interface. */
   public static final int IF_LF_IGNORE = IF_lowest+18;

   public static final int IF_MII_PROBE_ERROR = IF_lowest+19; 

   /* If this flag is set, then the respective advertise flag is on
    * for the current configuration of this port.
    */
   public static final int IF_ADV_10bt_HD = IF_lowest+20;
   public static final int IF_ADV_10bt_FD = IF_lowest+21;
   public static final int IF_ADV_100bt_HD = IF_lowest+22;
   public static final int IF_ADV_100bt_FD = IF_lowest+23;
   public static final int IF_ADV_1000bt_HD = IF_lowest+24;
   public static final int IF_ADV_1000bt_FD = IF_lowest+25;
   public static final int IF_ADV_100bt4 = IF_lowest+26;
   public static final int IF_ADV_flow_control = IF_lowest+27;
   public static final int IF_PROMISC = IF_lowest+28;

   /* Some ports are configured to not allow send-to-self. */
   public static final int IF_SEND_TO_SELF_ENABLED = IF_lowest+29;

   public static final int IF_RXALL = IF_lowest+30; //Receive all frames

   public static final int IF_USE_DHCP = IF_lowest+31;
  
   /**
    * From here on the bit numbers are 32 or more, so they live in the _h words. Single-word checks
    * must subtract 32, while toStringFlags takes the combined word and uses them directly.
    */
   public static final int IF_2p5G_FD = IF_lowest + 32;
   public static final int IF_10G_FD = IF_lowest + 33;
   public static final int IF_ADV_2p5G_FD = IF_lowest + 34;
   public static final int IF_ADV_10G_FD = IF_lowest + 35;
   public static final int IF_TSO_ENABLED = IF_lowest + 36; //tcp segment offload
   public static final int IF_LRO_ENABLED = IF_lowest + 37; //large recv offload
   public static final int IF_GRO_ENABLED = IF_lowest + 38; //generic recv offload
   public static final int IF_UFO_ENABLED = IF_lowest + 39; //UDP frag offload
   public static final int IF_GSO_ENABLED = IF_lowest + 40; //generic send offload
   public static final int IF_USE_DHCP6 = IF_lowest + 41;
   public static final int IF_RXFCS = IF_lowest + 42; //Receive FCS with frame (for sniffer)
   public static final int IF_NO_DHCP_RLS = IF_lowest + 43; //Do not release DHCP lease on close
   public static final int IF_STAGED_IFUP = IF_lowest + 44; //Bring interface up in 3 stages
   public static final int IF_SVC_HTTPD = IF_lowest + 45; //Should we start/configure httpd
   public static final int IF_SVC_FTPD = IF_lowest + 46; //ftp server
   public static final int IF_AUX_MGT = IF_lowest + 47; /* Auxiliary management interface */
   public static final int IF_NO_DHCP_ON_RECONN = IF_lowest + 48; /* skip renewing dhcp lease on reconnect */
   public static final int IF_NO_APPLY_DHCP = IF_lowest + 49; /* Do not apply DHCP-automatically */
   public static final int IF_SKIP_IFUP_POST_ON_ROAM = IF_lowest + 50; /* Do not run ifup-post on wireless roam */

   public static final int IF_40G_FD = IF_lowest + 51;
   public static final int IF_ADV_40G_FD = IF_lowest + 52;

   public static final int IF_SVC_RADIUS = IF_lowest + 53; //Should we start/config radius
   public static final int IF_IPSEC = IF_lowest + 54; //Start/configure stand-alone vpn
   public static final int IF_IPSEC_CONCENTRATOR = IF_lowest + 55; //Start/configure the ipsec concentrator
   public static final int IF_SVC_DNS = IF_lowest + 56; //bind dns, Domain Name Services
   public static final int IF_5G_FD = IF_lowest + 57;
   public static final int IF_ADV_5G_FD = IF_lowest + 58;

   //Add new flags here, but make sure to update the IF_highest value!
   public static final int IF_highest = IF_lowest + 59; /* One past the last flag.
                      * WARNING!  When adding new flags, make sure and
                      * add them here!  Also, update toStringFlags!
                      */

   //Commands that can be set per-port.
   public static final int CMD_NO_PROBE_PORT_HW = 3; /* If not zero, kernel will not probe-port
                       * for speed/duplex information.
                       */
   public static final int CMD_ABORT_IFUPDOWN = 10; /* Abort any/all running ifup/down scripts */
   public static final int CMD_PRE_IFDOWN = 11; /* Run pre-ifdown script */

   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer(2000);
      // cmd_flags is an int widened with its sign, so a value of 0x80000000 prints as
      // ffffffff80000000.
      sb.append("      [InterfaceConfig]   " + self
              + " dev_name: " + dev_name
              + "\n        supported_flags_l: " + Long.toHexString(supported_flags_l)
            + " supported_flags_h: " + Long.toHexString(supported_flags_h)
              + " cmd_flags: " + Long.toHexString(cmd_flags)
              + " partner_flags_l: " + Long.toHexString(partner_flags_l)
              + " partner_flags_h: " + Long.toHexString(partner_flags_h)
              + " cur_flags_l: " + Long.toHexString(cur_flags_l)
              + " cur_flags_h: " + Long.toHexString(cur_flags_h)
              + " IP-Rpt: " + Stdlib.toStringIp(ip_rpt)
              + " MASK-Rpt: " + Stdlib.toStringIp(mask_rpt)
              + " Dflt-Gateway-Rpt: " + Stdlib.toStringIp(gw_rpt)
              + " IP-Cfg: " + Stdlib.toStringIp(ip_cfg)
              + " MASK-Cfg: " + Stdlib.toStringIp(mask_cfg)
              + " Dflt-Gateway-Cfg: " + Stdlib.toStringIp(gw_cfg) + "\n");

   // Only mac_len bytes are shown. A mac_len of 0 prints an empty MAC.
   byte[] tmp = new byte[mac_len];
   for (int i = 0; i < mac_len; i++) {
      tmp[i] = mac[i];
   }
   sb.append("       MAC: " + Stdlib.toHexString(tmp, false) + "\n");
   return sb.toString();
  }

  public String getIpv6GwString(boolean show_auto) { //show even if auto-generated
    return ipv6_gw.toStringBare(show_auto);
  }
  /**
   * The high word supplies bits 32..63 and the low word bits 0..31. For example, h=0x1 and l=0x200
   * give 0x100000200, which is IF_2p5G_FD and IF_link_OK. This relies on the low word having no
   * bits above 31, which decode's masking ensures.
   */
  public long getSupportedFlags() {
    long l = supported_flags_h;
    l <<= 32;
    l |= supported_flags_l;
    return l;
  }
  public long getCurrentFlags64() {
    long l = cur_flags_h;
    l <<= 32;
    l |= cur_flags_l;
    return l;
  }

  public long getPartnerFlags() {
    long l = partner_flags_h;
    l <<= 32;
    l |= partner_flags_l;
    return l;
  }
  public boolean isPhantom() {
    return ((cur_flags_l & (1L << IF_PHANTOM)) != 0);
  }

  public void setPhantom(boolean v) {
    if (v) {
      cur_flags_l |= (1L << IF_PHANTOM);
    }
    else {
      cur_flags_l &= ~(1L << IF_PHANTOM);
    }
  }


  public boolean isAdminIgnore() {
    return ((cur_flags_l & (1L << IF_LF_IGNORE)) != 0);
  }

  public boolean isOsAdminDown() {
    return ((cur_flags_l & (1L << IF_down)) != 0);
  }


  /**
   * Only the mac reference is taken from p, so both objects then share one array. Writing bytes
   * into either one, or decoding into either one, changes both. The DNS, DHCP and IPsec strings
   * end up empty whatever p holds.
   */
  public void becomeCopyOf(InterfaceConfig p) {
    dev_name = p.dev_name;
    dev_alias = p.dev_alias;
    self = p.self;
    interesting_flags = p.interesting_flags;
    cmd_flags = p.cmd_flags;
    cur_flags_l = p.cur_flags_l;
    cur_flags_h = p.cur_flags_h;
    partner_flags_l = p.partner_flags_l;
    partner_flags_h = p.partner_flags_h;
    supported_flags_l = p.supported_flags_l;
    supported_flags_h = p.supported_flags_h;
    ip_cfg = p.ip_cfg; 
    mask_cfg = p.mask_cfg;
    gw_cfg = p.gw_cfg;
    ip_rpt = p.ip_rpt;
    mask_rpt = p.mask_rpt;
    gw_rpt = p.gw_rpt;
    mac = p.mac;
    mac_len = p.mac_len;
    sta_br_id = p.sta_br_id;
    interest_hi = p.interest_hi;
    ifindex = p.ifindex;
    peer_ifindex = p.peer_ifindex;
    wdt = p.wdt;
    cpu_mask = p.cpu_mask;
    mtu = p.mtu;
    tx_queue_len = p.tx_queue_len;
    flags2 = p.flags2;
    br_priority = p.br_priority;
    br_aging_time = p.br_aging_time;
    br_max_age = p.br_max_age;
    br_hello_time = p.br_hello_time;
    br_forwarding_delay = p.br_forwarding_delay;
    report_timer = p.report_timer;
    br_port_cost = p.br_port_cost;
    br_port_priority = p.br_port_priority;
    ipv6_global = new IPv6Addr(p.ipv6_global);
    ipv6_link = new IPv6Addr(p.ipv6_link);
    ipv6_gw = new IPv6Addr(p.ipv6_gw);
    // DNS, DHCP and ipsec strings are reset, not copied
    dns_servers = "";
    dhcp_client_id = "";
    dhcp_vendor_id = "";
    dhcp_hostname = "";
    ipsec_passwd = "";
    ipsec_local_id = "";
    ipsec_remote_id = "";
  }

  /**
   * The shelf and card numbers come from the card's own id, and p becomes the port number.
   */
  public InterfaceConfig(Card c, int p) {
   init(c.getSelf().getShelf(), c.getSelf().getCard(), p);
  }

  public EidPort getSelf() {
   return self;
  }
  public byte[] getMac() {
    return mac;
  }
  public int getReportTimer() {
    return report_timer;
  }
  public int getTxQueueLen() {
    return tx_queue_len;
  }
  public int getMtu() {
    return mtu;
  }
  public int getIpCfg() {
    return ip_cfg;
  }
  public int getPriIPRpt() {
    return ip_rpt;
  }

  /**
   *  Bits in the flags2 word
   */
  public short getFlags2() {
    // The bits used here are 0x4 for bypass support, 0x8 while bypassing, 0x10 for bypass config
    // enabled, 0x40 for pair slave, 0x80 and 0x100 for the power-down and power-up settings, and
    // 0x200 for bypass-disconnect.
    return flags2;
  }


  /**
   * @return true if we support interface-level bypass, else false.
   */
  public boolean supportsBypass() {
    return (flags2 & 0x4) != 0;
  }

  /** Find out if interface is currently bypassing.
   * @return true if bypassing, else false
   */
  public boolean isBypassing() {
    return (flags2 & 0x8) != 0;
  }

  public boolean isBypassCfgEnabled() {
    return (flags2 & 0x10) != 0;
  }

  /**
   * @return true if the bypass-disconnect bit is set in flags2.
   */
  public boolean isBypassDisconnect() {
    return (flags2 & 0x200) != 0;
  }

  /**
   * @return true if bypassing when powered up
   */
  public boolean isBypassOnPup() {
    // A clear 0x100 bit means bypass on power-up, but only when 0x4 says bypass is supported.
    // Otherwise the result is false whatever 0x100 holds.
    return supportsBypass() && ((flags2 & 0x100) == 0);
  }

  /**
   * @return true if it will bypass when powered down
   */
  public boolean isBypassOnPdown() {
    return supportsBypass() && ((flags2 & 0x80) == 0);
  }

  /**
   * @return odd or even pairs slave
   */
  public boolean isBypassSlave() {
    return ((flags2 & 0x40) != 0);
  }

  public boolean isAutoneg() {
    return (cur_flags_l & (1L << IF_auto_negotiate)) > 0;
  }
  public boolean is10bt_hd() {
    return (cur_flags_l & (1L << IF_10bt_HD)) > 0;
  }
  public boolean is10bt_fd() {
    return (cur_flags_l & (1L << IF_10bt_FD)) > 0;
  }

  public boolean is100bt_hd() {
    return (cur_flags_l & (1L << IF_100bt_HD)) > 0;
  }
  public boolean is100bt_fd() {
    return (cur_flags_l & (1L << IF_100bt_FD)) > 0;
  }
  public boolean is1000bt_fd() {
    return (cur_flags_l & (1L << IF_1000bt_FD)) > 0;
  }
  // cur_flags_h holds flag bits 32..63, shifted down by 32
  public boolean is2p5G_fd() {
    return (cur_flags_h & (1L << (IF_2p5G_FD - 32))) > 0;
  }
  public boolean is5G_fd() {
    return (cur_flags_h & (1L << (IF_5G_FD - 32))) > 0;
  }
  public boolean is10G_fd() {
    return (cur_flags_h & (1L << (IF_10G_FD - 32))) > 0;
  }
  public boolean is40G_fd() {
    return (cur_flags_h & (1L << (IF_40G_FD - 32))) > 0;
  }
  public boolean useDhcp6() {
    return (cur_flags_h & (1L << (IF_USE_DHCP6 - 32))) != 0L;
  }

  public boolean isAflow_control() {
    return (cur_flags_l & (1L << IF_ADV_flow_control)) > 0;
  }

  public boolean isPromisc() {
    return (cur_flags_l & (1L << IF_PROMISC)) > 0;
  }
  public boolean isRxall() {
    return (cur_flags_l & (1L << IF_RXALL)) > 0;
  }

  public boolean isRxFcs() {
    return (cur_flags_h & (1L << (IF_RXFCS - 32))) != 0L;
  }
  /**
   * The bit is a "no" flag, so the method returns true while the bit is clear.
   * shouldRestartDhcpOnReconn and shouldApplyDhcp are inverted the same way.
   */
  public boolean shouldReleaseDhcp() {
    return (cur_flags_h & (1L << (IF_NO_DHCP_RLS - 32))) == 0L;
  }
  public boolean shouldRestartDhcpOnReconn() {
    return (cur_flags_h & (1L << (IF_NO_DHCP_ON_RECONN - 32))) == 0L;
  }
  public boolean skipIfupPostOnRoam() {
    return (cur_flags_h & (1L << (IF_SKIP_IFUP_POST_ON_ROAM - 32))) != 0L;
  }
  public boolean shouldApplyDhcp() {
    return (cur_flags_h & (1L << (IF_NO_APPLY_DHCP - 32))) == 0L;
  }
  public boolean usingSvcHttpd() {
    return (cur_flags_h & (1L << (IF_SVC_HTTPD - 32))) != 0L;
  }
  public boolean usingSvcDns() {
    return (cur_flags_h & (1L << (IF_SVC_DNS - 32))) != 0L;
  }
  public boolean usingSvcFtpd() {
    return (cur_flags_h & (1L << (IF_SVC_FTPD - 32))) != 0L;
  }
  public boolean usingSvcRadiusd() {
    return (cur_flags_h & (1L << (IF_SVC_RADIUS - 32))) != 0L;
  }
  public boolean usingIpsec() {
    return (cur_flags_h & (1L << (IF_IPSEC - 32))) != 0L;
  }
  public boolean usingIpsecConcentrator() {
    return (cur_flags_h & (1L << (IF_IPSEC_CONCENTRATOR - 32))) != 0L;
  }
  public boolean isAuxMgt() {
    return (cur_flags_h & (1L << (IF_AUX_MGT - 32))) != 0L;
  }

  /**
   * After decode, cur_flags_l has no bits above 31, so this tests only bit 31, which is
   * IF_USE_DHCP.
   */
  public boolean useDhcp() {
    return (cur_flags_l & ~0x7fffffffL) != 0L;
  }

  public boolean canSendToSelf() {
    return (cur_flags_l & (1L << IF_SEND_TO_SELF_ENABLED)) > 0;
  }

  public boolean isA10bt_hd() {
    return (cur_flags_l & (1L << IF_ADV_10bt_HD)) > 0;
  }
  public boolean isA10bt_fd() {
    return (cur_flags_l & (1L << IF_ADV_10bt_FD)) > 0;
  }
  public boolean isA100bt_hd() {
    return (cur_flags_l & (1L << IF_ADV_100bt_HD)) > 0;
  }
  public boolean isA100bt_fd() {
    return (cur_flags_l & (1L << IF_ADV_100bt_FD)) > 0;
  }
  public boolean isA1000bt_fd() {
    return (cur_flags_l & (1L << IF_ADV_1000bt_FD)) > 0;
  }
  public boolean isA10G_fd() {
    return (cur_flags_h & (1L << (IF_ADV_10G_FD - 32))) > 0;
  }
  public boolean isA2p5G_fd() {
    return (cur_flags_h & (1L << (IF_ADV_2p5G_FD - 32))) > 0;
  }
  public boolean isA5G_fd() {
    return (cur_flags_h & (1L << (IF_ADV_5G_FD - 32))) > 0;
  }
  public boolean isA40G_fd() {
    return (cur_flags_h & (1L << (IF_ADV_40G_FD - 32))) > 0;
  }

  public boolean isTsoEnabled() {
    return (cur_flags_h & (1L << (IF_TSO_ENABLED - 32))) > 0;
  }
  public boolean isUfoEnabled() {
    return (cur_flags_h & (1L << (IF_UFO_ENABLED - 32))) > 0;
  }
  public boolean isGsoEnabled() {
    return (cur_flags_h & (1L << (IF_GSO_ENABLED - 32))) > 0;
  }
  public boolean isLroEnabled() {
    return (cur_flags_h & (1L << (IF_LRO_ENABLED - 32))) > 0;
  }
  public boolean isGroEnabled() {
    return (cur_flags_h & (1L << (IF_GRO_ENABLED - 32))) > 0;
  }

  public boolean interestedInRptTimer() {
    return (interesting_flags & (1 << Port.INTERESTED_IN_RPT_TIMER)) > 0;
  }

  public String getName() {
    return dev_name;
  }
  public String getAlias() {
    return dev_alias;
  }

  /** Find the Card this port belongs to, or null if not found. */
  public Card  getCard() {
   // Any exception, including a null from findShelf dereferenced in the chain, is swallowed and
   // ends in the null return.
   try {
    return LANforgeMgr.getShelfMgr().findShelf(self.getShelf(), false)
             .findCard(self.getCard(), false);
   } catch (Exception e) {
   }
   return null;
  }

  /** Constructor decoding an encoded payload
   *@param pld
   */
  public InterfaceConfig(byte[] pld) throws Exception {
    // init runs first so that self, mac and the IPv6 objects exist for decode to fill. The
    // assertion rejects a payload that is longer than one record.
    init(0, 0, 0);
    int i = decode(pld);
    LANforgeMgr.lfassert(i == pld.length, "used: " + i + " should be: " + pld.length);
  }

 /** Constructor specifying EidPort */
  public InterfaceConfig(int s, int c, int p) {
    init(s, c, p);
  }

 public void init(int s, int c, int p) {
    self = new EidPort(s, c, p);
    // Value 1 is bit 0, IF_down, so isOsAdminDown() is true until that bit is cleared. All other
    // current flags start clear.
    cur_flags_l = 1L; // Note:  Port is not admin-UP yet.
    cmd_flags = 0;
    interesting_flags = 0;
    partner_flags_l = 0;
    supported_flags_l = 0;
    cur_flags_h = 0;
    partner_flags_h = 0;
    supported_flags_h = 0;
    mtu = 0;
    gw_cfg = 0;
    mask_cfg = 0;
    ip_cfg = 0;
    gw_rpt = 0;
    mask_rpt = 0;
    ip_rpt = 0;
    flags2 = 0; // clear bypass config flag
    br_priority = 0xffff;
    br_aging_time = -1;
    br_max_age = -1;
    br_hello_time = -1;
    br_forwarding_delay = -1;
    br_port_cost = -1;
    br_port_priority = 0xff;
    mac = new byte[6];
    dev_name = "Unknown";
    dev_alias = dev_name;

    ipv6_global = new IPv6Addr(); /* Ctor clears address */
    ipv6_link = new IPv6Addr();
    ipv6_gw = new IPv6Addr();

    dns_servers = "";
    dhcp_client_id = "";
    dhcp_vendor_id = "";
    dhcp_hostname = "";

    ipsec_passwd = "";
    ipsec_local_id = "";
    ipsec_remote_id = "";

    tx_queue_len = 1000; /* Queue length */
    report_timer = 8000;
    // interested in report timer
    interesting_flags |= (1 << Port.INTERESTED_IN_RPT_TIMER);

    interesting_flags |= (1 << Port.INTERESTED_IN_TXQLEN);
  }

  /** Dump this object to a stream for sending to our manager.
   */
  @Override
  public byte[] encode() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
    DataOutputStream dos = new DataOutputStream(bos);
    encode(dos);
    dos.flush();
    return bos.toByteArray();
  }

  public void encode(DataOutputStream dos) throws Exception {
    // The record is written big-endian by DataOutputStream, and decode must read the same fields
    // in exactly this order and width. 200 bytes come before the three IPv6 blocks and 452 bytes
    // follow them, so a field added here needs the matching read and consumed count in decode.
    dos.writeShort(self.getShelf());
    dos.writeShort(self.getCard());
    dos.writeShort(self.getPort());
    dos.writeShort(flags2);
    dos.write(Stdlib.getBytes(dev_name, 40));
    dos.write(Stdlib.getBytes(dev_alias, 32));
    dos.writeInt(interesting_flags);
    dos.writeInt(cmd_flags);
    // The cast keeps only the low 32 bits. Any bit placed above bit 31 of a _l or _h word is
    // dropped on the wire.
    dos.writeInt((int)(cur_flags_l));
    dos.writeInt((int)(cur_flags_h));
    dos.writeInt((int)partner_flags_l);
    dos.writeInt((int)partner_flags_h);
    dos.writeInt((int)supported_flags_l);
    dos.writeInt((int)supported_flags_h);
    dos.writeInt(ip_rpt);
    dos.writeInt(mask_rpt);
    dos.writeInt(gw_rpt);
    dos.writeInt(ip_cfg);
    dos.writeInt(mask_cfg);
    dos.writeInt(gw_cfg);
    dos.writeInt(mtu);
    dos.writeInt(tx_queue_len);
    // A shorter array is copied into a zero-filled 6-byte one, so mac.length is 6 from here on.
    if (mac.length != 6) {
      // The wire format carries a 6 byte MAC.
      byte[] old_mac = mac;
      mac = new byte[6];
      for (int i = 0; i<old_mac.length; i++) {mac[i] = old_mac[i];}
    }
    dos.write(mac, 0, mac.length);
    dos.writeShort(br_priority);
    dos.writeInt(br_aging_time);
    dos.writeInt(br_max_age);
    dos.writeInt(br_hello_time);
    dos.writeInt(br_forwarding_delay);
    dos.writeInt(report_timer);
    dos.writeInt(br_port_cost);
    dos.writeByte(br_port_priority);
    dos.writeByte(pad);
    // The length sent is mac.length, always 6 at this point, not the mac_len field.
    dos.writeShort(mac.length);
    dos.writeShort(sta_br_id);
    dos.writeShort(interest_hi);
    dos.writeInt(ifindex);
    dos.writeInt(peer_ifindex);
    dos.writeInt(wdt);
    dos.writeInt(cpu_mask);
    dos.flush();
    dos.write(ipv6_global.encode());
    dos.write(ipv6_link.encode());
    dos.write(ipv6_gw.encode());
    dos.write(Stdlib.getBytes(dns_servers, 128));
    dos.write(Stdlib.getBytes(dhcp_client_id, 64));
    dos.write(Stdlib.getBytes(dhcp_vendor_id, 64));
    dos.writeInt(ipsec_concentrator);
    dos.write(Stdlib.getBytes(ipsec_passwd, 64));
    dos.write(Stdlib.getBytes(ipsec_local_id, 32));
    dos.write(Stdlib.getBytes(ipsec_remote_id, 32));
    dos.write(Stdlib.getBytes(dhcp_hostname, 64));
  }

  @Override
  public int decode(byte[] buf) throws Exception {
    DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
    return decode(dos);
  }

  /**
   * consumed has to grow by exactly the bytes each read takes. The byte[] constructor asserts that
   * it equals the payload length, so a missed increment fails there even when the fields
   * themselves decode correctly.
   */
  public int decode(DataInputStream dos) throws Exception {
    int consumed = 0;

    self.setShelf(dos.readShort()); consumed += 2;
    self.setCard(dos.readShort()); consumed += 2;
    self.setPort(dos.readShort()); consumed += 2;
    this.flags2 = dos.readShort(); consumed += 2;
    byte[] tmp = new byte[40];
    dos.readFully(tmp);
    consumed += tmp.length;
    dev_name = Stdlib.makeString(tmp, true);
    byte[] tmp32 = new byte[32];
    byte[] tmp64 = new byte[64];
    byte[] tmp128= new byte[128];
    // readFully fills every byte of the buffer, so reusing tmp32, tmp64 and tmp128 for later
    // fields leaves nothing from an earlier field. A payload shorter than the record ends in
    // EOFException.
    dos.readFully(tmp32);
    consumed += tmp32.length;
    dev_alias = Stdlib.makeString(tmp32, false);

    interesting_flags = dos.readInt();         consumed += 4;
    cmd_flags = dos.readInt();                 consumed += 4;
    // The mask keeps the 32 bits unsigned. Without it, a readInt of 0x80000000 (bit 31,
    // IF_USE_DHCP) would sign-extend to 0xFFFFFFFF80000000, and the OR in getCurrentFlags64 would
    // set every upper flag.
    cur_flags_l = (dos.readInt()) & 0xFFFFFFFFL;          consumed += 4;
    cur_flags_h = (dos.readInt()) & 0xFFFFFFFFL;          consumed += 4;
    partner_flags_l = (dos.readInt()) & 0xFFFFFFFFL;       consumed += 4;
    partner_flags_h = (dos.readInt()) & 0xFFFFFFFFL;       consumed += 4;
    supported_flags_l = (dos.readInt()) & 0xFFFFFFFFL;     consumed += 4;
    supported_flags_h = (dos.readInt()) & 0xFFFFFFFFL;     consumed += 4;
    ip_rpt = dos.readInt();                    consumed += 4;
    mask_rpt = dos.readInt();                  consumed += 4;
    gw_rpt = dos.readInt();                    consumed += 4;
    ip_cfg = dos.readInt();                    consumed += 4;
    mask_cfg = dos.readInt();                  consumed += 4;
    gw_cfg = dos.readInt();                    consumed += 4;
    mtu = dos.readInt();                       consumed += 4;
    tx_queue_len = dos.readInt();              consumed += 4;
    // Six bytes are always read into the existing array when it already has length 6, so an array
    // shared with another object is overwritten in place.
    if (mac.length != 6) mac = new byte[6];
    dos.readFully(mac);
    consumed += mac.length;
    // br_priority is written as a short and read back unsigned, so the 0xffff default survives as
    // 65535 rather than -1. br_port_priority and sta_br_id follow the same rule at 8 and 16 bits.
    br_priority = dos.readUnsignedShort();     consumed += 2;
    br_aging_time = dos.readInt();             consumed += 4;
    br_max_age = dos.readInt();                consumed += 4;
    br_hello_time = dos.readInt();             consumed += 4;
    br_forwarding_delay = dos.readInt();       consumed += 4;
    report_timer = dos.readInt();              consumed += 4;
    br_port_cost = dos.readInt();              consumed += 4;
    br_port_priority = dos.readUnsignedByte(); consumed++;
    pad = dos.readByte();                      consumed++;
    // mac_len is read after the MAC bytes and can differ from 6. toString prints only the first
    // mac_len bytes.
    mac_len = dos.readShort();                 consumed += 2;
    sta_br_id = dos.readUnsignedShort();       consumed += 2;
    interest_hi = dos.readShort();             consumed += 2;
    ifindex = dos.readInt();                   consumed += 4;
    peer_ifindex = dos.readInt();              consumed += 4;
    wdt = dos.readInt();                       consumed += 4;
    cpu_mask = dos.readInt();                  consumed += 4;

    consumed += ipv6_global.decode(dos);
    consumed += ipv6_link.decode(dos);
    consumed += ipv6_gw.decode(dos);

    dos.readFully(tmp128);
    consumed += tmp128.length;
    dns_servers = Stdlib.makeString(tmp128, true);

    dos.readFully(tmp64);
    consumed += tmp64.length;
    dhcp_client_id = Stdlib.makeString(tmp64, true);

    dos.readFully(tmp64);
    consumed += tmp64.length;
    dhcp_vendor_id = Stdlib.makeString(tmp64, true);

    ipsec_concentrator = dos.readInt(); consumed += 4;

    dos.readFully(tmp64);
    consumed += tmp64.length;
    ipsec_passwd = Stdlib.makeString(tmp64, true);

    dos.readFully(tmp32);
    consumed += tmp32.length;
    ipsec_local_id = Stdlib.makeString(tmp32, true);

    dos.readFully(tmp32);
    consumed += tmp32.length;
    ipsec_remote_id = Stdlib.makeString(tmp32, true);

    dos.readFully(tmp64);
    consumed += tmp64.length;
    dhcp_hostname = Stdlib.makeString(tmp64, true);

    return consumed;
  }

  // flgs is the combined 64-bit flag word, so each IF_* value is a bit number.
  static  String toStringFlags(long flgs,
                               boolean ignore_link_state,
                               boolean ignore_physical,
                               boolean ignore_advert) {
    // flgs is the 64-bit word from getCurrentFlags64, so high flags such as IF_TSO_ENABLED (36)
    // are tested at their own bit numbers.
    StringBuffer buffer = new StringBuffer(100);
    if((flgs & (1L << IF_down)) != 0)
      buffer .append("DOWN ");

    if (!ignore_link_state) {
      if((flgs & (1L << IF_link_OK)) == 0)
         buffer.append("LINK-DOWN ");
      else
         buffer.append("LINK-UP ");
    }

    /* Don't consider flags that express speed/duplex condition */
    if (!ignore_physical) {
      if((flgs & (1L << IF_10bt_HD)) != 0)
        buffer.append("10bt-HD ");
      if((flgs & (1L << IF_10bt_FD)) != 0)
        buffer.append("10bt-FD ");
      if((flgs & (1L << IF_100bt_HD)) != 0)
        buffer.append("100bt-HD ");
      if((flgs & (1L << IF_100bt_FD)) != 0)
        buffer.append("100bt-FD ");
      if((flgs & (1L << IF_1000bt_HD)) != 0)
        buffer.append("1000bt-HD ");
      if((flgs & (1L << IF_1000bt_FD)) != 0)
        buffer.append("1000bt-FD ");
      if((flgs & (1L << IF_2p5G_FD)) != 0)
        buffer.append("2.5G-FD ");
      if((flgs & (1L << IF_5G_FD)) != 0)
        buffer.append("5G-FD ");
      if((flgs & (1L << IF_10G_FD)) != 0)
        buffer.append("10G-FD ");
      if((flgs & (1L << IF_40G_FD)) != 0)
        buffer.append("40G-FD ");
      if((flgs & (1L << IF_100bt4)) != 0)
        buffer.append("100bt4 ");
      if((flgs & (1L << IF_auto_negotiate)) != 0)
        buffer.append("AUTO-NEGOTIATE ");
      if((flgs & (1L << IF_negotiation_complete)) != 0)
        buffer.append("NEGOTIATION-COMPLETE ");
      // Either the local flow-control bit or the one filled from the partner prints a single
      // Flow-Control.
      if(((flgs & (1L << IF_flow_control)) != 0) || ((flgs & (1L << IF_802_3X_flow_control)) != 0))
        buffer.append("Flow-Control ");
      if((flgs & (1L << IF_remote_fault)) != 0)
        buffer.append("REMOTE-FAULT ");
      if((flgs & (1L << IF_link_jabber)) != 0)
        buffer.append("LINK-JABBER " );
      if((flgs & (1L << IF_10bt_link)) != 0)
        buffer.append("PARTNER-10bt " );
      if((flgs & (1L << IF_100bt_link)) != 0)
        buffer.append("PARTNER-100bt " );
      if ((flgs & (1L << IF_PROMISC)) != 0)
        buffer.append("PROMISC ");
    }//if

    /* Check Advertised Flags */
    if (!ignore_advert)
      buffer.append(toStringAdvertFlags(flgs));

    if ((flgs & (1L << IF_PHANTOM)) != 0)
      buffer.append("PHANTOM ");
    
    if ((flgs & (1L << IF_LF_IGNORE)) != 0)
      buffer.append("ADMIN-IGNORE ");
    
    if ((flgs & (1L << IF_MII_PROBE_ERROR)) != 0)
      buffer.append("PROBE-ERROR ");

    if ((flgs & (1L << IF_SEND_TO_SELF_ENABLED)) != 0)
      buffer.append("SEND-TO-SELF ");

    if ((flgs & (1L << IF_TSO_ENABLED)) != 0)
      buffer.append("TSO ");
    if ((flgs & (1L << IF_UFO_ENABLED)) != 0)
      buffer.append("UFO ");
    if ((flgs & (1L << IF_GSO_ENABLED)) != 0)
      buffer.append("GSO ");
    if ((flgs & (1L << IF_LRO_ENABLED)) != 0)
      buffer.append("LRO ");
    if ((flgs & (1L << IF_GRO_ENABLED)) != 0)
      buffer.append("GRO ");
    if ((flgs & (1L << IF_RXFCS)) != 0)
      buffer.append("RXFCS ");
    if ((flgs & (1L << IF_RXALL)) != 0)
      buffer.append("RXALL ");

    // When ignore_advert is false, toStringAdvertFlags already appends its own NONE-SET when no
    // advert bit is set. The buffer is then never empty, so this branch is reached only when
    // ignore_advert is true.
    if(buffer.length() == 0) {
       buffer.append("NONE-SET");
    }
    return buffer.toString();
  }//toStringFlags

  static  String toStringAdvertFlags(long flgs) {
    StringBuffer buffer = new StringBuffer(100);

    /* Check Advertised Flags */
    if((flgs & (1L << IF_ADV_10bt_HD)) != 0)
      buffer.append("10bt-HD ");
    if((flgs & (1L << IF_ADV_10bt_FD)) != 0)
      buffer.append("10bt-FD ");
    if((flgs & (1L << IF_ADV_100bt_HD)) != 0)
      buffer.append("100bt-HD ");
    if((flgs & (1L << IF_ADV_100bt_FD)) != 0)
      buffer.append("100bt-FD ");
    if((flgs & (1L << IF_ADV_1000bt_HD)) != 0)
      buffer.append("1000bt-HD ");
    if((flgs & (1L << IF_ADV_1000bt_FD)) != 0)
      buffer.append("1000bt-FD ");
    if((flgs & (1L << IF_ADV_2p5G_FD)) != 0)
      buffer.append("2.5G-FD ");
    if((flgs & (1L << IF_ADV_5G_FD)) != 0)
      buffer.append("5G-FD ");
    if((flgs & (1L << IF_ADV_10G_FD)) != 0)
      buffer.append("10G-FD ");
    if((flgs & (1L << IF_ADV_40G_FD)) != 0)
      buffer.append("40G-FD ");
    if((flgs & (1L << IF_ADV_100bt4)) != 0)
      buffer.append("100bt4 ");
    if((flgs & (1L << IF_ADV_flow_control)) != 0)
      buffer.append("Flow-Control ");
    if(buffer.length() == 0) {
       buffer.append("NONE-SET");
    }
    return buffer.toString();
  }//toStringAdvertFlags
}//class InterfaceConfig
