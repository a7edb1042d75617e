package candela.lfresource;

class InterfaceConfigCfgHandler extends CtrlHandler {

   InterfaceConfigCfgHandler() {
      super(26);
      rv = true;
   }

   @Override
   public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
      System.out.println("InterfaceConfigCfgHandler not implemented.");
      return 0;
   }
}
