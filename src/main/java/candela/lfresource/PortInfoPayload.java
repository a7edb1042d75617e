package candela.lfresource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Contains the data that describes the port info payload.
 */
public class PortInfoPayload extends BugCatcher implements LFCommand {

	/** eth, wlan, etc */
	short port_type;
	
	short vid;
	
	/** 
	 * if virtual, what is parent
	 */
	String parent_dev_name;
	Counter64 bps_rx64;
	Counter64 bps_rx64_ll;
	Counter64 bps_tx64;
	Counter64 bps_tx64_ll;
	int pps_rx;
	int pps_tx;
	TimeVal last_rpt_from_slave;
	MyNetDeviceStats stats;
	InterfaceReport rpt;

	public PortInfoPayload() {
		// init builds every sub-object so that encode does not meet null counters, stats or
		// report. parent_dev_name is not set by init.
		init(0, 0, 0);
	}
	
	/**
	 * @param shelf
	 * @param card
	 * @param port
	 */
	public PortInfoPayload(int shelf, int card, int port) {
		init(shelf, card, port);
	}
	
	/**
	 * @param buf
	 */
	public PortInfoPayload(byte buf[]) throws Exception {
		init(0, 0, 0);
		decode(buf);
	}
	
	/**
	 * @param shelf
	 * @param card
	 * @param port
	 */
	public void init(int shelf, int card, int port) {
		
		bps_rx64 = new Counter64();
		bps_rx64_ll = new Counter64();
		bps_tx64 = new Counter64();
		bps_tx64_ll = new Counter64();
		last_rpt_from_slave = new TimeVal();
		
		stats = new MyNetDeviceStats();
		
		// Only the interface report takes shelf, card and port.
		rpt = new InterfaceReport(shelf, card, port);
	}
	
	
	
	
	
	/**
	 * @see candela.lfresource.LFCommand#encode()
	 */
	@Override
	public byte[] encode() throws Exception {
		// Fields are written in declaration order, and a reader must follow the same order. 1000
		// is only the starting capacity, since the stream grows as needed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1000); /* big buffer, just in case */
		DataOutputStream dos = new DataOutputStream(bos);
		
		dos.writeShort(port_type);
		dos.writeShort(vid);
		dos.write(Stdlib.getBytes(parent_dev_name, 16));
		bps_rx64.encode(dos);
		bps_rx64_ll.encode(dos);
		bps_tx64.encode(dos);
		bps_tx64_ll.encode(dos);
		dos.writeInt(pps_rx);
		dos.writeInt(pps_tx);
		last_rpt_from_slave.encode(dos);
		stats.encode(dos);
		rpt.encode(dos);
		
		// Flush before copying so that all written bytes are in bos.
		dos.flush();
        return(bos.toByteArray());
	}
	
	/**
	 * @see candela.lfresource.LFCommand#decode(byte[])
	 */
	@Override
	public int decode(byte[] buf) throws Exception {
		
		throw new RuntimeException("TBD");
	}
	
}
