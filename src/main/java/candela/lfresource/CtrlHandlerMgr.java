package candela.lfresource;

import java.util.LinkedList;

/** This class is responsible for taking a packet and ensuring that it is handled
 * by the right CtrlHandler.
 */
public class CtrlHandlerMgr extends BugCatcher {

    protected CtrlHandler [] handlers;
    protected LfCtrlHdr last_good_hdr; // for debugging purposes.
    boolean in_dbg_mode = false;
    LinkedList<PktContainer> fifo;

    public void setLastHeader(LfCtrlHdr h) {
        last_good_hdr = h;
    }

    public LfCtrlHdr getLastHeader(){
        return last_good_hdr;
    }

    public CtrlHandlerMgr(boolean dbg_stream_only) { // when in dbg mode, all incoming packets are dumped in a file

        in_dbg_mode = dbg_stream_only;
        fifo = new LinkedList<PktContainer>();

        // Indexed directly by lf_type, so valid types run from 0 to LF_HIGHEST - 1.
        handlers = new CtrlHandler[LfCtrlHdr.LF_HIGHEST];
  
        if (!dbg_stream_only) {
            // Clear array
            for (int i = 0; i<LfCtrlHdr.LF_HIGHEST; i++) {
                handlers[i] = null;
            }

            handlers[LfCtrlHdr.LF_CMD_REQ] = new CmdReqHandler();
            handlers[LfCtrlHdr.LF_ENDP_CFG] = new EndpCfgHandler();
            handlers[LfCtrlHdr.LF_TEXT_CMD_PLD] = new TextCmdHandler();
            handlers[LfCtrlHdr.LF_TXT_MSG] = new TextMsgHandler();
            handlers[LfCtrlHdr.LF_KEYED_TXT_MSG] = new LFKeyedTextHandler();
            // Type 63 has no named constant here; registering it keeps those packets from being
            // rejected as unsupported.
            handlers[63] = new LFNullHandler();
            handlers[LfCtrlHdr.LF_CARD_CONFIG] = new CardConfigHandler();
            handlers[LfCtrlHdr.LF_SET_IF_INFO] = new InterfaceConfigCfgHandler();
            handlers[LfCtrlHdr.LF_L4_ENDP_CFG] = new L4EndpCfgHandler();
        } else {
            // Debug mode routes every type to one shared DebugHandler, so no type is rejected as
            // unsupported.
            DebugHandler dh = new DebugHandler();
            for (int i = 0; i<LfCtrlHdr.LF_HIGHEST; i++) {
                handlers[i] = dh;
            }
        }
    }

    /** Pop a PktContainer type object from the fifo.
     */
    public synchronized Object popFifo() {
        if ( fifo.size() == 0) {
            return null;
        }
        else {
            return fifo.removeFirst();
        }
    }

    public synchronized int getFifoSize() {
        return fifo.size();
    }

    /** Handle an incoming packet.  Check to see that it is legit.
     * Throw exception if not.  Get a handler for it, and handle if
     * we can.   Log/throw exception if cannot, as this means we do
     * not have a handler or it is an invalid type.
     */
    public synchronized void handlePkt(LfCtrlHdr hdr, byte [] pld) {
        try {
            if (Log.instance().ofLevel(Log.IO)) { Log.instance().io("handlePkt, hdr: " + hdr + " pld.length: " + pld.length);}

            CtrlHandler.verifyHeader(hdr, pld); // Throws BadLfHeader...
      
            short type = hdr.lf_type;
            // Range check must come before indexing handlers, or a bad type would throw
            // ArrayIndexOutOfBoundsException.
            if ((type<0) || type >= LfCtrlHdr.LF_HIGHEST) {
                throw new BadLfProto("type: " + type + " is out of range.");
            }

            if (handlers[type] == null) {
                throw new BadLfProto("Protocol: " + type + " is not supported.");
            }

            // The queue is drained on this calling thread, still holding this object's lock,
            // before handlePkt returns.
            fifo.add(new PktContainer(new LfCtrlHdr(hdr), pld));
            // Process the queued packets now.
            new CtrlHandlerRunnable(this).run();
        }
        catch (BadLfHeader e1) {
            // Flush input buffer as we got an invalid header, probably got out of sync
            // and started processing data in middle of a packet.
            if (!in_dbg_mode) {
                LANforgeMgr.getProto().input_buf.clear();
            }
            e1.printStackTrace();
        }
        catch (Exception e) {
            // Other errors are printed and swallowed; the packet is dropped and the caller never
            // sees an exception.
            e.printStackTrace();
        }
    }
}
