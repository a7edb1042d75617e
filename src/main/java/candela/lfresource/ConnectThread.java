/*
 * Opens the TCP connection on its own thread, because the Socket constructor can block for a long
 * time. On success it stores the socket in the SocketManager and calls onConnect. On failure it
 * passes the exception to the manager's sm, if present, and rechecks the connection. Either way it
 * clears mgr.ct afterwards.
 */
package candela.lfresource;

import java.net.Socket;

/** This thread really tries to connect() to the LANforge. */
class ConnectThread extends Thread {

    SocketManager mgr;
    String host;
    int port;
    boolean silent;

    ConnectThread(SocketManager sock_mgr, String s, int p, boolean is_silent){
        setName("ConnectThread");
        mgr = sock_mgr;
        host = s;
        port = p;
        silent = is_silent;
    }

    @Override
    public void run(){
        try {
            mgr.tcp_sock = new Socket(host, port);// this may never return, or could take several seconds.

            mgr.onConnect();
            mgr.ct = null;

            System.out.println(PhraseBank.cat("Connecting to ", host, ":", port));
        }
        catch (Exception e){
            System.out.println(PhraseBank.cat("Failed connection to ", host, ":", port));
            if (mgr.sm != null)
                mgr.sm.handleConnectException(e, silent);

            if (mgr.sm != null)
                mgr.sm.checkConnected();
            mgr.ct = null;
            return;
        }
    }
}
