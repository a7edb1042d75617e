/*
 * Runs a connected, stream-style endpoint over a SocketManager, building on BtbitsIpEndpoint.
 * onStartTest replaces the SocketManager with one bound to the next source IP port, then
 * establishConnection connects it as client, or as server when the role is EPR_ACCEPT. Received
 * bytes are appended to rx_buf and parsed by the parent's handleRcvPkt, and doTxPayload builds
 * each packet in the payload buffer and writes it through socket_mgr. onSocketFailure closes the
 * socket and pushes cur_conn_pause_until forward, and the connect path waits for that time. The
 * methods share socket_mgr, dest_addr, cur_conn_pause_until and next_tx.
 */
package candela.lfresource;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;

class BaseConnectedEndpoint extends BtbitsIpEndpoint implements SMCallback {
   /**
    * Keeps received stream bytes between calls to handleReceivedBytes; onStopTest empties it so a
    * new test does not parse leftovers.
    */
   IOBuffer rx_buf;

   BaseConnectedEndpoint(int shelf_id, int card_id, int port_id, String name, int ip_port,
                         int bucket_cnt, int ms_per_bucket,
                         int type, int force_session_id, long my_flags, String pname, boolean is_ipv6) {
      super(shelf_id, card_id, port_id, name, ip_port, bucket_cnt, ms_per_bucket,
              type, force_session_id, my_flags, pname, is_ipv6);
      this.rx_buf = new IOBuffer(1000000);
   }

   public void handleReceivedBytes(byte[] rslt) {
      rx_buf.append(rslt, rslt.length);
      boolean count_bytes = true;
      try {
         // Passes the whole accumulated buffer, not just the new bytes, with byte counting on; any
         // parse exception is printed and does not propagate to the caller.
         super.handleRcvPkt(rx_buf, getCurMs(), count_bytes);
      }
      catch (Exception ee) {
         ee.printStackTrace();
      }
   }

   public void handleReceivedDatagram(DatagramPacket packet) {
      throw new RuntimeException("Should not be here");
   }

   /**
    * Reader death, writer death and connection checks need no action in this class.
    */
   public void signalWriterDeath() {
   }

   public void signalReaderDeath() {
   }

   public void handleConnectException(Exception e, boolean silent) {
      throw new RuntimeException("TODO:  Fixme");
   }

   public void checkConnected() {
   }

   int onStartTest(StringBuilder err_msg, String dbg) throws Exception {

      // A negative result from the parent aborts the start before any socket is touched.
      int rv = super.onStartTest(err_msg, "BaseConnectedEndpoint: " + dbg);

      if (rv < 0) {
         return rv;
      }

      // Unmanaged endpoints skip all socket setup and return the parent's result unchanged.
      if (!isUnManaged()) {
         long now = getCurMs();
         if (socket_mgr != null) {
            socket_mgr.destruct();
         }
         /* Forget the old peer */
         dest_addr = null;

         MutableInt wrapped = new MutableInt(0);
         // Advances to the next source IP port; the wrap flag is not consulted here.
         int nxt = getNextIPPort(wrapped, "onStartTest");
         boolean async_connect = false;
         boolean is_silent = true;
         boolean is_udp = false;
         boolean is_server = (getRole() == EPR_ACCEPT);

         if (this.is_ipv6) {
            socket_mgr = new SocketManager(getIP6(), nxt, getDestIP6(), getDestIPPort(),
                    this, is_udp, is_server);
         } else {
            socket_mgr = new SocketManager(Stdlib.toStringIp(getIP()), nxt, Stdlib.toStringIp(getDestIP()), getDestIPPort(),
                    this, is_udp, is_server);
         }

         /* For this class at this time, currently established connections
          * continue to be used until we receive a stop.  Therefore, there
          * really is no check here.
          */
         if (cur_conn_pause_until <= now) {
            rv = establishConnection(now, err_msg, "onStartTest");
            // With randomly chosen source IP info a failed connect is reported as 0, so the start
            // still counts as successful.
            if ((rv < 0) && isUsingRandomSrcIPInfo()) {
               rv = 0; // Randomly selected ip info may not exist, that's OK.
            }
         }
      }//else

      return rv;
   }

   int onStopTest(String reason) {
      rx_buf.clear();
      return super.onStopTest(reason);
   }

   // Return true if we should quiesce, and not run this endpoint.
   // This is a policy implementation.
   boolean shouldQuiesceNow() {
      // Quiescing needs both the parent's policy and the absence of a transmit thread.
      return super.shouldQuiesceNow() && tx_thread == null;
   }

   void applyTcpMss() {
      // No-op by default.
   }

   /**
    * Returns -1 when not running, still paused, quiescing, or when the source IP port changes;
    * returns 1 when already connected or once a connect has been issued.
    */
   int establishConnection(long now, StringBuilder err_msg, String dbg) throws Exception {
      Log.instance().dbg("BaseConnectedEndpoint: isRunning: " + isRunning() + " isL3Connected: " + isL3Connected());
      if (!isRunning()) {
         return -1; // A tcp-server may be connected, but... do nothing.
      }
      if (isL3Connected()) {
         return 1;
      }

      if (cur_conn_pause_until > now) {
         return -1; // still waiting to connect
      }

      MutableInt wrapped = new MutableInt(0);
      int nxt = getNextIPPort(wrapped, "udp: establishConn");
      if (shouldQuiesce()) {
         return -1;
      }

      // After a first connection with a source IP range, moving to a new source (always in
      // non-linear mode, or on wrap in linear mode) stops the test and resets cur_ip_port to 0.
      if (has_connected_since_start && isReallyUsingSrcIPRange() &&
              (!shouldUseLinearSrcIPPort() || (wrapped.longValue() != 0))) {
         stopTest(now, false, true, "src-ip changing");
         // Clear this out so next startTest starts off at the beginning again.
         cur_ip_port = 0;
         return -1;
      }

      if (checkSrcIPPortChanged(nxt, now) < 0) {
         return -1;
      }

      // Try to connect.
      boolean is_silent = true;
      boolean is_udp = false;
      boolean is_server = (getRole() == EPR_ACCEPT);

      // For a server with a listening socket, buffer sizes go on that socket before connect, and
      // its actual receive size is recorded in rpt_rcvbuf_size.
      if (is_server && (socket_mgr.getTcpServerSocket() != null)) {
         int sbs = cfg.sndbuf_size;
         if (shouldSetBufSizes()) {
            set_sock_wr_buffer_size(socket_mgr.getTcpServerSocket(), getMaxDesiredTxRate(),
                    cfg.rcvbuf_size, sbs, getName());
         }
         rpt_rcvbuf_size = socket_mgr.getTcpServerSocket().getReceiveBufferSize();
      }

      if (this.is_ipv6) {
         socket_mgr.connect(getIP6(), nxt, getDestIP6(), getDestIPPort(), is_silent, is_udp, is_server);
         dest_addr = new InetSocketAddress(getDestIP6(), getDestIPPort());
      } else {
         socket_mgr.connect(Stdlib.toStringIp(getIP()), nxt, Stdlib.toStringIp(getDestIP()), getDestIPPort(), is_silent, is_udp, is_server);
         dest_addr = new InetSocketAddress(Stdlib.toStringIp(getDestIP()), getDestIPPort());
      }
      // Runs the connect bookkeeping, including the multicon sequence reset, before reporting
      // success.
      onSocketConnect(now, "establishConnection");
      return 1;
   }

   public void notifyAcceptedSocket(Socket s) {
      try {
         super.notifyAcceptedSocket(s);
         if (shouldSetBufSizes()) {
            int sbs = cfg.sndbuf_size;
            Log.instance().dbg(getLoggingID() + ": notifyAcceptedSocket, set rcvbuf: " + cfg.rcvbuf_size + " txbuf: " + sbs);
            set_sock_wr_buffer_size(s, getMaxDesiredTxRate(), cfg.rcvbuf_size, sbs, getName());
         }
         // Actual sizes are read back from the socket because the system may not grant the
         // requested values.
         rpt_rcvbuf_size = s.getReceiveBufferSize();
         rpt_sndbuf_size = s.getSendBufferSize();
         Log.instance().dbg(getLoggingID() + ": notifyAcceptedSocket, rcvbuf: " + rpt_rcvbuf_size + " txbuf: " + rpt_sndbuf_size);
      }
      catch (Exception ee) {
         ee.printStackTrace();
      }
   }

   // Are we connected?  If not, initiate the connection if we can.
   void checkConnectionTimer(long now, MutableInt sleep_time, StringBuilder err_msg) throws Exception {
      super.checkConnectionTimer(now, sleep_time, err_msg);
   }

   int onSocketFailure(long now, boolean was_real_error, String msg) throws Exception {
      if (socket_mgr != null) {
         socket_mgr.close();
      }

      dest_addr = null; // Connection lost, forget the old peer.
      // The max keeps any later pause already set. For example, with now 1000, a next pause of 500
      // and an existing pause until 1200, the result is 1500; with a pause of 0 and an earlier
      // existing value it is 1000, which allows the immediate reconnect below.
      cur_conn_pause_until = Math.max(now + getNextConnPauseMs(), cur_conn_pause_until);
      // Holds transmission back until the reconnect pause ends.
      next_tx = cur_conn_pause_until;
      last_src_ip_port = getCurIPPort();

      if (isRunning() && (cur_conn_pause_until <= now)) {
         StringBuilder err_msg = new StringBuilder();
         establishConnection(now, err_msg, "onSocketFailure");
         if (err_msg.length() > 0) {
         }
      }
      return 1;
   }

   int onSocketConnect(long now, String reason) {
      super.onSocketConnect(now, reason);
      if (peerIsMulticon()) {
         // A multicon peer sees each new connection as a fresh sequence: seq history is cleared,
         // the last received seq is set to -1 and the next seq to send to 0.
         seq_history.clear();
         last_rx_seq_num = -1;
         next_seq_num = 0;
      }
      return 0;
   }

   int doTxPayload(long now, StringBuilder err_msg) throws Exception {
      short flgs = 0;

      if (rx_pkts.getTotalSofar() > 0) {
         // Flag bit 1 marks that at least one packet has been received.
         flgs |= 1;
      }

      // Custom payloads are sent as they already are in the payload buffer; otherwise a header is
      // built in place, using the short form when the current header length equals
      // BTBITS_IP_HDR_LEN_S.
      if (!isCustom()) {
         int plen = getCurPldLen(0);
         BtbitsIpProtocol.buildPkt((int) next_seq_num, getPayloadBytes(0),
                 plen, getSessionId(), cfg.base.dst_session_id, checksumPayload(),
                 (short)getPldPattern(), (int)last_rx_lat, flgs, getCurHdrLen(0) == BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S);
      }
      // The write covers header plus payload; for example, a 1000-byte payload and a 24-byte
      // header give 1024 bytes.
      int sz = getCurPldLen(0) + getCurHdrLen(0);

      try {
         this.socket_mgr.write(getPayloadBytes(0), 0, sz); //TODO:  Will it write the whole thing?
         now = getCurMs();
         next_seq_num++;
         bumpTxCounters(1, sz, now);
         generateNextPayload(now, 0, true);
      }
      catch (NullPointerException ne) {
         ne.printStackTrace();
         // A null socket manager during write stops the test instead of retrying.
         stopTest(now, false, true, "npe in socket mgr write");
      }
      catch (Exception ee) {
         now = getCurMs();
         ee.printStackTrace();
      }
      // Runs after both success and failure, so the next send is always rescheduled.
      calculateNextTxTime(now, 0);
      return 0;
   }


   // Return true if we have data to transmit.
   boolean needsToWriteData(long now) {
      return shouldTxNow(now);
   }
}
