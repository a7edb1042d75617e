/*
 * Handles text-message control payloads: Stdlib.makeString turns the bytes into a string, which is
 * printed to standard output, and 0 is returned.
 */
package candela.lfresource;

// A text message upload

class TextMsgHandler
   extends CtrlHandler {

   TextMsgHandler() {
      super(LfCtrlHdr.LF_TXT_MSG);
      rv = true;
   }

   public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
      String msg = Stdlib.makeString(pld, true);
      // Just log it.
      System.out.println("RECEIVED TEXT-MSG: " + msg);
      return 0;
   }

}
