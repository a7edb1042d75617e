/*
 * Binds to the LF_SET_IF_INFO control message; its reply handler only prints a notice and returns
 * 0.
 */
package candela.lfresource;

class InterfaceConfigCfgHandler extends CtrlHandler {

   InterfaceConfigCfgHandler() {
      super(LfCtrlHdr.LF_SET_IF_INFO);
      rv = true;
   }

   @Override
   public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
      System.out.println("InterfaceConfigCfgHandler not implemented.");
      return 0;
   }
}
