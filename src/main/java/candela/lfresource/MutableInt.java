package candela.lfresource;

/** A long that a method can hand back through a parameter. */
public class MutableInt {
   private long val;

   public MutableInt(long v) {
      val = v;
   }

   public void set(long v) {
      val = v;
   }

   public void add(long v) {
      // No overflow check; the sum wraps around as long arithmetic does.
      val += v;
   }

   public long longValue() {
      return val;
   }
}
