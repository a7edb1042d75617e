/*
 * Tracks the minimum and maximum value seen in each of len time buckets of ms_per_bucket ms, on a
 * ring-and-cycle scheme. addValue and makeCurrent mark invalid the buckets the clock has passed.
 * getPeriodMM then folds the valid buckets into one min and max, and toPayload packs that range
 * with the window length.
 */
package candela.lfresource;

public class BucketRange {
   int len;
   long ms_per_bucket;
   BRange[] buckets;
   long last_cycle;
   int last_bucket;
   long total_bucket_ms;

   BucketRange(int bucket_count, long miliseconds_per_bucket) {
      init(bucket_count, miliseconds_per_bucket);
   }

   void init(int bucket_count, long miliseconds_per_bucket) {
      len = bucket_count;
      ms_per_bucket = miliseconds_per_bucket;
      last_cycle = 0;
      last_bucket = 0;
      total_bucket_ms = len * ms_per_bucket;

      buckets = new BRange[bucket_count];
      for (int i = 0; i < buckets.length; i++) {
         buckets[i] = new BRange();
      }
   }

   /**
    * Leaves zero buckets and a zero window, so init must be called with real sizes before addValue
    * or makeCurrent, which divide by total_bucket_ms.
    */
   BucketRange() {
      init(0, 0);
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("BucketRange: len: " + len + " ms_per_bucket: " + ms_per_bucket + " last_cycle: " + last_cycle + " last_bucket: " + last_bucket
            + " total_bucket_ms: " + total_bucket_ms + " valid buckets:\n");
      for (int i = 0; i < len; i++) {
         if (buckets[i].valid > 0) {
            sb.append("[" + i + "]=" + buckets[i].min + "," + buckets[i].max + " ");
         }
      }
      sb.append("\n");
      return sb.toString();
   }

   void addValue(long val, long cur_ms) {
      long this_cycle;
      int this_bucket;
      int next_bucket;

      this_cycle = cur_ms / total_bucket_ms;
      this_bucket = (int) (cur_ms / ms_per_bucket % len);
      // next_bucket counts slots from the last call across cycles; equal to last_bucket means the
      // time is still in the same slot.
      next_bucket = (int) (((this_cycle - last_cycle) * len) + this_bucket);
      if (last_bucket == next_bucket) {
         // A slot marked invalid starts its range from this value instead of folding in stale min
         // and max.
         if (buckets[last_bucket].valid > 0) {
            buckets[last_bucket].min = Math.min(buckets[last_bucket].min, val);
            buckets[last_bucket].max = Math.max(buckets[last_bucket].max, val);
         } else {
            buckets[this_bucket].valid = 1;
            buckets[this_bucket].min = val;
            buckets[this_bucket].max = val;
         }
      } else {
         if ((next_bucket - last_bucket) >= len) {
            // Clear all
            for (int i = 0; i < len; i++) {
               buckets[i].clear();
            }
            buckets[this_bucket].valid = 1;
            buckets[this_bucket].min = val;
            buckets[this_bucket].max = val;
         } else {
            // Skipped slots are only marked invalid; their old min and max stay but getPeriodMM
            // ignores them.
            for (int i = last_bucket + 1; i <= next_bucket; i++) {
               buckets[i % len].valid = 0;
            }
            buckets[this_bucket].valid = 1;
            buckets[this_bucket].min = val;
            buckets[this_bucket].max = val;
         }
      }
      last_cycle = this_cycle;
      last_bucket = this_bucket;
   }

   /**
    * Advances the window without a value.
    */
   void makeCurrent(long cur_ms) {
      long this_cycle = cur_ms / total_bucket_ms;
      int this_bucket = (int) (cur_ms / ms_per_bucket % len);
      int next_bucket = (int) (((this_cycle - last_cycle) * len) + this_bucket);

      if (last_bucket != next_bucket) {
         if ((next_bucket - last_bucket) >= len) {
            // Clear all
            for (int i = 0; i < len; i++) {
               buckets[i].clear();
            }
         } else {
            for (int i = last_bucket + 1; i <= next_bucket; i++) {
               buckets[i % len].valid = 0;
            }
            // The newly entered slot is invalidated too, since nothing has been recorded in it
            // yet.
            buckets[this_bucket].valid = 0;
         }
      }
      last_cycle = this_cycle;
      last_bucket = this_bucket;
   }

   /**
    * Returns -1 and leaves min and max untouched when no bucket is valid, otherwise 0 with the
    * range over all valid buckets.
    */
   int getPeriodMM(long cur_ms, MutableInt min, MutableInt max) {
      boolean found_one = false;

      // Bump to current bucket and get any timed-out buckets cleared out.
      makeCurrent(cur_ms);

      for (int i = 0; i < len; i++) {
         if (buckets[i].valid > 0) {
            if (!found_one) {
               max.set(buckets[i].max);
               min.set(buckets[i].min);
               found_one = true;
            } else {
               max.set(Math.max(max.longValue(), buckets[i].max));
               min.set(Math.min(min.longValue(), buckets[i].min));
            }
         }
      }
      if (!found_one) {
         return -1;
      }
      return 0;
   }

   long getPeriodMs() {
      return total_bucket_ms;
   }

   void clear() {
      last_cycle = 0;
      last_bucket = 0;
      for (int i = 0; i < buckets.length; i++) {
         buckets[i].clear();
      }
   }

   int getBucketCount() {
      return len;
   }

   void toPayload(BriefBucketRangePayload pld, long cur_ms) {
      long tot = ms_per_bucket * len;
      pld.bucket_ms = new Counter64(tot);
      // Starting at 0 means an empty window reports min and max of 0, since getPeriodMM's -1
      // result is not checked.
      MutableInt mx = new MutableInt(0L);
      MutableInt mn = new MutableInt(0L);
      getPeriodMM(cur_ms, mn, mx);
      pld.bucket_min = new Counter64(mn.longValue());
      pld.bucket_max = new Counter64(mx.longValue());
   }
}
