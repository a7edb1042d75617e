/*
 * Control handler for message type 86 that ignores every payload.
 */
package candela.lfresource;

class LFNullHandler extends CtrlHandler {

	LFNullHandler() {
		super(86);
	}

	@Override
	public void handle(byte[] pld, LfCtrlHdr hdr) throws Exception {

	}

}
