/*
 * Holds three Counter64 fields, bucket_ms, bucket_min and bucket_max, with no behavior.
 */
package candela.lfresource;

class BriefBucketRangePayload {
   Counter64 bucket_ms;
   Counter64 bucket_min;
   Counter64 bucket_max;
}
