/*
 * Drives a UDP traffic endpoint over a SocketManager. onStartTest rebuilds the manager for the
 * IPv4 or IPv6 addresses and calls establishConnection, which picks the next source port, connects
 * and records dest_addr. doTxPayload builds and sends one datagram per call and schedules the next
 * send. Incoming datagrams arrive through the SMCallback methods and go to handleRcvPkt. Stops and
 * failures go through onSocketFailure, which closes the socket, clears dest_addr and sets a pause
 * before any reconnect.
 */
package candela.lfresource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

public class UdpEndpointBase extends BtbitsIpEndpoint implements SMCallback {

   byte[] saved_local_ip6 = new byte[16];

   UdpEndpointBase(int shelf_id, int card_id, int port_id, String name,
                   int ip_port, int bucket_cnt, int ms_per_bucket, int type,
                   int force_session_id, long my_flags, String pname,
                   boolean is_ipv6) {
      super(shelf_id, card_id, port_id, name, ip_port, bucket_cnt, ms_per_bucket,
            type, force_session_id, my_flags, pname, is_ipv6);
   }



   /**
    * Runs the parent start-up first and returns its negative result unchanged. For managed
    * endpoints it then replaces any old SocketManager with one bound to the next source port and
    * tries to connect, unless a pause is still in force.
    */
   int onStartTest(StringBuilder err_msg, String dbg) throws Exception {

      // First handle connections
      Log.instance().dbg("Starting up UDP Endpoint: " + getLoggingID());

      int rv = super.onStartTest(err_msg, "UdpEndpBase: " + dbg);
      if (rv < 0)
         return rv; // Fatal error

      // check mode and create socket mgr
      if (!isUnManaged()) {

         long now = getCurMs();

         // Tearing down the old manager and clearing dest_addr makes isL3Connected false until
         // establishConnection succeeds.
         if (socket_mgr != null)
            socket_mgr.destruct();
         dest_addr = null;

         MutableInt wrapped = new MutableInt(0L);
         int nxt = getNextIPPort(wrapped, "onStartTest");

         boolean is_udp = true;
         boolean is_server = false;
         if (is_ipv6) {
            socket_mgr = new SocketManager(
                                 getIP6(), nxt,
                                 getDestIP6(), getDestIPPort(),
                                 this, is_udp, is_server);
         }
         else {
            socket_mgr = new SocketManager(Stdlib.toStringIp(getIP()), nxt,
                                 Stdlib.toStringIp(getDestIP()), getDestIPPort(),
                                 this, is_udp, is_server);
         }

         // During an active pause no connection is tried now, and rv keeps the parent's result.
         if (cur_conn_pause_until <= now)
            rv = establishConnection(now, err_msg, "onStartTest");
         if ((rv < 0) && (isUsingRandomSrcIPInfo())) {
            rv = 0; // Ignore failures on random start-test
         }
      }
      return rv;
   }


   /**
    * Tears down through onSocketFailure with was_real_error false, so the socket is closed and a
    * reconnect pause is set; exceptions there are printed, not passed on.
    */
   int onStopTest(String reason) {
      super.onStopTest(reason);
      long now = getCurMs();
      try {
         onSocketFailure(now, false, reason);
      }
      catch (Exception ee) {
         ee.printStackTrace();
      }
      return 1;
   }

   int onSocketFailure(long now, boolean was_real_error,
                       String msg) throws Exception {

      if (socket_mgr != null) {
         socket_mgr.close();
         // The manager is closed but kept, and establishConnection later connects it again.
         cur_active_conn--;
      }

      dest_addr = null;

      // Math.max keeps a longer pause already set: now 1000, pause 500 and an existing pause until
      // 2000 leave 2000, and the next transmit waits until then.
      cur_conn_pause_until = Math.max(now + getNextConnPauseMs(),
                                      cur_conn_pause_until);
      next_tx = cur_conn_pause_until;

      last_src_ip_port = getCurIPPort(); // Keep it.

      // Disconnect and reconnect here.
      if (isRunning() && (cur_conn_pause_until <= now)) {
         // A reconnect happens here only while running and with the pause already over, which
         // needs getNextConnPauseMs to give 0 or less.
         StringBuilder err_msg = new StringBuilder();
         establishConnection(now, err_msg, "onSocketFailure");
         if (err_msg.length() > 0) {
         }
      }
      return 1;
   }

   boolean isL3Connected() {
      if (socket_mgr == null)
         return false;

      // dest_addr must be set too, so clearing it alone counts as disconnected.
      return (socket_mgr.isConnected() && (dest_addr != null));
   }

   // Attempt to form a connection
   int establishConnection(long now, StringBuilder err_msg,
                                   String dbg) throws Exception {
      // Returns 1 when already connected. Returns -1 when not running, paused, quiescing, stopped
      // by the source-IP rule, or when changing the source fails.
      if (!isRunning())
         return -1;

      if (isL3Connected())
         return 1;

      if (cur_conn_pause_until > now)
         return -1;

      MutableInt wrapped = new MutableInt(0L);
      int nxt = getNextIPPort(wrapped, "udp: establishConn");

      if (shouldQuiesce())
         return -1;

      // do not allow src-ip changing test to proceed
      if (has_connected_since_start && isReallyUsingSrcIPRange() &&
          ! (shouldUseLinearSrcIPPort() && (wrapped.longValue() == 0))) {
         // After a first connection, a test using a source-IP range is stopped rather than
         // reconnected, and cur_ip_port resets. The exception is linear source IP/port use while
         // wrapped is 0.
         stopTest(now, false, true, "src-ip changing");
         cur_ip_port = 0;
         return -1;
      }

      if (checkSrcIPPortChanged(nxt, now) < 0) {
         return -1; // Changing the source IP/port failed
      }

      boolean is_silent = true;
      boolean is_udp = true;
      boolean is_server = false;

      // socket_mgr must already exist from onStartTest. Buffer sizes are set only when
      // shouldSetBufSizes allows, but the actual sizes are always read back for reporting.
      int sbs = cfg.sndbuf_size;
      if (shouldSetBufSizes()) {
         set_sock_wr_buffer_size(socket_mgr.getUdpSocket(),
                                 getMaxDesiredTxRate(),
                                 cfg.rcvbuf_size, sbs, getName());
      }
      rpt_rcvbuf_size = socket_mgr.getUdpSocket().getReceiveBufferSize();
      rpt_sndbuf_size = socket_mgr.getUdpSocket().getSendBufferSize();

      if (is_ipv6) {
         socket_mgr.connect(
               getIP6(), nxt,
               getDestIP6(), getDestIPPort(),
               is_silent, is_udp, is_server);
         // dest_addr is set only after connect returns, so a connect that throws leaves the
         // endpoint unconnected.
         dest_addr = new InetSocketAddress(getDestIP6(), getDestIPPort());
      }
      else {
         socket_mgr.connect(
               Stdlib.toStringIp(getIP()), nxt,
               Stdlib.toStringIp(getDestIP()), getDestIPPort(),
               is_silent, is_udp, is_server);
         dest_addr = new InetSocketAddress(Stdlib.toStringIp(getDestIP()), getDestIPPort());
      }

      onSocketConnect(now, "establishConnection");
      return 1;
   }

   boolean usesUdpPorts() {
      return true;
   }


   /* ******* -- SMCallbacks */

   /**
    * Part of SM_Callback interface
    *
    * @param rslt New incoming bytes for us to process
    */
   public void handleReceivedBytes(byte[] rslt) {
      // Should never be called for UDP.
   }

   /**
    * Part of SM_Callback interface.
    */
   public void signalWriterDeath() {
      stopTest(getCurMs(), false, isRunning(), "signalWriterDeath");
   }

   /**
    * Part of SM_Callback interface.
    */
   public void signalReaderDeath() {
      stopTest(getCurMs(), false, isRunning(), "signalReaderDeath");
   }

   /**
    * Part of SM_Callback interface.
    */
   public void handleConnectException(Exception e, boolean silent) {
      throw new RuntimeException("Should not be called.");
   }

   /**
    * Part of SM_Callback interface.
    */
   public void checkConnected() {
      // No OP for UDP
   }

   public void handleReceivedDatagram(DatagramPacket packet) {
      // Only the first datagram after start is checked. With auto-NAT, dest_addr becomes that
      // packet's sender, so later sends go back to where traffic came from.
      if (!rcvd_since_start) {
         rcvd_since_start = true;
         if (shouldDoAutoNAT())
            dest_addr = (InetSocketAddress)packet.getSocketAddress();
      }

      try {
         handleRcvPkt(packet, getCurMs(), true);
      }
      catch (Exception ee) {
         ee.printStackTrace();
      }
   }

   int doTxPayload(long now, StringBuilder err_msg) throws Exception {
      // Send out a packet.

      short flgs = 0;
      // Bit 0x1 tells the peer at least one packet has been received from it.
      if (rx_pkts.getTotalSofar() > 0)
         flgs |= 0x1;  // Got traffic from the peer

      // Custom payloads are sent as they are. Otherwise the header is written into payload buffer
      // 0, in short form when the header length equals BTBITS_IP_HDR_LEN_S.
      if (!isCustom()) {
         int plen = getCurPldLen(0);
         BtbitsIpProtocol.buildPkt((int)next_seq_num, getPayloadBytes(0), plen,
                                   getSessionId(), cfg.base.dst_session_id,
                                   checksumPayload(),
                                   (short)(getPldPattern()),
                                   (int)last_rx_lat, flgs, (getCurHdrLen(0) == BtbitsIpProtocol.BTBITS_IP_HDR_LEN_S));
      }

      int sz = getCurPldLen(0) + getCurHdrLen(0);
      DatagramPacket pkt = new DatagramPacket(getPayloadBytes(0), 0, sz, dest_addr);

      try {
         socket_mgr.sendDatagram(pkt);
         now = getCurMs();
         // The sequence number and tx counters advance only after a successful send.
         next_seq_num += 1;

         // OK, successfully did transmit.  Update some counters
         bumpTxCounters(1, sz, now);
         generateNextPayload(now, 0, true);
      }
      catch (Exception ee) {
         boolean handled = false;
         String stop_test = null;
         now = getCurMs();
         // ENETUNREACH failures are still counted below but not printed.
         if (ee instanceof IOException) {
            IOException ioe = (IOException) ee;
            if (ioe.getMessage().indexOf("ENETUNREACH") >= 0) {
               // ...probably connection went down.
               handled = true;
            }
         }

         if (!handled) {
            System.out.println("dest-addr: " + dest_addr);
            ee.printStackTrace();
         }

         // Failed bytes count the payload length only, not the header.
         tx_failed_pkts.addValue(1L, now);
         tx_failed_bytes.addValue(getCurPldLen(0), now);

         if (stop_test != null) {
            stopTest(now, false, isRunning(), stop_test);
         }
      }
      // The next send time is recomputed whether or not the send worked.
      calculateNextTxTime(now, 0);
      return 0;
   }

   void probeBufferSizes() {
   }


   int getEndpointMaxPktSize() {
      // The largest UDP payload over IPv4: 65535 minus the 20-byte IP header and the 8-byte UDP
      // header.
      return 65507;
   }

   int getProtoHeaderSize() {
      // IP plus UDP header bytes: 40 + 8 for IPv6, 20 + 8 for IPv4.
      if (is_ipv6)
         return 48;
      return 28;
   }


   int getAutoPktSize() {
      return getMtuPktSize();
   }

}
