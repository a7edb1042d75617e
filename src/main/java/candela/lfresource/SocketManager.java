/*
 * Owns one connection, which is a UDP socket, a TCP client socket or a TCP server socket, together
 * with the threads that service it. The constructor may create the UDP socket or an unbound server
 * socket, and connect binds or connects it. onConnect then sets one-second timeouts and starts a
 * SocketReader, or, for a server, a SocketListener that calls acceptNewConnection for each client,
 * plus a SocketWriter. Received data and thread deaths are passed to the SMCallback. destruct
 * stops the threads, closes the sockets and clears the callback.
 */
package candela.lfresource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** If connection is good then a SocketWriter and SocketReader will be running.
 */
public class SocketManager extends BugCatcher {
	DatagramSocket udp_sock = null;
	Socket tcp_sock = null;
	ServerSocket server_sock = null;
	SocketReader reader;
	SocketListener listener;
	SocketWriter writer;
	SMCallback sm;
	ConnectThread ct = null;
	/**
	 * Set only when connect binds the server socket; isConnected needs it because the
	 * constructor's server socket starts out unbound.
	 */
	boolean bound = false;

	public SocketManager(String local_ip, int local_port,
						 String dest_ip, int dest_port,
						 SMCallback callback_mgr,
						 boolean is_udp,
						 boolean is_server) throws Exception {
		sm = callback_mgr;

		if (is_udp) {
			// The UDP socket is bound here but connected only in connect; the destination
			// arguments are not used by the constructor.
			InetAddress local_addr = InetAddress.getByName(local_ip);
			udp_sock = new DatagramSocket(local_port, local_addr);
		}
		else {
			if(is_server) {
				Log.instance().dbg("constructor, creating default server_sock");
				// Created unbound so address reuse is enabled before connect binds it.
				server_sock = new ServerSocket();
				server_sock.setReuseAddress(true);
			}
		}
	}
	 

	// UDP: create the socket if needed and connect it.
	// Server: create the ServerSocket, or bind the existing one.
	// TCP: create the Socket, or bind and connect the existing one.
	public void connect(String local_ip, int local_port,
						String dest_ip, int dest_port,
						boolean is_silent,
						boolean is_udp,
						boolean is_server) throws Exception {
		Log.instance().dbg("SocketManager::connect, local_ip: " + local_ip
						   +" local_port: " + local_port
						   +" dest: " + dest_ip
						   +" dest-port: " + dest_port
						   +" is-silent: " + is_silent
						   +" is-udp: " + is_udp
						   +" is-server: " + is_server);
		if (is_udp) {
			// A socket made by the constructor is reused rather than replaced.
			if ( udp_sock == null ) {
				InetAddress local_addr = InetAddress.getByName(local_ip);
				udp_sock = new DatagramSocket(local_port, local_addr);
			}
			InetAddress da = InetAddress.getByName(dest_ip);
			// Connecting a DatagramSocket limits sending and receiving to that one peer.
			udp_sock.connect(da, dest_port);
			onConnect();
		}
		  else {
			 if(is_server) {
				int backlog = 100;
				if(server_sock == null) {
					Log.instance().dbg("connect, creating server_sock: " + local_ip
									   + ":" + local_port);
					server_sock = new ServerSocket(local_port, backlog, InetAddress.getByName(local_ip));
					bound = true;
				}
				else {
					Log.instance().dbg("connect, binding server_sock: " + local_ip
									   + ":" + local_port);
					server_sock.bind(new InetSocketAddress(InetAddress.getByName(local_ip),
														   local_port), backlog);
					bound = true;
				}
				server_sock.setReuseAddress(true);
				onConnect();
			 }
			 else {                                                                
				try {
					if(tcp_sock == null) {
						// Binds to a local address when local_ip passes PhraseBank.is or a nonzero
						// local port is asked for; otherwise the system picks both.
						if ((PhraseBank.is(local_ip)) || (local_port != 0)) {
							Log.instance().dbg("SocketManager: Create tcp socket bound to local_ip.");
							tcp_sock = new Socket(dest_ip, dest_port, InetAddress.getByName(local_ip), local_port);
						} else {
							Log.instance().dbg("SocketManager: Create tcp socket NOT bound to local_ip.");
							tcp_sock = new Socket(dest_ip, dest_port);
						}
						tcp_sock.setReuseAddress(true);
					} else {
						Log.instance().dbg("SocketManager::connect existing sock, dest: "
										   + dest_ip + ":" + dest_port);
						tcp_sock.bind(new InetSocketAddress(InetAddress.getByName(local_ip), local_port));
						tcp_sock.connect(new InetSocketAddress(InetAddress.getByName(dest_ip), dest_port),
										 30000); // 30 second timeout
					}
					// onConnect runs, and threads start, only when the socket ended up connected.
					if(tcp_sock.isConnected()) {
						onConnect();
					}
					else {
						Log.instance().dbg("SocketManager::connect failed to connect to: "
										   + dest_ip + ":" + dest_port);
					}
				}
				catch(Exception ee) {
					// The failure is printed and not rethrown, so connect returns normally with
					// tcp_sock null; callers must check isConnected.
					ee.printStackTrace();
					// close the stream that failed to connect
					try {tcp_sock.close();}catch(Exception e) {}
					tcp_sock = null;
				}
			 }
		  }
	}
	
	public void acceptNewConnection(Socket new_cx) {
		// The old connection's threads are stopped before its socket is closed and replaced.
		if (reader != null) {
			reader.destruct();
		}
		if (writer != null) {
			writer.destruct();
		}
		// close the previous connection before replacing it
		if(tcp_sock != null) {
			try {tcp_sock.close();} catch(Exception ee) {ee.printStackTrace();}

		}
		// The server socket stays open, so the listener keeps accepting, and each new client
		// replaces the last.
		tcp_sock = new_cx;

		reader = new SocketReader(this);
		reader.setPriority(Thread.NORM_PRIORITY + 1);
		reader.start();
		try {
			writer = new SocketWriter(this);
		} catch (Exception eee) {
			// A failure here is printed, and checkConnected is still called.
			eee.printStackTrace();
		}
		if(sm != null) {
			sm.checkConnected();
		}
	}
	
	public void onConnect() throws Exception {
		try {
			if(sm != null) {
				// The callback is told before any timeout is set or thread started.
				sm.preOnConnect();
			}
			if(tcp_sock != null) {
				// Default timeout of 0 is interpreted as infinite timeout.
				// This will make it so we don't block forever.
				tcp_sock.setSoTimeout(1000);
			}
			if(udp_sock != null) {
				udp_sock.setSoTimeout(1000);
			}

			if(server_sock != null) {
				server_sock.setSoTimeout(1000);
				// The reader is started on each accepted socket,
				// via the listener calling acceptNewConnection.
				Log.instance().dbg("onConnect, creating SocketListener.");
				listener = new SocketListener(this, sm);
				listener.start();
			}
			else {
				reader = new SocketReader(this);
				reader.setPriority(Thread.NORM_PRIORITY + 1);
				reader.start();
			}
			// A writer is created in both branches, for a server even before any client has
			// connected.
			writer = new SocketWriter(this);
			if(sm != null) {
				sm.checkConnected();
			}
		} catch (IOException e) {
			// Only an IOException tears everything down before rethrowing; other exceptions pass
			// through without teardown.
			destruct();
			throw e;
		}
	}

	public Socket getTcpSocket() { return tcp_sock; }
	public ServerSocket getTcpServerSocket() { return server_sock; }
	public DatagramSocket getUdpSocket() { return udp_sock; }
	public SocketReader getReader() { return reader; }
	public SocketListener getListener() { return listener; }
	public boolean canWrite() { return writer != null; }
	public SocketWriter getWriter() { return writer; }
	/**
	 * The write methods need a writer, so check canWrite first.
	 */
	public final void write(String str) { writer.send(str); }
	public final void write(byte[] str) { writer.send(str, 0, str.length); }
	public final void write(byte[] str, int offset, int len) {
		writer.send(str, offset, len);
	}
	public final void sendDatagram(DatagramPacket packet) throws Exception {
		// Needs the UDP socket, which exists only in UDP mode and before destruct.
		udp_sock.send(packet);
	}
	
	/**
	 * Needs the callback, which destruct sets to null.
	 */
	public final void handleReceiveBytes(byte[] rslt) { sm.handleReceivedBytes(rslt); }
	
	public final void handleReceiveDatagram(DatagramPacket packet) {
		sm.handleReceivedDatagram(packet);
	}
	
	public void destruct() {
		if (listener != null) {
			listener.destruct();
			listener = null;
		}

		if (reader != null) {
			reader.destruct();
			reader = null;
		}
		if (writer != null) {
			writer.destruct();
			writer = null;
		}
		
		try {
			if(tcp_sock != null) {
				tcp_sock.close();
				tcp_sock = null;
			}
			if(udp_sock != null) {
				udp_sock.close();
				udp_sock = null;
			}
			if(server_sock != null) {
				server_sock.close();
				server_sock = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(ct != null) {
				// ct is cleared whether or not stop throws.
				ct.stop();
				ct = null;
			}
		}
		catch (Exception e2) {
			ct = null;
		}

		// With the callback cleared, a later signalReaderDeath from a thread that is still exiting
		// is not forwarded.
		sm = null;
	}
	
	
	public void signalWriterDeath()
	{
		if (writer != null) {
			writer.destruct();
			writer = null;
		}
		sm.signalWriterDeath();
	}
	
	
	public void signalReaderDeath()
	{
		if (reader != null) {
			reader.destruct();
			reader = null;
		}
		if (sm != null) {
			sm.signalReaderDeath();
		}
	}
	

	public boolean isConnected() {
		if(server_sock != null) {
			// A server counts as connected once bound and open, whether or not a client is
			// attached.
			return bound && (! server_sock.isClosed());
		} else if(tcp_sock != null) {
			return (tcp_sock.isConnected() && (! tcp_sock.isClosed()));
		} else if(udp_sock != null) {
			// A UDP socket counts as connected for as long as it exists.
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isDataConnected() {
		if(tcp_sock != null) {
			// Unlike isConnected, this ignores the server socket, so a server with no accepted
			// client is not data-connected.
			return (tcp_sock.isConnected() && (! tcp_sock.isClosed()));
		} else if(udp_sock != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/** Called to close the connection.  Forces reader and writer threads
	 *  to exit
	 */
	public void close() {
		destruct();
	}
	
	/**
	 * Force the socket to flush
	 */
	public void flush() {
		if(writer != null)
			writer.flush();
		if(reader != null)
			reader.flush();
	}

} // class SocketManager
