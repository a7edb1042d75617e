/*
 * Holds a set of network-interface packet, byte and error counters and converts them to and from a
 * flat binary form as an LFCommand. Each of the 23 counters goes through Counter64 in one fixed
 * order that encode and decode share, so adding, removing or moving a field must change both
 * methods together. The byte-array overloads only wrap a stream and hand off to the stream forms,
 * so a caller already holding a stream can use those directly. init zeroes every counter and is
 * run by the constructor.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MyNetDeviceStats extends BugCatcher  implements LFCommand {
    /** total packets received */
    public long  rx_packets;
    /** total packets transmitted */
    public long  tx_packets;
    /** total bytes received */
    public long  rx_bytes;
    /** total bytes transmitted */
    public long  tx_bytes;
    /** bad packets received */
    public long  rx_errors;
    /** packet transmit problems */
    public long  tx_errors;
    /** no space in linux buffers */
    public long  rx_dropped;
    /** no space available in linux */
    public long  tx_dropped;
    /** multicast packets received */
    public long  multicast;
    /** collisions */
    public long  collisions;

    /* detailed rx_errors: */
    public long  rx_length_errors;
    public long  rx_over_errors;
    /** recv'd pkt with crc error */
    public long  rx_crc_errors;
    /** recv'd frame alignment error */
    public long  rx_frame_errors;
    /** recv'r fifo overrun */
    public long  rx_fifo_errors;
    /** recv'r missed frame */
    public long  rx_missed_errors;
  
    /* detailed tx_errors */
    /** frame transmission abort due to collisions */
    public long  tx_aborted_errors;
    public long  tx_carrier_errors;
    public long  tx_fifo_errors;
    public long  tx_heartbeat_errors;
    /** late collision detection */
    public long  tx_window_errors;

    /**
     * The two link-level byte counts come last in both encode and decode, after tx_window_errors,
     * and toString does not print them.
     */
    public long rx_bytes_ll;  // link-level count.
    public long tx_bytes_ll;  // link-level count.

    /**
     * Starts every counter at zero through init, the same reset a caller can use later to reuse
     * the object.
     */
    public MyNetDeviceStats() {
        init();
    }

    /**
     * Builds a four-line report of 21 counters; the 500 passed to StringBuffer is only a starting
     * capacity, and the buffer grows if the numbers run longer.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(500);
        sb.append("         rx_packets: "+rx_packets+"  tx_packets: "+tx_packets+"  rx_bytes: "+rx_bytes+"  tx_bytes: "+tx_bytes+"\n");
        sb.append("         rx_errors: "+rx_errors+"  tx_errors: "+tx_errors+" rx_dropped: "+rx_dropped+"  tx_dropped: "+tx_dropped);
        sb.append("  multicast: "+multicast+"  collisions: "+collisions+"\n");
        sb.append("         rx_length_errors: "+rx_length_errors+" rx_over_errors: "+rx_over_errors+"  rx_crc_errors: "+rx_crc_errors);
        sb.append("  rx_frame_errors: "+rx_frame_errors+"  rx_fifo_errors: "+rx_fifo_errors+"  rx_missed_errors: "+rx_missed_errors+"\n");
        sb.append("         tx_aborted_errors: "+tx_aborted_errors+" tx_carrier_errors: "+tx_carrier_errors+"  tx_fifo_errros: "+tx_fifo_errors);
        sb.append(" tx_heartbeat_errors: "+tx_heartbeat_errors+"  tx_window_errors: "+tx_window_errors+"\n");
        return sb.toString();
    }

    /**
     * Adds only the two summary error counts, not the detailed rx_ and tx_ error fields, so
     * rx_errors 3 and tx_errors 2 give 5.
     */
    public long getTotalPktErrors() {
        return rx_errors + tx_errors;
    }

    /**
     * Resets all 23 counters, so one instance can be reused for a fresh decode or a new set of
     * readings.
     */
    public void init() {
        rx_packets = 0;
        tx_packets = 0;
        rx_bytes = 0;
        tx_bytes = 0;
        rx_errors = 0;
        tx_errors = 0;
        rx_dropped = 0;
        tx_dropped = 0;
        multicast = 0;
        collisions = 0;

        rx_length_errors = 0;
        rx_over_errors = 0;
        rx_crc_errors = 0;
        rx_frame_errors = 0;
        rx_fifo_errors = 0;
        rx_missed_errors = 0;

        tx_aborted_errors = 0;
        tx_carrier_errors = 0;
        tx_fifo_errors = 0;
        tx_heartbeat_errors = 0;
        tx_window_errors = 0;

        rx_bytes_ll = 0;
        tx_bytes_ll = 0;
    }

    /**
     * Writes the counters in exactly the order the stream decode reads them back; any change to
     * this sequence must be mirrored there or every later field is read into the wrong member.
     */
    public void encode(DataOutputStream dos) throws Exception {
        Counter64.writeLong(dos, rx_packets);
        Counter64.writeLong(dos, tx_packets);
        Counter64.writeLong(dos, rx_bytes);
        Counter64.writeLong(dos, tx_bytes);
        Counter64.writeLong(dos, rx_errors);
        Counter64.writeLong(dos, tx_errors);
        Counter64.writeLong(dos, rx_dropped);
        Counter64.writeLong(dos, tx_dropped);
        Counter64.writeLong(dos, multicast);
        Counter64.writeLong(dos, collisions);
        Counter64.writeLong(dos, rx_length_errors);
        Counter64.writeLong(dos, rx_over_errors);
        Counter64.writeLong(dos, rx_crc_errors);
        Counter64.writeLong(dos, rx_frame_errors);
        Counter64.writeLong(dos, rx_fifo_errors);
        Counter64.writeLong(dos, rx_missed_errors);
        Counter64.writeLong(dos, tx_aborted_errors);
        Counter64.writeLong(dos, tx_carrier_errors);
        Counter64.writeLong(dos, tx_fifo_errors);
        Counter64.writeLong(dos, tx_heartbeat_errors);
        Counter64.writeLong(dos, tx_window_errors);
        Counter64.writeLong(dos, rx_bytes_ll);
        Counter64.writeLong(dos, tx_bytes_ll);
    }

    /**
     * The 1000 is only an initial capacity for the byte buffer. The flush makes sure everything
     * written through the DataOutputStream has reached the ByteArrayOutputStream before its
     * contents are copied out.
     */
    public byte[] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        DataOutputStream dos = new DataOutputStream(bos);

        encode(dos);

        dos.flush();
        return bos.toByteArray();
    }

    /**
     * Decodes from the start of buf; any bytes after the counters are left unread, and the return
     * value tells the caller how many were used.
     */
    public int decode(byte[] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        return decode(dos);
    }

    /**
     * Reads the counters in encode's order and adds 8 per field, so a full read reports 23 × 8 =
     * 184 consumed; this figure is counted here, not measured from the stream.
     */
    public int decode(DataInputStream dos) throws Exception {
        int consumed = 0;

        rx_packets = Counter64.readLong(dos); consumed += 8;
        tx_packets = Counter64.readLong(dos); consumed += 8;
        rx_bytes = Counter64.readLong(dos); consumed += 8;
        tx_bytes = Counter64.readLong(dos); consumed += 8;
        rx_errors = Counter64.readLong(dos); consumed += 8;
        tx_errors = Counter64.readLong(dos); consumed += 8;
        rx_dropped = Counter64.readLong(dos); consumed += 8;
        tx_dropped = Counter64.readLong(dos); consumed += 8;
        multicast = Counter64.readLong(dos); consumed += 8;
        collisions = Counter64.readLong(dos); consumed += 8;
        rx_length_errors = Counter64.readLong(dos); consumed += 8;
        rx_over_errors = Counter64.readLong(dos); consumed += 8;
        rx_crc_errors = Counter64.readLong(dos); consumed += 8;
        rx_frame_errors = Counter64.readLong(dos); consumed += 8;
        rx_fifo_errors = Counter64.readLong(dos); consumed += 8;
        rx_missed_errors = Counter64.readLong(dos); consumed += 8;
        tx_aborted_errors = Counter64.readLong(dos); consumed += 8;
        tx_carrier_errors = Counter64.readLong(dos); consumed += 8;
        tx_fifo_errors = Counter64.readLong(dos); consumed += 8;
        tx_heartbeat_errors = Counter64.readLong(dos); consumed += 8;
        tx_window_errors = Counter64.readLong(dos); consumed += 8;
        rx_bytes_ll = Counter64.readLong(dos); consumed += 8;
        tx_bytes_ll = Counter64.readLong(dos); consumed += 8;

        return consumed;
    }

}
