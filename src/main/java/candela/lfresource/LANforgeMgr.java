/*
 * Central static state for the resource process: it holds the protocol connection, the connect
 * loop, the endpoint and shelf managers, and this resource's realm and resource ids. `init` parses
 * the command line, registers shelf 1 with the card for `resource_id`, and fills in that card's
 * info. It then creates the protocol object and starts an `LFMainLoop`, which calls back into
 * `doConnect`. Once connected, `notifyCxEstablished` sends the card info as a hello. Most other
 * methods reach the card through `findCard`, so `init` must run before them, because `shelf_mgr`
 * is null until then. The converters at the end only forward to `PhraseBank`.
 */
package candela.lfresource;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class LANforgeMgr extends BugCatcher {

    /**
     * Failed `lfassert` calls are counted in `assert_counter`; once the count passes this limit,
     * the maximum-reached exception is reported first.
     */
    public static final int max_asserts = 10;
    private static int assert_counter = 0;
    /**
     * 1024 * 1024 = 1048576, the byte count of one mebibyte.
     */
    public static long m = 1024 * 1024;

    /* fixme -- I wonder if these need to be moved into LFRequest? */
    public static final int LF_NAME_LEN = 47;
    public static final int DEV_NAME_LEN = 15;
    public static final int PORT_NAME_LEN = 39; // Some SSIDs can be really long.
    public static final int URL_LEN = 255;

    public static final int CMD_LINE_LEN = 1023;

    public static final int GENERIC_RSLT_LEN = 2047;
    public static final int MY_NAME_MAX = 255;
    public static final int MAX_FE_CUSTOM_PAYLOAD_BYTES = 4096;

    public static final int MAX_CARDS_PER_SHELF = 512;
    public static final int MAX_SHELVES = 2;

    public static final int PEER_CLIENT_MAX = 8;

    public static final int MAX_WP_PER_WANLINK = 128;

    public static final int MAX_MLPPP_DESCRIPTOR_LEN = 31;

    public static final int MAX_CG_PER_PPP_LINK = 16;

    public static final int MAX_PPP_EXTRA_ARGS = 127;
    public static final int MAX_PPP_TTY_TRANSPORT_DEVICE = 63;

    public static final int NO_OF_REAL_PPP_EXIT_CODES = 22;
    /**
     * 22 + 2 = 24.
     */
    public static final int MAX_PPP_EXIT_CODES = NO_OF_REAL_PPP_EXIT_CODES + 2;

    /* Special user with admin privs */
    public static final String ADMIN_USER_NAME = "Admin";

    public static final long DEF_DISPLAY_GRAPH_DURATION_SEC = 60;
    public static final long DEF_DYN_REPORT_DURATION_SEC = 60 * 10;

    public static final int TextAreaSizeLimit = 500000;

    /**
     * The `NAME_RULES_*` values are bit flags meant to be OR-ed together; `NAME_RULES_ENDP` is
     * 1|4|8|16|32 = 61 and `NAME_RULES_ATTEN` is 1|4|8|16 = 29, so both leave bit 2 clear.
     */
    public static final int NAME_RULES_LENGTH = 1;
    public static final int NAME_RULES_WHITESP = 4;
    public static final int NAME_RULES_QUOTES = 8;
    public static final int NAME_RULES_INTEGER = 16;
    public static final int NAME_RULES_NUMLIKE = 32;

    /* For stuff on Check Endpoints Tab */
    public static final int NAME_RULES_ENDP = 1 | 4 | 8 | 16 | 32;

    /* For things like attenuators */
    public static final int NAME_RULES_ATTEN = 1 | 4 | 8 | 16;

    /* Must fit as a positive 32-bit value, even in unsigned hex */
    public static final int NAME_RULES_ALL = 0x7FFFFFFF;

    public static final int MAX_PHYS_CARDS = 6;
    public static final int MAX_PHYS_PORTS_PER_CARD = 6;

    public static boolean using_jnlp = false;

    protected static LFProtocol proto = null;

    protected static LFMainLoop loop = null;

    protected static EndpManager endp_mgr;
    protected static ShelfMgr shelf_mgr;
    protected static Locale fallback_locale;
    protected static ResourceBundle fallback_messages;

    protected static ResourceBundle messages;

    /* Should we separate with a comma, or '.'? */
    public static boolean useCommaFormat = true;

    /* Use this to lock non-atomic updates. */
    public static final Object biglock = new Object();

    /**
     * Holds the literal text "null" rather than a null reference until `--server` sets it through
     * `setLastConnectedTo`.
     */
    protected static String last_conn_to = "null";
    protected static String conn_file = "lfcnfr.txt";
    protected static String dflt_server = null;

    /* If -1, findCard() falls back to shelf 1, card 1. */
    protected static short resource_id = 0;
    protected static short realm_id = 1;

    protected static String mgt_port = null;

    public static AndroidUI ui = null;

    public static PlatformInfo platform = null;

    public static String scan_req_token = null;

    public static void setUI(AndroidUI u) {
        ui = u;
    }

    public static void setPlatformInfo(PlatformInfo pi) {
        platform = pi;
    }

    // Wifi counters are derived by subtracting the mobile counters from the totals.
    public static void setTrafficStats(long now,
                                       long rx_bytes_tot, long rx_pkts_tot, long tx_bytes_tot, long tx_pkts_tot,
                                       long rx_bytes_mobile, long rx_pkts_mobile,
                                       long tx_bytes_mobile, long tx_pkts_mobile
    ) {


        // For example, a `tx_bytes_tot` of 5000 with 1200 mobile bytes gives 3800 wifi bytes for
        // wlan0; the inputs are assumed to be totals that include the mobile share.
        final long wifi_txb = tx_bytes_tot - tx_bytes_mobile;
        final long wifi_rxb = rx_bytes_tot - rx_bytes_mobile;
        final long wifi_txp = tx_pkts_tot - tx_pkts_mobile;
        final long wifi_rxp = rx_pkts_tot - rx_pkts_mobile;

        // Needs `init` to have run, because `findCard` reads `shelf_mgr`.
        Card c = LANforgeMgr.findCard();
        Port p = c.findPort("wlan0");

        if (p != null) {
            p.updateStats(now, wifi_rxb, wifi_rxp, wifi_txb, wifi_txp);
        }

        // Guess either interface is 'the' cellphone data interface.

        p = c.findPort("rmnet0");
        // rmnet0 is tried first and epdg0 only when rmnet0 is absent; if neither port exists, the
        // mobile counters are not recorded anywhere.
        if (p == null) {
            p = c.findPort("epdg0");
        }
        if (p != null) {
            p.updateStats(now, rx_bytes_mobile, rx_pkts_mobile, tx_bytes_mobile, tx_pkts_mobile);
        }


    }


    public static void setScanReqToken(String t) {
        scan_req_token = t;
    }

    /**
     * When no token was set by `setScanReqToken`, a default one is built from the resource id, for
     * example "wifi-scan.1.3.wlan0" for resource 3, and it is kept for later calls.
     */
    public static void notifyScanResults(final Vector<String> scan_results, boolean succeeded) {
        if (LANforgeMgr.scan_req_token == null) {
            LANforgeMgr.scan_req_token = "wifi-scan.1." + LANforgeMgr.getResourceId() + ".wlan0";
        }

        // Sending happens on a new thread, so the caller does not wait on the socket. The vector
        // is read only inside that thread, after this method has returned. The lines are joined
        // with no separator, and nothing is sent while `proto` is null.
        Thread t = new Thread() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder();
                for (String s : scan_results) {
                    sb.append(s);
                }

                if (LANforgeMgr.proto != null) {
                    try {
                        LANforgeMgr.proto.showKeyedMsg(sb.toString(), LANforgeMgr.scan_req_token, 0);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        };
        t.start();

    }

    /**
     * On macOS this is `user.home`/lanforge and on Windows it is `LOCALAPPDATA`/lanforge, and both
     * are created if missing. On other systems it is the home directory itself, which is not
     * created.
     */
    public static File suggestedPath() {
        if (Stdlib.is_mac_os()) {
            File suggested = new File(PhraseBank.cat(System.getProperty("user.home"), File.separator, "lanforge"));
            if (!suggested.exists()) {
                suggested.mkdir();
            }
            return suggested;
        }

        File suggested;
        if (Stdlib.is_windows()) {
            suggested = new File(PhraseBank.cat(System.getenv("LOCALAPPDATA"), File.separator, "lanforge"));
            if (!suggested.exists()) {
                suggested.mkdir();
            }
        } else {
            suggested = new File(System.getProperty("user.home"));
        }
        return suggested;
    }

    /**
     * Managers are dropped before the protocol and loop are stopped; after this, `findCard` and
     * `getEndpMgr` have nothing to work on until `init` runs again.
     */
    public static void destroy() {
        endp_mgr = null;
        shelf_mgr = null;
        if (proto != null) {
            proto.destroy();
            proto = null;
        }
        if (loop != null) {
            loop.destroy();
            loop = null;
        }

    }

    public static void setRealm(int r) {
        // The cast keeps only the low 16 bits, so 70000 becomes 4464.
        realm_id = (short) r;
    }

    public static void setResourceId(int r) {
        resource_id = (short) r;
    }

    public static short getRealmId() {
        return realm_id;
    }

    ////////////////////////////////////////////////////////////////////
    //////////////////////  CONTROL HANDLERS   /////////////////////////
    ////////////////////////////////////////////////////////////////////

    public static int setTestId(Vector<String> args) {
        // Removes the first element from the caller's vector, so `args` must hold at least one
        // element. The next element, if any, becomes the test id, otherwise the empty string. The
        // result is 0 in every path that returns.
        args.remove(0); // remote shelf id
        if (ui != null) {
            if (args.size() > 0) {
                ui.setTestId(args.elementAt(0));
            } else {
                ui.setTestId("");
            }
        }
        return 0;
    }

    public static short getResourceId() {
        return resource_id;
    }

    public static String getString(String key) {
        return PhraseBank.slu(key);
    }

    public static void notifyCxLost() {
        if (ui != null) {
            ui.notifyCxChanged();
        }
    }

    public static void notifyCxEstablished() {

        // Registration sends this card's info as `LF_HELLO`; `proto` must be non-null, which
        // `init` ensures.
        CardInfoPayload cip = LANforgeMgr.findCard().cfg;

        Log.instance().wrn("Registering with LANforge Manager, card_id: " + cip.card_id + " realm: " + cip.realm);
        proto.send(cip, LfCtrlHdr.LF_HELLO);

        // Endpoints held from an earlier connection are discarded, so the new session starts with
        // an empty endpoint manager.
        getEndpMgr().clear();

        if (ui != null) {
            ui.notifyCxChanged();
        }
    }

    public static void setCommaFormat(boolean tf) {
        useCommaFormat = tf;
    }

    public static void doExit(int rv) {
        System.exit(rv);
    }

    public static void lfassert(boolean val, String s) {
        if (!val) {
            // Every failure ends in `lfassert_exception` with a false value, which exits with
            // status 1. The thrown-and-caught `RuntimeException` supplies a stack trace that
            // points at the caller.
            assert_counter++;

            if (assert_counter > max_asserts) {
                lfassert_exception(val, s, new Exception("Maximum lfasserts have occurred."));
            }

            /* Generate exception, so I can see where the assert is coming from.  Will probably
             * cause a crash, but at least it will be very obvious.
             */
            try {
                throw new RuntimeException("Assert failed: " + s);
            } catch (Exception e) {
                lfassert_exception(val, s, e);
            }
        }
    }

    public static void lfassert_exception(boolean val, String s, Exception e) {

        if (!val) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            // The stack trace is printed once to stderr by `printStackTrace` and again inside this
            // message on stdout.
            String msg = "Fatal error, probably due to gui/server version mismatch: " + s + "\n\nStacktrace: " + stacktrace;

            System.out.println(msg);

            doExit(1);
        }
    }

    /**
     * Unlike `lfassert`, there is no counting here; a failure prints the trace and exits with
     * status 6.
     */
    public static void dev_assert(boolean val, String s) {
        if (!val) {
            /*
             * Generate exception, so I can see where the assert is coming from. Will probably cause a crash, but at least
             * it will be very obvious.
             */
            try {
                throw new RuntimeException("Assert failed: " + s);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(6);
            }
        }
    }

    public static void setLastConnectedTo(String s) {
        last_conn_to = s;
    }

    /**
     * Language and country default to en and US unless `--lang` and `--country` override them. The
     * order matters: ids from the options must be set before the card is registered below, and
     * `PhraseBank.init` runs only after ports are detected.
     */
    public static void init(EndpManager e, lfclient_ctxt app, String[] args) {

        String language = "en";
        String country = "US";

        BtbitsIpProtocol.init();

        endp_mgr = e;
        shelf_mgr = new ShelfMgr();

        if (args != null) {
            try {
                // Each option that takes a value advances `j`. A missing value or an unknown
                // option throws out of the loop and is only printed, so later options are ignored
                // while `init` carries on with what was parsed so far.
                for (int j = 0; j < args.length; j++) {
                    if (args[j].equals("-s") || args[j].equals("--server")) {
                        j++;
                        dflt_server = args[j];
                        setLastConnectedTo(dflt_server);
                    } else if (args[j].equals("--lang")) {
                        j++;
                        language = args[j];
                    } else if (PhraseBank.islo(args[j], "-h", "-help", "--help")) {
                        // Printing the help text does not stop parsing or start-up.
                        System.out.println("Usage: lfresource [options]\n"
                                + "  -s, --server HOST[:PORT]  LANforge Manager to connect to (port 4002 by default)\n"
                                + "  --resource N              resource (card) id to register as\n"
                                + "  --realm N                 realm id\n"
                                + "  --mgt_dev DEV             management port; 'lo' also reports loopback\n"
                                + "  --debug N                 log level bit mask (1 err, 2 warn, 4 info, 32 debug, 64 io)\n"
                                + "  --lang LANG, --country CC locale of the messages (en US)\n"
                                + "  -h, --help                this text");
                    } else if (args[j].equals("--country")) {
                        j++;
                        country = args[j];
                    } else if (args[j].equals("--resource")) {
                        j++;
                        resource_id = (short) Stdlib.parseInt(args[j]);
                    } else if (args[j].equals("--realm")) {
                        j++;
                        realm_id = (short) Stdlib.parseInt(args[j]);
                    } else if (args[j].equals("--debug")) {
                        j++;
                        Log.instance().setLevel(Stdlib.parseInt(args[j]));
                    } else if (args[j].equals("--mgt_dev")) {
                        j++;
                        mgt_port = args[j];
                    }// else if
                    else {
                        throw new Exception("Unknown command line option -: " + args[j] + ":-");
                    }
                }// for
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }// if args null

        // The card is registered under shelf 1 with the parsed `resource_id`, so `findCard` below
        // can locate it.
        Shelf shelf = shelf_mgr.findShelf(1, true);
        shelf.findCard(resource_id, true);
        Card c = LANforgeMgr.findCard();

        CardInfoPayload cip = c.cfg;
        cip.shelf_id = 1;
        cip.card_id = resource_id;
        cip.realm = realm_id;

        // ORs in a single bit and leaves any other flag bits as they were.
        cip.flags |= 0x80000;


        String build_version = BuildInfo.getBuildVersion();

        cip.os_pld.version = build_version;
        c.refreshStats();

        c.detectPorts();

        try {
            // A failure loading the message bundle is fatal and exits with status 1.
            PhraseBank.init(language, country);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }

        /* Cleanup any previous connections */
        if (proto != null) {
            proto.destroy();
        }
        // Created pointing at localhost on the default port; `doConnect` later replaces the host
        // and port with `setConnInfo`.
        proto = new LFProtocol("localhost", PhraseBank.LANforge_Port, false);

        // Start the connect thread.
        if (loop != null) {
            loop.destroy();
        }
        // A previous loop is told to stop before the new one starts. The loop only connects when
        // `dflt_server` was given, for example by `--server`.
        loop = new LFMainLoop();
        loop.start();

        Log.instance().dbg("LANforgeResource::init: Initialization complete");
    }

    public static boolean isConnected() {
        if (proto != null) {
            return proto.isConnected();
        } else {
            return false;
        }
    }

    public static void doConnect(String destination_host) {

        try {
            // The destination is split into host and port by `HostPortPair`; a non-numeric port
            // makes `parseInt` fail and takes the same error path.
            HostPortPair hpp = new HostPortPair(destination_host);

            int prt = Stdlib.parseInt(hpp.getPort());
            String srv = hpp.getHost();

            Log.instance().dbg("LANforgeMgr::doConnect, srv: " + srv + " port: " + prt);

            getProto().setConnInfo(srv, prt);
            getProto().initConnection(false);
        } catch (Exception ee) {
            ee.printStackTrace();
            if (ui != null) {
                ui.notifyManagerConnectException(ee);
            }
            // The UI is told first, then the exception goes on to the caller, for example the
            // `LFMainLoop`, which logs it and retries.
            throw ee;
        }
    }

    public static Card findCard() {
        // With -1 the lookup uses card 1 on shelf 1, not a card registered under -1. Every other
        // value is looked up on shelf 1 as given.
        if (resource_id == -1) {
            /*  Use resource 1 on shelf 1, for now */
            return shelf_mgr.findCard(1, 1);
        } else {
            return shelf_mgr.findCard(1, resource_id);
        }
    }

    /**
     * Always false here.
     */
    public static boolean timeToExit() {
        return false;
    }

    public static EndpManager getEndpMgr() {
        return endp_mgr;
    }

    public static ShelfMgr getShelfMgr() {
        return shelf_mgr;
    }

    public static LFProtocol getProto() {
        return proto;
    }


    ////////////////////////////////////////////////////////////////////
    //////////////////  Localized value converters    //////////////////
    ////////////////////////////////////////////////////////////////////
    public static String toStringMsecs(long i) {
        // These converters only forward to `PhraseBank`, so its current locale and number format
        // decide the output.
        return Stdlib.toStringMsecs(i, getNumberFormat());
    }

    public static NumberFormat getNumberFormat() {
        return PhraseBank.getNumberFormat();
    }

    public static NumString toStringNum(int i) {
        return PhraseBank.toStringNum(i);
    }

    public static NumStringD toStringNum(float i) {
        return PhraseBank.toStringNum(i);
    }

    public static NumStringD toStringNum(float i, int precision) {
        return PhraseBank.toStringNum(i, precision);
    }

    public static NumString toStringNum(long i) {
        return PhraseBank.toStringNum(i);
    }

    public static NumStringD toStringNum(double i) {
        return PhraseBank.toStringNum(i);
    }

    public static NumStringD toStringNum(double i, int precision) {
        return PhraseBank.toStringNum(i, precision);
    }

    public static String toString(int i) {
        return PhraseBank.toString(i);
    }

    /**
     * `Counter64` values are widened with `toInt64` and then formatted like any long.
     */
    public static String toString(Counter64 c) {
        return PhraseBank.toString(c.toInt64());
    }

    public static NumString toStringNum(Counter64 c) {
        return PhraseBank.toStringNum(c.toInt64());
    }

    public static String toString(long i) {
        return PhraseBank.toString(i);
    }

    public static String toString(float i) {
        return PhraseBank.toString(i);
    }

    public static String toString(double i) {
        return PhraseBank.toString(i);
    }

    public static String toStringNoComma(double i) {
        return PhraseBank.toStringNoComma(i);
    }


}
