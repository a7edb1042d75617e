/*
 * Holds a seconds/microseconds time pair, each kept as an unsigned 32-bit value in a long, and
 * converts it to and from milliseconds and an 8-byte big-endian wire form. encode and decode go
 * through DataOutputStream and DataInputStream, writing secs then usecs as 4-byte ints, and decode
 * masks them back to unsigned. Ordering compares secs first, then usecs. equals and hashCode use
 * the same two fields, so TimeVals that compare as 0 are equal.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Objects;

//Represent time info

public class TimeVal
        extends BugCatcher
        implements LFCommand, Comparable {
    public long secs;  // unsigned 32-bit
    public long usecs;  // unsigned 32-bit

    /**
     * Most times we really care about milliseconds, so convert to ms.
     *
     * @return Milliseconds
     */
    public long getMs() {
        // Sub-millisecond microseconds are dropped: secs 3 and usecs 250400 give 250 + 3000 =
        // 3250.
        long ms = usecs / 1000;
        ms += secs * 1000;
        return ms;
    }

    public long getSecs() {
        return secs;
    }

    public long getUsecs() {
        return usecs;
    }

    public String toString() {
        return String.valueOf(getMs());
    }

    public TimeVal setMs(long ms) {
        // Inverse of getMs: 3250 ms sets secs 3 and usecs 250000; unlike the two-value
        // constructor, no 32-bit mask is applied.
        secs = ms / 1000;
        usecs = (ms % 1000) * 1000;
        return this;
    }

    public TimeVal(long s, long us) {
        // Only the low 32 bits are kept, so each field stays in the unsigned 32-bit range.
        secs = s & 0xFFFFFFFFL;
        usecs = us & 0xFFFFFFFFL;
    }

    public TimeVal(long ms) {
        setMs(ms);
    }

    public TimeVal(TimeVal tv) {
        this.secs = tv.secs;
        this.usecs = tv.usecs;
    }

    public TimeVal() {
        this.usecs = 0;
        this.secs = 0;
    }

    public TimeVal(byte[] buf) throws Exception {
        this.decode(buf);
    }

    public byte[] encode() throws Exception {
        // 12 is only the initial buffer capacity; the result holds the 8 bytes written.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(12);
        DataOutputStream dos = new DataOutputStream(bos);
        this.encode(dos);
        dos.flush();
        return (bos.toByteArray());
    }

    public void encode(DataOutputStream dos) throws Exception {
        // The casts keep the low 32 bits, and decode reads them back the same way.
        dos.writeInt((int) secs);
        dos.writeInt((int) usecs);
    }

    public int decode(byte[] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        return decode(dos);
    }

    public int decode(DataInputStream dos) throws Exception {
        int consumed = 0;

        // Masking undoes sign extension, so a wire value with the top bit set becomes a large
        // positive long.
        secs = dos.readInt() & 0xFFFFFFFFL;
        consumed += 4;

        usecs = dos.readInt() & 0xFFFFFFFFL;
        consumed += 4;

        return consumed;
    }

    public static final int decodeSize() {
        return 8;
    }

    public static final TimeVal getMinTime() {
        return new TimeVal(0, 0);
    }

    public static final TimeVal getMaxTime() {
        // The constructor masks each Long.MAX_VALUE down to 0xFFFFFFFF, the largest value the wire
        // form can carry.
        return new TimeVal(Long.MAX_VALUE, Long.MAX_VALUE);
    }

    public boolean isBefore(TimeVal other) {
        return (this.compareTo(other) < 0);
    }

    public boolean isAfter(TimeVal other) {
        return (this.compareTo(other) > 0);
    }

    /**
     * Implementation of Comparable interface
     */
    public int compareTo(Object o) {
        if (!(o instanceof TimeVal)) {
            return 1; // Non-TimeVal objects sort before this one.
        }
        TimeVal other = (TimeVal) o;
        if (secs == other.secs) {
            if (usecs == other.usecs) {
                return 0;
            } else if (usecs > other.usecs) {
                return 1;
            } else {
                return -1;
            }
        }
        if (secs > other.secs) {
            return 1;
        } else if (secs < other.secs) {
            return -1;
        }
        if (usecs > other.usecs) {
            return 1;
        }                 else {
            return -1;
        }
    }




    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeVal)) return false;
        TimeVal timeVal = (TimeVal) o;
        return secs == timeVal.secs &&
                usecs == timeVal.usecs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(secs, usecs);
    }

}
