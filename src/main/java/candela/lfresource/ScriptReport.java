/*
 * Carries a script run's step counts (completed, failed and max_failed_ok) and serializes them as
 * three big-endian 4-byte ints, 12 bytes in total. Each encode form writes the fields in the order
 * the decode forms read them.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ScriptReport extends BugCatcher implements LFCommand {

	protected int steps_completed;
	protected int steps_failed;
	protected int max_failed_ok = 0;
	

	public ScriptReport() {
		steps_failed = 0;
		steps_completed = 0;
	}

	public String toString() {
		return "completed: " + steps_completed + " failed: " + steps_failed 
			+ " failed-ok: " + max_failed_ok;
	}

	
	/**
	 * @see candela.lfresource.LFCommand#encode()
	 */
	public byte[] encode() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bos);
		
		encode(dos);
		dos.flush();
        return(bos.toByteArray());
	}

	public void encode(DataOutputStream dos) throws Exception {
		dos.writeInt(steps_completed);
		dos.writeInt(steps_failed);
		dos.writeInt(max_failed_ok);
	}

	
	/**
	 * @see candela.lfresource.LFCommand#decode(byte[])
	 */
	public int decode(byte[] buf) throws Exception {
		DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
		
		return(decode(dos));
	}

	/**
	 * Must equal the bytes read by decode(DataInputStream), which is 3 ints × 4 bytes = 12.
	 */
	public static final int decodeSize() {
		return 12;
	}
	
	public int decode(DataInputStream dos) throws Exception {
		int consumed = 0;
		
		steps_completed = dos.readInt();
		consumed += 4;
		
		steps_failed = dos.readInt();
		consumed += 4;

		max_failed_ok = dos.readInt();
		consumed += 4;

		return (consumed);
	}

	/**
	 * Limits the stream to 12 bytes starting at offset o. For a 20-byte buffer and o = 8 it reads
	 * bytes 8 to 19, and if fewer than 12 bytes remain, readInt throws EOFException.
	 */
	public int decode(byte[] buf, int o) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf, o, decodeSize()));
		return decode(dos);
	}

	
}
