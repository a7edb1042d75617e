package candela.lfresource;

class L4EndpCfgHandler extends CtrlHandler {
    L4EndpCfgHandler() {
        super(35);
        rv = true;
    }

    @Override
    public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
        int retval = 0;
        L4Endp cfg = new L4Endp(pld);

        return LANforgeMgr.getEndpMgr().handleConfig(cfg);

    }
}
