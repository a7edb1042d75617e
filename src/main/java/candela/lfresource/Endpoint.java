/*
 * Keeps the live state and statistics of one traffic endpoint: its configuration, its receive and
 * transmit counters, latency and jitter figures, and its source-port selection. Receive and
 * transmit paths feed packet and byte counts into bumpRxCounters and bumpTxCounters, which update
 * several windowed BucketCounters and derive link-layer totals through doCalcLL. Latency samples
 * go through avgNewLatency32 or avgNewLatency64 into doAvgNewLatency64, which maintains the
 * distribution, the smoothed jitter, the power-of-two histogram and the min/max. handleConfig
 * passes each new configuration to the EndpTxThread, and doHandleConfig then applies it field by
 * field, stopping or starting the test when addresses, ports or run flags change. encode
 * serializes the configuration and every counter in one fixed order under the object lock, for the
 * report that sendUpdate or doSendUpdate sends.
 */
package candela.lfresource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;

public class Endpoint extends BaseEndpoint implements LFCommand {
    /**
     * Role values stored in cfg.role; doHandleConfig accepts only values strictly between EPR_NONE
     * and EPR_LAST, so 1 to 3.
     */
    public static final int EPR_NONE = 0;
    public static final int EPR_PEER = 1;
    public static final int EPR_CONNECT = 2;
    public static final int EPR_ACCEPT = 3;
    public static final int EPR_LAST = 4;

    /**
     * Created elsewhere; onStopTest destructs it and sets it to null, so code reading it must
     * allow null.
     */
    SocketManager socket_mgr;
    /**
     * Starts null; nothing in this class assigns it.
     */
    InetSocketAddress dest_addr = null;

    /**
     * Created by handleConfig under the object lock when there is no live thread, and reused while
     * it stays alive.
     */
    EndpTxThread tx_thread = null;
    // Used to compute Out-of-order and duplicates.
    FixedHistory seq_history = new FixedHistory(10);// A small number of sequences that we have received recently.
    /**
     * Reset to 0 by onStopTest, so each run starts numbering from zero.
     */
    long next_seq_num;  // sequence number we are transmitting next
    /**
     * Set to -1 by onStartTest, meaning that no sequence number has been seen in this run.
     */
    long last_rx_seq_num;
    /**
     * Not read or written by any method in this class.
     */
    int dumb_tx_failure_counter;

    public BucketCounter rx_pkts;
    public BucketCounter rx_pkts_ll;
    public BucketCounter tx_pkts;
    public BucketCounter tx_pkts_ll;
    public BucketCounter rx_pkts_3s;
    public BucketCounter tx_pkts_3s;
    public BucketCounter tx_failed_pkts;
    public BucketCounter tx_failed_bytes;
    public BucketCounter rx_bytes;
    public BucketCounter rx_bytes_ll;
    public BucketCounter rx_bytes_3s;
    public BucketCounter tx_bytes_3s;
    public BucketCounter rx_dropped_pkts_3s;
    public BucketCounter rx_dropped_pkts_1m;
    public BucketCounter rx_dup_pkts;
    public BucketCounter rx_ooo_pkts;
    public BucketCounter rx_wrong_dev;
    public BucketCounter rx_crc_failed;
    public BucketCounter rx_bit_errors;
    public BucketCounter tx_bad_crc_pkts;
    public BucketCounter connections_established;
    public BucketCounter tcp_retransmits_3s;
    public BucketCounter conn_timeouts_5m;
    /**
     * Fed by recordNewDrop with the size of each drop event, sampled at the time of the drop.
     */
    protected Distribution drop_count_5m;
    protected Distribution rx_silence_5m; // Used to keep track of largest gaps in receiving packets.

    protected Distribution rt_latency_5m;
    protected Distribution latency_5m;
    /**
     * Added to for every received packet in bumpRxCounters and used as the divisor in
     * getLtAvgLatency; cleared together with the latency sums.
     */
    protected long pkts_rcvd_since_clear_lat;
    protected long files_played;
    /**
     * Previous latency sample; doAvgNewLatency64 takes the absolute difference from it to get each
     * jitter sample.
     */
    protected long last_rx_lat; // used to compute jitter
    /**
     * Sum of every latency sample since the last clearLatencies; getLtAvgLatency divides it by the
     * received-packet count.
     */
    protected long total_lat;   // for computing long-term avg
    /**
     * Histogram of 32 buckets where bucket i counts samples no larger than 2 to the power i,
     * filled by doAvgNewLatency64.
     */
    protected long[] latency_bkts;
    protected int min_latency;
    protected int max_latency;
    /**
     * Exponentially smoothed jitter, updated with weight 1/16 per sample.
     */
    float running_jitter = 0;
    protected int max_ip_port;
    /**
     * -1 until the first bumpRxCounters call after a start, then the milliseconds from start_tv to
     * that call.
     */
    protected int first_rx_pkt_ms; // filled in on receive of first RX pkt
    /**
     * Counts transmitted packets toward cfg.pkts_to_send; reset at start and each time that limit
     * is reached.
     */
    long tx_pkts_since_open;



    // Last-used IP address and port, these are the actual current ip+port.
    protected int cur_active_conn;
    /**
     * Scratch buffer of 2048 bytes, allocated in init.
     */
    protected byte[] payload_bytes;
    /**
     * Source port chosen most recently by getNextIPPort; it persists between calls so the linear
     * mode can step from it.
     */
    int cur_ip_port;
    /**
     * Set by getNextIP to the address returned by getIP.
     */
    int cur_ip_addr;
    /**
     * These three are only reported by encode and tcp_snd_cwnd_rpt is zeroed by clearCounters;
     * this class never assigns the two buffer sizes.
     */
    int tcp_snd_cwnd_rpt = 0;
    int rpt_sndbuf_size = 0;
    int rpt_rcvbuf_size = 0;
    protected int jitter_avg;
    /**
     * Cleared at init and onStartTest; nothing else in this class sets it.
     */
    boolean rcvd_since_start = false;

    public Endpoint(int shelf_id, int card_id, int port_id, String endp_name, int my_ip_port,
                    int bucket_cnt, int ms_per_bucket, int type,
                    int force_session_id, long my_flags, String pname) {
        // The constructor only forwards to BaseEndpoint; counters and buffers do not exist until
        // init runs.
        super(shelf_id, card_id, port_id, endp_name, bucket_cnt, ms_per_bucket, type, force_session_id, my_flags, pname);
    }


    @Override
    public void init() {
        // Runs the base init first so the base fields exist before the counters are built; every
        // counter and distribution is then replaced with a fresh, empty object.
        super.init();
        payload_bytes = new byte[2048];
        rx_pkts = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_pkts_ll = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        tx_pkts = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        tx_pkts_ll = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        // The 3-second counters use 100 buckets of 30 ms; the other windowed counters use the base
        // class defaults.
        tx_pkts_3s = new BucketCounter(100, 30);
        rx_pkts_3s = new BucketCounter(100, 30);
        tx_failed_pkts = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        tx_failed_bytes = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_bytes = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_bytes_ll = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_bytes_3s = new BucketCounter(100, 30);
        tx_bytes_3s = new BucketCounter(100, 30);
        tx_bytes = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        tx_bytes_ll = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        tx_bad_crc_pkts = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_dropped_pkts_3s = new BucketCounter(100, 30);
        // 100 buckets of 600 ms each, matching the 1m in its name.
        rx_dropped_pkts_1m = new BucketCounter(100, 600);
        rx_dup_pkts = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_ooo_pkts = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_wrong_dev = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_crc_failed = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
        rx_bit_errors = new BucketCounter(100, 30);
        connections_established = new BucketCounter(100, 300);
        tcp_retransmits_3s = new BucketCounter(100, 30);
        conn_timeouts_5m = new BucketCounter(100, 300);
        drop_count_5m = new Distribution(60, 5000, 1);
        rx_silence_5m = new Distribution(60, 5000, 1);
        rt_latency_5m = new Distribution(60, 5000, 1);
        latency_5m = new Distribution(60, 5000, 1);
        pkts_rcvd_since_clear_lat = 0;
        files_played = 0;
        total_lat = 0;
        // A new array is already zeroed in Java; the loop below zeroes it again.
        latency_bkts = new long[32];
        for (int i = 0; i < latency_bkts.length; i++) {
            latency_bkts[i] = 0;
        }
        min_latency = 0;
        max_latency = 0;
        cur_active_conn = 0;
        // -1 is the marker that bumpRxCounters checks for to detect the first receive.
        first_rx_pkt_ms = -1;
        rcvd_since_start = false;
    }



    void avgNewLatency32(long now, int tx_time) {
        // Compare only the low 32 bits of both timestamps.
        long msk = 0xFFFFFFFFL;
        // Masking both values keeps only the low 32 bits, so a sender that puts a 32-bit timestamp
        // into the packet can be compared with the local 64-bit clock.
        long n = now & msk;
        long t = tx_time & msk;

        // Example: low bits of now = 5 and tx_time = -2 (0xFFFFFFFE) give n - t = -4294967289, and
        // the int cast yields 7, the true elapsed time across the wrap.
        long d = (int) (n - t); // signed 32-bit difference, across a wrap

        doAvgNewLatency64(now, d);

    }


    void avgNewRtLatency(long now, long d) {
        // Only a sample of exactly -1 becomes 0; any other negative value, and any positive value,
        // is stored unchanged.
        if (d < 0L) {
            if (d >= -1L) {
                d = 0L;
            }
        }
        rt_latency_5m.addValue(d, now);
    }

    void recordNewDrop(long now, int amt) {
        // One drop event updates both drop-rate windows and the distribution of drop sizes, each
        // with the same amount and timestamp.
        rx_dropped_pkts_3s.addValue(amt, now);
        rx_dropped_pkts_1m.addValue(amt, now);
        drop_count_5m.addValue(amt, now);
    }

    void handleReceivedBytes(byte[] rslt) {
    }

    void recordNewOoo(long now, int amt) {
        rx_ooo_pkts.addValue(amt, now);
    }

    void recordNewDup(long now, int amt) {
        rx_dup_pkts.addValue(amt, now);
    }

    /**
     * @param now     Time as seen at this machine (measured with same timer we started
     *                our timestamp with).
     * @param tx_time This is the time when the transmitter sent the corresponding packet.
     */
    void avgNewLatency64(long now, long tx_time) {
        // Both times must come from the same clock; a sender clock ahead of the receiver gives a
        // negative d, which is stored as is.
        long d = now - tx_time;
        doAvgNewLatency64(now, d);
    }

    void doAvgNewLatency64(long now, long d) {
        // Each sample goes into the distribution, the running total, the jitter, the histogram and
        // the min/max, in that order, so all of them cover the same samples.
        latency_5m.addValue(d, now);

        total_lat += d;
        float jit;
        // Jitter is the absolute change from the previous sample, whichever direction it went.
        if (d > last_rx_lat) {
            jit = d - last_rx_lat;
        } else {
            jit = last_rx_lat - d;
        }
        // Example: running_jitter 16, previous sample 8 and new sample 40 give a jitter sample of
        // 32, and 16*15/16 + 32/16 = 17.
        running_jitter = (running_jitter * (15.0f / 16.0f)) + (jit * (1.0f / 16.0f));
        // Must come after the jitter step, which needs the old value.
        last_rx_lat = d;

        // The first bucket whose limit 1 << i is at least d takes the sample, so d = 5 passes
        // limits 1, 2 and 4 and lands in bucket 3 (limit 8); d of 0 or less lands in bucket 0, and
        // a value above every limit is counted nowhere.
        for (int i = 0; i < latency_bkts.length; i++) {
            if (d <= (1 << i)) {
                latency_bkts[i] += 1;
                break;
            }
        }

        // clearLatencies sets min to Integer.MAX_VALUE and max to Integer.MIN_VALUE, so the first
        // sample after a clear sets both; samples are narrowed to int here.
        if (d < min_latency) {
            min_latency = (int) d;
        }
        if (d > max_latency) {
            max_latency = (int) d;
        }
    }

    void bumpRxCounters(int pkts, int length, long now) {
        // A call with zero packets and zero bytes still updates the counters below but leaves
        // last_rx alone, so it cannot shorten the silence gap.
        if ((pkts != 0) || (length != 0)) {  // Only real traffic updates last_rx
            // The gap is skipped until the first receive has been recorded, so the time from start
            // to the first packet never counts as silence.
            if (first_rx_pkt_ms != -1) {
                // A clock that has gone backwards would give a negative gap, so such a gap is not
                // recorded.
                if (now >= last_rx) {
                    rx_silence_5m.addValue(now - last_rx, now);
                }
            }

            last_rx = now;
        }

        pkts_rcvd_since_clear_lat += pkts;

        rx_pkts.addValue(pkts, now);
        rx_pkts_3s.addValue(pkts, now);
        rx_bytes.addValue(length, now);
        rx_bytes_3s.addValue(length, now);
        // This check comes after the gap check, so the call that records the first receive does
        // not also record a gap.
        if (first_rx_pkt_ms == -1) {
            first_rx_pkt_ms = (int) (now - start_tv);
        }

        // The same packet and byte counts are converted to link-layer figures and added to the _ll
        // counters.
        doCalcLL(pkts, length, now, rx_pkts_ll, rx_bytes_ll);
    }

    void bumpTxCounters(int pkts, int length, long now) throws Exception {
        bumpTxCounters(pkts, length, now, false);
    }

    /**
     * @param r Rate in pps Layer-3 only.
     */
    void setCfgTxPpsLL(long r) {
        // The average write size stands for the payload of each write; the three cases below
        // convert packets per second to bits per second in different ways.
        int pld_sz = (getMinWritePktSize() + getMaxWritePktSize()) / 2;
        int mss = getMss();
        long tx_rate_bps;
        if (usesTcpPorts()) { // TCP
            // TCP segments are counted as full MSS-sized segments.
            tx_rate_bps = r * mss * 8;
        } else if (pld_sz <= mss) {
            // UDP, no fragmentation
            tx_rate_bps = r * pld_sz * 8;
        } else {
            // UDP Fragged, adjust for padding some
            int pkts_per_write = pld_sz / mss;
            // Starts as if every fragment were full-sized; the step below removes the part of the
            // last fragment that each write does not fill.
            tx_rate_bps = r * mss * 8;  // no pad yet
            if (pkts_per_write * mss < pld_sz) {
                // There is padding involved
                pkts_per_write++;
                // Example: pld_sz 4000 and mss 1480 give 3 fragments, 440 unused bytes and 1000
                // writes at r = 3000, so 3000*1480*8 - 440*8*1000 = 32,000,000 bps, which is
                // exactly 1000 writes of 4000 bytes.
                long pad_space = mss - (pld_sz % mss);
                long writes_per_sec = (r / pkts_per_write);
                tx_rate_bps -= pad_space * 8 * writes_per_sec;
            }
        }
        // The same figure is passed as both the minimum and the maximum rate.
        setWriteRate(tx_rate_bps, tx_rate_bps, null);
    }

    /**
     * Rough inverse of setCfgTxPpsLL: divides the bit rate by the bits of each packet, for example
     * 1,600,000 bps with an average write of 200 bytes gives 1000 pps.
     */
    long convertToPpsLL(long rate_bps) {
        int pld_sz = (getMinWritePktSize() + getMaxWritePktSize()) / 2;
        int mss = getMss();
        if (usesTcpPorts()) { // TCP
            return rate_bps / (mss * 8);  //rate / (pkt-sz) == packets-per-second
        } else if (pld_sz <= mss) {
            // UDP, no fragmentation
            return rate_bps / (pld_sz * 8);
        } else {
            // UDP Fragged, adjust for padding some
            int pkts_per_write = pld_sz / mss;
            // For fragmented writes the base count assumes full-MSS fragments, and the padding
            // case adds the term below.
            long rv = rate_bps / (mss * 8);  //rate / (pkt-sz), no pad yet
            if (pkts_per_write * mss < pld_sz) {
                // There is padding involved
                long writes_per_sec = (rate_bps / (pld_sz * 8 * 1000));
                rv += writes_per_sec;
            }
            return rv;
        }
    }

    // Convert data from above to Layer-1 data
    void doCalcLL(int pkts, int length, long now, BucketCounter bc_pkts, BucketCounter bc_bytes) {
        int mss = getMss();
        // A 14-byte link header is used when there is no port; otherwise the port supplies the
        // header length.
        int port_header_sz = 14; // default link-layer header size
        int per_pkt_len = length;
        if (pkts > 1) {
            // A multi-packet report is spread evenly over its packets before the fragment count is
            // worked out.
            per_pkt_len = length / pkts; // in case of TCP port, it may only send one packet with more contents than MSS.  The packet gets split up...so account for it as longer MSS
        }

        if (port != null) {
            port_header_sz = port.getProtoHeaderLen();
        }

        int ll_pkts = pkts;
        // Account for possible fragmentation of large writes
        if (per_pkt_len > mss) {
            // Figure out number of segments and account for that.

            ll_pkts = per_pkt_len / mss;
            // Rounds up to count a last, partial fragment.
            if ((ll_pkts * mss) < per_pkt_len) {
                ll_pkts++;  // total fragments
            }
            if (pkts > 1) {
                // Aggregated segments..so multiply out.
                ll_pkts *= pkts;
            }
        }

        // Example: 2 packets totaling 6000 bytes with mss 1500 give 2 fragments each, 4 in all;
        // with a zero protocol header and a 14-byte port header the length becomes 4*14 + 6000 =
        // 6056.
        int ll_length = (getProtoHeaderSize() + port_header_sz) * ll_pkts + length;  // total packets include ip/port overhead
        bc_bytes.addValue(ll_length, now);
        bc_pkts.addValue(ll_pkts, now);
    }

    void bumpTxCounters(int pkts, int length, long now, boolean from_slave) throws Exception {
        if ((pkts != 0) || (length != 0)) {  // Only bump timer if there really is traffic
            // As on the receive side, an empty report does not move last_tx.
            last_tx = now;
        }
        tx_pkts_since_open += pkts;

        tx_pkts.addValue(pkts, now);
        tx_pkts_3s.addValue(pkts, now);

        tx_bytes.addValue(length, now);
        tx_bytes_3s.addValue(length, now);

        doCalcLL(pkts, length, now, tx_pkts_ll, tx_bytes_ll);

        // Counts reported from a slave do not consume tokens here.
        if (!from_slave) {
            // Takes the bits just sent out of the token bucket that paces transmission.
            tx_bits_bucket.removeTokens(length * 8);
        }

        // A pkts_to_send of 0 disables this limit; otherwise reaching it ends the current pass.
        if ((cfg.pkts_to_send != 0) && (tx_pkts_since_open >= cfg.pkts_to_send)) {
            // The count is zeroed before reconnecting so the next pass counts from zero.
            tx_pkts_since_open = 0;
            // In loop-replay mode the socket is failed and a new connection made, and next_tx =
            // now lets the next write go out at once; otherwise the test is quiesced.
            if (shouldReplayInLoop()) {
                StringBuilder err_msg = null; //TODO add error msgs
                onSocketFailure(now, false, "Pkts-to-send duration expired.");
                establishConnection(now, err_msg, "bumpTxCounters");
                next_tx = now; // so we try to send right away
            } else {
                quiesceTest("pkts_to_send amount reached.");
            }
        }
    }


    @Override
    public int handleConfig(EndpointConfig c) {
        // The lock makes the check-then-create step atomic, so two concurrent configs cannot start
        // two transmit threads.
        synchronized (this) {
            Log.instance().dbg("\nhandleConfig, cur-seq-no: " + getCfgSeqNo() + " new seqno: " + c.base.seq_no
                    + " running: " + isRunning() + " c.isRunning: " + ((c.base.ep_flags_lo & 2) != 0));

            if ((tx_thread != null) && tx_thread.isAlive()) {
                // A live thread gets the config on its queue; the method does not wait for it to
                // be applied and always returns 0.
                tx_thread.queueConfig(c);
            } else {
                // Let the Tx thread do this work, as it may block.
                // However keep in mind we can get config updates while in the middle
                // of this config.

                Log.instance().dbg("creating new EndpTxThread in handleConfig");

                tx_thread = new EndpTxThread(this);
                // The config is queued before start so the new thread finds it waiting when it
                // begins.
                tx_thread.queueConfig(c);

                tx_thread.start();
            }// else
        }// sync
        return 0;
    }


    public int doHandleConfig(EndpointConfig c, StringBuilder err_msg) throws Exception {
        // The old rates and TTL are captured before any field changes so the later comparisons can
        // tell whether they changed.
        long old_max_rate = _getMaxDesiredTxRate();
        long old_min_rate = _getMinDesiredTxRate();
        short old_ttl = (short) cfg.ttl;
        shouldRestartWhenNonPhantom();
        boolean was_running = isRunning();
        long now = getCurMs();


        int retval = 0;

        Log.instance().dbg("doHandleConfig, cur-seq-no: " + getCfgSeqNo() + " new seqno: " + c.base.seq_no
                + " running: " + isRunning() + " c.isRunning: " + ((c.base.ep_flags_lo & 2) != 0));

        // The base settings are applied first; a negative result aborts before any
        // endpoint-specific field is touched.
        if ((retval = handleBaseConfig(c.base, err_msg)) < 0) {
            return retval;
        }


        // The pattern is reapplied when it changes, or always when it is CUSTOM so the custom
        // bytes are refreshed, but never while a capture file is being sent.
        if (((c.pattern != pattern) || (c.pattern == CUSTOM)) && !is_set(TRANSMIT_PCAP_FILE)) {
            setPattern(c.pattern + "", c.payload_bytes, c.payload_bytes_len);
            if (c.pattern == CUSTOM) {
                // With a custom pattern the min and max sizes of the incoming config are both
                // replaced by the size the pattern produced.
                c.min_pkt_size = getMinWritePktSize(); // the header and the custom bytes
                c.max_pkt_size = getMinWritePktSize();
            }
        }

        setMinDesiredTxRate(c.min_desired_tx_rate);
        setMaxDesiredTxRate(c.max_desired_tx_rate);

        setMinWritePktSize(c.min_pkt_size, false);
        // The minimum size is set before the maximum, and the peer maximum is stored between them.
        cfg.peer_max_pkt_size = c.peer_max_pkt_size;
        setMaxWritePktSize(c.max_pkt_size, false);

        if ((old_min_rate != _getMinDesiredTxRate()) || (old_max_rate != _getMaxDesiredTxRate())) {
            notifyWriteRateChanged(now);
        }

        Stdlib.memcpy(cfg.dst_mac, c.dst_mac, 6); //TODO check for b-cast mac

        // Bit 0x40 gates copying the MAC here and the IPv6 source address below.
        if ((c.base.ep_flags_lo & 0x40) != 0) {
            Stdlib.memcpy(cfg.mac_addr, c.mac_addr, 6);
        }

        // IPv4 Addresses
        if ((_getIPAddr() != c.ip_addr) && (_getIPAddr() != 0) && !isIpv6() && isRunning()) {
            if (isRunning()) { // Count IP-changed as a stop
                if ((c.base.ep_flags_lo & 2) != 0) {
                    stopTest(now, false, true, "ip4-addr changed");
                    c.base.ep_flags_lo &= ~2;
                    was_running = false;
                }
            }
        }
        setIPAddr(c.ip_addr);

        // IPv6 Addresses
        if ((c.base.ep_flags_lo & 0x40) != 0) {
            cfg.ip6_addr = c.ip6_addr;
        }


        if (isIpv6()) {
            // A null address on either side is treated as an empty string so the comparison works
            // with missing values.
            String o = getDestIP6();
            if (o == null) {
                o = "";
            }

            String n = c.dst_ip6;
            if (n == null) {
                n = "";
            }

            if (!o.equals(n) && isRunning()) {
                if (isRunning()) {
                    if ((c.base.ep_flags_lo & 2) != 0) {
                        // IP changed and running, disallow
                        stopTest(now, false, true, "ip6-dst changed");
                        c.base.ep_flags_lo &= ~2;
                        was_running = false;
                    }
                }
            }
        }
        // The destination is stored whether or not the test was stopped above.
        setDestIP6(c.dst_ip6);


        boolean should_set = true;

        // The max port is always taken, while the min port may need to stop the test first.
        cfg.max_ip_port = c.max_ip_port;

        // When the min port changes while both the endpoint and the new config are running, it is
        // stored here and should_set stops a second assignment below.
        if ((cfg.min_ip_port != c.min_ip_port) && isRunning()) {
            if ((c.base.ep_flags_lo & 2) != 0) {
                boolean was_rnd = hasIPPortRange();
                cfg.min_ip_port = c.min_ip_port;
                should_set = false;

                // Only an endpoint that had no port range is affected: a TCP connect role just
                // drops its socket, and any other role is stopped as with an address change.
                if (!was_rnd) {
                    // Min port changed on a fixed-port endpoint while running.
                    if (isL3Tcp() && (getRole() == EPR_CONNECT)) {
                        onSocketFailure(now, false, "Min IP Port Changed.");
                    } else {
                        stopTest(now, false, true, "MIN IP Port changed");
                        c.base.ep_flags_lo &= ~2;
                        was_running = false;
                    }
                }
            }
        }

        if (should_set) {
            cfg.min_ip_port = c.min_ip_port;
        }

        // The destination port changes only when it is the same, when the endpoint is not running,
        // or when the new config is not running; so a running endpoint keeps its current
        // destination port.
        if ((cfg.dst_ip_port == c.dst_ip_port) || !isRunning() || ((c.base.ep_flags_lo & 2) == 0)) {
            cfg.dst_ip_port = c.dst_ip_port;
        }


        setDestIP(c.dst_ip);

        cfg.ttl = c.ttl;
        if (old_ttl != cfg.ttl) {
            notifyTtlChanged();  // may also need to do set-sock-opt...
        }

        cfg.min_connection_duration_timer_ms = c.min_connection_duration_timer_ms;
        cfg.max_connection_duration_timer_ms = c.max_connection_duration_timer_ms;
        cfg.min_reconn_pause_ms = c.min_reconn_pause_ms;
        cfg.max_reconn_pause_ms = c.max_reconn_pause_ms;
        cfg.conn_timeout_ms = c.conn_timeout_ms;

        // An MSS change is stored and then applied at once.
        if (cfg.tcp_mss != c.tcp_mss) {
            setTcpMssCfg(c.tcp_mss);
            checkApplyTcpMss(now);
        }
        cfg.pkts_to_send = c.pkts_to_send;
        // A true result from setMultiConn stops the test; this class's own setMultiConn always
        // returns false.
        if (setMultiConn(c.multi_conn, err_msg)) {
            stopTest(now, false, true, "multi-conn enabled/disabled");
            c.base.ep_flags_lo &= ~2;
            was_running = false;
        }

        if ((cfg.sndbuf_size != c.sndbuf_size) || (cfg.rcvbuf_size != c.rcvbuf_size)) {
            cfg.sndbuf_size = c.sndbuf_size;
            cfg.rcvbuf_size = c.rcvbuf_size;
            notifySndRcvBufsizeChanged();
        }

        // The flags are copied only after the checks above, so any run bit they cleared is the one
        // stored.
        cfg.base.ep_flags_lo = c.base.ep_flags_lo;
        cfg.base.ep_flags_hi = c.base.ep_flags_hi;

        // Role values 0 and 4 or more are ignored and the previous role is kept.
        if ((c.role > 0) && (c.role < 4)) { // valid role, use it
            cfg.role = c.role;
        }

        // Grows the send buffer to fit the new maximum write size.
        ensureSendBufCapacity(getMaxWritePktSize(), true, "config");

        if (isRunning()) {
            // Bit 0x40000000 keeps a newly running endpoint from starting here; bit 0x400 clear is
            // what the startTest call's boolean gets.
            if (((c.base.ep_flags_lo & 0x40000000) == 0) && !was_running) {
                if ((retval = startTest(now, (c.base.ep_flags_lo & 0x400) == 0, err_msg, "config", true)) < 0) {
                    // Couldn't start test, mark stopped so user can try again.
                    turn_on(COULD_NOT_START);
                    // On a failed start the endpoint is marked COULD_NOT_START and stopped, so the
                    // user can send the config again.
                    stopTest(now, true, isRunning(), "couldn't start test");
                    return retval;
                }
                turn_off(COULD_NOT_START);
            }
        } else {
            if (was_running) {
                // Bit 0x20000000 marks a stop not asked for by the user; when clear the stop
                // counts as a user request.
                boolean user_req = ((c.base.ep_flags_lo & 0x20000000) == 0);
                stopTest(now, user_req, was_running, "config");
            }
        }

        // Skb prio can be set while it is running.
        cfg.skb_priority = c.skb_priority;

        return retval;
    }

    @Override
    public int sendUpdate(int op_id) {
        // While running, the request is only recorded with its op id for a later send; a stopped
        // endpoint reports at once.
        if (isRunning()) {
            req_send_update = true;
            req_send_update_op_id = op_id;
            return 0;
        }
        return doSendUpdate(op_id);
    }


    public int doSendUpdate(int op_id) {
        try {
            // Builds and sends the report with this endpoint as the payload; any exception is
            // printed and 0 is still returned.
            LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_ENDP_RPT, this, op_id, null);
            if (!isCustom() && (pattern == CUSTOM)) {
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return 0;
    }



    @Override
    public synchronized byte[] encode() throws Exception {

        // The stream is flushed before the bytes are copied out so nothing buffered is lost.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        DataOutputStream dos = new DataOutputStream(bos);

        encode(dos);
        dos.flush();
        return bos.toByteArray();
    }

    public synchronized void encode(DataOutputStream dos) throws Exception {
        // The fields are written in a fixed order and width that the reader of the message must
        // match, so any change here changes the message layout.
        dos.write(Stdlib.getBytes(cfg.base.name, 48));
        dos.write(cfg.dst_mac);
        dos.writeShort(cfg.base.shelf_id);
        dos.writeShort(cfg.base.card_id);
        dos.writeShort(cfg.base.port_id);
        dos.writeShort(cfg.base.endp_id);
        dos.writeShort(cfg.base.endp_type); // endp-type
        dos.writeShort(cfg.pattern); // type of pattern to generate
        dos.writeShort(cfg.min_ip_port);
        dos.writeInt(cfg.ip_addr);
        dos.write(cfg.mac_addr);
        dos.writeShort(cfg.base.tos_cfg);
        dos.writeInt(cfg.skb_priority);
        dos.writeInt(cfg.base.ep_flags_lo);
        dos.writeInt(cfg.base.ep_flags_hi);

        // Packet sizes and rates are written twice; the message layout
        // carries both copies.
        dos.writeInt(cfg.min_pkt_size);
        dos.writeInt(cfg.max_pkt_size);
        new Counter64(cfg.min_desired_tx_rate).encode(dos);
        new Counter64(cfg.max_desired_tx_rate).encode(dos);

        dos.writeInt(cfg.min_pkt_size);
        dos.writeInt(cfg.max_pkt_size);
        new Counter64(cfg.min_desired_tx_rate).encode(dos);
        new Counter64(cfg.max_desired_tx_rate).encode(dos);

        dos.writeInt(cfg.dst_ip);
        dos.writeShort(cfg.dst_ip_port);
        dos.writeShort(cfg.role);
        dos.writeByte(cfg.ttl); // ttl
        dos.writeByte(cfg.pad);
        dos.writeShort(cfg.base.quiesce);
        // The MSS is written twice in a row.
        dos.writeShort(cfg.tcp_mss);
        dos.writeShort(cfg.tcp_mss);
        dos.writeInt(cfg.send_bad_crc_per_million);
        dos.writeInt(cfg.sndbuf_size);
        dos.writeInt(cfg.rcvbuf_size);
        dos.writeInt(rpt_sndbuf_size);
        dos.writeInt(rpt_rcvbuf_size);
        dos.writeInt(tcp_snd_cwnd_rpt);
        // The timer and count fields are narrowed to 32-bit ints.
        dos.writeInt((int) cfg.min_connection_duration_timer_ms);
        dos.writeInt((int) cfg.max_connection_duration_timer_ms);
        dos.writeInt((int) cfg.min_reconn_pause_ms);
        dos.writeInt((int) cfg.max_reconn_pause_ms);
        dos.writeInt((int) cfg.conn_timeout_ms);
        dos.writeInt((int) cfg.pkts_to_send);
        dos.writeInt(cfg.multi_conn);
        dos.writeShort(jitter_avg);
        dos.writeShort(cfg.mcast_source_port);
        dos.writeInt(cfg.mcast_source_addr);
        dos.write(Stdlib.getBytes(getPortNameForSaving(), 40));
        dos.write(cfg.file_name);
        dos.write(Stdlib.getBytes(cfg.dst_ip6, 48));
        dos.write(Stdlib.getBytes(cfg.ip6_addr, 48));
        cfg.base.report_timer.encode(dos);
        // Start time, stop time, a zero 64-bit counter and the current time written twice follow
        // the address strings.
        new TimeVal(start_tv).encode(dos);
        new TimeVal(stop_tv).encode(dos);
        new Counter64(0).encode(dos);
        TimeVal now_tv = new TimeVal();
        long now = getCurMs();
        // One timestamp is taken and used for every counter below, so all windows in one report
        // are aligned to the same instant.
        now_tv.setMs(now);
        now_tv.encode(dos);
        now_tv.encode(dos);
        rx_pkts.encode(dos, now);
        rx_pkts_ll.encode(dos, now);
        tx_pkts.encode(dos, now);
        tx_pkts_ll.encode(dos, now);
        rx_pkts_3s.encode(dos, now);
        tx_pkts_3s.encode(dos, now);
        tx_failed_pkts.encode(dos, now);
        tx_failed_bytes.encode(dos, now);
        rx_bytes.encode(dos, now);
        rx_bytes_ll.encode(dos, now);
        rx_bytes_3s.encode(dos, now);
        tx_bytes_3s.encode(dos, now);
        tx_bytes.encode(dos, now);
        tx_bytes_ll.encode(dos, now);
        tx_bad_crc_pkts.encode(dos, now);
        rx_dropped_pkts_3s.encode(dos, now);
        rx_dropped_pkts_1m.encode(dos, now);
        rx_dup_pkts.encode(dos, now);
        rx_ooo_pkts.encode(dos, now);
        rx_wrong_dev.encode(dos, now);
        rx_crc_failed.encode(dos, now);
        rx_bit_errors.encode(dos, now);
        connections_established.encode(dos, now);
        tcp_retransmits_3s.encode(dos, now);
        conn_timeouts_5m.encode(dos, now);
        drop_count_5m.encode16(dos, now);
        rx_silence_5m.encode16(dos, now);

        rt_latency_5m.encode16(dos, now);
        latency_5m.encode16(dos, now);
        // After the counters come the latency totals and the 32 histogram buckets as 64-bit
        // values, then the min and max latency.
        new Counter64(pkts_rcvd_since_clear_lat).encode(dos);
        new Counter64(files_played).encode(dos);
        new Counter64(total_lat).encode(dos);
        for (int i = 0; i < latency_bkts.length; i++) {
            new Counter64(latency_bkts[i]).encode(dos);
        }
        dos.writeInt(min_latency);
        dos.writeInt(max_latency);
        dos.writeShort(cfg.base.seq_no);
        dos.writeShort(cfg.max_ip_port);
        dos.writeInt(cur_active_conn);
        dos.writeInt(first_rx_pkt_ms);
        base_rpt.encode(dos);
    }

    long getMinConnectionDurationTimer() {
        return cfg.min_connection_duration_timer_ms;
    }

    long getMaxConnectionDurationTimer() {
        return cfg.max_connection_duration_timer_ms;
    }

    long getMinReconnPause() {
        return cfg.min_reconn_pause_ms;
    }

    long getMaxReconnPause() {
        return cfg.max_reconn_pause_ms;
    }



    @Override
    public int decode(byte[] buf) throws Exception {
        // This class only produces reports; calling decode throws.
        throw new RuntimeException("Not expecting to be here.");
    }
    boolean setMultiConn(long m, StringBuilder err_msg) {
        return false;
    }

    boolean needsToWriteData(long now) {
        // Data is due only while running and when shouldTxNow agrees.
        return isRunning() && shouldTxNow(now);
    }

    boolean usesTcpPorts() {
        return false;
    }

    boolean usesUdpPorts() {
        return false;
    }

    int getMss() {
        // Falls back to an MTU of 1500 without a port; with the zero header of this class the MSS
        // equals the MTU.
        int mtu = 1500;
        if (port != null) {
            mtu = port.getMtuRpt();
        }
        return mtu - getProtoHeaderSize();
    }

    @Override
    int getProtoHeaderSize() {
        return 0;
    }

    long getTxPkts() {
        return tx_pkts.getTotalSofar();
    }

    long getTxPktsLL() {
        return tx_pkts_ll.getTotalSofar();
    }

    long getRxPkts() {
        return rx_pkts.getTotalSofar();
    }

    long getRxPktsLL() {
        return rx_pkts_ll.getTotalSofar();
    }

    long getDrop1m(long now) {
        return rx_dropped_pkts_1m.getExtrapolatedPeriodTotal(now);
    }

    long getDrop3s(long now) {
        return rx_dropped_pkts_3s.getExtrapolatedPeriodTotal(now);
    }

    long getRxPkts1m(long now) {
        return rx_pkts.getExtrapolatedPeriodTotal(now);
    }

    long getRxPkts3s(long now) {
        return rx_pkts_3s.getExtrapolatedPeriodTotal(now);
    }

    @Override
    long getRxBytes() {
        return rx_bytes.getTotalSofar();
    }

    @Override
    long getRxBytesLL() {
        return rx_bytes_ll.getTotalSofar();
    }

    @Override
    long getTxBytes() {
        return tx_bytes.getTotalSofar();
    }

    @Override
    long getTxBytesLL() {
        return tx_bytes_ll.getTotalSofar();
    }

    @Override
    long getRxDroppedPkts() {
        return rx_dropped_pkts_3s.getTotalSofar();
    }

    @Override
    long getRxDupPkts() {
        return rx_dup_pkts.getTotalSofar();
    }

    @Override
    long getRxOooPkts() {
        return rx_ooo_pkts.getTotalSofar();
    }

    long getRxWrongDevPkts() {
        return rx_wrong_dev.getTotalSofar();
    }

    long getRxCrcFailedPkts() {
        return rx_crc_failed.getTotalSofar();
    }

    long getRxBitErrors() {
        return rx_bit_errors.getTotalSofar();
    }

    long getTcpRtx() {
        return tcp_retransmits_3s.getTotalSofar();
    }

    long getConnTimeouts() {
        return conn_timeouts_5m.getTotalSofar();
    }

    long getCxEstablished() {
        return connections_established.getTotalSofar();
    }

    long getRxErrPkts() {
        // Error packets are the sum of CRC failures and packets that arrived on the wrong device.
        long rv = rx_crc_failed.getTotalSofar();
        rv += rx_wrong_dev.getTotalSofar();
        return rv;
    }

    long getPktDrops() {
        return rx_dropped_pkts_3s.getTotalSofar();
    }

    long getAvgLatency() {
        // The 5-minute distribution average is truncated to whole units.
        return (long) latency_5m.getRunningAverage();
    }

    long getTxPps(long now) { // tx rate in pps
        // Take the minimum of 3s and 'now - start_tv', so the rate gets up
        // to fully ramped as fast as possible
        long tb = tx_pkts_3s.getExtrapolatedPeriodTotal(now);

        // A start time in the future gives a rate of 0 rather than a negative one.
        if (getStartTimer() > now) {
            return 0;
        }

        // The divisor is the shorter of the time since start and the window length, so early in a
        // run the rate is not diluted by time before the start; for example 500 packets counted
        // 1000 ms after start give 500 pps.
        long tm = Math.min(now - getStartTimer(), tx_pkts_3s.getPeriodMs());

        long real_rate = 0;

        if ((tb != 0) && (tm != 0)) {
            // Scales per millisecond up to per second; a zero count or zero time gives 0 without
            // dividing.
            real_rate = (tb * 1000) / tm;
        }
        return real_rate;
    }

    long getRxPps(long now) { // rx rate in pps
        long tb = rx_pkts_3s.getExtrapolatedPeriodTotal(now);

        if (getStartTimer() > now) {
            return 0;
        }

        long tm = Math.min(now - getStartTimer(), rx_pkts_3s.getPeriodMs());

        long real_rate = 0;
        if ((tb != 0) && (tm != 0)) {
            real_rate = (tb * 1000) / tm;
        }
        return real_rate;
    }

    long getRxBps3s(long now) { // rx rate in bps
        long tb = rx_bytes_3s.getExtrapolatedPeriodTotal(now);

        if (getStartTimer() > now) {
            return 0;
        }

        long tm = Math.min(now - getStartTimer(), rx_bytes_3s.getPeriodMs());

        long real_rate = 0;

        if ((tb != 0) && (tm != 0)) {
            // Bytes are multiplied by 8 so the result is in bits per second, using the same
            // shortened time base as the packet rates.
            real_rate = (tb * 1000 * 8) / tm;
        }
        return real_rate;
    }

    long getRxBps1m(long now) { // rx rate in bps
        long tb = rx_bytes.getExtrapolatedPeriodTotal(now);

        if (getStartTimer() > now) {
            return 0;
        }

        long tm = Math.min(now - getStartTimer(), rx_bytes.getPeriodMs());

        long real_rate = 0;

        if ((tb != 0) && (tm != 0)) {
            real_rate = (tb * 1000 * 8) / tm;
        }
        return real_rate;
    }

    long getTxBps3s(long now) { // tx rate in bps
        long tb = tx_bytes_3s.getExtrapolatedPeriodTotal(now);

        if (getStartTimer() > now) {
            return 0;
        }

        long tm = Math.min(now - getStartTimer(), tx_bytes_3s.getPeriodMs());

        long real_rate = 0;

        if ((tb != 0) && (tm != 0)) {
            real_rate = (tb * 1000 * 8) / tm;
        }
        return real_rate;
    }

    long getTxBps1m(long now) { // tx rate in bps
        long tb = tx_bytes.getExtrapolatedPeriodTotal(now);

        if (getStartTimer() > now) {
            return 0;
        }

        long tm = Math.min(now - getStartTimer(), tx_bytes.getPeriodMs());

        long real_rate = 0;

        if ((tb != 0) && (tm != 0)) {
            real_rate = (tb * 1000 * 8) / tm;
        }
        return real_rate;
    }


    long getMaxPossibleBps() {
        if (isUnManaged()) {
            // Unmanaged endpoints, and endpoints without a port, report a 10 Gbps ceiling.
            return 10000000000L; // 10Gbps
        }

        Port p = getPort();
        if (p != null) {
            return p.getMaxPossibleBps();
        }
        return 10000000000L; // 10Gbps
    }


    void flushInitialStartupInfo() {
        sendUpdate(0);
    }

    /**
     * Return true if code should write rx/tx sockopt buf-sizes.
     */
    boolean shouldSetBufSizes() {
        // Only TCP, SCTP and their IPv6 variants with both buffer sizes left at 0 skip setting the
        // socket buffers; every other case sets them.
        if (((getType() == EP_LANFORGE_TCP)
                || (getType() == EP_CUSTOM_TCP)
                || (getType() == EP_LANFORGE_SCTP)
                || (getType() == EP_LANFORGE_SCTP6)
                || (getType() == EP_LANFORGE_TCP6)
        )
                && (cfg.rcvbuf_size == 0)
                && (cfg.sndbuf_size == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Resizes the tx token bucket and recalculates the next tx time.
     */
    @Override
    void notifyPktSizeChanged(long now) {
        // The bucket is sized from the maximum desired rate and the bit length of the largest
        // write plus its endpoint header.
        tx_bits_bucket.optimizeBucketSize(getMaxDesiredTxRate(),
                (getMaxWritePktSize() + getEndpointHeaderSize(getMaxWritePktSize())) * 8);

        // The next send time is recomputed so the new size takes effect on the next write.
        calculateNextTxTime(now, start_mmsg_send_idx);
    }

    @Override
    void notifyWriteRateChanged(long now) {
        super.notifyWriteRateChanged(now);
        // Called after the base class so the next send time is worked out from the updated rate.
        calculateNextTxTime(now, start_mmsg_send_idx);
    }




    /////////////Port hopping code
    long getNextConnPauseMs() {
        // When min is at least max the minimum is used as a fixed value; otherwise a random value
        // is taken from the range.
        if (getMinReconnPause() >= getMaxReconnPause()) {
            return getMinReconnPause();
        }
        return Stdlib.get_random(getMinReconnPause(), getMaxReconnPause());
    }

    long getNextConnDurationMs() {
        if (getMinConnectionDurationTimer() >= getMaxConnectionDurationTimer()) {
            return getMinConnectionDurationTimer();
        }
        return Stdlib.get_random(getMinConnectionDurationTimer(), getMaxConnectionDurationTimer());
    }

    boolean isUsingRandomSrcIPPort() {
        // A true port range or the HI_HAS_IPPORT_RANGE flag both count as random source ports.
        if (getMinIPPort() < getMaxIPPort()) {
            return true;
        }
        if (is_set(HI_HAS_IPPORT_RANGE)) {
            return true;
        }
        return false;
    }

    boolean isUsingRandomSrcIPInfo() {
        // Never true when a proxy is in use.
        if ((!shouldUseProxy()) && isUsingRandomSrcIPPort()) {
            return true;
        }
        return false;
    }

    int getNextIPPort(MutableInt wrapped, String dbg) {
        // Return value 'wrapped' is set to one when we determine that the next value
        // wraps around to the beginning.

        wrapped.set(0);
        // With no range the minimum port is returned and wrapped is always set to 1.
        if (getMinIPPort() >= getMaxIPPort()) {
            wrapped.set(1);
            cur_ip_port = getMinIPPort();
        }
        // Sequential ports if configured, otherwise random.
        else if (shouldUseLinearSrcIPPort()) {
            // In linear mode a port below the range jumps to the minimum, otherwise the port goes
            // up by one; for example min 1000 and max 1002 step 1000, 1001, 1002 and then wrap
            // back to 1000.
            if (cur_ip_port < getMaxIPPort()) {
                if (cur_ip_port < getMinIPPort()) {
                    cur_ip_port = getMinIPPort();
                }// if
                else {
                    cur_ip_port++;
                }// else
            }// if
            else {
                // hit the end of the range, go back to beginning, but first check to see
                // if we need to exit.
                if (shouldQuiesceAfterRange() && !shouldUseLinearSrcIP()) { // only quiesce if IP is also not linear.
                    quiesceTest("IP Port range has completed.");
                }

                cur_ip_port = getMinIPPort();
                wrapped.set(1);
            }
        } else {
            // use a random port from the range
            cur_ip_port = (int) Stdlib.get_random(getMinIPPort(), getMaxIPPort());
        }// else

        System.out.println("getNextIPPort, min: " + getMinIPPort() + " max: " + getMaxIPPort() + " returning: " + cur_ip_port);
        return cur_ip_port;
    }


    boolean shouldRunForever() {
        // pkts-to-send 0 is always considered to be run forever.
        if ((cfg.min_connection_duration_timer_ms == -1) && (cfg.pkts_to_send == 0)) {
            return true;
        }
        return false;
    }


    /**
     * @return true if using a range, false otherwise.
     */
    boolean isReallyUsingSrcIPRange() {
        return false;
    }

    /**
     * Returns the endpoint's IP address and records it as the current IP.
     */
    int getNextIP(String dbg) {
        if (!shouldUseProxy()) {
        }// if

        // Records whatever getIP returns as the current address.
        cur_ip_addr = getIP();
        return cur_ip_addr;
    }


    @Override
    void clearCounters(boolean send_event) {
        // Every windowed counter, the drop and silence distributions, the latency state and the
        // reported congestion window are cleared before the base counters.
        rx_pkts.clear();
        rx_pkts_ll.clear();
        tx_pkts.clear();
        tx_pkts_ll.clear();
        tx_pkts_3s.clear();
        rx_pkts_3s.clear();
        tx_failed_pkts.clear();
        tx_failed_bytes.clear();
        rx_bytes.clear();
        rx_bytes_ll.clear();
        rx_bytes_3s.clear();
        tx_bytes_3s.clear();
        tx_bytes_ll.clear();
        rx_dropped_pkts_3s.clear();
        rx_dropped_pkts_1m.clear();
        rx_dup_pkts.clear();
        rx_ooo_pkts.clear();
        rx_wrong_dev.clear();
        rx_crc_failed.clear();
        rx_bit_errors.clear();
        connections_established.clear();
        tcp_retransmits_3s.clear();
        conn_timeouts_5m.clear();
        tx_bad_crc_pkts.clear();
        drop_count_5m.clear();
        rx_silence_5m.clear();
        clearLatencies(false);
        clearRxGap(false);
        tcp_snd_cwnd_rpt = 0;
        super.clearCounters(send_event);
    }


    void clearRxGap(boolean should_send_remote) {
        rx_silence_5m.clear();
    }


    void clearLatencies(boolean should_send_remote) {
        getCurMs();
        rt_latency_5m.clear();
        latency_5m.clear();
        pkts_rcvd_since_clear_lat = 0;
        total_lat = 0;
        for (int i = 0; i < latency_bkts.length; i++) {
            latency_bkts[i] = 0;
        }
        // Extreme start values let the first sample after a clear set both min and max.
        min_latency = Integer.MAX_VALUE;
        max_latency = Integer.MIN_VALUE;
        last_rx_lat = 0;
        running_jitter = 0;
    }

    long getLtAvgLatency() {
        if (pkts_rcvd_since_clear_lat != 0) {
            // Example: a latency total of 500 over 50 received packets gives 10; with no packets
            // it returns 0 instead of dividing by zero.
            return (total_lat / pkts_rcvd_since_clear_lat);
        }
        return 0;
    }

    byte[] getMac() {
        if (isUnManaged()) {
            // Unmanaged endpoints use the configured MAC; otherwise the port's reported MAC, or
            // Port.NULL_MAC without a port.
            return cfg.mac_addr;
        }

        Port p = getPort();

        if (p != null) {
            return p.getMacRpt();
        }
        return Port.NULL_MAC;
    }

    /**
     * Only use for IPv4 endpoints.
     */
    @Override
    int getIP() {
        // A non-zero configured address always wins; an unmanaged endpoint returns its configured
        // value even when it is 0.
        if (isUnManaged() || (_getIPAddr() != 0)) {
            // If unmanaged, user could have explicitly set this to 0.0.0.0.
            return _getIPAddr();
        }
        Port p = getPort();
        if (p != null) {
            return p.getPriIPRpt();
        }
        return 0;
    }

    /**
     * IPv6 address for this port.
     */
    String getIP6() {
        String rv = null;
        // Returns null when a managed endpoint has no port.
        if (isUnManaged()) {
	    rv = cfg.ip6_addr;
	} else {
	  Port p = getPort();
	  if (p != null) {
	      rv = p.getIP6RptBare();
	  }
	}
        return rv;
    }



    void setIp6Addr(String i) {
        cfg.ip6_addr = i;
    }

    void setDestIP(int i) {
        cfg.dst_ip = i;
    }


    // The following are for multicast only.
    void setMcastSourceIP(int i) {
        cfg.mcast_source_addr = i;
    }

    void setMcastSourcePort(int i) {
        cfg.mcast_source_port = i;
    }

    @Override
    int onStartTest(StringBuilder err_msg, String dbg) throws Exception {
        long now = getCurMs();
        // Every per-run receive and sequence state is reset so counts from the previous run do not
        // carry over.
        rcvd_since_start = false;
        cur_active_conn = 0;
        seq_history.clear();
        last_rx_seq_num = -1;
        last_write_rate_change = now;
        first_rx_pkt_ms = -1;
        tx_pkts_since_open = 0; // Don't start us off with a packet already in the trunk!
        // The token bucket is cleared from the later of the last rate change, just set to now, and
        // the first transmit time.
        tx_bits_bucket.clear(Math.max(last_write_rate_change, first_tx_time));

        // Don't permit big startup burst.  Clear out up to token burst rate, it should not affect cfg_ parameter.
        tx_bits_bucket.optimizeBucketSize(getMinDesiredTxRate(), (getMaxWritePktSize() + getEndpointHeaderSize(getMaxWritePktSize())) * 8);

        // don't do when waiting to start
        if (!isWaitingToStart()) {
            // Each payload is generated up front, unless the endpoint is still waiting to start.
            for (int i = 0; i < getPayloadCount(); i++) {
                generateNextPayload(now, i, true);
            }
        }
        return 0;
    }
    boolean shouldRunHere() {
        return true;
    }

    @Override
    int onStopTest(String reason) {
        // The transmit sequence restarts at 0 and the socket manager is released before the base
        // class stops the test.
        next_seq_num = 0;

        if (socket_mgr != null) {
            socket_mgr.destruct();
            socket_mgr = null;
        }

        return super.onStopTest(reason);
    }


    void bumpCxEstablished(int amt, long now) {
        // Each call counts one connection and raises the active count, whatever amount is passed.
        connections_established.addValue(1, now);
        cur_active_conn++;
    }

    int getCurActiveConn() {
        if (isRunning()) {
            // A running endpoint with no counted connections still reports 1; a stopped one
            // reports 0.
            if (cur_active_conn > 0) {
                return cur_active_conn;
            }
            return 1;
        }
        return 0;
    }


    boolean shouldTxNow(long now) {
        // Sending is due only when the next send time has come, the test is not quiescing, at
        // least one rate is non-zero and the endpoint is managed.
        return (now >= next_tx) && (!shouldQuiesceNow()) && (getMinDesiredTxRate() != 0 || getMaxDesiredTxRate() != 0) && !isUnManaged();
    }


    int getCurIPPort() {
        return cur_ip_port;
    }

    int getDestIPPort() {
        return cfg.dst_ip_port;
    }

    int getMcastSourceIP() {
        return cfg.mcast_source_addr;
    }

    int getMcastSourcePort() {
        return cfg.mcast_source_port;
    }

    /**
     * Only for IPv4, for now.
     */
    int getDestIP() {
        return cfg.dst_ip;
    }

    /**
     * Only for IPv6 endpoints so far.
     */
    String getDestIP6() {
        return cfg.dst_ip6;
    }

    /**
     * IPv6, only so far.
     */
    void setDestIP6(String s) {
        cfg.dst_ip6 = s;
    }

    int getMinIPPort() {
        return cfg.min_ip_port;
    }

    int getMaxIPPort() {
        return cfg.max_ip_port;
    }

    boolean hasIPPortRange() {
        // A range exists only when max is strictly greater than min.
        if (cfg.max_ip_port > cfg.min_ip_port) {
            return true;
        }
        return false;
    }

    int getCurIP() {
        return cur_ip_addr;
    }

    void setMinIPPort(int s) {
        cfg.min_ip_port = s;
    }

    void setMaxIPPort(int s) {
        cfg.max_ip_port = s;
    }



    int onSocketFailure(long now, final boolean was_real_error, String msg) throws Exception {
        return 0;
    }


    int establishConnection(long now, StringBuilder err_msg, String dbg) throws Exception {
        return 0;
    }

    void notifyTtlChanged() {

    }

    void notifySndRcvBufsizeChanged() {
    }

    int getRole() {
        return cfg.role;
    }


    void setRole(int role) {
        cfg.role = (short) role;
    }




}
