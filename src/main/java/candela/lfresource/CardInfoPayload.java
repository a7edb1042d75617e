/*
 * Serializes a resource's status report to and from one fixed-order big-endian binary record.
 * encode writes every field in turn into a DataOutputStream, and the nested payload objects write
 * their own parts into the same stream. decode reads the same order back into the objects that
 * init allocated, so init must run before decode, and it returns the total bytes read. Card fills
 * an instance and sends its encoded form as the LF_HELLO message.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CardInfoPayload extends BugCatcher implements LFCommand {
    /**
     * Wire layout, in order
     * <pre>
     *  Type  Name
     *  short shelf_id and realm
     *  short card id
     *  short ctrl port on LANforge, if any
     *  short cli port on LANforge, if any
     *  int   ctrl_ip of LANforge, if any.
     *  int   flags
     *  BriefBucketPayload rx_bytes_3s
     *  BriefBucketPayload tx_bytes_3s
     *  short[8] attenuators
     *  short[36] phys_port_layout
     *  OsStatsPayload
     *  HwStatsPayload
     *  GpsInfo
     *  int ctrl_ip_aux;
     *  log_dir -- Fixed length 128
     *  CardConfig -- Fixed length 72
     *  username -- Fixed length 32
     * </pre>
     */
    short shelf_id;
    short card_id;
    short ctrl_port;
    short cli_port;
    int ctrl_ip;
    int flags;

    BriefBucketPayload rx_bytes_3s;            
    BriefBucketPayload tx_bytes_3s;            

    short[] attenuators;
    short[] phys_port_layout;

    OsStatsPayload os_pld;
    HwStatsPayload hw_pld;
    GpsInfo gps_info;
    
    int ctrl_ip_aux; /* May be zero */
    CardConfig cfg;
    String log_dir = "";
    String user_name = "";
    
    /**
     * Not written as its own field; it rides in the high byte of the shelf short.
     */
    short realm; // Realm encoded with shelf_id on the wire


    public CardInfoPayload() {
        init();
    }
    
    public CardInfoPayload(byte[] buf) throws Exception {
        init();
        decode(buf);
    }
    
    public void init() {
        attenuators = new short[8];
        phys_port_layout = new short[36];
        // The loop starts at 1, so slot 0 keeps its default 0 and slots 1 through 35 are marked
        // not present with -1.
        for (int i = 1; i<phys_port_layout.length; i++) {
            phys_port_layout[i] = -1; // Indicate port is not-present
        }

        os_pld = new OsStatsPayload();
        hw_pld = new HwStatsPayload();
        gps_info = new GpsInfo();
        rx_bytes_3s = new BriefBucketPayload();
        tx_bytes_3s = new BriefBucketPayload();
        cfg = new CardConfig();
    }

    @Override
    public byte[] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        DataOutputStream dos = new DataOutputStream(bos);

        // The realm goes in the high byte and the shelf in the low byte, so shelf 1 with realm 2
        // is written as 0x0201.
        short shelf_realm = shelf_id;
        shelf_realm |= (realm << 8);
        dos.writeShort(shelf_realm);
        dos.writeShort(card_id);
        dos.writeShort(ctrl_port);
        dos.writeShort(cli_port);
        dos.writeInt(ctrl_ip);
        dos.writeInt(flags);

        rx_bytes_3s.encode(dos);
        tx_bytes_3s.encode(dos);

        // The lengths fixed by init, 8 and 36, are also the counts decode reads back, so the
        // arrays must not be replaced with ones of another size.
        for (int i = 0; i < attenuators.length; i++) {
            dos.writeShort(attenuators[i]);
        }
        for (int i = 0; i < phys_port_layout.length; i++) {
            dos.writeShort(phys_port_layout[i]);
        }

        os_pld.encode(dos);
        hw_pld.encode(dos);
        gps_info.encode(dos);

        dos.writeInt(ctrl_ip_aux);
        // Written as a fixed 128-byte field so that its length matches the 128 bytes decode reads.
        dos.write(Stdlib.getBytes(log_dir, 128));
        cfg.encode(dos);
        dos.write(Stdlib.getBytes(user_name, 32));

        dos.flush();
        return bos.toByteArray();
    }

    @Override
    public int decode(byte[] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        int consumed = 0;
        short shelf_realm = dos.readShort();
        consumed += 2;
        // Splits the packed short the same way encode built it, so 0x0201 gives shelf 1 and realm
        // 2.
        shelf_id = (short)(shelf_realm & 0xFF);
        realm = (short)((shelf_realm >> 8) & 0xFF);
        card_id = dos.readShort();
        consumed += 2;
        ctrl_port = dos.readShort();
        consumed += 2;
        cli_port = dos.readShort();
        consumed += 2;
        ctrl_ip = dos.readInt();
        consumed += 4;
        flags = dos.readInt();
        consumed += 4;

        // Each nested decode returns its own byte count, which is added to the running total.
        consumed += rx_bytes_3s.decode(dos);
        consumed += tx_bytes_3s.decode(dos);

        for (int i = 0; i < attenuators.length; i++) {
            attenuators[i] = dos.readShort();
            consumed += 2;
        }
        for (int i = 0; i < phys_port_layout.length; i++) {
            phys_port_layout[i] = dos.readShort();
            consumed += 2;
        }

        consumed += os_pld.decode(dos);
        consumed += hw_pld.decode(dos);
        consumed += gps_info.decode(dos);

        ctrl_ip_aux = dos.readInt();
        consumed += 4;
        byte[] tmp = new byte[128];
        // readFully throws an EOFException if the buffer ends early, so a short payload fails here
        // and returns no partial count.
        dos.readFully(tmp);
        consumed += 128;
        log_dir = Stdlib.makeString(tmp, true);

        // The CardConfig block is 72 bytes: six shorts (12), three ints (12) and 48 bytes of
        // padding.
        consumed += cfg.decode(dos);
        byte[] tmp32 = new byte[32];
        dos.readFully(tmp32);
        consumed += 32;
        user_name = Stdlib.makeString(tmp32, true);
        return consumed;
    }
}
