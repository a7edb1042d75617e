package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A fixed 72-byte record whose encode and decode must follow the layout order. Fields held in ints
 * are written as 16-bit shorts, so only values 0..65535 round-trip. max_helper_count is read back
 * signed.
 */
public class CardConfig extends BugCatcher implements LFCommand {
    /**
     * Wire layout
     * <pre>
     *  Offset Type  Name
     *  0      short Shelf id
     *  2      short Card id
     *  4      short Max staged bringup for ports
     *  6      short Max Trying to bring up ports
     *  8      short Max stations bringing up
     *  10     short Max helper counter (number of scripting run commands that will execute at once.
     *  12     int Top Left x position on screen.
     *  16     int Top left y position on screen.
     *  20     int Flags
     *  24     Reserved 48 bytes
     *  72 Bytes total.
     * </pre>
     */
    protected int shelf_id;
    protected int card_id;
    protected int max_staged_bringup;
    protected int max_trying_ifup;
    protected int max_station_bringup;
    protected short max_helper_count;
    protected int top_left_x;
    protected int top_left_y;
    protected int flags;
    /**
     * The reserved area is written exactly as held, and decode overwrites it with the bytes read.
     */
    byte[] pad = new byte[48];

    public CardConfig() {
        shelf_id = 1;
        card_id = 1;
        max_staged_bringup = 50;
        max_trying_ifup = 15;
        max_station_bringup = 12;
        max_helper_count = 0;
    }

    public CardConfig(byte[] data) throws Exception {
        decode(data);
    }

    /**
     * Copies every field except pad.
     */
    public void becomeCopyOf(CardConfig c) {
        shelf_id = c.shelf_id;
        card_id = c.card_id;
        max_staged_bringup = c.max_staged_bringup;
        max_trying_ifup = c.max_trying_ifup;
        max_station_bringup = c.max_station_bringup;
        max_helper_count = c.max_helper_count;
        top_left_x = c.top_left_x;
        top_left_y = c.top_left_y;
        flags = c.flags;
    }

    @Override
    public byte[] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        DataOutputStream dos = new DataOutputStream(bos);
        encode(dos);
        dos.flush();
        return bos.toByteArray();
    }

    public void encode(DataOutputStream dos) throws Exception {
        dos.writeShort(shelf_id);
        dos.writeShort(card_id);
        dos.writeShort(max_staged_bringup);
        dos.writeShort(max_trying_ifup);
        dos.writeShort(max_station_bringup);
        dos.writeShort(max_helper_count);
        dos.writeInt(top_left_x);
        dos.writeInt(top_left_y);
        dos.writeInt(flags);
        dos.write(pad);
    }

    @Override
    public int decode(byte[] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        return decode(dos);
    }

    /**
     * Returns the bytes consumed, which is 72 for a full record. Input that is too short throws
     * EOFException from the DataInputStream reads.
     */
    public int decode(DataInputStream dos) throws Exception {
        int consumed = 0;
        shelf_id = dos.readUnsignedShort();
        consumed += 2;
        card_id = dos.readUnsignedShort();
        consumed += 2;
        max_staged_bringup = dos.readUnsignedShort();
        consumed += 2;
        max_trying_ifup = dos.readUnsignedShort();
        consumed += 2;
        max_station_bringup = dos.readUnsignedShort();
        consumed += 2;
        max_helper_count = dos.readShort();
        consumed += 2;
        top_left_x = dos.readInt();
        consumed += 4;
        top_left_y = dos.readInt();
        consumed += 4;
        flags = dos.readInt();
        consumed += 4;
        dos.readFully(pad);
        consumed += pad.length;
        return consumed;
    }

}
