package candela.lfresource;

// A text message upload

class TextMsgHandler
   extends CtrlHandler {

   TextMsgHandler() {
      super(12);
      rv = true;
   }

   public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
      int retval = 0;
      String msg = Stdlib.makeString(pld, true);
      int rv = 0;
      // Just log it.
      System.out.println("RECEIVED TEXT-MSG: " + msg);
      return rv;
   }

}
