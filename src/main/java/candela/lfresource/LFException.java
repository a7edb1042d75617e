/*
 * Checked exception type, built with or without a message.
 */
package candela.lfresource;

@SuppressWarnings("serial")
public class LFException extends Exception {
	public LFException(String msg_string) {
		super(msg_string);
	}

	public LFException() {
	}
}
