package candela.lfresource;

/** CtrlHandler for endpoint configuration messages; passes them to the endpoint manager. */
class EndpCfgHandler extends CtrlHandler {
	/**
	 * The config is passed on to the endpoint manager.
	 */
	EndpCfgHandler() { super(LfCtrlHdr.LF_ENDP_CFG); rv = true;}
	public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
		// The return value is the endpoint manager's result code.
		EndpointConfig cfg = new EndpointConfig(pld);
		return LANforgeMgr.getEndpMgr().handleConfig(cfg);
	}	
}
