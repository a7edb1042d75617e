/*
 * Mutable public key/value string pair, printed as key: val.
 */
package candela.lfresource;

public class StringKeyVal {

   public String key;
   public String val;

   public StringKeyVal(String k, String v) {
      key = k;
      val = v;
   }

   public String toString() {
      return key + ": " + val;
   }


}
