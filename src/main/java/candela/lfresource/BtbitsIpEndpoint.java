/*
 * Implements an IP test endpoint that sends and receives packets carrying either a small or a big
 * test header, and turns received headers into traffic statistics. Received data arrives either as
 * a byte stream in an IOBuffer, which may hold several packets or part of one, or as single
 * datagrams. Each packet is checked for header magic and length, counted, optionally CRC-checked,
 * and then used for latency, drop, out-of-order and duplicate tracking against the shared
 * last_rx_seq_num and seq_history. checkConnectionTimer reconnects when there is no connection and
 * ends connections whose per-connect duration, chosen in onSocketConnect, has run out. Static
 * helpers size socket buffers from a bit rate.
 */
package candela.lfresource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Holds the connection timing state shared by checkConnectionTimer, onSocketConnect and the
 * restart paths, plus a scratch buffer used only by the stream receive path.
 */
public class BtbitsIpEndpoint extends Endpoint {

    /**
     * Largest value a 16-bit length can hold; the stream receive path rejects any header whose
     * declared total length exceeds it.
     */
    public static final int MAX_IP_PAYLOAD = 65535;

    // Connection states.
    public static final int CNS_NOT_CONNECTED = 0;
    public static final int CNS_CONNECTED     = 1;
    public static final int CNS_CONNECTING    = 2;
    public static final int CNS_CLOSING       = 3;
    /**
     * One past the highest state value, so it equals the number of states listed above.
     */
    public static final int CNS_LAST          = 4;

    protected String remote_host;
    protected int remote_port;

    boolean is_ipv6;

    /**
     * Reset to a new value by onSocketConnect on every connect; checkConnectionTimer ends the
     * connection once connected_at plus this is reached.
     */
    long cur_conn_duration_ms;
    long connected_at; // ms timestamp of the last successful connect.
    /**
     * -1 means no port has been recorded; checkSrcIPPortChanged treats -1 as no change. Reset to
     * -1 by the constructor and onStartTest.
     */
    int last_src_ip_port; // used for detecting when the src-ip-port has changed.


    // True after we have successfully made a connection since the last start-test.
    boolean has_connected_since_start;

    /**
     * Must hold at least a big header, since the stream path peeks that many bytes into it;
     * sharing it is why the receive methods are synchronized.
     */
    byte [] tmp_buf = new byte[100]; // used to peek at packet headers.


    @Override
    boolean isIpv6() {
        return is_ipv6;
    }


    boolean isBtbitsIpEndpoint() {
        return true;
    }

    long getConnectedAt() {
        return connected_at;
    }

    long getCurConnectionDurationTimer() {
        return cur_conn_duration_ms;
    }

    @Override
    int getEndpointMaxPktSize() {
        return MAX_IP_PAYLOAD;
    }

    @Override
    int getEndpointMinPktSize() {
        // With a zero-length payload getEndpointHeaderSize picks the small header, so the minimum
        // packet is a bare small header.
        return getEndpointHeaderSize(0);
    }

    boolean usesIpPorts() {
        return true;
    }

    public BtbitsIpEndpoint(int shelf_id, int card_id, int port_id, String name, int ip_port, int bucket_cnt, int ms_per_bucket,
                            int type, int force_session_id, long my_flags, String pname, boolean _is_ipv6) {
        super(shelf_id, card_id, port_id, name, ip_port, bucket_cnt, ms_per_bucket, type, force_session_id, my_flags, pname);

        cur_conn_duration_ms = 0;
        connected_at = 0;
        is_ipv6 = _is_ipv6;
        last_src_ip_port = -1;
        has_connected_since_start = false;
    }


    @Override
    void checkConnectionTimer(final long now, MutableInt sleep_time, StringBuilder err_msg) throws Exception {
        long st;

        // err_msg carries any failure text from the connect attempt; quiescing endpoints never try
        // to reconnect here.
        if(!isL3Connected() && !shouldQuiesce()) { // If we don't have active connection, then try to establish one
            establishConnection(now, err_msg, "checkConnectionTimer");
            if(err_msg.length() != 0) {
                if(cur_conn_pause_until <= now) {
                }
            }
        }

        // A minimum duration of -1 turns the duration limit off. Example: connected_at 10000 and a
        // duration of 5000 ms expire at 15000, so at now 14000 the else branch lowers sleep_time
        // to 1000.
        if((getMinConnectionDurationTimer() != -1) && isL3Connected()) {
            // If we have an active connection, let's see if it has been long enough.
            if(getConnectedAt() + getCurConnectionDurationTimer() <= now) {
                // Expiry goes through the same handler used for socket failures, which is why
                // isRunning is checked again afterwards.
                onSocketFailure(now, false, "Connection duration timer expired.");

                // The test may have been stopped above, so make sure we are still running.
                if(isRunning()) {
                    if(shouldQuiesceAfterDuration()) {
                        quiesceTest("Connection duration completed");
                    }
                    else {
                        // Here is where we decide when and if to try to re-connect.
                        if(cur_conn_pause_until <= now) {
                            if(!shouldQuiesce()) {
                                establishConnection(now, err_msg, "checkCxTimer, no quiesce");
                                sleep_time.set(0); // force another pass through, so we get recalculated sleep_time.
                            }
                        }
                        else {
                            sleep_time.set(cur_conn_pause_until - now);
                        }
                    }
                }//if -- still running
            }
            else {
                // Remaining ms until expiry; sleep_time is only ever lowered here, so an earlier
                // wakeup already requested elsewhere is kept.
                st = (getConnectedAt() + getCurConnectionDurationTimer()) - now;
                if(st < sleep_time.longValue())
                    sleep_time.set(st);
            }
        }
    }

    @Override
    boolean isL3Connected() {
        // No socket manager, as before any connect, counts as not connected.
        return ((socket_mgr != null) && socket_mgr.isConnected());
    }

    @Override
    boolean isDataConnected() {
        return ((socket_mgr != null) && socket_mgr.isDataConnected());
    }


    @Override
    int onStopTest(String reason) {
        // The base result is discarded; this override always reports 0.
        super.onStopTest(reason);
        return 0;
    }

    @Override
    int onStartTest(StringBuilder err_msg, String dbg) throws Exception {
        // Clearing the per-run state before the base start keeps a previous run's port and
        // connected flag from leaking into the new run.
        last_src_ip_port = -1;
        has_connected_since_start = false;
        return super.onStartTest(err_msg, dbg);
    }

    // Return -1 if we should stop, 0 if all is ok.
    int checkSrcIPPortChanged(int nxt, long now) {
        // Returns 0 when there is no port-range flag and either a single port is configured or the
        // port is unchanged, or when the role is connect, no port was recorded yet, or a proxy is
        // used. Example: no range flag, ports 5000 to 5010, last 5003, next 5004, not connect
        // role, no proxy: the test is stopped.
        if(((!(is_set(HI_HAS_IPPORT_RANGE))) && ((getMinIPPort() >= getMaxIPPort()) || (last_src_ip_port == nxt))) ||
           (getRole() == EPR_CONNECT) || (last_src_ip_port == -1) || shouldUseProxy()) {
            return 0;
        }
        stopTest(now, false, true, "src-ip-port changed, no peer found locally");

        return -1;
    }


    // Returns -22 on invalid input, 0 otherwise.
    int setAddr(StringBuilder new_mac, String ip, String min_port, String max_port, StringBuilder msg) {
        // An AUTO address is stored as 0; blank or NA input leaves the address alone, and restart
        // is only set when a stored value actually changes.
        int new_ip = 0;
        boolean restart = false;

        if(!(PhraseBank.not(ip)) && !(ip.equalsIgnoreCase("NA"))) {
            if(ip.equalsIgnoreCase("AUTO")) {
                // Compares the saved text form, so switching from a fixed address to AUTO forces a
                // restart.
                if(!("AUTO".equals(getIpAddrForSaving())))
                    restart = true;
                setIPAddr(0);
            }
            else {
                try {
                    // The IP is handled first, so a bad IP returns -22 before any field changes,
                    // while a bad port returns after the IP may already be stored.
                    new_ip = Stdlib.toIpString(ip);
                }
                catch(Exception ee) {
                    return -22;
                }
                if(getIP() != new_ip)
                    restart = true;
                setIPAddr(new_ip);
            }
        }

        if(PhraseBank.is(min_port) && !(min_port.equalsIgnoreCase("NA"))) {
            if(!(Stdlib.isNumber(min_port)))
                return -22;
            int p = Stdlib.parseInt(min_port);
            // Accepted ports are 0 to 65534 inclusive; for example 65535 or -1 yields -22.
            if((p < 0) || (p > 65534))
                return -22;
            if(getMinIPPort() != p)
                restart = true;
            setMinIPPort(p);
        }
        if(PhraseBank.is(max_port) && !(max_port.equalsIgnoreCase("NA"))) {
            if(!(Stdlib.isNumber(max_port)))
                return -22;
            int p = Stdlib.parseInt(max_port);
            if((p < 0) || (p > 65534))
                return -22;
            if(getMaxIPPort() != p)
                restart = true;
            setMaxIPPort(p);
        }

        // Stopping a running test lets the next start pick up the new values; an idle endpoint
        // just keeps them.
        if(isRunning() && restart) {
            long now = getCurMs();
            stopTest(now, false, true, "setAddr info");
        }
        return 0;
    }


    // Small header is 16 bytes, big header is 36 bytes.
    @Override
    int getEndpointHeaderSize(int pkt_len) {
        // The argument is a total packet length. Example: 20 is below the big header length and
        // gives the small header size, 36 gives the big one.
        if (pkt_len < BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B) {
            return BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S;
        }
        else
            return BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B;
    }


    /**
     * Consumes only whole packets from the stream buffer; returns 0 when more bytes are needed,
     * leaving a partial packet in the buffer for the next call, and -22 after stopping the test on
     * a bad header.
     */
    synchronized int handleRcvPkt(IOBuffer iob, final long now, final boolean count_bytes) throws Exception {
        btbits_ip_pkt_hdr_b ip_header_b = null;
        btbits_ip_pkt_hdr_s ip_header_s = null;
        // The floor of 1 keeps the loop from running on an empty buffer if the header size were 0.
        int min_ln = Math.max(1, getEndpointHeaderSize(0));
        while (iob.getCurLen() >= min_ln) {

            int pkt_len = 0;
            int pld_pattern = 0;
            int pld_len;

            long seq_num = -1;
            TimeVal txtv;
            boolean using_small = false;

            int n16;
            int tmp;
            int pkt_rx_lat;

            if(isCustom()) {
                // Custom payloads have no header, so everything buffered is treated as one packet.
                pkt_len = iob.getCurLen();
            }
            else {
                // First, try the small header.
                iob.peekBytes(tmp_buf, BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S);
                ip_header_s = new btbits_ip_pkt_hdr_s();
                // Peeking does not consume bytes, so a failed small-magic check can go on to try
                // the big header from the same start.
                ip_header_s.decode(tmp_buf);

                if(ip_header_s.magic == BtbitsIpProtocol.BTBITS_HDR_MAGIC_S) {
                    using_small = true;
                    pld_len = ip_header_s.payload_len;
                    pkt_len = BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S + pld_len;
                    seq_num = ip_header_s.seq_num;
                    pld_pattern = ip_header_s.payload_pattern_8;
                }
                else {
                    // Without the small magic the full big header is needed; returning 0 waits for
                    // more data.
                    if(iob.getCurLen() < BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B)
                        return 0;

                    iob.peekBytes(tmp_buf, BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B);
                    ip_header_b = new btbits_ip_pkt_hdr_b();
                    ip_header_b.decode(tmp_buf);

                    // The payload length is split across two fields. Example: high 0 and low 100
                    // give a payload of 100 and a packet of big header plus 100.
                    pld_len = ip_header_b.payload_len_h;
                    pld_len <<= 16;
                    pld_len |= ip_header_b.payload_len_l;
                    pkt_len = BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B + pld_len;
                    seq_num = ip_header_b.seq_num;
                    pld_pattern = ip_header_b.payload_pattern_8;

                    if(ip_header_b.magic != BtbitsIpProtocol.BTBITS_HDR_MAGIC_B) {
                        stopTest(now, false, true, "invalid-header-magic");
                        return -22;
                    }
                }

                // Example: a small header with a zero payload gives exactly min_ln and passes,
                // while a declared total above 65535 stops the test.
                if((pkt_len < min_ln) || (pkt_len > getEndpointMaxPktSize())) {
                    stopTest(now, false, true, "invalid-header-len");
                    return -22;
                }

                // An incomplete packet stays buffered untouched until a later call.
                if(iob.getCurLen() < pkt_len) {
                    return 0;
                }
            }

            if(count_bytes) {
                // With count_bytes false the packet is still counted but adds no bytes.
                bumpRxCounters(1, pkt_len, now);
            }
            else {
                bumpRxCounters(1, 0, now);
            }

            boolean valid_CRC = true;

            if(checksumPayload()) {
                if (!using_small) { //only check the big header type for CRC
                    MutableInt bit_errors = new MutableInt(0);
                    // The CRC is checked in place starting at the tail when the whole packet is
                    // contiguous; otherwise it is copied out, because the buffer bytes are not in
                    // one run.
                    if (iob.getMaxContigUsed() >= pkt_len) {
                        valid_CRC = BtbitsIpProtocol.validateCRC(iob.getBuffer(), iob.getTail(), pkt_len, pld_pattern, bit_errors);
                    }
                    else { // packet is not contiguous in the buffer, copy it out first
                        byte[] temp_buffer = new byte[pkt_len];
                        iob.peekBytes(temp_buffer, pkt_len);
                        valid_CRC = BtbitsIpProtocol.validateCRC(temp_buffer, 0, pkt_len, pld_pattern, bit_errors);
                    }

                    if (!valid_CRC) {
                        this.rx_crc_failed.addValue(1, now);
                        if (bit_errors.longValue() != 0) {
                            this.rx_bit_errors.addValue(bit_errors.longValue(), now);
                        }
                    }
                }
            }
            // Dropping happens only after the CRC check, since that check reads the packet
            // starting at the tail position.
            iob.dropFromTail(pkt_len);

            if(isCustom()) {
                // we are done for now.
            }
            else {
                // Next, we will try to parse and validate
                txtv = null;
                if(using_small) {
                    // Small headers carry a truncated ms send time; latency is the current
                    // ms timer minus that value.
                    n16 = (int)now;
                    // Only the low 32 bits of now are compared with the sent value. Example: low
                    // bits 120500 and psent 120480 give 20 ms; differences outside plus or minus
                    // 5000 ms are ignored.
                    int psent = ip_header_s.tx_time_ms;
                    pkt_rx_lat = ip_header_s.last_rx_lat;
                    tmp = (n16 - psent);
                    // Sanity check
                    if((tmp >= -5000) && (tmp <= 5000)) {
                        doAvgNewLatency64(now, tmp);
                    }
                }
                else {
                    txtv = new TimeVal();
                    pkt_rx_lat = ip_header_b.last_rx_lat;
                    txtv.secs = ip_header_b.tx_time_s;
                    // Nanoseconds become microseconds so TimeVal can yield the send time in ms.
                    txtv.usecs = ip_header_b.tx_time_ns / 1000;
                    avgNewLatency64(now, txtv.getMs());

                    if((ip_header_b.flags & 1) != 0) { // round-trip latency flag
                        // Round-trip latency is this side's last receive latency plus the latency
                        // the peer reported.
                        avgNewRtLatency(now, last_rx_lat + pkt_rx_lat);
                    }
                }

                // Sequence numbers wrap at 32 bits, so after 0xFFFFFFFF the expected number is 0.
                // Example: last 7 and seq 10 record 2 drops; with no packet yet (-1), seq 5
                // records 5 drops; last 7 and seq 3 count as out of order.
                long next_sqn = last_rx_seq_num + 1;
                if(last_rx_seq_num == 0xFFFFFFFFl)
                    next_sqn = 0;

                if(next_sqn != seq_num) {
                    if((seq_num > last_rx_seq_num) || (last_rx_seq_num == -1)) { // straight-up drop
                        recordNewDrop(now, (int)(seq_num - last_rx_seq_num - 1));
                    }
                    else if (seq_num < last_rx_seq_num){
                        // OOO for sure
                        recordNewOoo(now, 1);
                    }
                }

                // after we have updated ooo or drop stats, now let's record duplicates.
                if (seq_history.contains(seq_num)){
                    // seq_history remembers recent sequence numbers, so a repeat is counted as a
                    // duplicate on top of any drop or out-of-order count above.
                    recordNewDup(now, 1);
                }
                seq_history.appendElement(seq_num); //add the new pkt to ooo/dup tracker
                // This updates even for a late packet, so the next check is measured against the
                // most recent arrival.
                last_rx_seq_num = seq_num;
            }
        }//while
        return 0;
    }




    /**
     * Each datagram holds one packet, so there is no loop or partial-data wait; unlike the stream
     * path, the big header is tried first whenever the datagram is long enough for it.
     */
    synchronized int handleRcvPkt(DatagramPacket pkt, final long now, final boolean count_bytes) throws Exception {
        btbits_ip_pkt_hdr_b ip_header_b = null;
        btbits_ip_pkt_hdr_s ip_header_s = null;
        int min_ln = Math.max(1, getEndpointHeaderSize(0));
        int pkt_len = 0;
        int pld_pattern = 0;
        int pld_len;

        long seq_num = -1;
        TimeVal txtv;
        boolean using_small = false;

        int n16;
        int tmp;
        int pkt_rx_lat;

            if(isCustom()) {
                pkt_len = pkt.getLength();
            }
            else {
                // First, try the big header.

                if(pkt.getLength() >= BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B) {
                    ip_header_b = new btbits_ip_pkt_hdr_b();
                    // Decoding starts at the packet offset, because the data array may hold bytes
                    // before the datagram.
                    ip_header_b.decode(pkt.getData(), pkt.getOffset());

                    pld_len = ip_header_b.payload_len_h;
                    pld_len <<= 16;
                    pld_len |= ip_header_b.payload_len_l;
                    pkt_len = BtbitsIpProtocol.BTBITS_IP_HDR_LEN_B + pld_len;
                    seq_num = ip_header_b.seq_num;
                    pld_pattern = ip_header_b.payload_pattern_8;

                    if(ip_header_b.magic != BtbitsIpProtocol.BTBITS_HDR_MAGIC_B) {
                        stopTest(now, false, true, "invalid-header-magic");
                        return -22;
                    }
                }
                else if(pkt.getLength() >= BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S) {
                    // Try the small header.
                    ip_header_s = new btbits_ip_pkt_hdr_s();
                    ip_header_s.decode(pkt.getData(), pkt.getOffset());

                    if(ip_header_s.magic == BtbitsIpProtocol.BTBITS_HDR_MAGIC_S) {
                        using_small = true;
                        pld_len = ip_header_s.payload_len;
                        pkt_len = BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S + pld_len;
                        seq_num = ip_header_s.seq_num;
                        pld_pattern = ip_header_s.payload_pattern_8;
                    }
            }
            // Reached when neither a big header was decoded nor the small magic matched, for
            // example a datagram shorter than a small header.
            if((ip_header_b == null) && !using_small) {
                stopTest(now, false, true, "invalid-header-len");
                return -22;
            }

            // A datagram shorter than its declared length is reported on stdout and then still
            // counted and processed.
            if(pkt.getLength() < pkt_len) {
                System.out.println("ERROR:  Invalid packet length, expected: "
                        + pkt_len + " pkt: " + pkt.getLength());
            }
        }

        if(count_bytes) {
            bumpRxCounters(1, pkt_len, now);
        }
        else {
            bumpRxCounters(1, 0, now);
        }

        boolean valid_CRC = true;

        if(checksumPayload()) {
            // The CRC is only checked when the declared length fits inside the received datagram.
            if (!using_small && (pkt_len >= 0) && (pkt_len <= pkt.getLength())) { //only check the big header type for CRC
                MutableInt bit_errors = new MutableInt(0);

                // The datagram is contiguous, so the check runs in place with no copy.
                valid_CRC = BtbitsIpProtocol.validateCRC(pkt.getData(), pkt.getOffset(), pkt_len, pld_pattern, bit_errors);

                if (!valid_CRC) {
                    this.rx_crc_failed.addValue(1, now);
                    if (bit_errors.longValue() != 0) {
                        this.rx_bit_errors.addValue(bit_errors.longValue(), now);
                    }
                }
            }
        }

            if(isCustom()) {
                // we are done for now.
            }
            else {
                // Next, we will try to parse and validate
                txtv = null;
                if (using_small) {
                    // Small headers carry a truncated ms send time; latency is the current
                    // ms timer minus that value.
                    n16 = (int) now;
                    int psent = ip_header_s.tx_time_ms;
                    pkt_rx_lat = ip_header_s.last_rx_lat;
                    tmp = (n16 - psent);
                    // Sanity check
                    if ((tmp >= -5000) && (tmp <= 5000)) {
                        doAvgNewLatency64(now, tmp);
                    }
                }
                else {
                    txtv = new TimeVal();
                    pkt_rx_lat = ip_header_b.last_rx_lat;
                    txtv.secs = ip_header_b.tx_time_s;
                    txtv.usecs = ip_header_b.tx_time_ns / 1000;
                    avgNewLatency64(now, txtv.getMs());

                    if ((ip_header_b.flags & 1) != 0) { // round-trip latency flag
                        avgNewRtLatency(now, last_rx_lat + pkt_rx_lat);
                    }
                }

                long next_sqn = last_rx_seq_num + 1;
                if (last_rx_seq_num == 0xFFFFFFFFl)
                    next_sqn = 0;

                if (next_sqn != seq_num) {
                    if ((seq_num > last_rx_seq_num) || (last_rx_seq_num == -1)) { // straight-up drop
                        recordNewDrop(now, (int) (seq_num - last_rx_seq_num - 1));
                    }
                    else if (seq_num < last_rx_seq_num) {
                        // OOO for sure
                        recordNewOoo(now, 1);
                    }
                }

                // after we have updated ooo or drop stats, now let's record duplicates.
                if (seq_history.contains(seq_num)) {
                    recordNewDup(now, 1);
                }
                seq_history.appendElement(seq_num); //add the new pkt to ooo/dup tracker
                last_rx_seq_num = seq_num;
            }
        return 0;
    }


    // Applies the configured TOS to the sockets.
    public void preOnConnect() {
        // The result of doSetTos is ignored here.
        doSetTos();
    }

    @Override
    boolean onTosSet() {
        // Outside a running test no socket is touched and false is returned.
        if(isRunning()) {
            return doSetTos();
        }
        return false;
    }


    boolean doSetTos() {
        if(socket_mgr != null) {
            int val = getTosCfg();
            if(shouldSetTos()) {
                try {
                    if(socket_mgr.tcp_sock != null) {
                        socket_mgr.tcp_sock.setTrafficClass(val);
                        // The traffic class is read back after setting, so the report shows what
                        // the socket accepted; with both sockets present the UDP value is reported
                        // last.
                        setTosRpt((short) socket_mgr.tcp_sock.getTrafficClass());
                    }
                    if(socket_mgr.udp_sock != null) {
                        socket_mgr.udp_sock.setTrafficClass(val);
                        setTosRpt((short) socket_mgr.udp_sock.getTrafficClass());
                    }
                } catch (Exception ee) {
                    // Any failure setting or reading a socket's traffic class makes this return
                    // false.
                    ee.printStackTrace();
                    return false;
                }
            }
        }
        // Also true when there is no socket manager or TOS setting is not wanted.
        return true;
    }


    @Override
    void notifyWriteRateChanged(long now) {
        super.notifyWriteRateChanged(now);
        // A rate change also asks for buffer resizing, which is a no-op in this class.
        notifySndRcvBufsizeChanged();
    }

    int onSocketConnect(final long now, String dbg) {
        // Each connect restarts the duration timer and draws a new duration, so consecutive
        // connections may last different lengths.
        connected_at = now;
        cur_conn_duration_ms = getNextConnDurationMs();
        notifyRateChange(now);
        // Transmit scheduling restarts from the connect time.
        calculateNextTxTime(now, start_mmsg_send_idx);
        has_connected_since_start = true;
        bumpCxEstablished(1, now);
        return 0;
    }



    @Override
    void notifySndRcvBufsizeChanged() {
    }

    // This will try to make buffers that are big enough to handle current
    // bit-rate.  Note that bufsize is bytes, not bits per second.
    static void set_sock_wr_buffer_size(Socket sock, long mx_rate, int rcv_sz, int snd_sz, String dbg) {
        // A positive explicit size wins; otherwise rate/80 is about 100 ms of traffic in bytes
        // (rate/8 bytes per second, divided by 10). Example: 100,000,000 bps gives 1,250,000;
        // 1,000,000 bps gives 12,500, raised to 128000 for receive and 64000 for send;
        // 1,000,000,000 bps caps at 4,096,000.
        long rsz;
        if(rcv_sz > 0) {
            rsz = rcv_sz;
        }
        else {
            rsz = mx_rate / 80;
            if(rsz < 128000)
                rsz = 128000;
            if(rsz > 4096000)
                rsz = 4096000;
        }
        long ssz;
        if(snd_sz > 0) {
            ssz = snd_sz;
        }
        else {
            ssz = mx_rate / 80;
            if(ssz < 64000)
                ssz = 64000;
            if(ssz > 4096000)
                ssz = 4096000;
        }
        // first snd buf
        while(ssz > 0) {
            try {
                Log.instance().dbg("sock.setSendBufferSize: " + ssz);
                sock.setSendBufferSize((int)ssz);
                ssz = 0;
            } catch (Exception ee) {
                ee.printStackTrace();
                ssz = ssz >> 1;
            }
        }
        while(rsz > 0) {
            try {
                Log.instance().dbg("sock.setReceiveBufferSize: " + rsz);
                sock.setReceiveBufferSize((int)rsz);
                rsz = 0;
            } catch (Exception eee) {
                eee.printStackTrace();
                rsz = rsz >> 1;
            }
        }
    }//set_sock_wr_buffer_size static

    static void set_sock_wr_buffer_size(ServerSocket sock, long mx_rate, int rcv_sz, int snd_sz, String dbg) {
        // A listening socket only takes a RCV buffer size.
        long rsz;
        if(rcv_sz > 0) {
            rsz = rcv_sz;
        }
        else {
            rsz = mx_rate / 80;
            if(rsz < 128000)
                rsz = 128000;
            if(rsz > 4096000)
                rsz = 4096000;
        }
        long ssz;
        if(snd_sz > 0) {
            ssz = snd_sz;
        }
        else {
            ssz = mx_rate / 80;
            if(ssz < 64000)
                ssz = 64000;
            if(ssz > 4096000)
                ssz = 4096000;
        }
        // Only the receive buffer is applied to the listening socket.
        while(rsz > 0) {
            try {
                sock.setReceiveBufferSize((int)rsz);
                rsz = 0;
            } catch (Exception eee) {
                eee.printStackTrace();
                rsz = rsz >> 1;
            }
        }
    }//set_sock_wr_buffer_size static

    /**
     * Same sizing and halving retry as the stream-socket version, applied to both send and receive
     * buffers of a datagram socket.
     */
    static void set_sock_wr_buffer_size(DatagramSocket sock, long mx_rate, int rcv_sz, int snd_sz, String dbg) {
        long rsz;
        if(rcv_sz > 0) {
            rsz = rcv_sz;
        }
        else {
            rsz = mx_rate / 80;
            if(rsz < 128000)
                rsz = 128000;
            if(rsz > 4096000)
                rsz = 4096000;
        }
        long ssz;
        if(snd_sz > 0) {
            ssz = snd_sz;
        }
        else {
            ssz = mx_rate / 80;
            if(ssz < 64000)
                ssz = 64000;
            if(ssz > 4096000)
                ssz = 4096000;
        }
        // first snd buf
        while(ssz > 0) {
            try {
                sock.setSendBufferSize((int)ssz);
                ssz = 0;
            } catch (Exception ee) {
                ee.printStackTrace();
                ssz = ssz >> 1;
            }
        }
        while(rsz > 0) {
            try {
                sock.setReceiveBufferSize((int)rsz);
                rsz = 0;
            } catch (Exception eee) {
                eee.printStackTrace();
                rsz = rsz >> 1;
            }
        }
    }//set_sock_wr_buffer_size static


}//class
