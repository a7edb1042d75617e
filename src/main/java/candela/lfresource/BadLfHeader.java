/*
 * LFException subtype carrying an optional message, for header errors.
 */
package candela.lfresource;

public class BadLfHeader extends LFException {
   public BadLfHeader(String m) {  super(m); }
   public BadLfHeader() { super(); }
}
