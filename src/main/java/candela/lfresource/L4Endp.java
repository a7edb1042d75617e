/*
 * Models an L4 endpoint that downloads one configured URL over and over and records bytes, URL
 * counts and latencies in time buckets. A config message is decoded into a throwaway instance and
 * queued by handleConfig to the endpoint's single L4EndpTxThread. That thread applies it through
 * doHandleConfig, which copies the fields and starts or stops the test. While the test runs, the
 * same thread calls needsToReadData and doRxPayload repeatedly; each call opens the URL if none is
 * open, then reads at most rcv_buf.length bytes. encode writes the config in the same byte layout
 * decode reads, followed by all counters for a report.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class L4Endp extends BaseEndpoint implements LFCommand {
    /**
     * Config fields below are filled by decode from a fixed-width binary layout and copied from an
     * incoming config in doHandleConfig.
     */
    short proxy_port;
    /**
     * Read and written only to keep the binary layout in step; nothing else in this class uses it.
     */
    short pad16;

    int skb_priority;
    /**
     * Passed as both the connect and the read timeout of every URL connection, including a
     * redirect target.
     */
    int timeout;                /* in ms */
    int dns_cache_timeout;

    /**
     * Target number of URLs per 600 s; doRxPayload turns it into the spacing between URL starts.
     */
    int urls_to_process_per_600_sec;
    int block_size;
    int quiesce_after;

    /**
     * Set through setMaxDesiredTxRate, which also resizes rcv_buf; all four rate getters return
     * this one value.
     */
    Counter64 max_desired_speed;
    
    /**
     * Expected as two whitespace-separated tokens: a direction that must be dl, then the address
     * to fetch, as checked in onStartTest.
     */
    String url;
    String proxy_server;
    String proxy_userpwd;
    String ssl_cert_fname;
    String user_agent;
    String smtp_from;
    String dns_servers;
    short proxy_auth_type;
    short http_auth_type;

    /* 120 buckets of 500ms each */
    public BucketCounter urls_processed;
    public BucketCounter bytes_read;
    public BucketCounter bytes_written;

    /* Short buckets, if available, are used for realtime display. */
    public BucketCounter bytes_read_3s;  /* use 100 buckets @ 30ms */
    public BucketCounter bytes_written_3s; /* use 100 buckets @ 30ms */

    /**
     * One counter per LFCurlErrorE value, indexed by ordinal; init sizes the array from the enum.
     */
    public BucketCounter[] lf_curl_errors;
    public BucketCounter total_curl_errors;

    /**
     * Ordinals index lf_curl_errors and fix the order in which encode writes those counters, so
     * reordering or inserting values changes the report layout.
     */
    public enum LFCurlErrorE {
        LF_CURLE_OK,
        LF_CURLE_UNSUPPORTED_PROTOCOL,  /* 1 */
        LF_CURLE_URL_MALFORMAT,         /* 2 */
        LF_CURLE_COULDNT_RESOLVE_PROXY, /* 3 */
        LF_CURLE_COULDNT_RESOLVE_HOST,  /* 4 */
        LF_CURLE_COULDNT_CONNECT,       /* 5 */
        LF_CURLE_OPERATION_TIMEOUTED,   /* 6 */
        LF_CURLE_NOT_FOUND,             /* 7*/
        LF_CURLE_HTTP_RANGE_ERROR,      /* 8 */
        LF_CURLE_HTTP_POST_ERROR,       /* 9 */
        LF_CURLE_HTTP_PORT_FAILED,      /* 10 */
        LF_CURLE_ACCESS_DENIED,         /* 11 */
        LF_CURLE_FTP_CANT_GET_HOST,     /* 12 */
        LF_CURLE_FTP_COULDNT_STOR_FILE, /* 13 */
        LF_CURLE_FTP_PORT_FAILED,       /* 14 */
        LF_CURLE_WRITE_ERROR,           /* 15 */
        LF_CURLE_READ_ERROR,            /* 16 */
        LF_CURLE_TOO_MANY_REDIRECTS,    /* 17 */
        LF_CURLE_LOGIN_DENIED,          /* 18 */
        LF_CURLE_OTHER_ERROR            /* Must ALWAYS BE LAST, of course. */
    }


    // Latency is recorded in histograms per endpoint; these counters
    // are cleared along with the others in clearCounters().

    protected Distribution first_byte_latency;
    protected Distribution url_complete_latency;
    /**
     * Measured from the URL start until the input stream is available, so it spans connect and
     * response headers as well as name lookup.
     */
    protected Distribution namelookup_latency;

    /**
     * The single worker thread for this endpoint: created by handleConfig, and reset to null by
     * the thread itself when it exits.
     */
    L4EndpTxThread tx_thread = null;

    /**
     * Read buffer; its length caps the bytes per read, is reported as the packet size, and is
     * replaced by setMaxDesiredTxRate.
     */
    byte[] rcv_buf = new byte[8000];
    /**
     * Null means no download is open; doRxPayload opens one on its next call, and onStopTest or
     * any failure resets it.
     */
    URL url_handle = null;
    URLConnection connection;
    /**
     * Stream of the current download, closed when the download ends, fails or the test stops.
     */
    java.io.InputStream input = null;
    /**
     * Start time of the current URL; base for all three latency samples and for spacing the next
     * URL.
     */
    long started_url_at = 0;
    /**
     * Earliest time the next URL may be opened; only consulted while url_handle is null.
     */
    long next_url = 0;
    /**
     * True until the first byte of the current URL arrives, so first_byte_latency gets one sample
     * per URL.
     */
    boolean first_rx = false;

    /**
     * Builds a config carrier from a message payload: the base gets default values, then decode
     * overwrites the fields.
     */
    public L4Endp(byte[] pld) throws Exception {
        super(0, 0, 0, null, DFLT_BUCKET_COUNT, DFLT_BUCKET_MS, EP_L4_GENERIC, 0, 0, null);
        decode(pld);
    }

    /**
     * Decode an L4 endpoint configuration from buf.
     * @param buf
     * @return Number of bytes decoded.
     */
    @Override
    public int decode(byte[] buf) throws Exception {
        // Layout: base config, four shorts, seven ints, a Counter64, then fixed-width strings of
        // 256, 80, 80, 80, 512, 128 and 128 bytes. The count returned is the sum of those widths
        // plus what the base and counter decoders report. max_desired_speed must already exist
        // here; init creates it.
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        int consumed = cfg.base.decode(dos);

        this.proxy_port = dos.readShort();
        consumed += 2;

        this.pad16 = dos.readShort();
        consumed += 2;
        this.http_auth_type = dos.readShort();
        consumed += 2;
        this.proxy_auth_type = dos.readShort();
        consumed += 2;

        this.skb_priority = dos.readInt();
        consumed += 4;
        this.timeout = dos.readInt();
        consumed += 4;
        this.dns_cache_timeout = dos.readInt();
        consumed += 4;
        this.urls_to_process_per_600_sec = dos.readInt();
        consumed += 4;
        this.block_size = dos.readInt();
        consumed += 4;
        // ip_addr is a base-class field, read here between block_size and quiesce_after.
        this.ip_addr = dos.readInt();
        consumed += 4;
        this.quiesce_after = dos.readInt();
        consumed += 4;

        consumed += this.max_desired_speed.decode(dos);

        byte[] tmp = new byte[256];
        dos.readFully(tmp);
        // The String uses the platform default charset, and trim strips leading and trailing
        // characters at or below U+0020, which includes NUL padding.
        this.url = (new String(tmp)).trim();
        consumed += tmp.length;

        byte[] t80 = new byte[80];
        dos.readFully(t80);
        this.proxy_server = (new String(t80)).trim();
        consumed += t80.length;

        dos.readFully(t80);
        this.proxy_userpwd = (new String(t80)).trim();
        consumed += t80.length;

        dos.readFully(t80);
        this.ssl_cert_fname = (new String(t80)).trim();
        consumed += t80.length;

        byte[] t512 = new byte[512];
        dos.readFully(t512);
        this.user_agent = (new String(t512)).trim();
        consumed += t512.length;

        byte[] t128 = new byte[128];
        dos.readFully(t128);
        this.smtp_from = (new String(t128)).trim();
        consumed += t128.length;

        dos.readFully(t128);
        this.dns_servers = (new String(t128)).trim();
        consumed += t128.length;

        return consumed;
    }

    @Override
    public byte[] encode() throws Exception {
        // The initial capacity is only a hint; the stream grows to fit the full report.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bos);

        // One timestamp is shared by every bucket and distribution encoded below, so they all
        // describe the same moment.
        long now = getCurMs();
        dos.write(this.getBase().encode());
        dos.writeShort(this.proxy_port);
        dos.writeShort(this.pad16);

        dos.writeShort(this.http_auth_type);
        dos.writeShort(this.proxy_auth_type);

        dos.writeInt(this.skb_priority);
        dos.writeInt(this.timeout);
        dos.writeInt(this.dns_cache_timeout);
        dos.writeInt(this.urls_to_process_per_600_sec);
        dos.writeInt(this.block_size);
        dos.writeInt(this.ip_addr);
        dos.writeInt(this.quiesce_after);

        this.max_desired_speed.encode(dos);

        // These widths must match those in decode, or the two sides disagree on every later field.
        dos.write(Stdlib.getBytes(this.url, 256));

        dos.write(Stdlib.getBytes(this.proxy_server, 80));
        dos.write(Stdlib.getBytes(this.proxy_userpwd, 80));
        dos.write(Stdlib.getBytes(this.ssl_cert_fname, 80));

        dos.write(Stdlib.getBytes(this.user_agent, 512));
        dos.write(Stdlib.getBytes(this.smtp_from, 128));
        dos.write(Stdlib.getBytes(this.dns_servers, 128));

        // From here on the output is report data that decode does not read back.
        this.rpt_time_on_sender.encode(dos);
        this.last_rpt_from_slave.encode(dos);

        this.urls_processed.encode(dos, now);
        this.bytes_read.encode(dos, now);
        this.bytes_written.encode(dos, now);
        this.bytes_read_3s.encode(dos, now);
        this.bytes_written_3s.encode(dos, now);

        // Error counters go out in ordinal order, one per LFCurlErrorE value.
        for (LFCurlErrorE i : LFCurlErrorE.values()) {
            this.lf_curl_errors[i.ordinal()].encode(dos, now);
        }
        this.total_curl_errors.encode(dos, now);

        this.first_byte_latency.encode32(dos, now);
        this.url_complete_latency.encode32(dos, now);
        this.namelookup_latency.encode32(dos, now);

        this.base_rpt.encode(dos);

        dos.flush();
        return bos.toByteArray();
    }

    @Override
    public int sendUpdate(int op_id)  {
        // While running, the tx thread owns the endpoint, so the request is only flagged here and
        // that thread sends it on its next loop pass; otherwise the report goes out at once.
        // Either way 0 is returned.
        if (isRunning()) {
            req_send_update = true;
            req_send_update_op_id = op_id;
            return 0;
        }
        else {
            return doSendUpdate(op_id);
        }
    }

    public int doSendUpdate(int op_id)  {
        // Sends this endpoint's encoded report; a failure is only printed, and the method still
        // returns 0.
        try {
            LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_L4_ENDP_RPT, this,
                    op_id, null);
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
        return 0;
    }

    public int handleConfig(L4Endp c) {
        // Locking this keeps two concurrent calls from both creating a thread. Configs are applied
        // on the tx thread in arrival order, and a new thread drains its queue before it checks
        // isRunning and exits.
        synchronized (this) {
            if (tx_thread == null) {
                Log.instance().dbg("creating new EndpTxThread in handleConfig");
                tx_thread = new L4EndpTxThread(this);
                tx_thread.queueConfig(c);
                tx_thread.start();
            }
            else {
                tx_thread.queueConfig(c);
            }
        }
        return 0;
    }

    @Override
    void setMinDesiredTxRate(long rate) {
        // There is one rate value, so the minimum setter writes the maximum as well.
        setMaxDesiredTxRate(rate);
    }

    @Override
    void setMaxDesiredTxRate(long rate) {
        this.max_desired_speed.setValue(rate);
        // Buffer size grows with the rate: for example, 250000 falls below 500*1000 and gets 3000
        // bytes, while 2000*1000 or more gets 64000.
        if (rate < 100*1000) {
            this.rcv_buf = new byte[1400];
        }
        else if (rate < 500*1000) {
            this.rcv_buf = new byte[3000];
        }
        else if (rate < 2000*1000) {
            this.rcv_buf = new byte[8000];
        }
        else {
            this.rcv_buf = new byte[64000];
        }
    }

    @Override
    long _getMinDesiredTxRate() {
        return this.max_desired_speed.toInt64();
    }

    @Override
    long _getMaxDesiredTxRate() {
        return this.max_desired_speed.toInt64();
    }

    @Override
    long getMinDesiredTxRate() {
        return this.max_desired_speed.toInt64();
    }

    @Override
    long getMaxDesiredTxRate() {
        return this.max_desired_speed.toInt64();
    }

    @Override
    int getCurPldLen(int i) {
        // The payload length is the read buffer size for any i.
        return rcv_buf.length;
    }
    
    public int doHandleConfig(L4Endp c, StringBuilder err_msg) throws Exception {
        this._getMaxDesiredTxRate();
        this.shouldRestartWhenNonPhantom();
        // Captured before the base config is applied, so a change in running state made by
        // handleBaseConfig is detected below.
        boolean was_running = isRunning();
        long now = getCurMs();
        int retval = 0;
        
        if ((retval = handleBaseConfig(c.cfg.base, err_msg)) < 0) {
            return retval;
        }
        // Only an IPv4 address change counts, and only when an address was already set.
        if ((this._getIPAddr() != c.ip_addr) && (this._getIPAddr() != 0) && (!isIpv6())) {
            // need to close the socket and re-open.
            if (this.isRunning()) {
                if (this.isRunning()) {
                    // The stop happens only when bit 2 of the new flags is set. That bit is then
                    // cleared in c, and was_running is forced false so the final block treats the
                    // test as not running before this config.
                    if ((c.cfg.base.ep_flags_lo & 2) != 0) {
                        stopTest(now, false, true, "ip4-addr changed");
                        c.cfg.base.ep_flags_lo &= ~2;
                        was_running = false;
                    }
                }
            }
        }
        
        this.setIPAddr(c.ip_addr);

        this.proxy_port = c.proxy_port;
        this.skb_priority = c.skb_priority;
        this.timeout = c.timeout;
        this.dns_cache_timeout = c.dns_cache_timeout;
        this.urls_to_process_per_600_sec = c.urls_to_process_per_600_sec;
        this.block_size = c.block_size;
        this.quiesce_after = c.quiesce_after;

        // Only a real rate change resizes rcv_buf and announces a new write rate.
        if (this.max_desired_speed.toInt64() !=  c.max_desired_speed.toInt64()) {
            this.setMaxDesiredTxRate(c.max_desired_speed.toInt64());
            notifyWriteRateChanged(getCurMs());
        }

        this.url = c.url;
        this.proxy_server = c.proxy_server;
        this.proxy_userpwd = c.proxy_userpwd;
        this.ssl_cert_fname = c.ssl_cert_fname;
        this.user_agent = c.user_agent;
        this.smtp_from = c.smtp_from;
        this.dns_servers = c.dns_servers;
        this.proxy_auth_type = c.proxy_auth_type;
        this.http_auth_type = c.http_auth_type;
        // Flags are copied after the address check, because that check may clear bit 2 in c first.
        this.cfg.base.ep_flags_lo = c.cfg.base.ep_flags_lo;
        this.cfg.base.ep_flags_hi = c.cfg.base.ep_flags_hi;

        if (isRunning()) {
            // Starts only when the test became running with this config and bit 0x40000000 is
            // clear; the second startTest argument is true when bit 0x400 is clear. On failure
            // COULD_NOT_START is set and the test is stopped.
            if ((c.cfg.base.ep_flags_lo & 0x40000000) == 0 && !was_running) {
                if ((retval = startTest(now, (c.cfg.base.ep_flags_lo & 0x400) == 0, err_msg, "config", true)) < 0) {
                    this.turn_on(COULD_NOT_START);
                    stopTest(now, true, isRunning(), "couldn't start test");
                    return retval;
                }
                else {
                    this.turn_off(COULD_NOT_START);
                }
            }
        }
        else if (was_running) {
            // The stop counts as user-requested unless bit 0x20000000 is set.
            boolean user_req = (c.cfg.base.ep_flags_lo & 0x20000000) == 0;
            stopTest(now, user_req, was_running, "config");
        }

        return retval;
    }
    
    @Override
    public void clearCounters(boolean send_event) {
        // Clears every counter this class owns, then lets the base class clear its own with
        // send_event.
        urls_processed.clear();
        bytes_read.clear();
        bytes_written.clear();
        bytes_read_3s.clear();
        bytes_written_3s.clear();
        for (int i = 0; i<lf_curl_errors.length; i++) {
            lf_curl_errors[i].clear();
        }
        total_curl_errors.clear();

        first_byte_latency.clear();
        url_complete_latency.clear();
        namelookup_latency.clear();

        super.clearCounters(send_event);
    }
    
    public boolean isTcp4() {
        // Reports TCP over IPv4 only; the other three predicates return false.
        return true;
    }

    public boolean isUdp4() {
        return false;
    }

    public boolean isTcp6() {
        return false;
    }

    public boolean isUdp6() {
        return false;
    }
    
    @Override
    public void init() {
        // Base init runs first; then every counter is built, so they are non-null before encode or
        // clearCounters use them.
        super.init();
        max_desired_speed = new Counter64(0);

        // 120 buckets of 500ms each
        urls_processed = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        bytes_read = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        bytes_written = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);

        // And a few short-term counters
        bytes_read_3s = new BucketCounter(100, 30);
        bytes_written_3s = new BucketCounter(100, 30);

        // Sized from the enum, so encode's ordinal loop finds an entry for each value.
        lf_curl_errors = new BucketCounter[LFCurlErrorE.values().length]; // total for each type of error
        for (int i = 0; i<lf_curl_errors.length; i++) {
            lf_curl_errors[i] = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        }

        total_curl_errors = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);

        first_byte_latency = new Distribution(60, 5000, 5);  /* 60 buckets @5s buckets */
        url_complete_latency = new Distribution(60, 5000, 5);  /* 60 buckets @5s buckets */
        namelookup_latency = new Distribution(60, 5000, 5);  /* 60 buckets @5s buckets */    
    }

    boolean needsToReadData(long now) {
        // Nothing is read while the test is stopped; otherwise timing is left to shouldRxNow.
        if (!isRunning()) {
            // Don't bother trying.
            return false;
        }
        
        if (shouldRxNow(now)) {
            return true;
        }
        return false;
    }

    boolean shouldRxNow(long now) {
        // With a download open, only next_tx gates reads; with none open, the later of next_tx and
        // next_url must pass. Example: next_tx 1000, next_url 5000 and now 3000 give false with no
        // download open and true with one open.
        long next = this.next_tx;
        if (this.url_handle == null) {
            // Means we have not started url yet.
            next = Math.max(next_tx, next_url);
        }
        if (now >= next) {
            return true;
        }
        return false;
    }

    boolean shouldTxNow(long now) {
        // Plain time check against next_tx, without the next_url gate used for reads.
        if (now >= next_tx) {
            return true;
        }
        return false;
    }
    
    long getMaxReadPktSize() {
        return rcv_buf.length;
    }

    @Override
    int _getMinWritePktSize() {
        // Read and write sizes are both the current buffer length.
        return rcv_buf.length;
    }

    @Override
    int _getMaxWritePktSize() {
        return rcv_buf.length;
    }

    @Override
    int onStopTest(String reason) {
        // Close errors are ignored; the stream and url_handle are cleared so a restart opens the
        // URL fresh.
        if (input != null) {
            try {
                input.close();
            } catch (Exception ex) {
            }
            input = null;
        }
        url_handle = null;
        return super.onStopTest(reason);
    }

    @Override
    int onStartTest(StringBuilder err_msg, String dbg) throws Exception {
        // A negative base result is returned unchanged before the URL is checked.
        int rv = super.onStartTest(err_msg, "L4Endp: " + dbg);
        
        if (rv < 0) {
            return rv;
        }
        
        try {
            // The first token must be dl in any letter case, and a second token must exist. A
            // missing token throws NoSuchElementException, which is caught and also yields -22, so
            // a url of just dl, or an empty one, fails.
            StringTokenizer st = new StringTokenizer(url);
            String dir = st.nextToken();
            if (!dir.equalsIgnoreCase("dl")) {
                err_msg.append("ERROR:  Java only supports URL Download at this time.\n");
                return -22;
            }
            st.nextToken();
        }
        catch (Exception ee) {
            err_msg.append("ERROR:  Parsing of URL token failed: " + ee.getMessage() + "\n");
            return -22;
        }
        
        // Announces the write rate once the test is accepted.
        notifyWriteRateChanged(getCurMs());
        return 0;
    }
    
    int doRxPayload(long now, StringBuilder err_msg) {
        int err = 0;
        try {
            if (url_handle == null) {
                // A new download starts here; started_url_at is taken before connecting, so every
                // latency includes connection setup.
                started_url_at = getCurMs();
                
                StringTokenizer st = new StringTokenizer(url);
                st.nextToken();
                // The second token of url is the address; the first was validated in onStartTest.
                url_handle = new URL(st.nextToken());
                // This static call turns on redirect following for every HttpURLConnection in the
                // JVM, not only this one.
                java.net.HttpURLConnection.setFollowRedirects(true);

                URLConnection connection =  url_handle.openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setDefaultUseCaches(false); // TODO:  Consider making configurable
                connection.setUseCaches(false);

                if (connection instanceof java.net.HttpURLConnection) {
                    HttpURLConnection conn = (HttpURLConnection)connection;

                    conn.setInstanceFollowRedirects(true);

                    conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                    if (PhraseBank.is(user_agent)) {
                        conn.addRequestProperty("User-Agent", user_agent);
                    }
                    boolean redirect = false;
                    // normally, 3xx is redirect
                    int status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        // Only 301, 302 and 303 are followed by hand, for one hop. Any other
                        // non-200 status falls through to getInputStream, which throws for 4xx and
                        // 5xx codes and lands in the catch below.
                        if (    status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER
                                ) {
                            redirect = true;
                        }
                    }
                    if (redirect) {
                        // get redirect url from "location" header field
                        String newUrl = conn.getHeaderField("Location");
                        // get the cookie if need, for login
                        String cookies = conn.getHeaderField("Set-Cookie");
                        // open the new connnection again
                        conn.disconnect();
                        // A non-HTTP Location throws ClassCastException here, which the catch
                        // turns into a retry after 1 s.
                        conn = (HttpURLConnection) new URL(newUrl).openConnection();
                        conn.setConnectTimeout(timeout);
                        conn.setReadTimeout(timeout);
                        // Carries the Set-Cookie value of the redirect response back as the Cookie
                        // header.
                        conn.setRequestProperty("Cookie", cookies);
                        conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                        if (PhraseBank.is(user_agent)) {
                            conn.addRequestProperty("User-Agent", user_agent);
                        }
                        connection = conn;
                    }

                }

                input = connection.getInputStream();

                now = getCurMs();
                namelookup_latency.addValue(now - started_url_at, now);
                // first_rx is armed only after the stream opens, so the first-byte sample comes
                // from the first successful read.
                first_rx = true;
            }

            // One read per call, so the caller's loop interleaves reads with config handling and
            // pacing.
            int rv = input.read(rcv_buf, 0, rcv_buf.length);

            now = getCurMs();
            // A -1 end of stream is handled here, and 0 is handled the same way. With 60 URLs per
            // 600 s, urls_per_ms is 0.0001, the interval is 10000 ms, and next_url becomes
            // started_url_at + 10000 unless that time has already passed. With a rate of 0, the
            // interval is infinite and the cast gives Long.MAX_VALUE, so no further URL starts.
            if (rv <= 0) {
                input.close();
                url_handle = null;
                urls_processed.addValue(1, now);
                url_complete_latency.addValue(now - started_url_at, now);

                // Compute how long to wait for next URL
                double urls_per_ms = ((double)urls_to_process_per_600_sec) / (600*1000.0);
                double interval = 1.0 / urls_per_ms;
                next_url = Math.max(now, (long)(started_url_at + interval));
            }
            else {
                // The long and short byte counters get the same sample; rv*8 turns the byte count
                // into bits for tx_bits_bucket.
                bytes_read.addValue(rv, now);
                bytes_read_3s.addValue(rv, now);

                if (first_rx) {
                    first_byte_latency.addValue(now - started_url_at, now);
                    first_rx = false;
                }
                // TODO:  Throttle down the speed if we got too many bytes in the last go-around.
                tx_bits_bucket.removeTokens(rv * 8);
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
            // Drop the failed transfer so the retry opens the URL again.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                }
                input = null;
            }
            url_handle = null;
            // The error is only printed and err stays 0; the caller sees a normal return.
            next_url = getCurMs() + 1000; //Try again in 1 second
        }
        
        return err;
    }
    
}
