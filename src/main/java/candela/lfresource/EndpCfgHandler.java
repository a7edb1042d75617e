package candela.lfresource;

/** CtrlHandler for endpoint configuration messages; passes them to the endpoint manager. */
class EndpCfgHandler extends CtrlHandler {
	EndpCfgHandler() { super(8); rv = true;}
	public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
		int retval = 0;
		EndpointConfig cfg = new EndpointConfig(pld);
		return LANforgeMgr.getEndpMgr().handleConfig(cfg);
	}	
}
