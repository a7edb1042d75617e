/*
 * Endpoint report block written and read in one fixed order: a ScriptReport, a 48-byte
 * running-group name, flags, tos, padding, then two 64-bit rate counters. decode returns the bytes
 * consumed but, unlike EndpBaseCfg, does not compare them with decodeSize. decode(byte[], int)
 * lets a caller start partway into a larger buffer.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EndpBaseReport extends BugCatcher implements LFCommand {

	protected ScriptReport script_report = new ScriptReport();
	protected String in_running_group = "";
	int flags;
	short tos_rpt;
	short pad16;
	
	Counter64 last_rx_rate_bps_rpt = new Counter64();
	Counter64 last_tx_rate_bps_rpt = new Counter64();
	
	EndpBaseReport() {}

	@Override
	public String toString() {
		return "script-report:: "+script_report
		+" in-running-group: "+in_running_group
		+" flags: "+flags
		+" tos-rpt: "+tos_rpt
		+" last-rx-rate: "+last_rx_rate_bps_rpt
		+" last-tx-rate: "+last_tx_rate_bps_rpt
		+" ("+Stdlib.mbps(last_tx_rate_bps_rpt.toInt64())+")";
	}
	
	public byte[] encode() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
		DataOutputStream dos = new DataOutputStream(bos);
		encode(dos);
		dos.flush();
		return bos.toByteArray();
	}
	public void encode(DataOutputStream dos) throws Exception {
		script_report.encode(dos);
		
		dos.write(Stdlib.getBytes(in_running_group, 48));
		dos.writeInt(flags);
		dos.writeShort(tos_rpt);
		dos.writeShort(pad16);
		last_rx_rate_bps_rpt.encode(dos);
		last_tx_rate_bps_rpt.encode(dos);
	}
	
	
	public int decode(byte[] buf) throws Exception {
		DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
		return decode(dos);
	}
	
	public static final int decodeSize() {
		// 56 = 48 group name + 4 flags + 2 tos + 2 pad.
		return 56 + ScriptReport.decodeSize() + 2 * Counter64.decodeSize();
	}
	
	public int decode(DataInputStream dos) throws Exception {
		int consumed = script_report.decode(dos);
		
		// Reads exactly the 48 bytes encode writes for in_running_group.
		byte[] b16 = new byte[48]; dos.readFully(b16); consumed += b16.length;
		in_running_group = Stdlib.makeString(b16,true);
		flags = dos.readInt(); consumed += 4;
		tos_rpt = dos.readShort(); consumed += 2;
		pad16 = dos.readShort(); consumed += 2;
		consumed += last_rx_rate_bps_rpt.decode(dos);
		consumed += last_tx_rate_bps_rpt.decode(dos);
		return consumed;
	}
	
	public int decode(byte[] buf, int offset) throws Exception {
		// Example: a 300-byte buffer with offset 100 is read as a stream over its last 200 bytes.
		DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf, offset, buf.length - offset));
		return decode(dos);
	}
}
