/*
 * LFException subtype carrying an optional message, for payload errors.
 */
package candela.lfresource;

public class BadLfPayload extends LFException {
   public BadLfPayload(String m) {  super(m); }
   public BadLfPayload() { super(); }
}
