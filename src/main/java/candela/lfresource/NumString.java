/*
 * Pairs a long number with its display string, which toString returns.
 */
package candela.lfresource;

public class NumString {
   String str;
   long n;
   public NumString(long l, String s) {
      str = s;
      n = l;
   }
   public String toString() {
      return str;
   }
   public long getNum() { return n; }
}
