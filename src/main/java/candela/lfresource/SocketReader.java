package candela.lfresource;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Reads what arrives on a SocketManager's TCP or UDP socket and hands it to the
 * manager.  The socket's 1 s timeout only wakes it up; end of stream or a real
 * error signals the reader's death, unless it was destructed first.
 */
class SocketReader extends Thread {
   SocketManager mgr;
   Socket tcp_sock;
   DatagramSocket udp_sock;
   volatile boolean running = true;

   SocketReader(SocketManager m) {
      super("SocketReader");
      mgr = m;
      tcp_sock = m.tcp_sock;
      udp_sock = m.udp_sock;
   }

   @Override
   public void run() {
      try {
         if (tcp_sock != null) {
            InputStream in = tcp_sock.getInputStream();
            byte[] buf = new byte[65536];
            while (running) {
               try {
                  int n = in.read(buf);
                  // End of stream ends the loop; the death signal follows below.
                  if (n < 0) {
                     break;
                  }
                  // A copy is handed over because buf is overwritten by the next read.
                  mgr.handleReceiveBytes(Arrays.copyOf(buf, n));
               } catch (SocketTimeoutException idle) {
               }
            }
         } else if (udp_sock != null) {
            DatagramPacket pkt = new DatagramPacket(new byte[65536], 65536);
            while (running) {
               // A timeout, or a port-unreachable error on a connected socket, only loops back to
               // check running.
               try {
                  // receive shrinks the packet length to the datagram it got, so without this
                  // reset later datagrams would be cut to that size.
                  pkt.setLength(65536);
                  udp_sock.receive(pkt);
                  mgr.handleReceiveDatagram(pkt);
               } catch (SocketTimeoutException | PortUnreachableException idle) {
               }
            }
         }
      } catch (Exception e) {
         // After destruct, errors from the closing socket are expected and are not logged.
         if (running) {
            Log.instance().wrn("SocketReader: " + e);
         }
      }
      // The death is signalled at most once, and never after destruct.
      if (running) {
         running = false;
         mgr.signalReaderDeath();
      }
   }

   void destruct() {
      running = false;
   }

   void flush() {
   }
}
