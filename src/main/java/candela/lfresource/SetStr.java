package candela.lfresource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * The structure for setting a port or card command:
 * a type, an id and a 128 byte string.
 */
class SetStr extends BugCatcher implements LFCommand {

    public int type;       /* Type of setting this command represents */
    public int id;
    public String str;

    SetStr() {
        id = 0;
        type = 0;
        str = "Unknown";
    }


    /**
     * @see candela.lfresource.LFCommand#encode()
     */
    public byte[] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bos);

        // Wire layout: type and id as 4-byte ints, then str in a 128-byte field, 136 bytes in all.
        dos.writeInt(type);
        dos.writeInt(id);
        dos.write(Stdlib.getBytes(str, 128));

        dos.flush();
        return(bos.toByteArray());
    }

    /**
     * @see candela.lfresource.LFCommand#decode(byte[])
     */
    public int decode(byte[] buf) throws Exception {
        // This command is only ever encoded, so decode always throws.
        throw new RuntimeException("Not expecting to be here.");
    }

}
