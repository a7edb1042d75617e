/*
 * Keeps a sliding-window sum over len buckets of ms_per_bucket each, alongside a lifetime total.
 * addValue maps a millisecond time to a ring slot and a cycle number, then clears the buckets the
 * clock has passed since the last call. It keeps cur_cnt equal to the sum of the live buckets. The
 * period getters call addValue with zero first, so expired buckets drop out before reading. A
 * class-wide count of live instances rises in the sized constructor and falls in finalize.
 */
package candela.lfresource;

import java.io.DataOutputStream;

public class BucketCounter extends BugCatcher {
   protected int len;
   protected long ms_per_bucket;
   protected long[] buckets;
   protected long total_cnt;
   protected long cur_cnt;
   protected long last_cycle;
   protected int last_bucket;
   protected long total_bucket_ms;
   public long last_add_at;

   private static int _cnt = 0;

   public static int getCount() {
      return _cnt;
   }

   /**
    * Only the sized constructor may be used; the no-arg and copy forms throw.
    */
   public BucketCounter() {
      throw new RuntimeException("don't call this");
   }

   public BucketCounter(BucketCounter src) {
      throw new RuntimeException("Don't call this either.");
   }

   public BucketCounter(int bucket_count, long miliseconds_per_bucket) {
      len = bucket_count;
      ms_per_bucket = miliseconds_per_bucket;
      total_cnt = 0;
      cur_cnt = 0;
      last_cycle = 0;
      last_bucket = 0;
      // Window length in ms; e.g. 10 buckets of 100 ms cover 1000 ms.
      total_bucket_ms = len * ms_per_bucket;

      buckets = new long[bucket_count];
      for (int i = 0; i < bucket_count; i++) {
         buckets[i] = 0;
      }
      // Locked on the class because the instance count is shared by all instances and threads.
      synchronized (BucketCounter.class) {
         _cnt++;
      }
   }

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      synchronized (BucketCounter.class) {
         _cnt--;
      }
   }

   @Override
   public String toString() {
      return super.toString() + ":: len: " + len + " ms_per_bucket: " + ms_per_bucket + " total_cnt: " + total_cnt + " cur_cnt: " + cur_cnt;
   }

   public String toStringFull() {
      StringBuffer sb = new StringBuffer();
      sb.append(toString());
      for (int i = 0; i < len; i++) {
         sb.append(buckets[i] + " ");
      }
      return sb.toString();
   }

   public long addValue(long val, long cur_ms) {
      return addValue(val, cur_ms, false);
   }

   public long addValue(long val, long cur_ms, boolean average_buckets) {
      long this_cycle;
      int this_bucket;
      int next_bucket;

      // next_bucket places the current slot on a line continuing from the last call's cycle, e.g.
      // with 10 buckets of 100 ms, a last call at 950 ms (cycle 0, slot 9) and now 1120 ms (cycle
      // 1, slot 1) give next_bucket 11.
      this_cycle = cur_ms / total_bucket_ms;
      this_bucket = (int) (cur_ms / ms_per_bucket % len);
      next_bucket = (int) (((this_cycle - last_cycle) * len) + this_bucket);
      total_cnt += val;
      if (last_bucket == next_bucket) {
         buckets[last_bucket] += val;
         // bump cur_cnt
         cur_cnt += val;
      } else {
         // clear in any skipped buckets, then
         // record in the next bucket

         if ((next_bucket - last_bucket) >= len) {
            // Clear all
            for (int i = 0; i < len; i++)
               buckets[i] = 0;

            // Reached when len or more slots have passed, e.g. last at 950 ms and now 2050 ms
            // gives 20 - 9 = 11, so only the new value remains in the window.
            buckets[this_bucket] = val;
            cur_cnt = val;
         } else {
            if (average_buckets) {
               // Calculate simple-minded moving average. The running total
               // of all values in all the buckets will remain the same.
               // We're just spreading it out over the zero'd buckets here.

               long bkts = (next_bucket - last_bucket); // >= 1
               // The integer-division remainder lands in the current slot, the last one filled,
               // e.g. val 10 over 3 slots puts 3 in each and 1 more in this_bucket.
               long avg = val / bkts;

               long tmp_val = val;
               int i = last_bucket + 1;
               while (i <= next_bucket) {
                  cur_cnt -= buckets[i % len];
                  buckets[i % len] = avg;

                  tmp_val -= avg;
                  i++;
               }
               buckets[this_bucket] += tmp_val;
            } else {
               // Skipped slots wrap by % len; going from 9 to 11 zeroes slots 0 and 1 and
               // subtracts their old values from cur_cnt.
               for (int i = last_bucket + 1; i <= next_bucket; i++) {
                  cur_cnt -= buckets[i % len];
                  buckets[(i % len)] = 0;
               }
               buckets[this_bucket] = val;
            }
            cur_cnt += val;
         }
      }
      // Remembering cycle and slot is what lets the next call measure how many buckets have
      // passed.
      last_cycle = this_cycle;
      last_bucket = this_bucket;
      last_add_at = cur_ms;
      return total_cnt;
   }

   // Poor-man extapolation attempt.
   long getExtrapolatedPeriodTotal(long cur_ms) {
      // Call add_value to bump to current bucket and
      // get any timed-out buckets cleared out.
      addValue(0, cur_ms, false);

      // Scales cur_cnt by the time left in the current bucket over the time the live buckets have
      // covered, e.g. 10 buckets of 100 ms, 40 ms into a bucket: ms_left 60, divisor 940, so
      // cur_cnt 940 becomes 1000.
      long ms_left = ms_per_bucket - (cur_ms % ms_per_bucket);
      long extrapolated = (cur_cnt * ms_left) / (ms_per_bucket * (len - 1) + (ms_per_bucket - ms_left));
      return cur_cnt + extrapolated;
   }

   public long getPeriodTotal(long cur_ms) {
      // Call add_value to bump to current bucket and
      // get any timed-out buckets cleared out.
      addValue(0, cur_ms, false);
      return cur_cnt;
   }

   public long getBucketValue(int idx, long cur_ms) {
      long this_cycle = cur_ms / total_bucket_ms;
      int this_bucket = (int) (cur_ms / ms_per_bucket % len);
      int next_bucket = (int) (((this_cycle - last_cycle) * len) + this_bucket);

      // (cycles * len) % len is 0, so this reads slot (current + idx + 1) % len: idx 0 is the
      // oldest slot and idx len - 1 the current one. It does not advance the window, so slots not
      // yet cleared are returned as stored.
      return buckets[(next_bucket + idx + 1) % len];
   }

   public long getPeriodMs() {
      return total_bucket_ms;
   }

   public long getTotalSofar() {
      return total_cnt;
   }

   public void clear() {
      total_cnt = 0;
      cur_cnt = 0;
      last_cycle = 0;
      last_bucket = 0;
      for (int i = 0; i < len; i++) {
         buckets[i] = 0;
      }
   }

   public int getBucketCount() {
      return len;
   }

   /**
    * Reading the extrapolated total advances the window as a side effect.
    */
   public void toPayload(BriefBucketPayload pld, long now) {
      long tot = ms_per_bucket * len;
      pld.bucket_ms = tot;
      pld.bucket_cur = getExtrapolatedPeriodTotal(now);
      pld.bucket_tot = total_cnt;
   }

   /**
    * Writes three Counter64 values in fixed order: window ms, lifetime total, extrapolated window
    * total; this also advances the window.
    */
   public void encode(DataOutputStream dos, long now) throws Exception {
      long tot = ms_per_bucket * len;
      Counter64 c = new Counter64(tot);
      c.encode(dos);
      c = new Counter64(total_cnt);
      c.encode(dos);
      c = new Counter64(getExtrapolatedPeriodTotal(now));
      c.encode(dos);
   }
}
