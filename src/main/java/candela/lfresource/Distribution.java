package candela.lfresource;

import java.io.DataOutputStream;

/**
 * Values (latencies, drops, rx gaps) seen over a sliding window of
 * bucket_count * ms_per_bucket (60 * 5s: five minutes), and since the last
 * clear a histogram whose bin i counts the values <= base << i.
 * <pre>
 * Wire layout, big endian; encode16 and encode32 differ only in the bin count:
 *   Counter64 window_ms, Counter64 min, Counter64 max   (over the window, 0 when empty)
 *   Counter64 samples, Counter64 sum                       (over the window)
 *   u32 bins[16] or bins[32]     the last bin also counts all larger values
 * </pre>
 */
public class Distribution {
   BucketCounter sum;
   BucketCounter samples;
   BucketRange range;
   long[] bins = new long[32];
   int base;

   public Distribution(int bucket_count, long ms_per_bucket, int bin_base) {
      sum = new BucketCounter(bucket_count, ms_per_bucket);
      samples = new BucketCounter(bucket_count, ms_per_bucket);
      range = new BucketRange(bucket_count, ms_per_bucket);
      base = bin_base;
   }

   public synchronized void addValue(long val, long now) {
      sum.addValue(val, now);
      samples.addValue(1, now);
      range.addValue(val, now);
      int i = 0;
      // The first bin whose limit base << i is at least val; with base 10, a value of 35 passes 10
      // and 20 and lands in bin 2 (limit 40). The scan stops at the last bin, so that bin also
      // takes every larger value.
      while ((i < bins.length - 1) && (val > ((long)base << i))) {
         i++;
      }
      bins[i]++;
   }

   public synchronized void clear() {
      sum.clear();
      samples.clear();
      range.clear();
      // A fresh array resets every bin at once; clearing is synchronized with addValue, so no
      // count is lost halfway.
      bins = new long[bins.length];
   }

   /** Average of the values in the window, 0 when there are none. */
   public synchronized double getRunningAverage() {
      // Uses the wall clock, while encode uses the now it is given; both must be on the same clock
      // for the window to line up.
      long now = System.currentTimeMillis();
      long n = samples.getPeriodTotal(now);
      return (n == 0) ? 0 : ((double)sum.getPeriodTotal(now)) / n;
   }

   public void encode16(DataOutputStream dos, long now) throws Exception {
      encode(dos, now, 16);
   }

   public void encode32(DataOutputStream dos, long now) throws Exception {
      encode(dos, now, 32);
   }

   synchronized void encode(DataOutputStream dos, long now, int bin_count) throws Exception {
      BriefBucketRangePayload mm = new BriefBucketRangePayload();
      range.toPayload(mm, now);
      mm.bucket_ms.encode(dos);
      mm.bucket_min.encode(dos);
      mm.bucket_max.encode(dos);
      new Counter64(samples.getPeriodTotal(now)).encode(dos);
      new Counter64(sum.getPeriodTotal(now)).encode(dos);
      // With 16 bins, bins 15 through 31 are summed into the sixteenth value written; with 32
      // bins, only bin 31 goes into it.
      long rest = 0;
      for (int i = bin_count - 1; i < bins.length; i++) {
         rest += bins[i];
      }
      for (int i = 0; i < bin_count - 1; i++) {
         dos.writeInt((int)bins[i]);
      }
      dos.writeInt((int)rest);
   }
}
