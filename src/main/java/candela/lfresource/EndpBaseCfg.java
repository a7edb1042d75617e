/*
 * Holds an endpoint's base configuration in a fixed binary layout. encode writes the fields in
 * struct order, and decode reads the same order back and checks the total against 140 bytes. The
 * 64-bit flag word travels as two 32-bit halves that getFlags joins. The copy constructor builds
 * new TimeVal objects rather than sharing the source's references.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class EndpBaseCfg extends BugCatcher implements LFCommand {

	public String name;
	public int  shelf_id;
	public int card_id;
	public int  port_id;
	public int  endp_id;

	public short endp_type;
	public int   seq_no;
	public int  quiesce;
	public short /* u16 */ dst_session_id;
	public int ep_flags_lo;
	public int ep_flags_hi;
	short tos_cfg;
	short pad16;

	public String port_name;

	public TimeVal		report_timer;
	public TimeVal		start_time;
	public TimeVal		stop_time;

	public EndpBaseCfg() {
		name = PhraseBank.slu("UNKNOWN");
		endp_id = 0;
		port_id = 0;
		card_id = 0;
		shelf_id = 0;
		port_name = "";
		dst_session_id = 0;
		endp_type = 0;
		seq_no = 0;
		ep_flags_lo = 0;
		ep_flags_hi = 0;
		tos_cfg = 0;
		pad16 = 0;
		quiesce = 3;
		report_timer = new TimeVal();
		start_time = new TimeVal();
		stop_time = new TimeVal();
	}

	public long getFlags() {
		// Masking stops sign extension. For lo = -1 and hi = 1 the result is 0x1FFFFFFFF; without
		// the mask the low half would set all upper 32 bits.
		long rv = ep_flags_lo & 0xFFFFFFFFL;
		long fhi = ep_flags_hi;
		rv |= fhi << 32;
		return rv;
	}

	@Override
	public String toString() {
		Cat con = new Cat();
		return con.cat(
				" name: ", name,
				" eid: ", shelf_id, ".", card_id, ".", port_id, ".", endp_id,
				" port_name: ", port_name,
				" endp_type: ", endp_type,
				" seq_no: ", seq_no,
				" ep_flags: ", Stdlib.toLongU(ep_flags_hi, ep_flags_lo),
				" tos_cfg: ", tos_cfg,
				" quiesce: ", quiesce,
				" dst_session_id: ", dst_session_id,
				" rpt_timer: ", report_timer,
				" start_time: ",start_time,
				" stop_time: ", stop_time
		);
	}


	public EndpBaseCfg(EndpBaseCfg src) {
		name = src.name;
		shelf_id = src.shelf_id;
		card_id = src.card_id;
		port_id = src.port_id;
		endp_id = src.endp_id;
		port_name = src.port_name;
		endp_type = src.endp_type;
		seq_no = src.seq_no;
		ep_flags_lo = src.ep_flags_lo;
		ep_flags_hi = src.ep_flags_hi;
		tos_cfg = src.tos_cfg;
		pad16 = src.pad16;
		quiesce = src.quiesce;
		dst_session_id = src.dst_session_id;

		report_timer = new TimeVal(src.report_timer);
		start_time = new TimeVal(src.start_time);
		stop_time = new TimeVal(src.stop_time);
	}


	// match ordering of struct
	public byte[] encode() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
		DataOutputStream dos = new DataOutputStream(bos);

		// Fixed 48-byte name field, matching the 48 bytes decode reads.
		dos.write(Stdlib.getBytes(name, 48));

		// writeShort keeps only the low 16 bits, so ids above 65535 do not survive the round trip.
		dos.writeShort(shelf_id);
		dos.writeShort(card_id);
		dos.writeShort(port_id);
		dos.writeShort(endp_id);

		dos.writeShort(endp_type);
		dos.writeShort(seq_no);
		dos.writeShort(quiesce);
		dos.writeShort(dst_session_id);

		dos.writeInt(ep_flags_lo);
		dos.writeInt(ep_flags_hi);

		dos.writeShort(tos_cfg);
		dos.writeShort(pad16);

		// Fixed 40-byte port-name field, matching decode.
		dos.write(Stdlib.getBytes(port_name, 40));
		dos.write(report_timer.encode());
		dos.write(start_time.encode());
		dos.write(stop_time.encode());

		dos.flush();
		return bos.toByteArray();
	}
	public static int decodeSize() {
		// 48 name + 16 for eight shorts + 8 flags + 4 tos/pad + 40 port name = 116, leaving 24
		// bytes for the three TimeVals.
		return 140;  }
	
	public int decode(byte[] buf) throws Exception {
		DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
		return decode(dos);
	}
	
	public int decode(DataInputStream dos) throws Exception {
		int consumed = 0;
		
		byte[] tmp = new byte[48];
		dos.readFully(tmp);
		consumed += tmp.length;
		name = Stdlib.makeString(tmp, true);

		// Ids and quiesce are read unsigned (0..65535). endp_type, seq_no and dst_session_id are
		// read signed, so a seq_no of 0xFFFF comes back as -1.
		shelf_id = dos.readUnsignedShort(); consumed += 2;
		card_id = dos.readUnsignedShort(); consumed += 2;
		port_id = dos.readUnsignedShort(); consumed += 2;
		endp_id = dos.readUnsignedShort(); consumed += 2;

		endp_type = dos.readShort(); consumed += 2;
		seq_no = dos.readShort(); consumed += 2;
		quiesce = dos.readUnsignedShort(); consumed += 2;
		dst_session_id = dos.readShort(); consumed += 2;

		ep_flags_lo = dos.readInt(); consumed += 4;
		ep_flags_hi = dos.readInt(); consumed += 4;

		tos_cfg = dos.readShort(); consumed += 2;
		pad16 = dos.readShort(); consumed += 2;

		tmp = new byte[40];
		dos.readFully(tmp);
		consumed += tmp.length;

		port_name = Stdlib.makeString(tmp, true);
		consumed += report_timer.decode(dos);
		consumed += start_time.decode(dos);
		consumed += stop_time.decode(dos);
		// A size mismatch is only reported through lfassert; the count is still returned.
		if (consumed != decodeSize()) {
			LANforgeMgr.lfassert(false, "consumed: "+consumed+" decodeSize(): "+decodeSize());
		}
		return consumed;
	}
}
