package candela.lfresource;

import java.io.EOFException;

/** Used by the CtrlHandlerMgr to process incoming packets. */
class CtrlHandlerRunnable implements Runnable {

    CtrlHandlerMgr mgr;

    CtrlHandlerRunnable(CtrlHandlerMgr m) {
        mgr = m;
    }

    @Override
    public void run() {
        // Process any packets we have to handle.
        Object o;
        // Stops as soon as timeToExit is set, leaving any remaining packets in the fifo.
        while (((o = mgr.popFifo()) != null ) && (!LANforgeMgr.timeToExit())) {
            try {
                PktContainer pc = (PktContainer)o;
                short type = pc.header.lf_type;
                // Handlers run under biglock so their work never overlaps other code holding that
                // lock.
                synchronized (LANforgeMgr.biglock) {
                    if (mgr.handlers[type].useRv()) {
                        int rv = mgr.handlers[type].handleRv(pc.payload, pc.header);
                        // A response is never answered with another response. rv is narrowed to a
                        // short, so values outside -32768 to 32767 lose their upper bits.
                        if (type != LfCtrlHdr.LF_CMD_RESPONSE) {
                            LfCmdResponse lf_cmd = new LfCmdResponse(type, pc.header.op_id, (short)(rv));
                            LANforgeMgr.getProto().sendBinary(LfCtrlHdr.LF_CMD_RESPONSE, lf_cmd, pc.header.op_id, null);
                        }
                    } else {
                        // Normal call, no response expected
                        mgr.handlers[type].handle(pc.payload, pc.header);
                    }
                }
            }
            catch (EOFException eof) {
                eof.printStackTrace();
                // A payload shorter than its decoder expects surfaces here and is reported as an
                // assert.
                LANforgeMgr.lfassert_exception(false, "Message Decode Problem", eof);
            }
            catch (Exception e) {
                // Incoming messages will throw an exception if they have an issue
                e.printStackTrace();
            }
        }

        // See if we need to shut down...print to the log.
        if (LANforgeMgr.timeToExit()) {
            LANforgeMgr.lfassert_exception(false, "Maximum Asserts", new RuntimeException("LANforgeMgr.timeToExit"));
        }

    }

}
