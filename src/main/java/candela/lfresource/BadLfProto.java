/*
 * LFException subtype carrying an optional message, for protocol errors.
 */
package candela.lfresource;

public class BadLfProto extends LFException {
   public BadLfProto(String m) {  super(m); }
   public BadLfProto() { super(); }
}
