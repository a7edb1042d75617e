/*
 * Holds a command reply as an error code and type, written as two big-endian shorts (4 bytes) with
 * no op_id. The byte-array constructor decodes the two shorts and asserts the buffer held exactly
 * those 4 bytes.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Command response; encoded as:
		short err_code;
		short lf_type;
 */
public class LfCmdResponse extends BugCatcher implements LFCommand {

	public short err_code;
	public short lf_type;
	/**
	 * Set only by the three-argument constructor and left 0 after decoding; handleProtoCallback
	 * looks up the pending callback by this value.
	 */
	public short op_id; // Not part of the encoded payload.

	public LfCmdResponse(short type, short err) {
		err_code = err;
		lf_type = type;
	}

	public LfCmdResponse(short type, short _op_id, short err) {
		err_code = err;
		lf_type = type;
		op_id = _op_id;
	}
	
	public LfCmdResponse(byte[] buf) throws Exception {
		int i = decode(buf);
		// A buffer shorter than 4 bytes throws EOFException in decode, and a longer one fails this
		// assertion.
		LANforgeMgr.lfassert(i == buf.length, "i: "+i+" buf.length: "+buf.length);
	}

	@Override
	public String toString() {
		return "LfCmdResponse:  err_code: "+err_code+" lf_type: "+lf_type+" op_id: "+op_id;
	}

	@Override
	public byte[] encode() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(20);
		DataOutputStream dos = new DataOutputStream(bos);
		encode(dos);
		dos.flush();
		return bos.toByteArray();
	}
	
	public void encode(DataOutputStream dos) throws Exception {
		dos.writeShort(err_code);
		dos.writeShort(lf_type);
	}

	@Override
	public int decode(byte[] buf) throws Exception {
		DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
		err_code = dos.readShort();
		lf_type = dos.readShort();
		// Always 4, whatever the buffer length, so a 6-byte buffer returns 4 and trips the
		// constructor's check.
		return 4;
	}

}
