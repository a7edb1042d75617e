/*
 * LFException subtype carrying an optional message, for value errors.
 */
package candela.lfresource;

public class BadLfValue extends LFException {
   public BadLfValue(String m) {  super(m); }
   public BadLfValue() { super(); }
}
