/*
 * Decodes an L4 endpoint config message into an L4Endp and hands it to the endpoint manager.
 */
package candela.lfresource;

class L4EndpCfgHandler extends CtrlHandler {
    L4EndpCfgHandler() {
        super(LfCtrlHdr.LF_L4_ENDP_CFG);
        rv = true;
    }

    @Override
    public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
        L4Endp cfg = new L4Endp(pld);

        return LANforgeMgr.getEndpMgr().handleConfig(cfg);

    }
}
