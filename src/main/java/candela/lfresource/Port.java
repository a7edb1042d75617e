/*
 * Tracks one network port's reported state and sends it to the LANforge side as binary reports.
 * Each Port owns a PortInfoPayload (info), plus a WifiPortInfoPayload (wip) that setType creates
 * for station and radio types. The report setters write values into info.rpt.cfg and set the
 * matching bit in interesting_flags. updateStats turns cumulative counters into per-call deltas
 * held in bucket counters. sendReport later turns those into totals since a baseline and
 * per-second rates, merges key/value updates from LANforgeMgr.ui, and sends wip (when present)
 * before info. clearCounters drops the baseline so the next updateStats call starts a fresh one.
 */
package candela.lfresource;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.Vector;

public class Port {

    // Port types
    final static int LF_ETHERNET = 0;
    final static int LF_802_VLAN = 1;
    final static int LF_TOKENRING = 2;
    final static int LF_GENERIC = 3;
    final static int LF_LOOPBACK = 4;
    final static int LF_ATM_CLIP = 5;
    final static int LF_MACVLAN = 6;
    final static int LF_PPP = 7;
    final static int LF_REDIR_DEV = 8;
    final static int LF_WIFI_RADIO = 9;
    final static int LF_VSTA = 10;
    final static int LF_BRIDGE = 11;
    final static int LF_VAP = 12;
    final static int LF_PIMREG = 13;
    final static int LF_BONDING = 14;
    final static int LF_WIFI_MONITOR = 15;
    final static int LF_GRE = 16;
    final static int LF_HWSIM_MON = 17;
    final static int LF_VRF = 18;
    final static int LF_XFRM = 19;
    final static int LF_NONE = 20;
    /**
     * Type codes are written into info.port_type by setType and compared against getType
     * throughout the class.
     */
    final static int LF_MGT_PORT_TYPE_DUMMY = 60000;

    // These are the bit-field index values for settings sent from LANforge to us.
    final static int PROBE_WIFI = 0;
    final static int PROBE_MII = 1;
    final static int PROBE_ETHTOOL = 2;
    final static int PROBE_BRIDGE = 3;
    final static int PROBE_EASY_IP = 4;
    final static int PROBE_GW = 5;
    final static int PROBE_GW_FORCE_REFRESH = 6;

    //These are the bit-fields in the cmd_flags that will always control.
    // All other values will be learned from OS, or LANforge.
    final static int INTERESTED_IN_CMD_FLAGS = 0;
    final static int INTERESTED_IN_CUR_FLAGS = 1;
    final static int INTERESTED_IN_IP = 2;
    final static int INTERESTED_IN_MASK = 3;
    final static int INTERESTED_IN_GW = 4;
    final static int INTERESTED_IN_MAC = 5;
    final static int INTERESTED_IN_SUP_FLAGS = 6;
    final static int INTERESTED_IN_LINK_SPEED = 7;
    final static int INTERESTED_IN_MTU = 8;
    final static int INTERESTED_IN_TXQLEN = 9;
    final static int INTERESTED_IN_PROMISC = 10;
    final static int INTERESTED_IN_PARTNER_FLGS = 11;
    final static int INTERESTED_IN_ALIAS = 12;
    final static int INTERESTED_IN_RXALL = 13;
    final static int INTERESTED_IN_DHCP = 14;
    final static int INTERESTED_IN_RPT_TIMER = 15;
    final static int INTERESTED_IN_BRIDGE = 16;
    final static int INTERESTED_IN_IPV6_ADDRS = 17;
    final static int INTERESTED_IN_BYPASS = 18;
    final static int INTERESTED_IN_GEN_OFFLOAD = 19;
    final static int INTERESTED_IN_CPU_MASK = 20;
    final static int INTERESTED_IN_LRO_OFFLOAD = 21;
    final static int INTERESTED_IN_STA_BR_ID = 22;
    final static int INTERESTED_IN_IFDOWN = 23;
    final static int INTERESTED_IN_DHCP6 = 24;
    final static int INTERESTED_IN_RXFCS = 25;
    final static int INTERESTED_IN_DHCP_RLS = 26;
    final static int INTERESTED_IN_SVC_HTTPD = 27;
    final static int INTERESTED_IN_SVC_FTPD = 28;
    final static int INTERESTED_IN_AUX_MGT = 29;
    final static int INTERESTED_IN_NO_DHCP_CONN = 30;
    /**
     * INTERESTED_IN_* values are bit positions, used as 1 << n on interesting_flags to mark which
     * report fields this side has filled in; they stay within 0..31.
     */
    final static int INTERESTED_IN_NO_APPLY_DHCP = 31;

    // These are bit-field flags in the 'flags' variable sent from LANforge daemon.
    final static int IF_down = 0;
    final static int IF_10bt_HD = 1;
    final static int IF_10bt_FD = 2;
    final static int IF_100bt_HD = 3;
    final static int IF_100bt_FD = 4;
    final static int IF_1000_HD = 5;
    final static int IF_1000_FD = 6;
    final static int IF_100bt4 = 7;
    final static int IF_auto_negotiate = 8;  // set if you want auto-negotiation on enabled 
    final static int IF_link_OK = 9;
    final static int IF_flow_control = 10;
    final static int IF_negotiation_complete = 11;
    final static int IF_remote_fault = 12;
    final static int IF_link_jabber = 13;
    final static int IF_802_3X_flow_control = 14; //must be negotiated, not set directly
    final static int IF_10bt_link = 15;
    final static int IF_100bt_link = 16;
    final static int IF_PHANTOM = 17;

    final static int IF_LF_IGNORE = 18; // LANforge will ignore, on purpose this port.
    final static int IF_MII_PROBE_ERROR = 19; // gratuitious MII probes failed
    final static int IF_ADV_10bt_HD = 20; // advertised capabilities for auto-neg.
    final static int IF_ADV_10bt_FD = 21;
    final static int IF_ADV_100bt_HD = 22;
    final static int IF_ADV_100bt_FD = 23;
    final static int IF_ADV_1000_HD = 24;
    final static int IF_ADV_1000_FD = 25;
    final static int IF_ADV_100bt4 = 26;
    final static int IF_ADV_flow_control = 27;

    final static int IF_PROMISC = 28;
    final static int IF_SEND_TO_SELF_SUPPORTED = 29;   /* this means device will pass to/from self, like wifi-sta, and not lb */
    final static int IF_RXALL = 30;
    final static int IF_USE_DHCP = 31;

    /**
     * From here the indexes reach 32 and above, so a mask for them needs 1L << n; with int
     * arithmetic 1 << 32 wraps back to bit 0.
     */
    final static int IF_2p5G_FD = 32; // 2.5 Gbps
    final static int IF_10G_FD = 33;  // 10 Gbps

    final static int IF_ADV_2p5G_FD = 34; // 2.5 Gbps
    final static int IF_ADV_10G_FD = 35;  // 10 Gbps

    final static int IF_TSO_ENABLED = 36;
    final static int IF_LRO_ENABLED = 37;
    final static int IF_GRO_ENABLED = 38;
    final static int IF_UFO_ENABLED = 39;
    final static int IF_GSO_ENABLED = 40;
    final static int IF_USE_DHCP6 = 41;
    final static int IF_RXFCS = 42;
    final static int IF_NO_DHCP_RLS = 43;
    final static int IF_STAGED_IFUP = 44;
    final static int IF_SVC_HTTPD = 45;
    final static int IF_SVC_FTPD = 46;
    final static int IF_AUX_MGT = 47;
    final static int IF_NO_DHCP_ON_CONNECT = 48;
    final static int IF_NO_APPLY_DHCP = 49;
    final static int IF_SKIP_IFUP_ON_ROAM = 50;

    final static int IF_40G_FD = 51;     //  40 Gbps
    final static int IF_ADV_40G_FD = 52;

    final static int IF_SVC_RADIUS = 53;

    final static int IF_IPSEC = 54;
    final static int IF_IPSEC_CONCENTRATOR = 55;
    final static int IF_SVC_DNS = 56;
    final static int IF_5G_FD = 57;  // 5 Gbps
    final static int IF_ADV_5G_FD = 58;

    final static int WIFI_ANT_DIVERSITY = 0;
    final static int WIFI_ANT_FIXED_A = 1;
    final static int WIFI_ANT_FIXED_B = 2;
    final static int WIFI_ANT_FIXED_C = 3;
    final static int WIFI_ANT_FIXED_AB = 4;
    final static int WIFI_ANT_FIXED_AC = 5;
    final static int WIFI_ANT_FIXED_BC = 6;
    final static int WIFI_ANT_FIXED_ABC = 7;
    final static int WIFI_ANT_FIXED_ABCD = 8;
    final static int WIFI_ANT_FIXED_8X8 = 9;
    /**
     * WIFI_ANT_MAX equals the last antenna value, WIFI_ANT_FIXED_8X8.
     */
    final static int WIFI_ANT_MAX = 9;

    final static int WIFI_MODE_AUTO = 0;
    final static int WIFI_MODE_A    = 1;
    final static int WIFI_MODE_B    = 2;
    final static int WIFI_MODE_G    = 3;
    final static int WIFI_MODE_ABG  = 4; 
    final static int WIFI_MODE_ABGN = 5;
    final static int WIFI_MODE_BGN  = 6;
    final static int WIFI_MODE_BG   = 7;
    final static int WIFI_MODE_ABGNAC = 8;
    final static int WIFI_MODE_ANAC = 9;
    final static int WIFI_MODE_AN   = 10; // n will also support ac
    final static int WIFI_MODE_BGNAC= 11;
    final static int WIFI_MODE_ABGNAX = 12;
    final static int WIFI_MODE_BGNAX = 13;
    final static int WIFI_MODE_ANAX  = 14;
    final static int WIFI_MODE_AX    = 15;
    /**
     * WIFI_MODE_LAST is one past WIFI_MODE_AX; the modes that sendReport assigns to wip.rpt.mode
     * all come from the values above it.
     */
    final static int WIFI_MODE_LAST  = 16;

    
    /**
     * 10,000,000,000 bits per second, i.e. 10 Gbps; getMaxPossibleBps returns it for every port
     * type.
     */
    public static final long MAX_PORT_RATE = 10000000000L;
    /**
     * Six bytes, all zero by Java's default array initialisation.
     */
    static public final byte[] NULL_MAC = new byte[6];
    /**
     * Created in the constructor, so every method may use info without a null check; sendReport
     * sends it as LF_PORT_INFO_REPORT.
     */
    PortInfoPayload info;
    /**
     * Stays null unless setType selects LF_VSTA or LF_WIFI_RADIO; sendReport applies UI key/values
     * and sends a wifi report only when it is non-null.
     */
    WifiPortInfoPayload wip;

    MyNetDeviceStats baseline_stats = null; //first reading from router, reset on clear counters
    MyNetDeviceStats last_stats = null;     //most recent stats
    /**
     * The four counters are created together on the second updateStats call after construction or
     * clearCounters, and are set back to null together by clearCounters.
     */
    public BucketCounter rx_pkts = null;
    public BucketCounter tx_pkts = null;
    public BucketCounter rx_bytes = null;
    public BucketCounter tx_bytes = null;

    /**
     * Start of the current rate window; it is zero until clearCounters runs, which makes now -
     * cleared_at large so the bucket period bounds the window.
     */
    long cleared_at = 0;
    boolean marked = false;

    public boolean isMarked() { return marked; }
    public void setMarked(boolean v) {marked = v;}

    /**
     * Takes cumulative totals, e.g. from the OS. The first call only records them. Each later call
     * feeds the change since the previous call into the bucket counters. Example: rx_pkts_tot 1000
     * then 1250 adds 250 at time now. If a total goes down between calls, the negative difference
     * is passed on unchanged.
     */
    public void updateStats(long now, long rx_bytes_tot, long rx_pkts_tot, long tx_bytes_tot, long tx_pkts_tot) {

        // The baseline is captured only once after construction or clearCounters; sendReport
        // subtracts it, so reported totals start from zero at that point.
        if (baseline_stats == null) {
            baseline_stats = new MyNetDeviceStats();
            baseline_stats.rx_packets = rx_pkts_tot;
            baseline_stats.rx_bytes = rx_bytes_tot;
            baseline_stats.tx_packets = tx_pkts_tot;
            baseline_stats.tx_bytes = tx_bytes_tot;
        }

        // The first reading has nothing to subtract from, so no delta is recorded for it.
        if (last_stats == null) {
            last_stats = new MyNetDeviceStats();
        }
        else {

            // All four counters are built at once, which is why sendReport tests only rx_pkts
            // before using every one of them.
            if (rx_pkts == null) {
                rx_pkts = new BucketCounter(120, 500);
                tx_pkts = new BucketCounter(120, 500);
                rx_bytes = new BucketCounter(120, 500);
                tx_bytes = new BucketCounter(120, 500);
            }

            rx_pkts.addValue(rx_pkts_tot - last_stats.rx_packets, now);
            rx_bytes.addValue(rx_bytes_tot - last_stats.rx_bytes, now);

            tx_pkts.addValue(tx_pkts_tot - last_stats.tx_packets, now);
            tx_bytes.addValue(tx_bytes_tot - last_stats.tx_bytes, now);
        }

        // Store the totals so the next call measures its delta from this reading.
        last_stats.rx_packets = rx_pkts_tot;
        last_stats.rx_bytes = rx_bytes_tot;

        last_stats.tx_packets = tx_pkts_tot;
        last_stats.tx_bytes = tx_bytes_tot;


    }



    /**
     * s, c and p go straight to PortInfoPayload; wip is left null until setType picks a wifi type.
     */
    public Port(int s, int c, int p) {
        info = new PortInfoPayload(s, c, p);
        info.rpt.reset_state = 3;
    }

    /**
     * The value is narrowed to short. A wifi payload is created at most once; if the type later
     * changes away from wifi, the existing wip is kept and is still sent by sendReport.
     */
    void setType(int t) {
        info.port_type = (short)t;
        if ((getType() == LF_VSTA || getType() == LF_WIFI_RADIO) && (wip == null)) {
            wip = new WifiPortInfoPayload();
        }
    }

    int getType() {
        return info.port_type;
    }

    public String getPortNameForSaving() {
        return getName();
    }

    public boolean isPhantom() {
        return info.rpt.cfg.isPhantom();
    }

    public void setPhantom(boolean v) {
        info.rpt.cfg.setPhantom(v);
    }

    public int getPriIPRpt() {
        return info.rpt.getPriIPRpt();
    }
    

    /**
     * Uses win32_name when PhraseBank.is accepts it; otherwise it falls back to cfg.dev_name,
     * which is the field that setName writes.
     */
    public String getName() {
        if (PhraseBank.is(info.rpt.win32_name))
            return info.rpt.win32_name;
        return info.rpt.cfg.dev_name;  // Windows returns the friendly name....
    }

    public String getDevName() { return getName(); } // alias of getName()

    /**
     * With null the port gets a fresh six-byte zero MAC. Otherwise the caller's array itself is
     * stored, not a copy, and mac_len takes its length. Either way the MAC is marked as reported.
     */
    public void setMacAddressRpt(byte[] addr) {
        if (addr == null) {
            info.rpt.cfg.mac = new byte[6];
            info.rpt.cfg.mac_len = 6;
        } else {
            info.rpt.cfg.mac_len = (short)addr.length;
            info.rpt.cfg.mac = addr;
        }

        info.rpt.cfg.interesting_flags |= (1 << INTERESTED_IN_MAC);
    }

    public byte[] getMacRpt() {
        return info.rpt.cfg.mac;
    }

    /**
     * Sets the MTU and marks it as reported through INTERESTED_IN_MTU.
     */
    public void setMtuRpt(int m) {
        info.rpt.cfg.mtu = m;
        info.rpt.cfg.interesting_flags |= (1 << INTERESTED_IN_MTU);
    }

    int getMtuRpt() {
        return info.rpt.cfg.mtu;
    }

    /**
     * The bit has inverted sense: IF_down is set when the port is not up and cleared when it is.
     * The change is flagged through INTERESTED_IN_IFDOWN.
     */
    public void setAdminUpRpt(boolean up) {
        if (!up)
            info.rpt.cfg.cur_flags_l |= (1 << IF_down);
        else
            info.rpt.cfg.cur_flags_l &= ~(1 << IF_down);
        info.rpt.cfg.interesting_flags |= 1 << INTERESTED_IN_IFDOWN;
    }

    /**
     * The link state is carried in IF_link_OK, but it is flagged as reported through the
     * INTERESTED_IN_LINK_SPEED bit.
     */
    public void setLinkUpRpt(boolean up) {
        if (up)
            info.rpt.cfg.cur_flags_l |= (1 << IF_link_OK);
        else
            info.rpt.cfg.cur_flags_l &= ~(1 << IF_link_OK);
        info.rpt.cfg.interesting_flags |= 1 << INTERESTED_IN_LINK_SPEED;
    }

    public void setParentDevName(String s) {
        info.parent_dev_name = s;
    }

    /**
     * Resets only the link-local IPv6 slot; unlike clearIp4, this sets no interesting flag.
     */
    public void clearIp6Link() {
        info.rpt.cfg.ipv6_link.init();
    }

    public void clearIp6Global() {
        info.rpt.cfg.ipv6_global.init();
    }

    /**
     * Both fields are zeroed and still marked as reported, so the receiver gets zero as the value
     * rather than treating the fields as unset.
     */
    public void clearIp4() {
        info.rpt.cfg.ip_rpt = 0;
        info.rpt.cfg.mask_rpt = 0;
        info.rpt.cfg.interesting_flags |= (1 << INTERESTED_IN_IP);
        info.rpt.cfg.interesting_flags |= (1 << INTERESTED_IN_MASK);
    }

    /**
     * IPv4 fills ip_rpt and mask_rpt, the mask built from the prefix length, and marks both. IPv6
     * fills one of two slots, so a later address of the same kind replaces the earlier one. Other
     * address kinds change nothing. Any exception is printed and swallowed, which can leave the
     * IPv4 fields updated without their flags.
     */
    public void setIpRpt(InterfaceAddress a) {
        try {
            InetAddress ia = a.getAddress();
            if (ia instanceof Inet4Address) {
                info.rpt.cfg.ip_rpt = Stdlib.toIpString(ia.getHostAddress());
                info.rpt.cfg.mask_rpt = Stdlib.getMaskFromPrefix(a.getNetworkPrefixLength());
                info.rpt.cfg.interesting_flags |= (1 << INTERESTED_IN_IP);
                info.rpt.cfg.interesting_flags |= (1 << INTERESTED_IN_MASK);

            } else if (ia instanceof Inet6Address) {
                Inet6Address ia6 = (Inet6Address)ia;

                Log.instance().dbg("ia6: " + ia6 + " scope: " + ia6.getScopeId()
                                       + " hostAddress: " + ia6.getHostAddress()
                                       + " any-local: " + ia6.isAnyLocalAddress()
                                       + " link-local: " + ia6.isLinkLocalAddress()
                                       + " site-local: " + ia6.isSiteLocalAddress());

                // Any-local and link-local addresses go to the link slot; everything else is global.
                if (ia6.isAnyLocalAddress() || ia6.isLinkLocalAddress()) {
                    Log.instance().dbg("Setting ipv6 link-local address: " + ia);
                    info.rpt.cfg.ipv6_link.set(a, ia6);
                } else {
                    Log.instance().dbg("Setting ipv6 global address: " + ia);
                    info.rpt.cfg.ipv6_global.set(a, ia6);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Prefers the global address whenever its slot is in use. Otherwise it returns the link-local
     * slot's text, even when that slot is empty too.
     */
    public String getIP6RptBare() {
        if (info.rpt.cfg.ipv6_global.inUse()) {
            return info.rpt.cfg.ipv6_global.toStringBare(false);
        } else {
            return info.rpt.cfg.ipv6_link.toStringBare(false);
        }
    }

    public void setName(String s) {
        info.rpt.cfg.dev_name = s;
    }

    public String getWin32Name() {
        return info.rpt.win32_name;
    }

    public String getAlias() {
        return info.rpt.cfg.dev_alias;
    }

    public long getMaxPossibleBps() {
        return Port.MAX_PORT_RATE;
    }

    /**
     * Only shelf and card are changed; the port number in self keeps its value.
     */
    public void setCardId(int sid, int cid) {
        info.rpt.cfg.self.setShelf(sid);
        info.rpt.cfg.self.setCard(cid);
    }

    public EidPort getSelf() {
        return info.rpt.cfg.self;
    }

    public int getIdNum() {
        return info.rpt.cfg.self.getPort();
    }

    public String getLoggingID() {
        return getSelf().toString() + " " + getName();
    }

    /**
     * Nulls the baseline, the last reading and all four counters, so the next updateStats captures
     * a new baseline. cleared_at restarts the rate window used by sendReport.
     */
    public void clearCounters(boolean send_event) {
        baseline_stats = null;
        last_stats = null;
        rx_pkts = null;
        tx_pkts = null;
        rx_bytes = null;
        tx_bytes = null;

        cleared_at = System.currentTimeMillis();
     }


     /**
      * Nonzero only for Ethernet, 802.1Q VLAN and MACVLAN ports; every other type returns 0.
      */
     int getLLHeaderLen() {
         if (getType() == LF_ETHERNET || getType() ==LF_802_VLAN ||
             getType() == LF_MACVLAN) {
             // Link layer header len
             return 24;
         }
         return 0;
     }

     /**
      * Types not named in either branch, such as radios, loopback or PPP, report no protocol
      * header length.
      */
     public int getProtoHeaderLen() {
         if (getType() == LF_ETHERNET || getType() == LF_MACVLAN ||
                 getType() == LF_REDIR_DEV || getType() == LF_BRIDGE ||
                 getType() == LF_BONDING || getType() == LF_VAP || getType() == LF_VSTA) {
             // srcmac(6) dstmac(6) srcproto(2)
             return 14;
         } else if (getType() == LF_802_VLAN) {
             // 18 for vlan-tagged.
             return 18;
         } else {
             return 0;
         }
     }

    /**
     * Builds and sends the reports in a fixed order. It first computes totals since the baseline,
     * then rates, then merges UI key/values, fixes up wifi mode and antenna data, and finally
     * sends wip followed by info. An exception from the first send propagates, so info is then not
     * sent.
     */
    public void sendReport(int op_id) throws Exception   {

        long now = System.currentTimeMillis();

        // After clearCounters, and until two readings exist, info.stats keeps whatever it last
        // held.
        if ((last_stats != null) && (baseline_stats != null)) {
            info.stats.rx_packets = last_stats.rx_packets - baseline_stats.rx_packets;
            info.stats.rx_bytes = last_stats.rx_bytes - baseline_stats.rx_bytes;
            info.stats.tx_packets = last_stats.tx_packets - baseline_stats.tx_packets;
            info.stats.tx_bytes = last_stats.tx_bytes - baseline_stats.tx_bytes;
        }
        
        // The window is the shorter of time since clear and the bucket period. Example: cleared
        // 2000 ms ago with a longer period gives dur 2000. An extrapolated 500,000 bytes then
        // gives 500,000 * 8000 / 2000 = 2,000,000 bps. Packets use * 1000, giving per-second
        // rates.
        if (rx_pkts != null) {
            long dur = Math.min(now - cleared_at, rx_bytes.getPeriodMs());
            info.bps_rx64 = new Counter64(rx_bytes.getExtrapolatedPeriodTotal(now) * 8000 / dur);
            info.bps_tx64 = new Counter64(tx_bytes.getExtrapolatedPeriodTotal(now) * 8000 / dur);
            info.pps_rx = (int) (rx_pkts.getExtrapolatedPeriodTotal(now) * 1000 / dur);
            info.pps_tx = (int) (tx_pkts.getExtrapolatedPeriodTotal(now) * 1000 / dur);
        }

        if (LANforgeMgr.ui != null) {
            // Reset before the loop so the DHCP-DNS entries rebuild the list on every report
            // instead of appending to the last one.
            info.rpt.cfg.dns_servers = "";  // add to this string as they come back
            Vector<StringKeyVal> kvs = LANforgeMgr.ui.requestPortUpdate(getName());
            for (StringKeyVal kv : kvs) {
                Log.instance().dbg(getName()+": kv: "+kv);
                // The whole switch sits inside this check. For a port without wip, every key is
                // skipped, including the DHCP gateway and DNS ones.
                if (wip != null) {
                    switch (kv.key) {
                    case "MAC": break; // hwaddress we already tracked
                    case "SSID": wip.rpt.essid=kv.val; break;
                    case "BSSID": wip.rpt.setAP(kv.val); break;
                    case "Link speed":
                        // The parsed value is divided by 1000 before it is stored as rxrate.
                        wip.rpt.rxrate = Stdlib.parseLongPRSF(kv.val, 1000*1000, 0, "Mbps") / 1000; break;
                    case "Tx Link speed":
                        // Kept as text, e.g. a value of 866 becomes "866 Mbps".
                        wip.rpt.wifi_rate=kv.val+" Mbps";
                        break;
                    // 6, 5 and 4 map to the AX, AC and N mixes. Any value up to 3, including 0 or
                    // negative numbers, maps to ABG. Values above 6 are only logged and leave the
                    // mode as it was. For radios, the capability block below overwrites this mode.
                    case "Wi-Fi standard": {
                        int val = Stdlib.parseInt(kv.val);
                        if (val == 6) {
                            wip.rpt.mode = WIFI_MODE_ABGNAX;
                        } else if (val == 5) {
                            wip.rpt.mode = WIFI_MODE_ABGNAC;
                        } else if (val == 4) {
                            wip.rpt.mode = WIFI_MODE_ABGN;
                        } else if (val <= 3) {
                            wip.rpt.mode = WIFI_MODE_ABG;
                        } else {
                            Log.instance().dbg("Un-handled wifi mode: "+val);
                        }
                        break;
                    }

                    // Approximate antenna count and bandwidth from the max rx link speed.
                    case "Max Supported Rx Link speed":
                        try {
                            int sp = Stdlib.parseInt(kv.val);
                            if (sp == 1200) {
                                wip.rpt.antenna=4;
                                wip.rpt.cur_bandwidth=2;
                            } else if (sp == 866) {
                                wip.rpt.antenna=4;
                                wip.rpt.cur_bandwidth=2;
                            } else if (sp == 433) {
                                wip.rpt.antenna=1;
                                wip.rpt.cur_bandwidth=2;
                            } else if (sp == 400) {
                                wip.rpt.antenna=4;
                                wip.rpt.cur_bandwidth=1;
                            } else if (sp == 200) {
                                wip.rpt.antenna=1;
                                wip.rpt.cur_bandwidth=1;
                            } else if (sp == 173) {
                                wip.rpt.antenna=4;
                                wip.rpt.cur_bandwidth=0;
                            } else if ((sp == 86) || (sp == 87)) {
                                wip.rpt.antenna=1;
                                wip.rpt.cur_bandwidth=0;
                            } else if (sp == 300) {
                                wip.rpt.antenna=4;
                                wip.rpt.cur_bandwidth=1;
                            } else if (sp == 150) {
                                wip.rpt.antenna=1;
                                wip.rpt.cur_bandwidth=1;
                            } else if (sp == 144) {
                                wip.rpt.antenna=4;
                                wip.rpt.cur_bandwidth=0;
                            } else if (sp == 72) {
                                wip.rpt.antenna=1;
                                wip.rpt.cur_bandwidth=0;
                            } else {
                                Log.instance().wrn("Un-handled max rx link speed, add parsing for this: "+sp);
                            }
                        }catch(Exception ee) {
                            ee.printStackTrace();
                        }
                        break;

                    // The parsed frequency is narrowed to short before it is stored.
                    case "Frequency": wip.rpt.frequency = (short)Stdlib.parseLongPRSF(kv.val, 1000*1000, 9, "MHz"); break;
                    case "Hardware":  info.rpt.driver=kv.val; break;
                    case "RSSI":      wip.signal=kv.val; break;

                    // The gateway integer is byte-swapped before it is stored. The same entry also
                    // marks the port as using DHCP, building bit 31 of cur_flags_l with 1L, and
                    // flags both GW and DHCP as reported.
                    case "DHCP-Gateway": {
                        info.rpt.cfg.gw_rpt = Stdlib.flipByteOrder(Stdlib.parseInt(kv.val));
                        info.rpt.cfg.interesting_flags |= 1 << INTERESTED_IN_GW;
                        info.rpt.cfg.cur_flags_l |= (1L << IF_USE_DHCP);
                        info.rpt.cfg.interesting_flags |= 1 << INTERESTED_IN_DHCP;
                        break;
                    }
                    // A value of "0" adds nothing. A comma goes in only when PhraseBank.is accepts
                    // the list built so far, so DNS1 then DNS2 give "first,second". Each value is
                    // byte-swapped before it is formatted as an address.
                    case "DHCP-DNS1": {
                        if (!kv.val.equals("0")) {
                            if (PhraseBank.is(info.rpt.cfg.dns_servers)) {
                                info.rpt.cfg.dns_servers += ",";
                            }
                            info.rpt.cfg.dns_servers += Stdlib.toStringIp(Stdlib.flipByteOrder(Stdlib.parseInt(kv.val)));
                        }
                        break;
                    }
                    case "DHCP-DNS2": {
                        if (!kv.val.equals("0")) {
                            if (PhraseBank.is(info.rpt.cfg.dns_servers)) {
                                info.rpt.cfg.dns_servers += ",";
                            }
                            info.rpt.cfg.dns_servers += Stdlib.toStringIp(Stdlib.flipByteOrder(Stdlib.parseInt(kv.val)));
                        }
                        break;
                    }
                    }

                }
            }

            // A station copies its antenna estimate onto the port named "wiphy0", and only when
            // that port is found on the card.
            if (getType() == LF_VSTA) {
                Port pp = LANforgeMgr.findCard().findPort("wiphy0");
                if (pp != null) {
                    pp.wip.rpt.antenna=wip.rpt.antenna;
                }
            }

            // for each radio, do a WiFi capabilities update test.
            if (getType() ==  LF_WIFI_RADIO) {
                PlatformInfo pi = LANforgeMgr.platform;
                if (pi != null) {
                    Vector<StringKeyVal> kvs2 = pi.wifi_capabilities;
                    boolean is_ax = false;
                    boolean is_ac = false;
                    boolean is_n  = false;
                    boolean is_legacy = false;
                    boolean is_2g = false;
                    boolean is_5g = false;
                    boolean is_6g = false;
                    for (StringKeyVal kv : kvs2) {
                        Log.instance().dbg("WiFi Capabilities: "+getName()+": kv: "+kv);
                        switch(kv.key) {
                        case "supports_2G": is_2g = kv.val.equals("true"); break;
                        case "supports_5G": is_5g = kv.val.equals("true"); break;
                        case "supports_6G": is_6g = kv.val.equals("true"); break;
                        case "11-AX":       is_ax = kv.val.equals("true"); break;
                        case "11-AC":       is_ac = kv.val.equals("true"); break;
                        case "11-N":        is_n  = kv.val.equals("true"); break;
                        case "LEGACY":      is_legacy = kv.val.equals("true"); break;
                        }
                    }

                    if (is_ax) {
                        if (is_2g && is_5g) {
                            wip.rpt.mode = WIFI_MODE_ABGNAX;
                        } else if (is_2g) {
                            wip.rpt.mode = WIFI_MODE_BGNAX;
                        } else {
                            wip.rpt.mode = WIFI_MODE_ANAX;
                        }
                    } else if (is_ac) {
                        if (is_2g && is_5g) {
                            wip.rpt.mode = WIFI_MODE_ABGNAC;
                        } else if (is_2g) {
                            wip.rpt.mode = WIFI_MODE_BGNAC;
                        } else {
                            wip.rpt.mode = WIFI_MODE_ANAC;
                        }
                    } else if (is_n) {
                        if (is_2g && is_5g) {
                            wip.rpt.mode = WIFI_MODE_ABGN;
                        } else if (is_2g) {
                            wip.rpt.mode = WIFI_MODE_BGN;
                        } else {
                            wip.rpt.mode = WIFI_MODE_AN; // AN (AC)
                        }
                    } else {
                        if (is_2g && is_5g) {
                            wip.rpt.mode = WIFI_MODE_ABG;
                        } else if (is_2g) {
                            wip.rpt.mode = WIFI_MODE_BG;
                        } else {
                            wip.rpt.mode = WIFI_MODE_A;
                        }
                    }

                }
            }



        }

        // The shelf, card and name are stamped into both the report and config parts of wip right
        // before each send, so they follow any setCardId or setName change.
        if (wip != null) {
            wip.rpt.shelf_id = (short)info.rpt.cfg.self.shelf;
            wip.rpt.card_id = (short)info.rpt.cfg.self.card;
            wip.rpt.dev_name_40 = getName();

            wip.cfg.shelf_id = (short)info.rpt.cfg.self.shelf;
            wip.cfg.card_id = (short)info.rpt.cfg.self.card;
            wip.cfg.dev_name_40 = getName();

            LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_WIFI_PORT_INFO_REPORT, wip, op_id, null);
        }


        // The report time is stamped just before info is sent, using the same now that the rate
        // window used.
        info.last_rpt_from_slave = new TimeVal(now);
        LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_PORT_INFO_REPORT, info, op_id, null);
     }



}
