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

        handlers = new CtrlHandler[87];
  
        if (!dbg_stream_only) {
            // Clear array
            for (int i = 0; i<87; i++) {
                handlers[i] = null;
            }

            handlers[0] = new CmdReqHandler();
            handlers[8] = new EndpCfgHandler();
            handlers[21] = new TextCmdHandler();
            handlers[12] = new TextMsgHandler();
            handlers[62] = new LFKeyedTextHandler();
            handlers[63] = new LFNullHandler();
            handlers[79] = new CardConfigHandler();
            handlers[26] = new InterfaceConfigCfgHandler();
            handlers[35] = new L4EndpCfgHandler();
        } else {
            DebugHandler dh = new DebugHandler();
            for (int i = 0; i<87; i++) {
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
            if (Log.instance().ofLevel(64)) { Log.instance().io("handlePkt, hdr: " + hdr + " pld.length: " + pld.length);}

            CtrlHandler.verifyHeader(hdr, pld); // Throws BadLfHeader...
      
            short type = hdr.lf_type;
            if ((type<0) || type >= 87) {
                throw new BadLfProto("type: " + type + " is out of range.");
            }

            if (handlers[type] == null) {
                throw new BadLfProto("Protocol: " + type + " is not supported.");
            }

            fifo.add(new PktContainer(new LfCtrlHdr(hdr), pld));
            Runnable swingable = new CtrlHandlerRunnable(this);

            // Process the queued packets now.
            swingable.run();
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
            e.printStackTrace();
        }
    }
}
