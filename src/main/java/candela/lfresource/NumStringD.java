/*
 * Pairs a double number with its display string, which toString returns.
 */
package candela.lfresource;

public class NumStringD {
   String str;
   double n;
   public NumStringD(double l, String s) {
      str = s;
      n = l;
   }
   public String toString() {
      return str;
   }
   public double getNum() { return n; }
}
