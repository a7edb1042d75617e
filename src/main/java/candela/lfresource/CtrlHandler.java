package candela.lfresource;

/** The base class that all command-handlers should extend.  This
 * is for handling BINARY messages from the lfapd connection.
 */
class CtrlHandler {

    /**
     * Message type this handler serves, an LfCtrlHdr constant.
     */
    protected int type;
    /**
     * When true the dispatcher calls handleRv and replies with its result; when false it calls
     * handle and sends no reply.
     */
    protected boolean rv = false;
  
    CtrlHandler(int t){
        type = t;
    }
   
    /** Subclasses should implement this decoding any info they need
     * from the command and ACT on it.
     */
    public void handle(byte [] pld, LfCtrlHdr hdr) throws Exception {
        throw new RuntimeException("Shouldn't be calling this method.");
    }

    public int handleRv(byte [] pld, LfCtrlHdr hdr) throws Exception {
        throw new RuntimeException("Shouldn't be calling this method.");
    }
  
    public boolean useRv() { return rv; }

    public int getType() { return type; }

    /**
     * Rejects a header without the 0x4000 flag bit or whose payload length differs from pld; only
     * a header that passes is stored as the last good one.
     */
    static int verifyHeader(LfCtrlHdr hdr, byte [] pld) throws BadLfHeader {

        // Check header
        if ((hdr.flags & 0x4000) == 0) {
            throw new BadLfHeader("ERROR: sanity flag (1 << 14) not set: " + hdr.flags
                    + "  Last good pkt hdr: " + LANforgeMgr.getProto().ch_mgr.getLastHeader());
        }

        // basic sanity check
        if (hdr.payload_len_32 != pld.length) {
            throw new BadLfHeader("ERROR: hdr.payload_len: " + hdr.payload_len_32 + " != pld.length: " + pld.length);
        }

        LANforgeMgr.getProto().ch_mgr.setLastHeader(hdr);
        return 0;
    }
  
}
