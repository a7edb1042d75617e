package candela.lfresource;

import java.net.DatagramPacket;
import java.net.Socket;

/**
 * Defines the callback routines for
 * the SocketManager class.
 */
public interface SMCallback {
	
	
	/**
	 * Handles a datagram packet received
	 * @param incomming the packet received.
	 */
	public void handleReceivedDatagram(DatagramPacket incomming);
	
	
	
	/**
	 * Handles bytes received through the Socket connection.
	 * @param buf contians a packet of bytes received.
	 */
	public void handleReceivedBytes(byte buf[]);
	
	
	
	/**
     * The write thread will call this method to notify that it has died. 
     */
    public void signalWriterDeath();


    /**
     * The Reader thread will call this method to notify that it has died. 
     */
    public void signalReaderDeath();

    
    /**
     * This is called when the something went wrong trying to
     * connect to the peer.
     * @param e Then exception thrown.
     * @param bg Should we put up a popup?  Or would we want quiet or at
     *        least a disconnect sound?
     */
    public void handleConnectException(Exception e, boolean bg);
    
    /**
     * This is called right before we try to connect.  You may be offline, or
     * and this lets the subscriber keep track of all that.
     */
    public void preOnConnect();
    
    
    /**
     * Do any/all checks to make sure connection is still valid.
     */
    public void checkConnected();
    
    
    /**
     * called from the static accept instance
     * @param s
     */
    public void notifyAcceptedSocket(Socket s);
}
