/*
 * Holds operating-system status for one machine and converts it to and from a fixed big-endian
 * binary layout. The layout is a 16-byte version field, a 32-byte machine name field, then free
 * memory, free swap and load as 4-byte ints. The stream-based encode and decode methods define
 * that layout, and decode(byte[]) wraps its buffer and delegates to the stream form.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Contains the data that describes the os status info payload.
 */
public class OsStatsPayload extends BugCatcher implements LFCommand {

    /**  Version of the operating system, such as: Linux 2.6.23.1 */
    public String         version            = "Unknown";

    /**  Name of the machine. */
    public String		  machine_name = "Unknown";

    public int            free_mem        = 0;         /* in bytes */

    public int            free_swap;           /* in bytes */

    /** percent * 100, represents percent CPU in use. */
    public int            load;

    public OsStatsPayload() { }


    @Override
    public String toString() {
        return("Machine Name: " + machine_name + "  OS Version: " + version + " free_mem: " + free_mem);
    }


    /**
     * @see candela.lfresource.LFCommand#encode()
     */
    @Override
    public byte[] encode() throws Exception {
        throw new RuntimeException("Not expecting to be here.");
    }


    /**
     * Writes the fields in the same order and widths that decode(DataInputStream) reads them, so a
     * change to either method must be mirrored in the other.
     */
    public void encode(DataOutputStream dos) throws Exception {
        dos.write(Stdlib.getBytes(version, 16));
        dos.write(Stdlib.getBytes(machine_name, 32));
        dos.writeInt(free_mem);
        dos.writeInt(free_swap);
        dos.writeInt(load);
    }


    /**
     * @see candela.lfresource.LFCommand#decode(byte[])
     */
    @Override
    public int decode(byte[] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        return decode(dos);
    }


    /**
     * readFully and readInt throw EOFException if the input ends inside a field, so a short buffer
     * fails instead of giving partial values. The returned count is always 16 + 32 + 4 + 4 + 4 =
     * 60.
     */
    public int decode(DataInputStream dos) throws Exception {

        int consumed = 0;
        byte tmpb[] = new byte[16];
        dos.readFully(tmpb);
        consumed += tmpb.length;
        version = Stdlib.makeString(tmpb, true);

        tmpb = new byte[32];
        dos.readFully(tmpb);
        consumed += tmpb.length;
        machine_name = Stdlib.makeString(tmpb, true);

        free_mem = dos.readInt();
        consumed += 4;

        free_swap = dos.readInt();
        consumed += 4;

        load = dos.readInt();
        consumed += 4;

        return(consumed);
    }

}
