/*
 * Flat five-part id with a type tag; encode writes all six as big-endian 32-bit ints (24 bytes) in
 * field order, and toString omits the type.
 */
package candela.lfresource;

import java.io.DataOutputStream;

public class EidTransport extends BugCatcher {
	
	public int type;
	public int id1;
	public int id2;
	public int id3;
	public int id4;
	public int id5;

	public String toString() {
		return id1+"."+id2+"."+id3+"."+id4+"."+id5;
	}
	public void encode(DataOutputStream dos) throws Exception {
		dos.writeInt(type);
		dos.writeInt(id1);
		dos.writeInt(id2);
		dos.writeInt(id3);
		dos.writeInt(id4);
		dos.writeInt(id5);		
	}

}
