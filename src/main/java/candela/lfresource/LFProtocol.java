package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client side of the control protocol: frames outgoing commands, registers reply callbacks by
 * op_id, and reassembles incoming headers and payloads from the byte stream.
 */
public class LFProtocol extends BugCatcher implements SMCallback {

	protected long ctrl_seq_num;
	
	protected String remote_host;
	protected int remote_port;

	protected LfCtrlHdr lf_ctrl_hdr;
	/**
	 * True while lf_ctrl_hdr holds a fully decoded header whose payload has not been consumed yet;
	 * it persists across handleReceivedBytes calls.
	 */
	protected boolean is_hdr_complete;
	protected IOBuffer input_buf;
	protected boolean should_restart;
	
	/** Control the writing to and reading from sockets. */
	protected SocketManager socket_manager;
	
	protected short next_op_id;
	protected String client_nm_cache = "Admin";
	protected String client_psswd_cache = "";
	protected boolean brief_cache = true;
	protected boolean send_endp_updates_cache = false;
	protected boolean send_all_updates_cache = false;
	
	/** Pending callbacks keyed by op_id (as a String).
	 * We listen for replies when we make a command, to allow us to marshal
	 * them back to the original requestor.
	 */
	Hashtable<String, ProtoCmdCallback> callbacks;

	public static SimpleDateFormat Date_Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	boolean last_was_connected = false;
	
	protected Hashtable<String, StringBuffer> tail_msgs = new Hashtable<String, StringBuffer>();
	
	/** Used with keyed messages.  It is constant, we will use it all the time. */
	public final static int DB_SYNC = 100;
	
	/** Used to handle incoming data */
	protected CtrlHandlerMgr ch_mgr;
	
	/** Sets the local cache for the client name.
	 * @param n Client name
	 */
	public void setClientNmCache(String n) {
		client_nm_cache = n;
	}
	
	public void setClientPsswdCache(String n) {
		client_psswd_cache = n;
	}
	
	public void setEndpUpdateCache(boolean b) {
		send_endp_updates_cache = b;
	}

	public void setSendAllUpdateCache(boolean b) {
		send_all_updates_cache = b;
	}

	public void setBriefCache(boolean b) {
		brief_cache = b;
	}
	
	public LFProtocol(String remote_server, int port, boolean dbg_only) {
		super();
		is_hdr_complete = false;
		lf_ctrl_hdr = new LfCtrlHdr();
		remote_host = remote_server;
		remote_port = port;
		input_buf = new IOBuffer(4096);
		ch_mgr = new CtrlHandlerMgr(dbg_only);
		next_op_id = 1;
		callbacks = new Hashtable<String, ProtoCmdCallback>(100);
	}

	@Override
	public void notifyAcceptedSocket(Socket sock) {
		throw new RuntimeException("Not expecting to be here.");
	}
	
	synchronized public Hashtable<String, ProtoCmdCallback> getCallbacks() {
		return callbacks;
	}
	
	/**
	 * Ids run from 1 to 32000 and then wrap to 1, so 0 is never returned; 0 means no callback is
	 * registered for the message.
	 */
	protected short getNextOpId() {
		if (next_op_id > 32000) {
			next_op_id = 1;
		}
		short retval = next_op_id++;
		// Keeps the id positive even if next_op_id was pushed past the short range.
		if (next_op_id <= 0) {
			next_op_id = 1;
		}
		return retval;
	}

	/** 
	 * @return the host this LFProtocol connects to
	 */
	public String getRemoteHost() {
		return remote_host;
	}
	
	/** Used by other classes when they far-end reports a command has been completed.
	 * The callback registered for the response's op_id is removed and invoked.
	 */
	public void handleProtoCallback(LfCmdResponse resp) {
		if (Log.instance().ofLevel(Log.DBG)) {
			Log.instance().dbg("Looking for callback: "+resp.op_id);
		}
		// Removed rather than read, so each callback fires at most once; a repeated response is
		// only logged.
		ProtoCmdCallback pcc = callbacks.remove(String.valueOf(resp.op_id));
		if (pcc != null) {
			pcc.handleCallback(resp);
		}
		else {
			// A zero op_id never has a callback, so its absence is not worth logging.
			if (resp.op_id != 0) {
				Log.instance().inf("Callback could not be found for: "+resp);
			}
		}
	}
	
	public void setConnInfo(String rem_host, int rem_port) {
		this.remote_host = rem_host;
		remote_port = rem_port;
	}
	
	@Override
	public void handleConnectException(Exception e, boolean silent) {
		Log.instance().dbg("LFProtocol:handleConnectException.");
		// Clearing the manager makes isConnected report false for the checkConnected that follows.
		socket_manager = null;
		
		boolean already = false;
		if (Log.instance().ofLevel(Log.IO)) {
			already = true;
			e.printStackTrace();
		}

		if (!already) {
			e.printStackTrace();
		}

		String srv = "LANforge";

		String reason = null;
		if (e.toString().contains("Connection refused")) {
			reason = "Connection refused.  Perhaps the "+srv+" servers are not installed or not running on the target machine?";
		}
		else if (e.toString().contains("No route to host")) {
			reason = "Could not connect to host (no route to host).  Perhaps the requested IP and/or host-name is incorrect or the system is powered down?";
		}
		else if (e.toString().contains("Connection timed out")) {
			reason = "Connection timed out.  Perhaps the requested IP and/or host-name is incorrect or the system is powered down?";
		}
		else if (e.toString().contains("UnknownHostException")) {
			reason = "Could not resolve host-name.  Perhaps it was mis-spelled, or DNS is not set up correctly on this machine?\n"+e.toString();
		}
		else {
			reason = e.toString();
		}
		Log.instance().dbg("SocketManager blew up with: " + reason);
	}

	public boolean hasSocketManager() {
		return socket_manager != null;
	}
	
	public SocketManager getSocketManager() {
		return socket_manager;
	}
	
	@Override
	public void preOnConnect() {
	}

	@Override
	public void checkConnected() {
		Log.instance().dbg("LFProtocol::checkConnected, last-was-connected: "+last_was_connected+" isConnected: "+isConnected());
		// Acts only on a change of state. On connect, the input buffer and header state are reset
		// so leftover bytes from an earlier connection are not parsed as a header.
		if (last_was_connected != isConnected()) {
			last_was_connected = isConnected();
			connectionStateChanged();
			if (isConnected()) {
				Log.instance().wrn("Connected to LF server: "+remote_host+":"+remote_port);
				input_buf.clear();
				is_hdr_complete = false;
				doInitConnection();
			}
		}
		else {
			Log.instance().dbg("// We tried, but didn't really change state...do nothing for now.");
		}
	}
	
	public void doInitConnection() {
		Log.instance().dbg("doInitConnection: loginClient: "+client_nm_cache);
	}
	
	/**
	 * Any existing manager is destroyed before a new one is made. checkConnected runs even when
	 * connecting fails, so a lost connection is still reported.
	 */
	synchronized public void initConnection(boolean silent) {
		should_restart = true;
		try {
			if(socket_manager != null) {
				socket_manager.destruct();
				socket_manager = null;
			}
			
			Log.instance().dbg("LFProtocol:initConnection: begin");
			boolean is_server = false;
			boolean is_udp = false;
			socket_manager = new SocketManager("", 0, remote_host, remote_port, this, is_udp, is_server);
			socket_manager.connect("", 0, remote_host, remote_port, silent, is_udp, is_server);
			Log.instance().dbg("LFProtocol:initConnection: created SocketManager");
		}
		catch (Exception e) {
			handleConnectException(e, silent);
		}
		checkConnected();
	}
	
	public long getNextCtrlSeqNum() {
		return ctrl_seq_num++;
	}

	/**
	 * Errors are printed, not thrown, so callers cannot tell a failed send.
	 */
	public void send(LFCommand cmd, short type) {
		try {
			byte[] msg = cmd.encode();
			ProtoCmdCallback cb = new ProtoCmdCallback("LFCommand type: "+type, null, true);
			sendBinary(type, msg, msg.length, cb);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Format:
	 * KEY::text-of-msg
	 * @param message Message to be keyed.
	 * @param key Key to prefix; if null or empty, the message is sent as a plain show.
	 * @param op_id The Operation ID to use.
	 * @throws Exception
	 */
	public int showKeyedMsg(String message, String key, int op_id) throws Exception {
		if ((key == null) || (key.length() == 0)) {
			return show(message);
		}
		StringBuilder m = new StringBuilder();
		m.append(key);
		m.append("::");
		m.append(message);
		return showRawKeyedMsg(m.toString(), op_id);
	}
	
	/**
	 * @param msg A text message to be printed N terminal.
	 * @return The number of bytes written, 0 if not connected.
	 * @throws Exception
	 */
	public int show(String msg) throws Exception {
		ProtoCmdCallback cb = new ProtoCmdCallback("Show", null, true);
		// One extra byte so the terminating NUL goes out with the text.
		byte[] m = Stdlib.getBytes(msg, msg.length()+1); // include null term
		return sendBinary(LfCtrlHdr.LF_TXT_MSG, m, m.length, cb);
	}
	
	/**
	 * @param msg A text message to be printed N terminal.
	 * @return The number of bytes written, 0 if not connected.
	 * @throws Exception
	 */
	public int showRawKeyedMsg(String msg, int op_id) throws Exception {
		ProtoCmdCallback cb = new ProtoCmdCallback("KeyedText", null, true);
		byte[] m = Stdlib.getBytes(msg, msg.length()+1); // include null term
		return sendBinary(LfCtrlHdr.LF_KEYED_TXT_MSG, m, m.length, op_id, cb);
	}
	
	public int doTextCommand(String cmd, ProtoCmdCallback cb) {
		VarPayload pld = new VarPayload(cmd);
		try {
			byte[] msg = pld.encode();
			sendBinary(LfCtrlHdr.LF_TEXT_CMD_PLD, msg, msg.length, cb);
			return 0;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	public void doDiscovery(ProtoCmdCallback cb) {
		VarPayload pld = new VarPayload("discover\n");
		try {
			byte[] msg = pld.encode();
			sendBinary(LfCtrlHdr.LF_TEXT_CMD_PLD, msg, msg.length, cb);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public synchronized int sendBinary(short type, byte[] msg, int len, ProtoCmdCallback cb) throws IOException {
		int op_id = getNextOpId();
		return sendBinary(type, msg, len, op_id, cb);
	}
	
	/**
	 * @param type The lf_type parameter for the header.
	 * @param msg The LFCommand we are sending
	 * @param op_id The id for this command
	 * @param cb The callback to register, if any.
	 * @return The number of bytes written, 0 if not connected.
	 * @throws Exception
	 */
	protected synchronized int
	sendBinary(short type, LFCommand msg, int op_id, ProtoCmdCallback cb) throws Exception {
		byte[] m = msg.encode();
		return sendBinary(type, m, m.length, op_id, cb);
	}
	
	/** Sends the eids in chunks of at most 65000 bytes, removing them from the vector as they are encoded. */
	protected synchronized int sendEidListing(Vector<EidTransport> eids, int _len, int type, boolean was_demand, int op_id) throws Exception {
		int len = _len;
	
		int sizeof_eid_transport = 24;
		do {
			int i = 0;
		
			int this_len = Math.min(len, (65000 / sizeof_eid_transport)); // need sizeof_eid_transport bytes per entry.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4 + (this_len * sizeof_eid_transport));
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(this_len);
			dos.writeShort(type);
			
			// Feed reference packet if needed.
			if (len != this_len) {
				for (int q = 0; q<6; q++) {
					dos.writeInt(-1);
				}
				// The reference entry takes one slot, so one fewer eid goes in this chunk and one
				// more is carried into the next.
				i++; // one less to encode from eids.
				len++; // and one more left for the next chunk.
			}
			
			for (; i<this_len; i++) {
				EidTransport eid = eids.remove(0);
				eid.encode(dos);
			}
			dos.flush();
			byte[] msg = bos.toByteArray();
			sendBinary(LfCtrlHdr.LF_EID_LISTING, msg, msg.length, op_id, null);
			len -= this_len;
		} while (len > 0);
		return 0;
	}
	
	protected synchronized int
	sendBinary(short type, byte[] msg, int len, int op_id, ProtoCmdCallback cb) throws IOException {
		// 0x4000 is set on every outgoing header. 0x800 marks a jumbo header that carries the
		// upper 16 bits of the length in an extension.
		short flags = 16384;
		if (len > 0xFFFF) {
			flags |= 0x800;
		}
		LfCtrlHdr hdr = new LfCtrlHdr();
		// Flags must be set before getDecodeSize so the header size reflects the jumbo extension.
		hdr.flags = flags;
		int hlen = hdr.getDecodeSize();
		byte[] buf = new byte[hlen + len];
		hdr.payload_len_32 = len;
		hdr.lf_type = type;
		// op_id is truncated to a short to fit the header field.
		hdr.op_id = (short)op_id;
		byte[] enc = null;
		try {
			enc = hdr.encode();
			System.arraycopy(enc, 0, buf, 0, enc.length);
			// Copies msg.length bytes, so len must equal msg.length or the copy overruns buf or
			// leaves it short.
			System.arraycopy(msg, 0, buf, enc.length, msg.length);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("enc.length: "+enc.length+" msg.length: "+msg.length+" len: "+len);
			throw new IOException("Failed to even encode the out-going header & payload.");
		}
		// When nothing can be written, no callback is registered and 0 is returned.
		if (socket_manager != null && socket_manager.canWrite()) {

			if (op_id != 0 && cb != null) {
				cb.setOpId((short)op_id);
				cb.noteDate();
				if (Log.instance().ofLevel(Log.DBG)) {
					Log.instance().dbg("Adding callback, op_id: "+op_id+"cb: "+cb);
				}
				// The callback is registered before the write, so an immediate reply can find it.
				callbacks.put(String.valueOf(op_id), cb);
			}
			
			if (Log.instance().ofLevel(Log.IO)) {
				System.out.println("sendBinary, buf:\n"+Stdlib.toHexString(buf, true));
			}
			socket_manager.write(buf);
			return buf.length;
		}
		else {
			return 0;
		}
	}

	public int getRcvFifoSize() {
		return ch_mgr.getFifoSize();
	}
	
	// SocketMgrCallback
	@Override
	final public void handleReceivedDatagram(DatagramPacket packet) {
		throw new RuntimeException("Not expecting this.");
	}
	
	// SocketMgrCallback
	@Override
	synchronized public void handleReceivedBytes(byte[] rslt) {
		input_buf.append(rslt, rslt.length);
		
		if (Log.instance().ofLevel(Log.IO)) {
			Log.instance().io("\n\n"+Stdlib.toHexString(rslt,true)+"\n");
		}

		// Loop as long as we think there is a complete command ready to process.
		while (input_buf.getCurLen() >= 8) {
			
			if (!is_hdr_complete) {
				try {
					byte[] buf;
					// Bytes are only peeked until the header is known to be complete, so a partial
					// jumbo header stays in the buffer for the next call.
					if (input_buf.getCurLen() >= 12) {
						buf = new byte[12];
						// Room for the jumbo length extension.
						input_buf.peekBytes(buf, buf.length);
					}
					else if (input_buf.getCurLen() >= 8) {
						// Only the basic header is available so far.
						buf = new byte[8];
						input_buf.peekBytes(buf, buf.length);	
					}
					else {
						// Not enough bytes for a header yet.
						return;
					}

					// Below throws exceptions on bad hdr alignment, etc.
					setLfCtrlHdr(buf);
					
					if (is_hdr_complete)
						input_buf.dropFromTail(lf_ctrl_hdr.getDecodeSize());
					else
						// Jumbo header still lacks its extension, wait for more bytes.
						return;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.instance().err("ERROR:  Corrupted binary header from server.  Attempting re-connect.");
					input_buf.clear();
					is_hdr_complete = false;
					// After a corrupt header the stream position cannot be trusted, so the
					// connection is torn down.
					signalReaderDeath();
					break; // this is the bottom of our outer loop.
				}
			}
			if (is_hdr_complete) {
				// We have what looks like a header, check to see if we have payload
				// yet.
				
				if (Log.instance().ofLevel(Log.IO)) {
					Log.instance().io("Got a header: "+lf_ctrl_hdr.toString()+"\n");
				}
				
				// The payload is taken only once it is fully buffered. Otherwise the decoded
				// header is kept and the next call resumes here.
				if (lf_ctrl_hdr.payload_len_32 <= input_buf.getCurLen()) {
					// Pull the whole command bytes into separate array, allocate entire thing.
					byte[] cmd = null;
					try {
						cmd = new byte[lf_ctrl_hdr.payload_len_32];
						input_buf.peekBytes(cmd, cmd.length);
						input_buf.dropFromTail(cmd.length);
					}
					catch (Exception ex) {
						ex.printStackTrace();
						System.out.println(lf_ctrl_hdr+"");
					}
					try {
						ch_mgr.handlePkt(lf_ctrl_hdr, cmd);
					}
					catch (Exception ex) {
						if (Log.instance().ofLevel(Log.IO)) {
							Log.instance().io("ERROR: Exception caught trying to handle, ctrl_hdr: "+lf_ctrl_hdr+" msg:\n"+Stdlib.toHexString(rslt, true)+"\n");
						}
						ex.printStackTrace();
						LANforgeMgr.lfassert(false, "Not guud.");
					}
					// Reset even when the handler threw, so the next bytes are read as a new
					// header.
					is_hdr_complete = false;
				}
				else {
					// We don't have enough info to finish the cmd, drop out and keep reading.
					break; // this is the bottom of our outer loop.
				}
			}
		}
	}

	/** Decodes the control header in buf into lf_ctrl_hdr and marks it complete,
	 * unless it is a jumbo header whose length extension has not arrived yet.
	 * 
	 * @param buf The 8 or 12 header bytes received from the server.
	 */
	public void setLfCtrlHdr(byte[] buf) throws Exception {
		if ((buf.length != 12) &&
				(buf.length != 8)) {
			throw new BadLfHeader("length is wrong: "+buf.length);
		}

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
		// Fields are big-endian shorts: 16-bit length, flags, type, op_id.
		lf_ctrl_hdr.payload_len_32 = dis.readUnsignedShort();
		lf_ctrl_hdr.flags = dis.readShort();
		lf_ctrl_hdr.lf_type = dis.readShort();
		lf_ctrl_hdr.op_id = dis.readShort();
		
		if ( (lf_ctrl_hdr.flags & 0x800) != 0) {
			// Must read part of next header.
			if (buf.length == 8) {
				// Get out of here, we need to read the next bit first.
				System.out.println("WARNING:  Short read on the ctrl header, should recover!");
				// is_hdr_complete stays false, so the caller waits for the 4 extension bytes.
				return;
			}
			int hl = dis.readUnsignedShort() & 0xFFFF;
			// Example: low 0x0010 with high 0x0001 gives 65552. The last 2 extension bytes are
			// skipped.
			lf_ctrl_hdr.payload_len_32 |= (hl << 16);
			dis.readShort();
		}
		
		// Sanity checks
		if (lf_ctrl_hdr.payload_len_32 > LfCtrlHdr.MAX_LF_CTRL_PLD_LEN) {
			Log.instance().err(lf_ctrl_hdr.toString());
			throw new BadLfHeader("Payload len is too long: "+lf_ctrl_hdr.payload_len_32);
		}
		is_hdr_complete = true;
	}
	
	public void connectionStateChanged() {
		if (!isConnected()) {
			showLostConnectionDlg();
			LANforgeMgr.notifyCxLost();
		}
		else {
			LANforgeMgr.notifyCxEstablished();
		}
	}

	public void showLostConnectionDlg() {
		System.out.println("Lost connection.");
	}

	@Override
	public void signalWriterDeath() {
		// Only the first of reader or writer death acts, because the manager is null afterwards.
		if(socket_manager != null) {
			socket_manager.destruct();
			socket_manager = null;
			checkConnected();
		}
	}

	@Override
	public void signalReaderDeath() {
		if(socket_manager != null) {
			socket_manager.destruct();
			socket_manager = null;
			checkConnected();
		}
	}

	public boolean isConnected() {
		// A local copy keeps a concurrent null assignment from failing between the check and the
		// call.
		SocketManager _sm = socket_manager;
		return _sm != null && _sm.canWrite();
	}
	
	public void destroy() {
		logout();
	}

	public void logout() {
		should_restart = false;
	
		if(socket_manager != null) {
			SocketManager sm2 = socket_manager;
			// Cleared before destruct, so isConnected already reports false. last_was_connected is
			// also reset so a later checkConnected does not report the loss again.
			socket_manager = null;
			sm2.destruct();
			last_was_connected = false;
			connectionStateChanged();
		}
	}

	synchronized public boolean shouldRestart() {
		return should_restart;
	}
}
