/*
 * Carries a command request as a fixed-layout binary record. encode writes cmd_type, a 48-byte
 * name field and then eight ints, and decode reads them back in that same order. Both sides use
 * the Data streams, so every int is four big-endian bytes and a full record is 4 + 48 + 8*4 = 84
 * bytes.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CmdReq extends BugCatcher implements LFCommand {

    public int cmd_type;
    public String name;
    public int type;
    public int id1;
    public int id2;
    public int id3;
    public int id4;
    public int id5;
    public int req_id;
    public int flags;

    /**
     * Sets every id to zero and the name to "Unknown", for requests built in code rather than
     * decoded from a buffer.
     */
    CmdReq(){
        flags = 0;
        req_id = 0;
        id5 = 0;
        id4 = 0;
        id3 = 0;
        id2 = 0;
        id1 = 0;
        type = 0;
        cmd_type = 0;
        name = "Unknown";
    }

    CmdReq(byte [] buf) throws Exception {
        decode(buf);
    }


    @Override
    public byte [] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeInt(cmd_type);
        // decode reads exactly 48 bytes at this position, so this field must stay 48 bytes wide
        // for the ints after it to line up.
        dos.write(Stdlib.getBytes(name, 48));
        dos.writeInt(type);
        dos.writeInt(id1);
        dos.writeInt(id2);
        dos.writeInt(id3);
        dos.writeInt(id4);
        dos.writeInt(id5);
        dos.writeInt(req_id);
        dos.writeInt(flags);

        dos.flush();
        return bos.toByteArray();
    }

    /** Return number of bytes consumed. */
    @Override
    public int decode(byte [] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        int consumed = 0;
        cmd_type = dos.readInt(); consumed += 4;

        byte [] tmp = new byte[48];
        dos.readFully(tmp); consumed += tmp.length;
        name = Stdlib.makeString(tmp, true);
        type = dos.readInt(); consumed += 4;
        id1 = dos.readInt(); consumed += 4;
        id2 = dos.readInt(); consumed += 4;
        id3 = dos.readInt(); consumed += 4;
        id4 = dos.readInt(); consumed += 4;
        id5 = dos.readInt(); consumed += 4;
        req_id = dos.readInt(); consumed += 4;
        flags = dos.readInt(); consumed += 4;

        // Returns 84 for a complete record. A shorter buffer makes readInt or readFully throw
        // EOFException instead.
        return consumed;
    }
}
