package candela.lfresource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Class to hold n ports, with addrs for each.
 */
public class Card {
    /**
     * Each flag constant is a bit position within cfg.flags and is used as (1 << N). For example,
     * IS_JAVA at 26 sets the bit value 0x4000000.
     */
    public static final int IS_PHANTOM = 1; /* Will not need to talk to hardware for these */
    public static final int OP_OVERFLOW = 2; /* to help debug.  Sending mgr too many messages */
    public static final int IS_MGR      = 3; /* Mgr lives in this Card */
    public static final int CTRL_HDR_VALID = 4; /* When card responds to mgr discover request, this will be set. */
    public static final int IS_REMOTE =      5; /* If this card resides on a remote host */
    public static final int RPT_POLLING_MODE = 6; /* If info is sent over TCP socket, set this to keep LFC from spamming the port kernels.*/
    public static final int IS_WIN32         = 7; /* Set for both local and remote cards */
    public static final int IS_MGR_CONNECTED = 8; /* Set if card is manager, and connected to a GUI client. */
    public static final int IS_64BIT = 9; /* True if E-W is 64 bit.*/
    public static final int SHOULD_BIND_MGT = 10; /* True if it is set in lfmgr.conf, or user requested.*/
    public static final int PKTGEN_NEW = 11; /* This is a new type of pkt-gen */
    public static final int VR_IN_PROGRESS = 12; /* Used as a flag for video-rate, iff this is mgr */
    public static final int VR_OO_SYNC = 13; /* Flag for video rate, if out-of-sync is detected. */
    public static final int SUPPORTS_WL_KERNEL_MODE = 14; /* If true, supports WL virtual interfaces */
    public static final int WIFI_CC_MISMATCH  = 15; /* If true, user_conf country code not in AP's beacon, go into passive mode */
    public static final int _UNUSED_ICE_MODE = 16; /* If true, supports arbiarary operations in kernel mode for WiFi ICE. */
    public static final int SELINUX_ENABLED = 17; /* If selinux is enabled on this system. */
    public static final int IS_SOLARIS = 18; /* Special needs for utun selection code */
    public static final int STEAL_CONNECTION   = 19; /* If true, mgr is trying to steal all cards on this processor. */
    public static final int IRQBALANCE_RUNNING = 20; /* If true, irqbalance daemon is running. */
    public static final int MGR_PEER = 21; /* If true, LANforge is running manager_peer code. */
    public static final int CAN_MANAGE_PORTS = 22; /* If true, LANforge CLI can manage ports (Linux, etc) instead of GUI. */
    public static final int C_SUPPORTS_VRF = 23; /* If true, this LANforge CLI supports VRF configuration for WiFi-Radio resources. */
    public static final int C_RFGEN_EXISTS  = 24;
    public static final int IS_MACOS  = 25; /* set if this CLI is running on macOS */
    public static final int IS_JAVA   = 26; /* set if this CLI is Java version (true for all Java CLIs) */
    public static final int IS_ANDROID = 27; /* set if this CLI is running on Android */
    
    /**
     * The array index is the port id. findPort(int) and listAllPortIds both read the slot number
     * as the port number, so slots are never compacted, and a removed port leaves a null hole.
     */
    public Port[] ports = new Port[10]; /* grows by 10 as need be */

    protected EidCard self; /* This card's address.  Includes shelf_id + card_id */

    CardInfoPayload cfg;

    /**
     * The shelf and card are kept both in self and in the 16-bit fields of cfg. The mask keeps the
     * low 16 bits before the narrowing cast.
     */
    public Card(int shelf, int card) {
        self = new EidCard(shelf, card);
        cfg = new CardInfoPayload();
        cfg.shelf_id = (short)(0xFFFF & shelf);
        cfg.card_id = (short)(0xFFFF & card);
    }

    public Card(Shelf shelf, int card) {
        self = new EidCard(shelf.getSelf().getShelf(), card);
        cfg = new CardInfoPayload();
        cfg.shelf_id = (short)(0xFFFF & self.getShelf());
        cfg.card_id = (short)(0xFFFF & self.getCard());
    }

    /**
     * Rewrites the identity in cfg and self, then pushes the new shelf and card ids to every
     * existing port so their ids follow the card. Only the low 8 bits of the shelf id are kept,
     * which matches the shelf/realm packing in CardInfoPayload.encode.
     */
    public void setCardId(int realm, int sid, int cid) {
        cfg.card_id = (short)cid;
        cfg.realm = (short)realm;
        cfg.shelf_id = (short)(0xFF & sid);
        self = new EidCard(cfg.shelf_id, cfg.card_id);
        for (int i = 0; i<ports.length; i++) {
            if (ports[i] != null) {
                ports[i].setCardId(sid, cid);
            }
        }
    }

    public EidCard getSelf() {
        return self;
    }
    
    /**
     * Refreshes cfg before each report. Platform fields are filled only when platform info is
     * available. The Java and port-management bits are set on every call, and they are never
     * cleared here.
     */
    public void refreshStats() {
        PlatformInfo pi = LANforgeMgr.platform;
        if (LANforgeMgr.ui != null) {
            // Might as well re-grab it.
            pi = LANforgeMgr.ui.requestPlatformUpdate();
        }
        if (pi != null) {
            cfg.hw_pld.version = pi.manufacturer + " " + pi.model + " r" + pi.release + " sdk: " + pi.version_sdk_number;
            cfg.hw_pld.mem = (int)(pi.system_tot_mem_kb);
            cfg.hw_pld.cpu = pi.processor;
            cfg.hw_pld.cpu_count = pi.cores;
            cfg.hw_pld.mhz = pi.mhz;
            
            // Load is scaled by 100 so a fractional load fits an int; for example, 1.25 becomes
            // 125.
            cfg.os_pld.load = (int)(pi.load * 100); /* TODO:  include code for load avgs */
            cfg.os_pld.free_mem = (int)(pi.system_avail_mem_kb);
            cfg.os_pld.machine_name = pi.host;
            cfg.user_name = pi.wecan_user_name;
            // This bit is set only when platform info exists, and nothing here clears it.
            cfg.flags |= (1 << IS_ANDROID);
        }
        cfg.flags |= (1 << CAN_MANAGE_PORTS);
        cfg.flags |= (1 << IS_JAVA);
        LFProtocol p = LANforgeMgr.getProto();
        // This looks at local control socket.
        if (p != null && p.isConnected()) {
            // 0x100 equals 1 << IS_MGR_CONNECTED. It follows the control socket state on every
            // refresh and is cleared again once the socket is no longer connected.
            cfg.flags |= 0x100;
        }
        else {
            cfg.flags &= ~0x100;
        }
    }

    public void clearCounters() {
        
    }

    /**
     * Stats are refreshed first so the hello payload carries the current flags and load. The
     * method always returns 0; a failed send surfaces as an exception.
     */
    public int sendUpdate(int op_id) throws Exception {
        refreshStats();
        LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_HELLO, cfg, op_id, null);
        return 0;
    }

    public Port[] getPortsConst() {
        return ports;
    }

    public Port findPortByAlias(String alias) {
        throw new RuntimeException("TODO");
    }

    /**
     * Find port, or create it if not exists.
     * @param port_id
     * @return
     */
    public Port findPort(int port_id, boolean can_create) {
        // port_id must already be within ports.length, because this method never grows the array.
        // An empty slot is filled with a new port carrying this card's ids.
        if (ports[port_id] == null) {
            ports[port_id] = new Port(cfg.shelf_id, cfg.card_id, port_id);
        }
        return ports[port_id];
    }

    public Port findPort(EidPort port_eid, boolean can_create) {
        throw new RuntimeException("TODO");
    }

    public Port findPort(String name) {
        // A numeric name is taken as a slot index and returns whatever that slot holds, which may
        // be null. A non-numeric name is matched against name, then alias, then Win32 name, all
        // case-insensitively, and the lowest slot with any match wins.
        if (Stdlib.isInteger(name)) {
            int pi = Stdlib.parseInt(name);
            if (pi < ports.length) {
                return ports[pi];
            }
            else {
                return null;
            }
        } else {
            for (int i = 0; i<ports.length; i++) {
                if (ports[i] != null) {
                    if (ports[i].getName().equalsIgnoreCase(name)) {
                        return ports[i];
                    }
                    if ((ports[i].getAlias()).equalsIgnoreCase(name)) {
                        return ports[i];
                    }
                    if ((ports[i].getWin32Name()).equalsIgnoreCase(name)) {
                        return ports[i];
                    }
                }
            }
        }
        return null;
    }

    public void destruct() {
        // After this call the card holds no ports or config, so any further method call hits null
        // fields.
        ports = null;
        self = null;
        cfg = null;
    }

    /**
     * Clear counters on one (or all) ports.
     * @param port Port name, or 'all'.
     * @param na Not used.
     */
    public void clearPortCounters(String port, String na) {
        // "all" clears every present port. Any other name is looked up, and if it is unknown
        // nothing happens.
        if (port.equalsIgnoreCase("all")) {
            for (int i = 0; i<ports.length; i++) {
                if (ports[i] != null) {
                    ports[i].clearCounters(false);
                }
            }
        }
        else {
            Port p = findPort(port);
            if (p != null) {
                p.clearCounters(false);
            }
        }
    }

    public void notifyLostConnection() {
        throw new RuntimeException("TODO");
    }

    public int getPortCount() {
        throw new RuntimeException("TODO");
    }

    /**
     * Returns 0 when the report is sent and -22 when a named port is not found. "all" always
     * returns 0, even when no ports exist.
     */
    public int listPort(String port, String flags, int op_id) throws Exception {
        if ("all".equalsIgnoreCase(port)) {
            for (int i = 0; i < ports.length; i++) {
                if (ports[i] != null) {
                    ports[i].sendReport(op_id);
                }
            }
            return 0;
        } else {
            Port p = findPort(port);
            if (p != null) {
                p.sendReport(op_id);
                return 0;
            }
        }
        return -22;
    }

    public int rmVlan(Vector<String> args) {
        // Only phantom ports, which were no longer detected, can be removed. Nulling the slot
        // frees that port id for reuse. The port listing is resent in every case, and an unknown
        // port still returns 0.
        Port p = findPort(args.elementAt(0));
        int rv = 0;
        if (p != null) {
            if (p.isPhantom()) {
                Log.instance().dbg("Removing phantom port: " + p.getLoggingID());
                ports[p.getIdNum()] = null;
            }
            else {
                Log.instance().dbg("Cannot remove non-phantom port: " + p.getLoggingID());
                rv = -22;
            }
        } else {
            Log.instance().dbg("rmVlan, could not find port: " + args.elementAt(0));
        }

        try {
            listAllPortIds(0, false);
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        return rv;
    }

    public int setWifiExtra(Vector<String> args) {
        // Only checks that the port exists: returns -19 if it does not and 0 otherwise.
        Port p = findPort(args.elementAt(0));
        int rv = 0;
        if (p == null) {
            Log.instance().dbg("rmVlan, could not find port: " + args.elementAt(0));
            rv = -19;
        }
        return rv;
    }

    
    
    /**
     * Add a WiFi-Station.
     * @param args
     *  - [1] vsta name (like wlan100)
     *  - [2] bitfield flags
     *  - [3] SSID
     *  - [5] key/passphrase, optionally hex encoded with 0x prefix
     * @return
     * @throws Exception 
     */
    public int addVsta(Vector<String> args) throws Exception {
        // Returns -93 when no UI is attached and -19 when the port is unknown. A key with a 0x
        // prefix is hex-decoded, and the literal "[BLANK]" means an empty key.
        Port p = findPort(args.elementAt(1));
        int rv = 0;
        if (LANforgeMgr.ui == null) {
            return -93;
        }
        if (p != null) {
            // Load up arguments
            long flags = Stdlib.parseLong(args.elementAt(2));
            String ssid = args.elementAt(3);
            String key_hex = args.elementAt(5);
            String key = key_hex;
            if (key_hex.startsWith("0x")) {
                key = Stdlib.makeString(Stdlib.getBinaryFromHexString(key_hex.substring(2, key_hex.length())), false);
            }
            else if (key.equals("[BLANK]")) {
                key = "";
            }
            String crypt = "";

            // The crypt list is built from flag bits (0x10 psk, 0x400 psk2, 0x10000000000 sae) and
            // joined with pipes. For example, flags 0x410 give "psk|psk2", and no bits set gives
            // "open".
            if ((flags & 0x10L) != 0) {
                crypt += "psk|";
            }
            if ((flags & 0x400L) != 0) {
                crypt += "psk2|";
            }
            if ((flags & 0x10000000000L) != 0) {
                crypt += "sae|";
            }

            if (crypt.equals("")) {
                crypt = "open";
            }
            else {
                // Drops the trailing pipe left by the last appended mode.
                crypt = crypt.substring(0, crypt.length() - 1);
            }
            Vector<StringKeyVal> crv = LANforgeMgr.ui.configureWifi(p.getName(), ssid, crypt, key);
            System.out.println("ConfigureWifi crv: " + Stdlib.toString(crv));
        }
        else {
            Log.instance().dbg("addVsta, could not find port: " + args.elementAt(1));
            rv = -19;
        }
        return rv;
    }

    public int scanWifi(Vector<String> args) throws Exception {
        // Returns -93 without a UI and -19 for an unknown port. The token from args[1] is stored
        // before the scan is requested.
        Port p = findPort(args.elementAt(0));
        int rv = 0;
        if (LANforgeMgr.ui == null) {
            return -93;
        }
        if (p != null) {
           LANforgeMgr.setScanReqToken(args.elementAt(1));
           LANforgeMgr.ui.requestScan();
        }
        else {
            Log.instance().dbg("scanWifi, could not find port: " + args.elementAt(0));
            rv = -19;
        }
        return rv;
    }

    public int setResource(Vector<String> args) {
        // Accepts the settings without applying them and always returns 0.
        return 0;
    }

    /**
     * Use this to help detect which ports exist and which do not.
     * Calls listAllPortIds if new ports were added.
     */
    public void detectPorts() {
        boolean send_eids = false;
        int wlans_sofar = 0;
        int rmnet_sofar = 0;
        int ccmni_sofar = 0;
        int epdg_sofar = 0;

        // Mark and sweep: every known port is marked first, and each interface seen clears its
        // port's mark. Anything still marked after the scan becomes phantom.
        for (int i = 0; i < ports.length; i++) {
            if (ports[i] != null) {
                ports[i].setMarked(true);
            }
        }

        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface netint : Collections.list(nets)) {
                if (netint.isLoopback() && (!PhraseBank.is(LANforgeMgr.mgt_port) || (!"lo".equals(LANforgeMgr.mgt_port)))) {
                    // Lie and pretend localhost is not up unless user requested it.
                    continue;
                }
                List<InterfaceAddress> addrs = netint.getInterfaceAddresses();

                String pname = netint.getName();
                // Cellular interfaces without addresses are skipped entirely, so they take no slot
                // and clear no mark.
                if (pname.startsWith("rmnet") || pname.startsWith("epdg") || pname.startsWith("ccmni")) {
                    if (addrs.size() == 0) {
                        continue;
                    }
                }
                // Cellular names are renumbered by order of appearance in this scan. For example,
                // rmnet_data3 followed by rmnet7 become rmnet0 and rmnet1, so each name depends on
                // enumeration order.
                if (pname.startsWith("rmnet")) {
                    pname = "rmnet" + rmnet_sofar;
                    rmnet_sofar++;
                }
                if (pname.startsWith("ccmni")) {
                    pname = "ccmni" + ccmni_sofar;
                    ccmni_sofar++;
                }
                if (pname.startsWith("epdg")) {
                    pname = "epdg" + epdg_sofar;
                    epdg_sofar++;
                }
                
                Port pp = null;
                Port p = findPort(pname);
                // start_idx 1 keeps slot 0 for the management port whenever one is configured.
                int start_idx = 0; // set nonzero if you want the first port to be left alone for other stuff (like mgt)
                if (PhraseBank.is(LANforgeMgr.mgt_port)) {
                   start_idx = 1;
                }
                // Only names not already known take a slot; existing ports are updated in place.
                if (p == null) {
                    // Always ignore dummy and ifb devices; the others only when they have no IP address.
                    if (pname.startsWith("dummy") || pname.startsWith("ifb") || ((pname.startsWith("ip_vti")
                            || pname.startsWith("wifi-aware")
                        || pname.startsWith("ip6") || pname.startsWith("bond") || pname.startsWith("swlan")
                        || pname.startsWith("sit") || pname.startsWith("p2p") || pname.startsWith("dummy")
                        || pname.startsWith("ccmni") || pname.startsWith("rmnet") || pname.startsWith("epdg")
                        || pname.startsWith("p2p") || pname.startsWith("tunl") || pname.startsWith("seth")
                        || pname.startsWith("vowifi")
                        ) && addrs.size() == 0)) {
                        continue;
                    }

                    
                    // The management port is matched on its raw interface name and always placed
                    // in slot 0.
                    if (PhraseBank.is(LANforgeMgr.mgt_port) && (LANforgeMgr.mgt_port.equals(netint.getName()))) {
                        p = new Port(self.getShelf(), self.getCard(), 0); // put the mgt port in first slot
                        ports[0] = p;
                        send_eids = true;
                    }
                    else {
                        for (int i = start_idx; i < ports.length; i++) {
                            if (ports[i] == null) {
                                p = new Port(self.getShelf(), self.getCard(), i);
                                ports[i] = p;
                                send_eids = true;
                                break;
                            }
                        }
                    }
                    // No free slot was found from start_idx. The array grows by 10 and the port
                    // takes the first new slot; for example, a full 10-slot array becomes 20 with
                    // the port at index 10.
                    if (p == null) {
                        // Array is full, need to grow it.
                        Port[] ports_tmp = ports;
                        ports = new Port[ports_tmp.length + 10]; // grow by 10
                        for (int z = 0; z<ports_tmp.length; z++) {
                            ports[z] = ports_tmp[z];
                        }
                        int i = ports_tmp.length;
                        p = new Port(self.getShelf(), self.getCard(), i);
                        ports[i] = p;
                        send_eids = true;
                    }
                }

                // Admin and link state both come from isUp(). Clearing the mark keeps this port
                // out of the phantom sweep, and the renamed pname is stored as its name.
                p.setMacAddressRpt(netint.getHardwareAddress());
                p.setMtuRpt(netint.getMTU());
                p.setAdminUpRpt(netint.isUp());
                p.setLinkUpRpt(netint.isUp());
                p.setMarked(false);
                p.setName(pname);

                // Every wlan port becomes a station whose parent is one shared wiphy0 radio port.
                // That radio is created once, using the same slot search and growth as above.
                if (p.getName().startsWith("wlan")) {
                    /* Create a phantom WiFi Radio for each new wlanX device */
                    p.setType(Port.LF_VSTA);
                    p.setParentDevName("wiphy0"); // TODO: Use real parent name in future expansion.
                    pp = findPort("wiphy0");
                    if (pp == null) {
                        for (int i = start_idx; i < ports.length; i++) {
                            if (ports[i] == null) {
                                pp = new Port(self.getShelf(), self.getCard(), i);
                                ports[i] = pp;
                                send_eids = true;
                                break;
                            }
                        }
                        if (pp == null) {
                            // Array is full, need to grow it.
                            Port[] ports_tmp = ports;
                            ports = new Port[ports_tmp.length + 10]; // grow by 10
                            for (int z = 0; z<ports_tmp.length; z++) {
                                ports[z] = ports_tmp[z];
                            }
                            int i = ports_tmp.length;
                            pp = new Port(self.getShelf(), self.getCard(), i);
                            ports[i] = pp;
                            send_eids = true;
                        }
                    }
                    pp.setType(Port.LF_WIFI_RADIO);
                    pp.setName("wiphy0");
                    pp.setMarked(false); // Must come last.
                }

                boolean found4 = false;
                boolean found6_link = false;
                boolean found6_global = false;
                // IPv4 link-local addresses are skipped. Any other address is recorded, and the
                // found flags decide which families are cleared afterwards. Every non-IPv4 address
                // is cast to Inet6Address.
                for (InterfaceAddress addr : addrs) {
                    Log.instance().dbg("Port: " + p.getDevName() +  ": InterfaceAddress: " + addr);
                    InetAddress ia = addr.getAddress();
                    if (ia instanceof Inet4Address) {
                        if (ia.isLinkLocalAddress()) {
                            // Ignore 169.254 link-local addresses.
                            Log.instance().dbg("Skipping link-local IPv4 address: " + addr);
                            continue;
                        }
                        p.setIpRpt(addr);
                        found4 = true;
                    }
                    else {
                        Inet6Address ia6 = (Inet6Address)(ia);
                        p.setIpRpt(addr);

                        if (ia6.isAnyLocalAddress() || ia6.isLinkLocalAddress()) {
                            found6_link = true;
                        } else {
                            found6_global = true;
                        }
                    }
                }

                // Addresses of a family not seen in this pass are cleared so they do not linger on
                // the port.
                if (!found4) {
                    p.clearIp4();
                }
                if (!found6_link) {
                    p.clearIp6Link();
                }
                if (!found6_global) {
                    p.clearIp6Global();
                }

            }
        }
        catch (Exception e) {
            // An exception ends the scan early. Ports not yet visited stay marked and turn phantom
            // below.
            e.printStackTrace();
        }

        // Ports that were not detected become phantom.
        for (int i = 0; i < ports.length; i++) {
            if ((ports[i] != null) && ports[i].isMarked()) {
                ports[i].setPhantom(true);
            }
        }
        // The listing is sent only when a slot was newly filled.
        if (send_eids) {
            // Players changed since last check, send full EID list.
            try {
                listAllPortIds(0, false);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
        }
    }

    

    /**
     * Send the port EID listing for all ports.
     * @param op_id
     * @param was_demand True if user asked for this, otherwise asynch update.
     * @return
     * @throws Exception
     */
    int listAllPortIds(int op_id, boolean was_demand) throws Exception {
        // Batch up all present EID and send to clients
        if (LANforgeMgr.getProto() == null) {
            return -22;
        }
        // Payload layout: shelf short, card short, int count, then one short slot index per
        // present port. For example, ports in slots 0 and 3 give 2+2+4+2+2 = 12 bytes. The count
        // pass and the write pass must see the same slots.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeShort(getSelf().getShelf());
        dos.writeShort(getSelf().getCard());
        int count = 0;
        for (int i = 0; i < ports.length; i++) {
            Port p = ports[i];
            if (p != null) {
                count++;
            }
        }
        dos.writeInt(count);
        for (int i = 0; i < ports.length; i++) {
            Port p = ports[i];
            if (p != null) {
                dos.writeShort(i);
            }
        }
        dos.flush();
        byte[] pld = bos.toByteArray();
        ProtoCmdCallback cb = new ProtoCmdCallback("port-eid-listing", null, true);
        LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_PORT_LISTING, pld, pld.length, op_id, cb);
        return 0;
    }

}
