package candela.lfresource;

/**
 * Small class to package a header together with its payload.
 */
class PktContainer {

    LfCtrlHdr header;
    byte[] payload;
    
    /**
     * Keeps the given header and payload references as passed, without copying them.
     */
    PktContainer(LfCtrlHdr hdr, byte[] pld) {
        header = hdr;
        payload = pld;
    }
}
