/*
 * Stores a 64-bit value as two 32-bit halves, hi and lo, joined through Stdlib.toLongS and split
 * by setValue. add, max and min work on the joined long and split the result back into the halves.
 * The wire form used by encode, every decode overload and the static readLong and writeLong
 * helpers is hi followed by lo as two big-endian ints, eight bytes in all.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Java objects for handling 64-bit counters */
public class Counter64 extends BugCatcher implements LFCommand {

    /**
     * hi holds the upper 32 bits and lo the lower 32 bits. As Java ints, a half with its top bit
     * set reads as negative.
     */
    protected int hi; // unsigned 32bits
    protected int lo; // unsigned 32-bits

    public Counter64(){
        hi = 0;
        lo = 0;
    }

    public String toDbgString() {
        return "hi: " + hi + " lo: " + lo + " c64: " + toInt64();
    }

    @Override
    public String toString(){
        return String.valueOf(toInt64());
    }

    public Counter64(long l){
        setValue(l);
    }
  
    /**
     * The cast drops any fraction toward zero, so 2.9 becomes 2.
     */
    public Counter64(double l){
        setValue((long)(l));
    }
  
    public Counter64(Counter64 s){
        lo = s.lo;
        hi = s.hi;
    }
  
    public Counter64(int h, int l){
        lo = l;
        hi = h;
    }

    public void set(Counter64 s){
        lo = s.lo;
        hi = s.hi;
    }

    /**
     * Uses plain long addition, so a sum beyond the long range wraps around before it is split.
     */
    public void add(Counter64 s){
        setValue(this.toInt64() + s.toInt64());
    }

    public void add(long s){
        setValue(this.toInt64() + s);
    }

    public void max(Counter64 s){
        long v = s.toInt64();
        long mv = this.toInt64();
        setValue(Math.max(v, mv));
    }

    public void min(Counter64 s){
        long v = s.toInt64();
        long mv = this.toInt64();
        setValue(Math.min(v, mv));
    }

  
    public void setValue(long l){
        // Example: l = 0x100000005 gives hi = 1 and lo = 5, while l = -1 sets every bit, so both
        // halves become -1.
        hi = (int)((l >> 32 ) & 0xFFFFFFFFL);
        lo = (int)(l & 0xFFFFFFFFL);
    }

    public void setValue(double d){
        setValue((long)(d));
    }

    /** Decode the request. */
    public Counter64(byte [] buf) throws Exception {
        decode(buf);
    }

    public static long readLong(DataInputStream dis) throws IOException {
        int _hi = dis.readInt();
        int _lo = dis.readInt();

        return Stdlib.toLongS(_hi, _lo);
    }


    public static void writeLong(DataOutputStream dos, long v) throws IOException {
        // The same split as setValue: the shift keeps the upper word and the mask keeps the lower
        // word.
        int _hi = (int)(v >> 32);
        int _lo = (int)(v & 0xFFFFFFFFL);
        dos.writeInt(_hi);
        dos.writeInt(_lo);
    }


    public long toInt64() {
        return Stdlib.toLongS(hi, lo);
    }

    /** Write object as binary byte array. */
    @Override
    public byte [] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeInt(hi);
        dos.writeInt(lo);

        dos.flush();
        return bos.toByteArray();
    }

    public void encode(DataOutputStream dos) throws Exception {
        dos.writeInt(hi);
        dos.writeInt(lo);
    }

    /** Return number of bytes consumed. */
    @Override
    public int decode(byte [] buf) throws Exception {
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
        int consumed = 0;

        hi = dos.readInt(); consumed += 4;
        lo = dos.readInt(); consumed += 4;

        return consumed;
    }

    /** Return number of bytes consumed. */
    public int decode(DataInputStream dos) throws Exception {
        int consumed = 0;

        hi = dos.readInt(); consumed += 4;
        lo = dos.readInt(); consumed += 4;

        return consumed;
    }

    /** Return number of bytes consumed. */
    public int decode(byte [] buf, int offset) throws Exception {
        // Wraps only the eight bytes starting at offset, so reading stops at this counter. If
        // fewer than eight bytes remain, readInt throws EOFException.
        DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf, offset, 8));
        int consumed = 0;

        hi = dos.readInt(); consumed += 4;
        lo = dos.readInt(); consumed += 4;

        return consumed;

    }

    /**
     * Matches the byte count that each decode overload consumes.
     */
    public static final int decodeSize() {
        return 8; // sizeof(int) + sizeof(int)
    }

}
