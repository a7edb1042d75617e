/*
 * Carries a bucket length in milliseconds, a total size and a current size, encoded as three
 * Counter64 values in that order. Instances come from direct values, a copy, or decoding a byte
 * array or stream, and getPeriodRate turns the current size into a bits-per-second rate.
 */
package candela.lfresource;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BriefBucketPayload extends BugCatcher implements LFCommand {
   protected long bucket_ms;
   protected long bucket_tot;
   protected long bucket_cur;

   public String toString() {
      return "bucket_ms: " + bucket_ms + " total: " + bucket_tot + " current: " + bucket_cur;
   }

   public BriefBucketPayload(long ms, long tot, long cur) {
      this.bucket_ms = ms;
      this.bucket_tot = tot;
      this.bucket_cur = cur;
   }

   public BriefBucketPayload(long ms, long tot) {
      this.bucket_ms = ms;
      this.bucket_tot = tot;
      // With no current size given, the bucket starts full: current equals total.
      this.bucket_cur = tot;
   }

   public BriefBucketPayload(BriefBucketPayload payload) {
      bucket_ms = payload.bucket_ms;
      bucket_tot = payload.bucket_tot;
      bucket_cur = payload.bucket_cur;
   }

   public BriefBucketPayload() {
      bucket_ms = 0;
      bucket_tot = 0;
      bucket_cur = 0;
   }

   public BriefBucketPayload(byte[] buf) throws Exception {
      decode(buf);
   }

   public long getSizeMs() {
      return bucket_ms;
   }

   public long getTotalSize() {
      return bucket_tot;
   }

   public long getCurSize() {
      return bucket_cur;
   }

   public long getPeriodRate() {
      long real_rate;
      long tb = getCurSize(); // total bytes this period
      long rfms = getSizeMs();

      // A zero size or zero period yields a rate of 0, which also avoids dividing by zero.
      if ((tb == 0) || (rfms == 0)) {
         real_rate = 0;
      } else {
         // Convert bytes per period to bits-per-second rate
         real_rate = ((tb * 8000)) / rfms;
      }
      return real_rate;
   }

   //******************** Encoding and Decoding *********************************

   // This method is only needed for implementing the LFCommand interface
   public byte[] encode() throws Exception {
      // Only the stream form of encode is supported; this array form always throws.
      throw new RuntimeException("Not expecting to be here.");
   }

   public void encode(DataOutputStream dos) throws Exception {
      new Counter64(bucket_ms).encode(dos);
      new Counter64(bucket_tot).encode(dos);
      new Counter64(bucket_cur).encode(dos);
   }

   /**
    * Each Counter64 decode returns the bytes it read, and that running total is the offset for the
    * next field, so the fields must stay in the order ms, total, current.
    */
   public int decode(byte[] buf) throws Exception {
      int consumed = 0;
      Counter64 c = new Counter64();
      consumed += c.decode(buf, 0);
      bucket_ms = c.toInt64();

      consumed += c.decode(buf, consumed);
      bucket_tot = c.toInt64();

      consumed += c.decode(buf, consumed);
      bucket_cur = c.toInt64();

      return consumed;
   }

   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;
      Counter64 c = new Counter64();
      consumed += c.decode(dos);
      bucket_ms = c.toInt64();

      consumed += c.decode(dos);
      bucket_tot = c.toInt64();

      consumed += c.decode(dos);
      bucket_cur = c.toInt64();
      return consumed;
   }

   public static final int decodeSize() {
      // Returns a constant 24 regardless of what decode reports as consumed.
      return 24;
   }

}
