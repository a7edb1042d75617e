/*
 * Meters a rate in tokens per second. fill credits the tokens earned since the last fill, capped
 * at what max_fill_ms of time would earn. canDrainAt reports when enough tokens will exist, and
 * removeTokens spends them. The bucket stores no rate; each call takes it as an argument.
 */
package candela.lfresource;

public class TokenBucket {

   long last_fill_ms = 0;
   long max_fill_ms = 1000;
   long cur_tokens = 0;
   long total_drained_since_clear = 0;

   TokenBucket() { }

   public String toString(long rate_ps) {
      long max_fill = (rate_ps * max_fill_ms) / 1000;
      return "last-fill-ms: " + last_fill_ms + " max_fill_ms: " + max_fill_ms +
         " cur_tokens: " + cur_tokens + " / " + max_fill + " drained-since-clear: " + total_drained_since_clear;
   }

   long getLastFillMs() {
      return last_fill_ms;
   }

   void setMaxFillMs(long m) {
      max_fill_ms = m;
   }

   long getCurTokens() {
      return cur_tokens;
   }

   void removeTokens(long t) {
      cur_tokens -= t;
      total_drained_since_clear += t;
   }

   long getTotalSinceClear() {
      return total_drained_since_clear;
   }

   long canDrainAt(long now, long rate_ps, long tokens) {
      if (getCurTokens() >= tokens)
         return now; // Can drain right now
      // Example: 200 held and 500 wanted at 1000/s leave 300 needed, so drain at now + 300 ms,
      // rounded down.
      long needed_tokens = tokens - getCurTokens();
      long needed_ms = (needed_tokens * 1000) / rate_ps;
      return now + needed_ms;
   }


   long fill(long rate_ps, long now) {
      if (now > last_fill_ms) {
         // Whole tokens only: at 300/s, 2 ms earns 0, so last_fill_ms stays and a fill at 4 ms
         // credits 1.
         long f = (now - last_fill_ms) * rate_ps / 1000;
         long max_fill = rate_ps * max_fill_ms / 1000;
         if (cur_tokens < max_fill) {
            cur_tokens += f;
            cur_tokens = Math.min(cur_tokens,max_fill);
         }
         if (f > 0) { // keep the part of a token not yet credited
            last_fill_ms = now;
         }
      }
      return getCurTokens();
   }

   void optimizeBucketSize(long new_rate,
                           long max_token_withdrawal_size) {
      if (new_rate == 0)
         max_fill_ms = 1000;
      else {
         // Five of the largest withdrawals at the new rate plus 1 ms: 1500 at 10000/s gives 751
         // ms; at 1000000/s, 8 becomes 10.
         max_fill_ms = (5 * 1000 * max_token_withdrawal_size / new_rate) + 1;
         // Keep a minimum fill window of 10ms.
         if (max_fill_ms < 10)
            max_fill_ms = 10;
      }
   }

   void clear(long now) {
      // Time before the clear earns no tokens.
      last_fill_ms = now;
      cur_tokens = 0;
      total_drained_since_clear = 0;
   }

   void clearDrainedCount() {
      total_drained_since_clear = 0;
   }

}
