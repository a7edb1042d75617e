package candela.lfresource;

/** Simple message handler for LF Text Messages */
class LFTextMsgHandler extends CtrlHandler {

	LFTextMsgHandler() {
		super(LfCtrlHdr.LF_TXT_MSG);
	}

	@Override
	public void handle(byte[] pld, LfCtrlHdr hdr) throws Exception {
		// trim also strips the trailing NUL the sender appends. The text is only logged.
		String st = (new String(pld)).trim(); // take off the extra \n or tab.	
		if (Log.instance().ofLevel(Log.IO)) {
			Log.instance().io("\nINPUT: -:"+st+":-\n");
		}
	}

}
