/*
 * Holds one string payload with a 16-bit length prefix, and turns it into bytes and back. encode
 * writes a big-endian length one greater than the string length, then the string's bytes sized to
 * that length, so "abc" becomes a length of 4 followed by 4 bytes, 6 bytes in all. decode reads
 * the length, reads that many bytes, and returns 2 plus the length.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Length-prefixed string payload. */
class VarPayload extends BugCatcher implements LFCommand  {
  public short len;
  public String pld;

  /** Construct empty payload */
  VarPayload() {
    len = 0;
    pld = "";
  }

  VarPayload(byte[] encoded) throws Exception {
    decode(encoded);
  }

  VarPayload(String text) {
    // The cast keeps only the low 16 bits, so a text longer than 32767 characters gives a negative
    // len; encode does not use this field.
    len = (short)(text.length());
    pld = text;
  }

  public byte[]  encode() throws Exception {
    ByteArrayOutputStream  bos = new ByteArrayOutputStream(pld.length() + 2);
    DataOutputStream dos = new DataOutputStream(bos);
    dos.writeShort(pld.length() + 1); //len
    dos.write(Stdlib.getBytes(pld, pld.length() + 1));
    dos.flush();
    return bos.toByteArray();
  }

  public int decode(byte[] buf) throws Exception {
    
    DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
    return decode(dos);
  }

  public int decode(DataInputStream dos) throws Exception {
    int consumed = 0;
    
    // This local len is separate from the field; decode updates only pld.
    int len = dos.readUnsignedShort();
    consumed +=2;
    byte[] bytes = new byte[len];
    dos.readFully(bytes);
    consumed += bytes.length;
    
    pld = Stdlib.makeString(bytes, true);
    return consumed;
  }
}
