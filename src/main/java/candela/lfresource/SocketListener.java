/*
 * Runs a thread that keeps accepting clients on the parent SocketManager's server socket. For each
 * client it tells the callback first and then gives the socket to the parent, which replaces its
 * current connection. The loop ends when destruct clears running or when accept throws anything
 * other than a timeout; in both cases the parent is told the reader has died.
 */
package candela.lfresource;

import java.net.Socket;

class SocketListener extends Thread
{
   SocketManager parent;
   /**
    * Checked only between accept calls, so stopping waits for the current accept to return or time
    * out.
    */
   boolean running = true;
   SMCallback endp;


   public SocketListener(SocketManager par, SMCallback e) {
      super("Socket Listener");
      parent = par;
      endp = e;
   }

   public void flush() { }


   // Accepts incoming connections and hands each one to the parent.
   public void run() {
      while(running) {
         try {
            Socket new_cx = null;
            Log.instance().dbg("Calling accept on server socket.");
            new_cx = parent.getTcpServerSocket().accept();
            Log.instance().dbg("Accepted new socket: " + new_cx);
            endp.notifyAcceptedSocket(new_cx);

            parent.acceptNewConnection(new_cx);
         }
         catch (java.net.SocketTimeoutException idle) {
            // The 1 s accept timeout only lets us notice destruct().
         }
         catch (Exception e) {
            Log.instance().err("DataInputStream():  " + e);
            // The thread returns here, so the code after the loop does not run on this path.
            parent.signalReaderDeath();
            return;
         }
      }
      parent.signalReaderDeath();
      destruct();
      Log.instance().inf("Done with while loop:  Server-Socket exiting");
   }


   public void destruct() {
      try {
         running = false;
      }
      catch ( Exception e ) {
         Log.instance().err("Error in finalize:  " + e);
      }
   }



   protected void finalize() throws Throwable {
      super.finalize();
      destruct();
   }
}
