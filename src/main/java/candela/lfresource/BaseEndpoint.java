package candela.lfresource;

import java.net.Socket;

public abstract class BaseEndpoint{
	public final static int		DFLT_BUCKET_COUNT = 120;
	public final static int		DFLT_BUCKET_MS = 500;

	//possible types of endpoints
	public final static int 	EP_LANFORGE = 0;
	public final static int		EP_LANFORGE_UDP = 1;
	public final static int		EP_LANFORGE_TCP = 2;
	public final static int		EP_CUSTOM_ETHER = 3;
	public final static int		EP_CUSTOM_UDP   = 4;
	public final static int		EP_CUSTOM_TCP   = 5;
	public final static int		EP_WAN_LINK     = 6;
	public final static int		EP_ANY          = 7;
	public final static int		EP_FE_GENERIC   = 8;
	public final static int		EP_FE_NFS       = 9;
	public final static int		EP_FE_ISCSI    = 10;
	public final static int		EP_L4_GENERIC  = 11;
	public final static int		EP_GEN_BONNIE  = 12;
	public final static int		EP_GEN_GENERIC = 13;
	public final static int		EP_ARM_UDP      = 14;
	public final static int		EP_LANFORGE_MC_UDP = 15;
	public final static int		EP_CUSTOM_MC_UDP = 16;
	public final static int		EP_VOIP         = 17;
	public final static int		EP_T1_WAN_LINK  = 18;
	public final static int		EP_WAN_PATH     = 19;
	public final static int		EP_LANFORGE_TCP6   = 20;
	public final static int		EP_LANFORGE_UDP6   = 21;
	public final static int		EP_UNUSED          = 22;
	public final static int		EP_LANFORGE_MC_UDP6   = 23;
	public final static int		EP_FE_CIFS            = 24;
	public final static int		EP_FE_NFS4            = 25;
	public final static int		EP_FE_CIFS6			= 26;
	public final static int		EP_FE_NFS6			= 27;

	public final static int		EP_FE_NFS46		= 28;
	public final static int		EP_FE_SMB2              = 29;
	public final static int		EP_FE_SMB26             = 30;
	public final static int		EP_GROUP                = 31;
	public final static int 	EP_ATTENUATOR          = 32;
	public final static int 	EP_LANFORGE_SCTP        = 33;
	public final static int 	EP_LANFORGE_SCTP6       = 34;
	public final static int 	EP_FE_SMB21              = 35;
	public final static int 	EP_FE_SMB216             = 36;
	public final static int 	EP_FE_SMB30              = 37;
	public final static int		EP_FE_SMB306            = 38;
	public final static int 	EP_LAST              = 39;

	//payload types
	public final static int		INCREASING = 0;
	public final static int		DECREASING = 1;
	public final static int		RANDOM = 2;
	public final static int		RANDOM_FIXED = 3;
	public final static int		ZEROS = 4;
	public final static int		ONES = 5;
	public final static int		CUSTOM = 6;
	public final static int		PRBS_4_0_3 = 7;
	public final static int		PRBS_7_0_6 = 8;
	public final static int		PRBS_11_8_10 = 9;
	public final static int		PRBS_15_0_14 = 10;

	public final static int		WL_HW_PASSTHROUGH = 0;

	public final static int		IS_RUNNING = 1;
	public final static int		DUMMY = 2;
	public final static int		DELETE_ME = 3;
	public final static int		IS_WRITING = 4;
	public final static int		EP_PHANTOM = 5;
	public final static int		EP_UN_MANAGED = 6;
	//server picks the port
	public final static int		IP_PORT_NEG = 7;

	public final static int		DROP_EVERY_XTH_PKT = 7;

	public final static int		COULD_NOT_START = 8;

	public final static int		CHECKSUM_PAYLOAD = 9;
	public final static int		DO_NOT_CLEAR_ON_START = 10;
	public final static int		SET_TOS = 11;
	/**
	 * Several names share one bit number. Setting or testing any of them reads the same bit as its
	 * aliases.
	 */
	public final static int		WL_PASSTHROUGH_MODE = SET_TOS;
	public final static int		SYNC_AFTER_WRITE = 12;
	public final static int		REORDER_EVERY_XTH_PKT = SYNC_AFTER_WRITE;
	public final static int		OVERWRITE_DST_MAC = SYNC_AFTER_WRITE;
	public final static int		SYNC_BEFORE_CLOSE = 13;
	public final static int		DUPLICATE_EVERY_XTH_PKT = SYNC_BEFORE_CLOSE;
	public final static int		SHOULD_GET_URLS_FROM_FILE = 14;
	public final static int		SHOULD_FORCE_PKT_GAP = SHOULD_GET_URLS_FROM_FILE;
	public final static int		PEER_IS_MULTICON = SHOULD_GET_URLS_FROM_FILE;
	public final static int		SHOULD_USE_PROXY = 15;
	public final static int		TRNS_RUNNING_TO_STOPPED = 16;
	public final static int		RCV_MCAST = 17;
	public final static int		WL_COUPLED_MODE = RCV_MCAST;
	public final static int		LOG_PKTS_TO_FILE = 18;
	public final static int		USE_RND_SRC_IP = LOG_PKTS_TO_FILE;
	public final static int		TRANSMIT_PCAP_FILE = 19;
	public final static int		WL_BUFFER_SZ_AUTO = TRANSMIT_PCAP_FILE;

	public final static int		REPLAY_FINISHED = 20;
	public final static int		WAITING_TO_START = 21; //started but not yet running
	public final static int		REPLAY_WL_CAPTURE = 22;
	public final static int		RESTART_ME_PLEASE = REPLAY_WL_CAPTURE;
	public final static int		IGNORE_REPLAY_BW = 23;
	public final static int		DONT_SEND_RTP = 23;
	public final static int		L4_DISABLE_404_ERR = IGNORE_REPLAY_BW;
	public final static int		IGNORE_REPLAY_LOSS = 24;
	public final static int		VERIFY_SSL_SERVER = 24;
	public final static int		DO_PESQ_COMPUTATION = VERIFY_SSL_SERVER;
	public final static int		IGNORE_REPLAY_LATENCY = 25;
	public final static int		ENABLE_TCP_NODELAY = 25;
	public final static int		REPLAY_LOOP = 26;
	public final static int		SHOULD_REUSE_SOCKET = 26;
	public final static int		KERNEL_MODE = 27;
	public final static int		IGNORE_REPLAY_DUP = 28;
	public final static int		RESTART_WHEN_NONPHANTOM = 29;
	public final static int		QUIESCE_AND_STOP = 30;
	public final static int		IP_RANGE_LINEAR = 31;	
	public final static int		HI_HAS_IPPORT_RANGE = 32;
	//use a src port range, if available, after IP's are exhausted
	public final static int		HI_IPPORT_RANGE_LINEAR = 33; 
	//use src ip range to determine when to quiesce, overrides quiesce timer
	public final static int		HI_QUIESCE_AFTER_RANGE = 34; 
	//use duration timer to determine when test finishes, overrides quiesce timer
	public final static int		HI_QUIESCE_AFTER_DURATION = 35;  
	//clear port before traffic begins
	public final static int		HI_CLEAR_PORT_ON_START = 36;		
	//force counter clear even on start from user stop/start
	public final static int		HI_FORCE_CLEAR_ON_START = 37; 
	public final static int 	HI_IP_RANGE_CONCURRENT = 38;
	public final static int 	HI_MCAST_USE_SSM = 39; //use SSM instead of ASM (default)
	//automatically add IP rule and bind to natted port
	public final static int 	HI_AUTO_NAT = 40; 
	public final static int 	HI_AUTO_HELPER = 41; 

	public final static int		BURST_OFF = 0;
	public final static int		BURST_ON = 1;

	/**
	 * 65535 minus 8 bytes of UDP header and 20 bytes of IPv4 header gives 65507.
	 */
	public final static int		MAX_UDP_PAYLOAD = (65535-8-20);
	public final static short   IPTOS_DEFAULT = 0;
	
	EndpBaseReport base_rpt;

	protected EndpointConfig cfg = null;

	protected Port port = null;
	boolean req_send_update = false;
	int req_send_update_op_id = 0;

	public short pattern;
	protected TimeVal rpt_time_on_sender;
	public TimeVal last_rpt_from_slave;
	protected int  payload_bytes_len;
	public long min_desired_tx_rate;
	public long max_desired_tx_rate; 

	long stop_tv = 0;
	protected int ip_addr;

	public BucketCounter tx_bytes;
	public BucketCounter tx_bytes_ll;

	protected int quiesce = 0;  //wait time for test to finish before closing sockets 

	long last_write_rate_change;
	long next_tx; //used to calculate timeout, in particular for calculating next data to tx
	long first_tx_time;
	long cur_conn_pause_until;//endpoint wants to quit transmitting any data until this time

	//used in burst mode
	int burst = BURST_OFF;
	long stop_burst_at;
	long start_next_burst_at;
	long cur_burst_rate;

	/** last rate used to compute time to transmit */
	long last_rate;  
	/** time that next rate change should occur (if operating in burst mode) */
	long nxt_rate_change; 

	long quiesced_at = 0;

	TokenBucket tx_bits_bucket = new TokenBucket();
	boolean running_slow = false;
	boolean running_fast = false;

	long cleared_at;

	long last_tx;
	long last_rx;

	long start_tv = 0;

	//notification that endpoint restarted
	int		restarted_count=0;

	int min_write_pkt_size_i = -1;
    int max_write_pkt_size_i;

	// Per send buffer: payload length without the header, and header length.
    int[] cur_pld_len_a;
    int[] cur_hdr_len_a;
    byte[][] send_buffer_a;
    int send_buffer_sz ; //aka payload_bytes_size
    int send_buffer_count ;//aka payload_count_i
    int start_mmsg_send_idx;
    int pending_mmsg_send_count;

    
    BaseEndpoint(int shelf_id, int card_id, int port_id, String endp_name, int bucket_cnt,
	            int ms_per_bucket, int type, int endp_id, long my_flags, String pname) {
		init();
		cfg.base.name = endp_name;
		cfg.base.shelf_id = shelf_id;
		cfg.base.card_id = card_id;
		cfg.base.port_id = port_id;
		cfg.base.endp_id = endp_id;
		cfg.base.endp_type = (short) type;
		// Splits the 64-bit flags into two words. Example: 0x0000000500000002 gives lo 2 and hi 5.
		cfg.base.ep_flags_lo = (int) (my_flags & 0x00000000ffffffffL);
		cfg.base.ep_flags_hi = (int) (my_flags >> 32);
		cfg.base.port_name = pname;
	}

	public void init(){
		base_rpt = new EndpBaseReport();
		cfg = new EndpointConfig();
		send_buffer_a = new byte[1][];
		send_buffer_a[0] = null;
		cur_pld_len_a = new int[1];
		cur_pld_len_a[0] = 0;
		cur_hdr_len_a = new int[1];
		cur_hdr_len_a[0] = 0;
		ip_addr = 0;
		payload_bytes_len = 0;
		pattern = 0;
		max_desired_tx_rate = 0;
		min_desired_tx_rate = 0;
		rpt_time_on_sender = new TimeVal();
		last_rpt_from_slave = new TimeVal();
		tx_bytes = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS); 
		tx_bytes_ll = new BucketCounter(DFLT_BUCKET_COUNT, DFLT_BUCKET_MS);
	}

	public static long getCurMs(){
		return System.currentTimeMillis();
	}

	long getQuiescedAt() {
		return quiesced_at;
	}

	/**
	 * Applies the shared part of a new config. The restart-when-nonphantom bit is copied into the
	 * incoming flags so the new config cannot silently drop a pending restart. Always returns 0.
	 */
	int handleBaseConfig(EndpBaseCfg new_cfg, StringBuilder err_msg){
		int retval = 0;
		StringBuilder errs = new StringBuilder();
		long rt = 0;

		boolean port_changed = false;

		setCfgSeqNo(new_cfg.seq_no); 

		if ((getFlags() & (1 << BaseEndpoint.RESTART_WHEN_NONPHANTOM)) != 0L) {
			setShouldRestartWhenNonPhantom(true);
		}
		
		if (shouldRestartWhenNonPhantom()) {
			new_cfg.ep_flags_lo |= (1 << BaseEndpoint.RESTART_WHEN_NONPHANTOM);
		}


		setQuiesceTimer(new_cfg.quiesce);

		// The quiesce bit is read from the incoming config. shouldQuiesce reads the current
		// config, so an already quiescing endpoint is not quiesced twice.
		if ((new_cfg.ep_flags_lo & (1 << QUIESCE_AND_STOP)) != 0) {
			if (!shouldQuiesce()) {
				quiesceTest("BaseEndpoint::handleBaseConfig");
			}
		}


		// A port_id of 0xFFFF means the port is chosen by name rather than by number.
		if (new_cfg.port_id == 0xFFFF) {
			if (!new_cfg.port_name.equals(getPortNameForSaving())) {
				if (getCard().findPort(new_cfg.port_name) != port) {
					port_changed = true;
				}
			}
		}
		else {
			if (new_cfg.port_id != cfg.base.port_id) {
				port_changed = true;
			}
		}
		if (port_changed) {
			if (isRunning()) {
				long now = System.currentTimeMillis();
				stopTest(now, false, true, "port-changed");
				// The running bit is also cleared in the incoming flags so the stored config does
				// not claim the endpoint is still running on the old port.
				new_cfg.ep_flags_lo &= (~(1 << IS_RUNNING));
			}

			Port p = null;
			Shelf s = LANforgeMgr.getShelfMgr().findShelf(new_cfg.shelf_id, false);
			if (s != null) {
				Card c = s.findCard(new_cfg.card_id, false);
				if (c != null) {
					if (new_cfg.port_id != 0xFFFF) {
						p = c.findPort(new_cfg.port_id, false);
					}
					else {
						p = c.findPort(new_cfg.port_name);
					}
				}
			}
			if (p != null) {
				setPort(p);
			}
			else {
				setPort(null);
				// When the port is not found, an empty name falls back to the number as name.
				// Otherwise the id becomes 0xFFFF and the name is kept, so a later lookup goes by
				// name.
				if(PhraseBank.not(new_cfg.port_name)) {
					cfg.base.port_id = new_cfg.port_id;
					String pn = new_cfg.port_id+"";
					setPortName(pn);
				}
				else {
					cfg.base.port_id = 0xFFFF;
					setPortName(new_cfg.port_name);
				}
			}

		}

		rt = new_cfg.report_timer.getMs();
		setReportTimer(rt);

		rt = new_cfg.stop_time.getMs();
		// A zero stop time in the new config leaves the old stop time in place.
		if (rt != 0L) {
			cfg.base.stop_time.setMs(rt);
		}
		
		// TOS is reapplied when the new value differs from either the configured or the reported
		// value. The report is then made to match the config.
		if ((new_cfg.tos_cfg != getTosCfg()) ||
				(new_cfg.tos_cfg != getTosRpt())) {
			setTosCfg(new_cfg.tos_cfg);
			setTosRpt(getTosCfg());
			onTosSet();
		}


		setDestSessionId(new_cfg.dst_session_id);
		//port_name is already handled above
		return retval;
	}

	boolean shouldSetTos() { return is_set(BaseEndpoint.SET_TOS); }
	short   getTosCfg() { return cfg.base.tos_cfg; }
	short   getTosRpt() { return base_rpt.tos_rpt; }
	void   setTosRpt(short v) { base_rpt.tos_rpt = v; }
	void    setTosCfg(short v) { cfg.base.tos_cfg = v; }
	/** override to make changes if possible */
	boolean onTosSet() { return true; }
	/** override to make changes if possible */
	boolean onSkbPrioritySet() {
		return false;
	}

	int  getDestSessionId() { return cfg.base.dst_session_id; }
	void setDestSessionId(int k) { cfg.base.dst_session_id = (short)k; }
	long  getReportTimer() { return cfg.base.report_timer.getMs(); }
	void setReportTimer(long tv) { cfg.base.report_timer.setMs(tv); }

	long getExtrapolatedPeriodPs(BucketCounter c, long now, long mult) {
		// The divisor is whole seconds: the shorter of the counter period and the time since the
		// last clear, never below 1. Example: 30000 ms since clear, total 3,000,000, mult 8 gives
		// 800,000 per second.
		long period_time = Math.max((long) (Math.min(c.getPeriodMs(), now - cleared_at) / 1000.0), 1);
		return c.getExtrapolatedPeriodTotal(now) * mult / period_time;
	}
	
	/**
	 * A min of -1 stays unset and later falls back to getAutoPktSize. A max above zero but below
	 * the min leaves the old max in place.
	 */
	int setWriteSize(int min, int max) {
		if (min != -1) {
			if (min < getEndpointMinPktSize())
				min = getEndpointMinPktSize();
			else if (min > getEndpointMaxPktSize())
				min = getEndpointMaxPktSize();
		}
		setMinWritePktSize(min, false);

		if (max > 0) {
			if (max > getEndpointMaxPktSize())
				max = getEndpointMaxPktSize();
			else if (getMinWritePktSize() > max)
				max = getMinWritePktSize();
		}
		if ((max > 0) && (max < getMinWritePktSize())) {
			/* Max set, but it is below min, ignore it, use min settings. */
		} else {
			setMaxWritePktSize(max, false);
		}
		ensureSendBufCapacity(getMaxWritePktSize(), true, "setWriteSize");

		for (int q = 0; q<send_buffer_count; q++) {
			calcPldLength(q);
		}

		long now = System.currentTimeMillis();
		notifyPktSizeChanged(now);
		return 0;
	}

	/**  
	 * @param p - packet size
	 * @param check_resize - check and resize the buffer
	 */
	void setMinWritePktSize(int p, boolean check_resize) {
		// Every buffer's current length is reset to the new minimum, even when sizes are random.
		if (p > getEndpointMaxPktSize()) p = getEndpointMaxPktSize();
		min_write_pkt_size_i = p; 
		if (check_resize) ensureSendBufCapacity(getMaxWritePktSize(), true, "setMiNWritePktSize");
		for (int i = 0; i<send_buffer_count; i++) {
			int plen = getMinWritePktSize();
			setCurPldLen(i, plen, getEndpointHeaderSize(plen));
		}
	}

	void setCfgTxPktSize(int i, boolean set_mss_instead) {
		if (set_mss_instead && canSetTcpMss()) {
			if (getTcpMssCfg() != i) {
				long now = System.currentTimeMillis();
				setTcpMssCfg(i);
				checkApplyTcpMss(now);
			}
		} else {
			setCfgTxPktSize(i);
		}
	}

	void setMaxWritePktSize(int p, boolean check_resize) {
		if (p > getEndpointMaxPktSize()) p = getEndpointMaxPktSize();
		max_write_pkt_size_i = p;
		if (check_resize) {
			ensureSendBufCapacity(getMaxWritePktSize(), true, "setMaxWritePktSize");
		}
	}


	/**
	 * Clamps into the endpoint's packet size range. It lowers the max only if it is above the new
	 * value, so min and max end up equal.
	 */
	void setCfgTxPktSize(int i) {
		if (i > getEndpointMaxPktSize()) i = getEndpointMaxPktSize();

		if (i < getEndpointMinPktSize()) i = getEndpointMinPktSize();

		boolean changed = false;
		if (i != getMinWritePktSize()) {
			setMinWritePktSize(i, false);
			changed = true;
		}
		if ((getMaxWritePktSize())  > i) {
			setMaxWritePktSize(i, false);
			changed = true;
		}
		if (changed) {
			ensureSendBufCapacity(getMaxWritePktSize(), true, "setCfgTxPktSize");
			long now = System.currentTimeMillis();
			notifyPktSizeChanged(now);
		}
	}

	/**
	 * A stored max of zero means "same as min" and is left at zero, so setting a rate never turns
	 * on burst mode.
	 */
	void setCfgTxBps(long r) {
		if (r != min_desired_tx_rate || r != getMaxDesiredTxRate()) {
			min_desired_tx_rate = r;
			if (max_desired_tx_rate != 0) max_desired_tx_rate = r;
			long now = System.currentTimeMillis();	
			notifyWriteRateChanged(now);
		}
	}

	int getCurPldLen(int i) {
		// Indexes past the buffer count read as length 0.
		if (i< send_buffer_count) {
			return cur_pld_len_a[i]; 
		} else {
			return 0;
		}
	}

	void setCurPldLen(int i, int val, int hdr) {
		// Stores the payload without the header. Example: val 1472 with hdr 20 stores 1452.
		cur_pld_len_a[i] = val- hdr;
		cur_hdr_len_a[i] = hdr;
	}

	public void notifyAcceptedSocket(Socket s) {}

	/** max length from getMaxWritePktSize() */
	void ensureSendBufCapacity(int max_length, boolean can_resize_smaller, String dbg){
		// By default we use only 1.
		int buf_cnt = 1;

		boolean do_resize = false;

		if (send_buffer_sz < max_length) {
			do_resize = true;
		}
		if ((send_buffer_sz > (max_length + 4096)) && can_resize_smaller) {
			do_resize = true;
		}

		if (buf_cnt > send_buffer_count) {
			do_resize = true;
			// Without permission to shrink, the buffer keeps its current size even while the
			// buffer count changes.
			if ((! can_resize_smaller) && (max_length < send_buffer_sz)) {
				max_length = send_buffer_sz; //don't shrink.
			}
		}

		if (buf_cnt < send_buffer_count) {
			if (can_resize_smaller) {
				do_resize = true;
			}
		}

		if (do_resize) {
			int i = 0;
			if (buf_cnt != send_buffer_count) {
				byte tmp_a[][] = send_buffer_a;
				int[] tmp_plen_a = cur_pld_len_a;
				int[] tmp_hlen_a = cur_hdr_len_a;
				send_buffer_a = new byte[buf_cnt][];
				cur_pld_len_a = new int[buf_cnt];  //holds payload len, does NOT include header len
				cur_hdr_len_a = new int[buf_cnt];
				for (i = 0; i<cur_pld_len_a.length; i++){
					cur_pld_len_a[i] = 0;
					cur_hdr_len_a[i] = 0;
				}
				//initialize to all null/zeros
				for (i = 0; i<send_buffer_a.length; i++){
					send_buffer_a[i] = null;
				}

				//put back old values that will fit
				for (i = 0; i<send_buffer_count && i<buf_cnt; i++) {
					send_buffer_a[i] = tmp_a[i];
					cur_pld_len_a[i] = tmp_plen_a[i];
					cur_hdr_len_a[i] = tmp_hlen_a[i];
				}
			}

			for (i = 0 ; i<buf_cnt ; i++) {
				byte[] tmp = null;
				if(i< send_buffer_count && send_buffer_a[i] != null){
					tmp = Stdlib.newArray(send_buffer_a[i],max_length);
				}

				if (tmp == null) {
					tmp = new byte[max_length];
				}
				send_buffer_a[i] = tmp;
			}   
			// Only buffers added by this resize get a fresh payload length; existing ones keep
			// theirs.
			int old_buf_cnt = send_buffer_count;
			send_buffer_sz = max_length;
			send_buffer_count = buf_cnt;

			//also fill in the new payload_lens
			for (i = old_buf_cnt; i<buf_cnt; i++) {
				calcPldLength(i);
			}

			//re-initialize the pattern for our new buffer(s)
			if (pattern != CUSTOM) {
				String p = patternStr(getPldPattern());
				setPattern(p, null, 0);
			}
		}//if do_resize
	}

	//sets the port of this endpoint, using the cfg.shelf_id, cfg.card_id
	void resolvePort(){
		// A non-phantom port is kept. A phantom one is dropped and looked up again, and a phantom
		// result is not assigned.
		if (port != null) {
			if (!port.isPhantom()) {
				return;
			}
			setPort(null);
		}
		Shelf s = LANforgeMgr.getShelfMgr().findShelf(cfg.base.shelf_id, false);
		if (s != null) {
			Card c = s.findCard(cfg.base.card_id, false);
			if (c != null) {
				String pn = getPortName();
				if (PhraseBank.not(pn)) {
					pn = cfg.base.port_id + "";
				}
				Port p = c.findPort(pn);
				if (p == null || !p.isPhantom()) {
					setPort(p);
				}
			}
		}
	}

	/**  Return the Ethernet IP addr used by this connection */
	int getIP() {
		Port p = getPort();
		return p != null ? p.getPriIPRpt() : 0;
	}


	boolean usesSecIPs() {
		int et = getType();
		return ((et == EP_LANFORGE_UDP) || (et == EP_LANFORGE_TCP )
				|| (et == EP_LANFORGE_SCTP) || (et == EP_CUSTOM_UDP)
				|| (et == EP_CUSTOM_TCP) || (et == EP_VOIP)
				|| (et == EP_L4_GENERIC));
	}

	boolean isCustom() {
		int et = getType();
		return ((et == EP_CUSTOM_ETHER) || (et == EP_CUSTOM_UDP)
				|| (et == EP_CUSTOM_MC_UDP) || (et == EP_CUSTOM_TCP));
	}

	boolean isL3Tcp() {
		int et = getType();
		return ((et == EP_LANFORGE_TCP) || (et == EP_CUSTOM_TCP) ||
				(et == EP_LANFORGE_TCP6));
	}

	boolean isL3Connected() { return false; }

	boolean isDataConnected() { return false; }


	Card getCard() { return LANforgeMgr.findCard();}
	
	/** the port of this endpoint, may be null if it has not been resolved */
	public Port getPort() { return port; } 

	int  getAutoPktSize(){ return 0;}

	int getEndpointMaxPktSize() { return 0;} //override me!

	int getEndpointMinPktSize(){ return 0;} //override me!

	/** max packet size minus the header bytes */
	int getEndpointMaxPayloadSize() { 
		return getEndpointMaxPktSize() - getEndpointHeaderSize(getEndpointMaxPktSize());
	}

	void notifyPktSizeChanged(long now) {}

	int getEndpointHeaderSize(int pkt_len){ return 0; }

	//tcp sockets need this
	boolean canSetTcpMss(){ return false; }

	int getTcpMssCfg(){ return 0; }

	void setTcpMssCfg(int i){}

	void checkApplyTcpMss(long now){}

	public int getType(){ return cfg.base.endp_type; }

	public EndpBaseCfg getBase(){
		return cfg.base;
	}

	public String getTypeString(){
		return endpStr(getType());
	}

	public String getName(){
		return cfg.base.name;
	}

	public String getLoggingID(){
		return getName()+" id: "+getBase().endp_id+" type: "+getTypeString();
	}

	public static String endpStr(int ep_type) {
		if (ep_type < 0) ep_type = 0;
		// Out-of-range types are clamped to the first or last name instead of failing.
		if (ep_type >= EidCx.cx_type_strings_brief.length)
			ep_type = EidCx.cx_type_strings_brief.length - 1;
		return EidCx.cx_type_strings_brief[ep_type];
	}

	/** must be implemented by child classes */
	public int handleConfig(EndpointConfig cfg){
		throw new RuntimeException("Implement in Child class");
	}
	

	/** must be implemented by child classes */
	public int sendUpdate(int op_id){
		throw new RuntimeException("Implement in Child class");
	}

	boolean checksumPayload() { 
		return is_set(CHECKSUM_PAYLOAD);
	}

	void setChecksumPayload(boolean turn_on_checksum) {
		set(CHECKSUM_PAYLOAD, turn_on_checksum);
	}

	 String getIpAddrForSaving() {
		String rv = "AUTO";
		int ip = 0;
		// "AUTO" is saved when no address is set or it equals the port's primary address.
		if (isUnManaged() || (ip_addr != 0)) {
			ip = ip_addr;
		}
		Port p = getPort();
		if ((p != null)&&(ip == p.getPriIPRpt())) {
			return rv;
		}
		if (ip == 0) {
			return rv;
		}
		return Stdlib.toStringIp(ip);
	}

	int _getIPAddr() {
		return ip_addr;
	}
	
	void setIPAddr(int i) {
		ip_addr = i;
	}

	void setMinDesiredTxRate(long r) {min_desired_tx_rate = r;}
	void setMaxDesiredTxRate(long r) {max_desired_tx_rate = r;}
	long _getMinDesiredTxRate() {return min_desired_tx_rate;}
	long _getMaxDesiredTxRate() {return max_desired_tx_rate;}

	//DEFAULT IMPLEMENTATION:  return desired
	long getMinDesiredTxRate() { return _getMinDesiredTxRate(); }

	//DEFAULT IMPLEMENTATION:  return the most of desired OR min
	//max must be at least as much as min.  so selecting largest gives us max
	long getMaxDesiredTxRate() {
		return Math.max(getMinDesiredTxRate() , _getMaxDesiredTxRate());
	}
	public long getFlags() { return cfg.base.getFlags(); }
	boolean shouldReplayInLoop() { return is_set(BaseEndpoint.REPLAY_LOOP); }
	boolean shouldRestartWhenNonPhantom() { return is_set(RESTART_WHEN_NONPHANTOM); }
	boolean isWaitingToStart() { return is_set(WAITING_TO_START); }
	boolean isIpv6() { return false; }
	boolean isRunning() {
		// Unmanaged endpoints never count as running, whatever the flag says.
		return ((getFlags() & (1 << IS_RUNNING)) != 0) && isManaged();
	}
	
	/**
	 * This shifts an int by the flag number directly, so it is only valid for flags below 32.
	 */
	boolean shouldQuiesce() { return ((getFlags() & (1 << QUIESCE_AND_STOP)) != 0);}
	
	void setShouldQuiesce(boolean v) { 
		if (v) {
			cfg.base.ep_flags_lo |= (1 << QUIESCE_AND_STOP);
		}
		else {
			cfg.base.ep_flags_lo &= (~(1 << QUIESCE_AND_STOP));
		}
	}
	
	void setShouldRestartWhenNonPhantom(boolean v) {
		if (v) {
			cfg.base.ep_flags_lo |= (1 << RESTART_WHEN_NONPHANTOM);
		}
		else {
			cfg.base.ep_flags_lo &= (~(1 << RESTART_WHEN_NONPHANTOM));
		}
	}

	void incrCfgSeqNo() {
		cfg.base.seq_no++;
	}
	
	void setCfgSeqNo(int seq_no) { cfg.base.seq_no = seq_no; }

	int getCfgSeqNo() { return cfg.base.seq_no; }

	boolean  peerIsMulticon() { return is_set(PEER_IS_MULTICON); }

	boolean isUnManaged() {
		return ((getFlags() & (1 << EP_UN_MANAGED)) != 0);
	}
	
	boolean isManaged() {
		return !isUnManaged();
	}
	
	void setQuiesceTimer(int q) {
		quiesce = q;
	}
	
	boolean shouldQuiesceNow() { return shouldQuiesce(); }
	
	int stopTest(long now, boolean user_request,
    				boolean was_running, String reason) {
		Log.instance().dbg("BaseEndpoint::stopTest, user-req: "+user_request+" was-running: "+was_running+" reason: "+reason);
		if (user_request) {
			cur_conn_pause_until = 0;
		}

		if (was_running) {
			cfg.base.ep_flags_lo |= (1 << TRNS_RUNNING_TO_STOPPED);
		}

		
		cfg.base.ep_flags_lo &= (~(1 << IS_RUNNING)); //turn off is_running
		cfg.base.ep_flags_lo &= (~(1 << QUIESCE_AND_STOP)); //turn off quiesce
		// Don't restart it again, if user asked it to stop.  This ONLY
		// is useful if we have a phantom port.
		boolean rs = was_running && !user_request;
		if (!rs && !user_request) {
			// Keep a restart request that was already pending.
			if (shouldRestartWhenNonPhantom()) {
				rs = true;
			}
		}
		
		setShouldRestartWhenNonPhantom(rs);

		if (was_running) {
			stop_tv = now;
		}
		int rv = onStopTest(reason);
		// A phantom port is released only after onStopTest, so the child can still use it while
		// stopping.
		if (port != null && port.isPhantom()) {
			setPort(null);
		}
		// An update is sent only when a restart is pending. A plain user stop sends none from
		// here.
		if (rs) {
			sendUpdate(0);
		}
		return rv;
	}

	int quiesceTest(String reason) {
		if (!isRunning()) {
			return -22;
		}
		if (shouldQuiesce()) {
			/* Just bail */
			return 0;
		}

		setShouldQuiesce(true);
		setShouldRestartWhenNonPhantom(false);
		quiesced_at = System.currentTimeMillis();
		onQuiesceTest(reason);
		
		sendUpdate(0);
		return 0;
	}
	
	int onStartTest(StringBuilder err_msg, String dbg) throws Exception { //child should implement
		return 0;
	}

	int onStopTest(String reason) { //child should implement
		return 0;
	}

	int onQuiesceTest(String reason) { //child should implement
		return 0;
	}

	String getPortNameForSaving() {
		String rv = cfg.base.port_name;
		if (port != null) { 
			String ppn = "";
			if (PhraseBank.is(port.getWin32Name())) {
				ppn = port.getWin32Name(); 
			} else {
				ppn = port.getDevName();
			}
			// For a port named "unknown...", the saved name falls back to the port number.
			// Otherwise this getter also stores the port's current name.
			if (ppn.startsWith("unknown")) {
				rv = cfg.base.port_id+"";
				return rv;
			} else {
				setPortName(ppn);
				rv =  ppn; 
			}
		}
		return rv;
	}
	
	void setPort(Port p) {
		if (p == port) return; //cuz it hasn't changed.

		port = p;
		if (port == null) return;

		cfg.base.port_id = port.getIdNum();
		String ppn = "";
		if (PhraseBank.is(port.getWin32Name())) {
			ppn = port.getWin32Name();
		} else {
			ppn = port.getDevName();
		}
		// Device names starting with "unknown" do not overwrite the saved port name.
		if (!ppn.startsWith("unknown")) {
			setPortName(ppn);
		}
		notifyMtuChanged();
	}

	/**
	 * The index matches the payload pattern constants 0 through 10. Unknown indexes map to
	 * "INCREASING".
	 */
	static String pld_pattern_strs[] = { "INCREASING", "DECREASING", "RANDOM",
		"RANDOM_FIXED", "ZEROS", "ONES", "CUSTOM",
		"PRBS_4_0_3", "PRBS_7_0_6", "PRBS_11_8_10", "PRBS_15_0_14",
		"HIGHEST_PATTERN"
	};

	String patternStr(int p) {
		if( p >= 0 && p < pld_pattern_strs.length) {
			return pld_pattern_strs[p];
		}
		return pld_pattern_strs[0];
	}
	
	int getPldPattern() {
		return pattern;
	}

	int getPayloadBytesSize() {
		return send_buffer_sz;
	}

	int getPayloadCount() {
		return send_buffer_count; 
	}

	byte[] getPayloadBytes(int i) {
		return send_buffer_a[i];
	}
	
	/** sets the "pattern", used in generating payload data. set up the payload buffer to the given pattern;
	    payload_bytes and payload_bytes_len are only used for the custom pattern
	*/
	int setPattern(String pattern_str, byte[] payload_bytes, int payload_bytes_len) {

		if (Stdlib.isInteger(pattern_str)) {
			pattern_str = patternStr(Stdlib.parseInt(pattern_str));
		}
		/* compute the largest index that can be allowed */
		int mxidx = getPayloadBytesSize() - getEndpointHeaderSize(getPayloadBytesSize());
		if (getPayloadBytesSize() < getEndpointHeaderSize(getPayloadBytesSize())) {
			//not enough room for the header
			mxidx = 0;
		}
		String plc = pattern_str.toLowerCase();
		for (int q = 0; q<send_buffer_count; q++){
			byte[] payload = getPayloadBytes(q);
			int offset = getEndpointHeaderSize(getPayloadBytesSize());
			if (plc.startsWith("increasing")) { //starts with
				pattern = INCREASING;
				for (int i = 0; i< mxidx; i++) {
					payload[i + offset] = (byte)(i);
				} 
			} else if (plc.startsWith("decreasing")) {
				pattern = DECREASING;
				// Starts at byte 0xFF and counts down, wrapping after 256 bytes.
				byte val = -1; //0xFF mask it as unsigned
				for (int i = 0; i< mxidx; i++) {
					payload[i + offset] = val;
					val--;
				}
			} else if (plc.startsWith("random_fixed")) {
				pattern = RANDOM_FIXED;
				for (int i = 0; i< mxidx; i++) {
					payload[i + offset] = (byte)Stdlib.get_random(0,255);
				}
			} else if (plc.startsWith("random")) {
				pattern = RANDOM;
				for (int i = 0; i< mxidx; i++) {
					payload[i + offset] = (byte)Stdlib.get_random(0,255);
				}
			} else if (plc.startsWith("prbs_4_0_3")) {
				pattern = PRBS_4_0_3;
				Stdlib.generatePRBS(/* u8  *buffer */
                            payload,
                            offset, /* int  offset */
                            mxidx*8, /* int  bit_len */
                            1, /* int  in_order */
                            4,
                            0,
                            3 /* prbs_length */);
			} else if (plc.startsWith("prbs_7_0_6")) {
				pattern = PRBS_7_0_6;
				Stdlib.generatePRBS(/* u8  *buffer */
                            payload,
                            offset, /* int  offset */
                            mxidx*8, /* int  bit_len */
                            1, /* int  in_order */
                            7,
                            0,
                            6 /* prbs_length */);
			} else if (plc.startsWith("prbs_11_8_10")) {
				pattern = PRBS_11_8_10;
				Stdlib.generatePRBS(/* u8  *buffer */
                            payload,
                            offset, /* int  offset */
                            mxidx*8, /* int  bit_len */
                            1, /* int  in_order */
                            11,
                            8,
                            10 /* prbs_length */);
			} else if (plc.startsWith("prbs_15_0_14")) {
				pattern = PRBS_15_0_14;
				Stdlib.generatePRBS(/* u8  *buffer */
                            payload,
                            offset, /* int  offset */
                            mxidx*8, /* int  bit_len */
                            1, /* int  in_order */
                            15,
                            0,
                            14 /* prbs_length */);
			}
			else if (plc.startsWith("ones")) {
				pattern = ONES;
				for (int i = 0; i< mxidx; i++) payload[i + offset] = (byte)0xFF;
			} else if (plc.startsWith("zeros")) {
				pattern = ZEROS;
				for (int i = 0; i< mxidx; i++) payload[i + offset] = 0;
			} else if (plc.startsWith("custom")) {
				//the buffers have to be resized to the custom payload plus header
				if (payload_bytes_len >= getEndpointMinPktSize()) {
					pattern = CUSTOM;
					int ln = payload_bytes_len + getEndpointHeaderSize(payload_bytes_len + getEndpointHeaderSize(0));
					setWriteSize(ln, ln);
					ensureSendBufCapacity(ln, true, "setPattern, not-custom");
					// setWriteSize may have replaced the buffer array, so the buffer is fetched
					// again before copying.
					payload = getPayloadBytes(q); //as it might have changed in above line
					Stdlib.memcpy(payload, getEndpointHeaderSize(getPayloadBytesSize()), payload_bytes, 0, payload_bytes_len);
				}
			} else if (plc.equals("NA")) {
				return 0;
			}
		}//for all our buffers
		return 0;
	}//setPattern
	
	/** returns the MTU of our assigned port - default minus header size */
	int getMtuPktSize() {
		int mtu = 1500;
		if (port != null) {
			mtu = port.getMtuRpt();
		}
		// Without a port, 1500 is used. Example: a protocol header of 28 gives 1472. An MTU too
		// small for header plus minimum yields the minimum.
		if ( mtu <= (getProtoHeaderSize() + getEndpointMinPktSize() )) {
			return getEndpointMinPktSize();
		}
		else return mtu - getProtoHeaderSize();
	}

	/** virtual function implement if protocol has a known "header overhead" */
	int getProtoHeaderSize() { return 0 ; } //override me if fixed length!

	/** virtual function implement if child endpoint will have to take action 
	 * upon MTU-of-the-port getting changed*/
	void notifyMtuChanged() {}
	
	/** current setting, no default applied */
	int _getMinWritePktSize() { return min_write_pkt_size_i; }

	int _getMaxWritePktSize() { return max_write_pkt_size_i; }
	
	void clearCounters(boolean send_event) {
		long now = System.currentTimeMillis();
		cleared_at = now;
		
		// start_tv is moved only while running, so a stopped endpoint keeps its old start time.
		if (isRunning()) {
			start_tv = now; //these counters are centered around the start()
			last_write_rate_change = start_tv;
			/* Otherwise, we can end up with tremendously large weighted
			 * average numbers.
			 */
			tx_bits_bucket.clearDrainedCount();
		}
		tx_bytes.clear();
		tx_bytes_ll.clear();
		restarted_count = 0;
	}

	/** sets a bit (flag) in endp's flag member */
	public void turn_on(int flag) {
		// Flags 32 and up live in the high word. Example: HI_AUTO_NAT, 40, is bit 8 of
		// ep_flags_hi.
		if (flag > 31) {
			cfg.base.ep_flags_hi |= (1 << (flag-32));
		} else {
			cfg.base.ep_flags_lo |= (1 << flag);
		}
	}

	/**turns  off (clears) a bit (flag) in endp's flag member */
	public void turn_off(int flag) {
		if (flag > 31) {
			cfg.base.ep_flags_hi &= ~(1 << (flag-32));
		} else {
			cfg.base.ep_flags_lo &= ~(1 << flag);
		}
	}

	/** sets (or clears) bit (flag) in endp's flag member depending on val */
	public void set(int flag, boolean val) {
		if (val) {
			turn_on(flag);
		} else {
			turn_off(flag);
		}
	}

	/** returns the flag bit (flag) from endp's flag member */
	public boolean is_set(int flag) {
		// flags above 31 live in the high word
		if (flag > 31) {
			return (cfg.base.ep_flags_hi & (1 << (flag-32))) != 0;
		} else {
			return (cfg.base.ep_flags_lo & (1 << flag)) != 0;
		}
	}
	
	boolean shouldUseProxy()		{ return  is_set(SHOULD_USE_PROXY); }
	boolean shouldUseRndSrcIP()	{ return  is_set(USE_RND_SRC_IP); }
	boolean shouldUseLinearSrcIP() { return is_set(IP_RANGE_LINEAR); }

	boolean shouldUseLinearSrcIPPort() {return is_set(HI_IPPORT_RANGE_LINEAR);}
	boolean shouldQuiesceAfterDuration() {	return is_set(HI_QUIESCE_AFTER_DURATION);}
	boolean shouldQuiesceAfterRange() {return is_set(HI_QUIESCE_AFTER_RANGE);}
 
	// Default implementations (children should override to true value)
	long getRxBytes() { return 0; }
	long getRxBytesLL() { return 0; }
	long getTxBytes() { return 0; }
	long getTxBytesLL() { return 0; }
	long getRxDroppedPkts() { return 0; }
	long getRxDupPkts() { return 0; }
	long getRxOooPkts() { return 0; }
	boolean shouldDoAutoNAT() {return is_set(HI_AUTO_NAT);}


	boolean serverDecidesPort() {
		return (is_set(IP_PORT_NEG) && (! isUnManaged()));
	}
	
	boolean shouldClearPortOnStart() {
		return is_set(HI_CLEAR_PORT_ON_START);
	}
	boolean shouldForceClearOnStart() {
		return is_set(HI_FORCE_CLEAR_ON_START);
	}
	void setShouldForceClearOnStart(boolean v) {
		set(HI_FORCE_CLEAR_ON_START, v);
	}
	
	void checkConnectionTimer(long now, MutableInt sleep_time, StringBuilder err_msg) throws Exception { };

	/**
	 * IS_RUNNING is turned on before the port check. The failure path can then go through stopTest
	 * with was_running false, which keeps an already pending restart request.
	 */
	int startTest(long now, boolean clear_counters, StringBuilder err_msg, String msg, boolean do_event) throws Exception{
		int rv = 0;
		turn_on(BaseEndpoint.IS_RUNNING);
		turn_off(BaseEndpoint.QUIESCE_AND_STOP);
		turn_off(BaseEndpoint.TRNS_RUNNING_TO_STOPPED);
		if ((getPort() == null) && (! isUnManaged())) {
			resolvePort();
			if (getPort() == null) {
				stopTest(now, false, false, "port is null while trying to start");
				return -22;
			}
		}
		
		if (! isUnManaged()) {
			int secip = 0;
			if (usesSecIPs()) {
				if (getIP() != getPort().getPriIPRpt()) {
					secip = getIP();
				}
			}
		}

		if (clear_counters || shouldForceClearOnStart()) {
			clearCounters(false);
			turn_off(BaseEndpoint.DO_NOT_CLEAR_ON_START);
			start_tv = now;
			setShouldForceClearOnStart(false);
		} else {     // Don't clear counters on start.
			turn_on(BaseEndpoint.DO_NOT_CLEAR_ON_START);
			if (start_tv == 0) {
				start_tv = now;
			}
		}
		if(stop_tv <= start_tv) {
			// While running, stop_tv holds Long.MIN_VALUE. getRunningForMs measures from now until
			// stopTest stores a real stop time.
			stop_tv = Long.MIN_VALUE;  //while running
		}
		calculateNextTxTime(now, 0 /* send buffer idx */);
		// these types start transmitting a little later, with the bucket counting from then
		if ((getType() == EP_LANFORGE) ||
				(getType() == EP_LANFORGE_UDP) ||
				(getType() == EP_CUSTOM_UDP) ||
				(getType() == EP_LANFORGE_UDP6)) {
			// These UDP-style types send their first packet 20 ms after start. The token bucket is
			// cleared at that future time so no credit builds up before it.
			next_tx = now + 20;
			tx_bits_bucket.clear(next_tx);
		} else {
			next_tx = now;
		}

		first_tx_time = next_tx;

		rv = onStartTest(err_msg, "startTest: " + msg);

		if ((rv >= 0) && shouldClearPortOnStart() && (getPort() != null)) {
			getPort().clearCounters(true);
		}

		// Did we get asked to quiesce before we got a chance to
		// start?
		if (rv >= 0) {
			// A quiesce requested while starting turns a successful start into -1, and the failure
			// path below then stops the endpoint.
			if (shouldQuiesce()) {
				err_msg.append("Quiesce test when trying to start.\n");
				rv = -1;
			}
		}

		if (rv < 0) {
			if (isRunning()) {
				boolean user_request = true;
				// An address-in-use failure while the server picks the port is treated as not
				// user-requested. The stop then marks the endpoint to restart instead of
				// cancelling it.
				if ((rv == -98 /* EADDRINUSE */) && serverDecidesPort()) {
					user_request = false;
				}
				stopTest(now, user_request, true /* running before now */, "rv error startTest");
			}
		} else {
			// Only a successful start clears the pending restart-when-nonphantom request.
			turn_off(BaseEndpoint.RESTART_WHEN_NONPHANTOM);
		}
		
		return rv;
	}
	
	long getRunningForMs(long now) {
		if (isRunning()) {
			return now - start_tv;
		}
		else return stop_tv - start_tv;
	}
	
	long getStartTimer() {
		return start_tv;
	}
	
	 /** if not set (== -1), then return endpoint default */
    int getMinWritePktSize() {
    	if (_getMinWritePktSize() == -1) {
    		return getAutoPktSize();
    	}
    	else return _getMinWritePktSize();
    }

    /** if not set (== -1), then return endpoint default */
    int getMaxWritePktSize() {
    	if (_getMaxWritePktSize() == -1) {
    		return getAutoPktSize();
    	}
    	else return Math.max(getMinWritePktSize(), _getMaxWritePktSize());
    }
	
	/** resets the rate tracking and token bucket after a rate change */
	void notifyWriteRateChanged(long now) {
		last_write_rate_change = now;
		start_next_burst_at = now;
		stop_burst_at = now;
		running_slow = false;
		running_fast = false;
		tx_bits_bucket.clear(Math.max(last_write_rate_change, first_tx_time)); //max so fill time based on last rate change
		// The bucket is sized for the max rate and one largest packet in bits. Example: a
		// 1500-byte packet with no header gives 12,000.
		tx_bits_bucket.optimizeBucketSize(getMaxDesiredTxRate(), (getMaxWritePktSize() + getEndpointHeaderSize(getMaxWritePktSize())) *8);
	}

	void setWriteRate(long mn, long mx, StringBuilder err_msg) {
        boolean changed = false;
        if (min_desired_tx_rate != mn) {
                min_desired_tx_rate = mn;
                changed = true; //only if changed are we going to update
        }
        if (Math.max(mx, getMinDesiredTxRate()) != getMaxDesiredTxRate()) {
                max_desired_tx_rate = mx;
                changed = true;
        }else if (mx == 0) {
            max_desired_tx_rate = mx;
        }

		if (changed)	{
			long now = System.currentTimeMillis();
			notifyWriteRateChanged(now);
		}
	}
	

	/** attempts to transmit payload data.
	 * implemented by the child-endpoints
	 * @throws Exception */
	int doTxPayload(long now, StringBuilder err_msg) throws Exception {
		throw new RuntimeException("Not expecting to be here.");
	}
	
	/** store a port name, which is important for port naming if we are restoring a port's saved state */
	void setPortName(String s){
		cfg.base.port_name = s;
	}

	String getPortName() {
		return cfg.base.port_name;
	}
	
	boolean isPldSizeRandom() { 
		return (getMinWritePktSize() < getMaxWritePktSize());
	}

	boolean isPldRandom() { 
		return (pattern == RANDOM);
	}

	/** calculate the payload length accounting for our possible min/max write size differing*/
	void calcPldLength(int i) {
		int pla;
		if (isPldSizeRandom()) {
			pla = (int)Stdlib.get_random(getMinWritePktSize(), getMaxWritePktSize());
		} else {
			pla = getMinWritePktSize();
		}
		setCurPldLen(i, pla, getEndpointHeaderSize(pla));
	}
	
	/** picks the next packet length and, for the random pattern, fills the payload with new random bytes
	 * @return 0
	 */
	int generateNextPayload(long now, int pld_idx, boolean ok_realloc_buffers) {
		int hl;
		int pla;
		if (isPldSizeRandom()) {
			pla = (int)Stdlib.get_random(getMinWritePktSize(), getMaxWritePktSize());
		} else {
			pla = getMinWritePktSize();
		}
		hl = getEndpointHeaderSize(pla);
		if (ok_realloc_buffers) {
			// Buffers may grow here but never shrink, because can_resize_smaller is false.
			ensureSendBufCapacity(pla, false,"generateNextPayload");
		}
		
		setCurPldLen(pld_idx, pla, hl);
		
		if (isPldRandom()) {
			byte[] payload = send_buffer_a[pld_idx];
			int max_sz = cur_pld_len_a[pld_idx];
			int int_sz = 4;
			// Random payload is written four bytes per random int, high byte first, then byte by
			// byte. Example: a 10-byte payload takes two ints for 8 bytes plus 2 single bytes.
			int mx_div = max_sz /int_sz;

			int i =0;
			for (i=0; i<mx_div; i++) {
				int rslt = Stdlib.randS();
				int im = hl+i*4;
				payload[im]   = (byte) (rslt >> 24);
				payload[im+1] = (byte) (rslt >> 16);
				payload[im+2] = (byte) (rslt >> 8);
				payload[im+3] = (byte) (rslt);
				
			}//for i
			i = hl + i*4/*finish off*/;
			for (; i<hl+max_sz; i++) {
				payload[i] = (byte)Stdlib.randS();
			}
		}//if pld is random
		return 0;
	}
	
	/** shortens timeout (millis) so we wake up for the next transmit;
	 *  make sure to provide initial guess in timeout.
	 *  only active while running  */
	void calculateTimeout(long now, MutableInt timeout) {
		if (isRunning()) {		
			// Only shortens the caller's timeout. Example: now 1000, timeout 50, next_tx 1020
			// gives 20; an already due transmit gives 0.
			if ((now + timeout.longValue()) > next_tx) {
				if (next_tx <= now){
					timeout.set(0);
				} else {
					timeout.set(next_tx - now);
				}
			}
		}
	}
	
	boolean isRateBursty() {
	    // Compares the raw fields, so a zero max never counts as bursty even though
	    // getMaxDesiredTxRate reports the min.
	    return(min_desired_tx_rate < max_desired_tx_rate);
	}

	int calculateNextTxTime(long now, int i) {
	    return calculateNextTxRxTime(now, 
	    		getMinDesiredTxRate(),
	    		getMaxDesiredTxRate(),
	    		isRateBursty(),
	    		getMaxWritePktSize(),
	    		getCurPldLen(i),
	    		shouldQuiesceNow());
	}
	
	/** see endpoint ID from EndpBaseCfg */
	int getShelfId() { return cfg.base.shelf_id; }
	int getCardId(){ return cfg.base.card_id;};
	int getPortId() { return cfg.base.port_id; }
	int getEndpId() { return cfg.base.endp_id; }
	int getSessionId() { return cfg.base.endp_id; }
	
	int getCurHdrLen(int i) { return cur_hdr_len_a[i]; }

	void notifyRestarted() {
		restarted_count++;
	}

	void notifyRateChange(long now) {
		last_write_rate_change = now;
		tx_bits_bucket.clear(Math.max(now, first_tx_time)); //max so fill time based on last rate change
		running_slow = false;
		running_fast = false;
	}
  
	/** computes next_tx from the token bucket; in burst mode it also switches
	 * between burst on and off at random times */
	int calculateNextTxRxTime(long now, long min_rate, long max_rate, boolean is_bursty,
	                 long mx_pkt_sz, long cur_payload_len, boolean should_quiesce) {
	    long rate = min_rate;
	
		if (is_bursty) { // burst mode
			if (burst == BURST_ON) {
				if (now >= stop_burst_at) {
					burst = BURST_OFF;
					// Burst off lasts a random 1 to 30 seconds. nxt_rate_change is set so the
					// sender wakes at the switch even when the bucket would allow a later send.
					start_next_burst_at = now + (Stdlib.get_random(1,30) * 1000);
					nxt_rate_change = start_next_burst_at; 
					notifyRateChange(now);
					tx_bits_bucket.optimizeBucketSize(min_rate, 
							(mx_pkt_sz + getEndpointHeaderSize((int)mx_pkt_sz)) * 8);
					cur_burst_rate = min_rate;
					Log.instance().dbg("burst-off, burst-rate: "+cur_burst_rate
							+" next burst in: "+(start_next_burst_at - now)+"ms.  At: "+nxt_rate_change);
				}
			} else {// burst off
				if (now >= start_next_burst_at) {
					burst = BURST_ON;
					// Burst on lasts a random 1 to 20 seconds, at a random rate between min_rate
					// and max_rate.
					stop_burst_at = now + (Stdlib.get_random(1,20) * 1000);
					nxt_rate_change = stop_burst_at;
					notifyRateChange(now);
					cur_burst_rate = Stdlib.get_random(min_rate,max_rate);
					tx_bits_bucket.optimizeBucketSize(cur_burst_rate, 
						(mx_pkt_sz + getEndpointHeaderSize((int)mx_pkt_sz)) * 8);
					Log.instance().dbg("burst-on, burst-rate: "+cur_burst_rate
							+" stop burst in: "+(stop_burst_at - now)+"ms. At: "+nxt_rate_change);
				}
			}
			rate = cur_burst_rate;
		}//is_bursty

		if ((rate != 0) && !should_quiesce) {
	    	if (first_tx_time <= now) {
	    		long _pkt_sz = getEndpointHeaderSize((int)cur_payload_len) + cur_payload_len;
				running_fast = false;
				running_slow = false;
				long runfor = now - last_write_rate_change;
				if (runfor != 0) {
					// The bucket total since clear is multiplied by 1000 because runfor is in
					// milliseconds. This gives a per-second rate comparable to rate.
					long real_rate = (tx_bits_bucket.getTotalSinceClear() * 1000) / runfor;
					// The tolerance band is rate >> 10, about 0.1 percent. For rate 1,000,000 that
					// is 976, so a measured rate below 999,024 counts as slow and above 1,000,976
					// as fast.
					if (real_rate < (rate - (rate >> 10))) {
						running_slow = true;
					} else if (real_rate > (rate + (rate >> 10))) {
						running_fast = true;
					}
				}

				if (running_slow) {
					// rate >> 6 is about 1.6 percent. For 1,000,000 the lift or drop is 15,625, so
					// a slow sender asks for 1,015,625 until it catches up.
					rate += rate >> 6; //small lift to catch up
				} else if (running_fast) {
					rate -= rate >> 6; //small drop to calm it down
				}
				
				tx_bits_bucket.fill(rate,now);
				next_tx = tx_bits_bucket.canDrainAt(now, rate, _pkt_sz *8);
	    	}
	    } else {
	    	// A zero rate or a pending quiesce parks the next transmit at Long.MAX_VALUE. Only the
	    	// later clamps can bring it back.
	    	next_tx = Long.MAX_VALUE;  //max
	    }

	    if (next_tx < now) {
	            next_tx = now;
	    }

        if (is_bursty && next_tx > nxt_rate_change) {
        	//wake up in time for the rate change
            next_tx = nxt_rate_change;
        }
        // The pause and first_tx_time checks come after the rate-change cap, so they win over it.
        // A wake-up for a rate change never sends before a pause ends or before the delayed start.
        if (cur_conn_pause_until > next_tx) {
            next_tx = cur_conn_pause_until;
        }
        if (first_tx_time > next_tx) {
        	next_tx = first_tx_time;
        }
        last_rate = rate;
	    return 0;
	}
	
	/** returns the number of bytes (tokens) available for transmit that have accumulated (or come back) at time now */
	long getAvailBytesInTxBucket(long now) {
		// Uses the rate from the last next-transmit computation.
		return tx_bits_bucket.fill(last_rate, now) / 8;
	}
}
