package candela.lfresource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes to a SocketManager's TCP socket.  Each send is written in full, in
 * order, before it returns; a write error signals the writer's death.  A UDP
 * manager, or a server before it accepts, has no stream and writes nothing.
 */
class SocketWriter {
   SocketManager mgr;
   OutputStream out;
   boolean running = true;

   SocketWriter(SocketManager m) throws IOException {
      mgr = m;
      if (m.tcp_sock != null) {
         out = m.tcp_sock.getOutputStream();
      }
   }

   void send(String s) {
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      send(b, 0, b.length);
   }

   /**
    * Synchronized, so sends from several threads never interleave their bytes.
    */
   synchronized void send(byte[] buf, int off, int len) {
      if (!running || (out == null)) {
         return;
      }
      try {
         out.write(buf, off, len);
      } catch (IOException e) {
         Log.instance().wrn("SocketWriter: " + e);
         // After the first failure, later sends are dropped and the death is signalled only once.
         running = false;
         mgr.signalWriterDeath();
      }
   }

   synchronized void flush() {
      try {
         if (out != null) {
            out.flush();
         }
      } catch (IOException e) {
         // A flush error is only logged; it does not mark the writer dead.
         Log.instance().wrn("SocketWriter flush: " + e);
      }
   }

   void destruct() {
      running = false;
   }
}
