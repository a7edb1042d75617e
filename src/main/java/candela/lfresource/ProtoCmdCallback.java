package candela.lfresource;

/**
 * This class is used by commands to get the result of a ProtocolChain entry.
 */
public class ProtoCmdCallback extends BugCatcher {

    String error_msg;
    String ok_msg;
    boolean do_popup;
    long time_out_at;
    short op_id;
    long date_ms;
    /**
     * Set by handleCallback and polled by waitForCB's loop. volatile makes the write visible to
     * the polling thread.
     */
    volatile boolean cb_seen = false;
    long start_at;


    /**
     * @param err_msg
     * @param ok_message
     * @param should_do_popup
     * @param timeout_ms
     */
    public ProtoCmdCallback(String err_msg, String ok_message, boolean should_do_popup, long timeout_ms) {
        error_msg = err_msg;
        ok_msg = ok_message;
        do_popup = should_do_popup;
        start_at = System.currentTimeMillis();
        // The deadline is absolute. For example, start_at 5000 with timeout_ms 10000 gives
        // time_out_at 15000.
        time_out_at = start_at + timeout_ms;
    }

    public ProtoCmdCallback(String err_msg, String ok_message, boolean should_do_popup) {
        // Defaults to a 10 second timeout.
        this(err_msg, ok_message, should_do_popup, 10000L);
    }

    /**
     * Marks when the request went out. Until this is called, date_ms is 0, so the "since sent"
     * figure logged in handleCallback equals now.
     */
    public void noteDate() {
        date_ms = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return(PhraseBank.cat("CB op_id: ", op_id, " date_marked: ",
                              date_ms, " time_out_at: ", time_out_at));
    }

    protected void setOpId(short op_identifier) {
        op_id = op_identifier;
        if (Log.instance().ofLevel(Log.DBG)) {
            String msg = PhraseBank.cat("CLI Callback sent, OpId: ",
                                        op_id, ":  ", error_msg);
            Log.instance().dbg("CLI CB: " + msg);
        }
    }

    public void handleCallback(LfCmdResponse cb) {
        // cb_seen is set before logging, so waitForCB can stop even if the logging throws.
        // handleCallbackExtra runs for both error and success.
        cb_seen = true;
        if (cb.err_code != 0) {
            String msgtxt = Stdlib.getErrnoMsg(cb.err_code);
            String msg = PhraseBank.cat("CLI CB Error: [", cb.err_code, "]: ",
                                        msgtxt, " OpId: ", cb.op_id, "\n", error_msg);
            
            Log.instance().err(msg);
        } else {
            long now = System.currentTimeMillis();
            if (Log.instance().ofLevel(Log.DBG)) {
                String msg = PhraseBank.cat("CLI CB OK: [", cb.err_code, "] OpId: ", cb.op_id, "\n",
                                            error_msg, " took: ", (now - start_at), "ms total, since sent to server: ", (now - date_ms), "ms");
        
                Log.instance().dbg(msg);
            }
        }
        handleCallbackExtra();
    }

    public void handleCallbackExtra() {
        // For class extention.  Most can ignore .
    }

    /**
     * This method will return 'immediately' if boolean isCbCalled() is true.
     * Otherwise, it will return when the timer expires.  This is basically
     * a spin-loop.
     */
    public void waitForCB() {
        // Polls every 25 ms and returns when the callback arrives, when the deadline passes, or
        // when the sleep is interrupted. It does not say which happened, so callers check
        // isCbCalled afterwards.
        while (!isCbCalled()) {
            if (checkTimerExpired(System.currentTimeMillis())) {
                break;
            }
            try {
                Thread.sleep(25);
            } catch (Exception ee) {
                break;
            }
        }
    }

    public boolean isCbCalled() {
        return cb_seen;
    }

    /**
     * Like checkTimerExpired, but never logs.
     *
     * @param now_ms the current time in ms since epoch
     * @return was the timer passed?
     * @see checkTimerExpired(long now_ms)
     */
    public boolean checkTimerExpiredQuiet(long now_ms) {
        // The comparison is strict, so at exactly time_out_at the timer has not expired.
        if (now_ms > time_out_at) {
            return true;  // callback timer has expired
        }
        return false;
    }

    /**
     * @param now_ms the current time in ms since epoch
     * @return was the timer passed?
     */
    public boolean checkTimerExpired(long now_ms) {
        if (now_ms > time_out_at) {
            // The timeout is logged only while the protocol reports a connection. true is returned
            // either way.
            if (LANforgeMgr.getProto().isConnected()) {
                String s = PhraseBank.cat("Request [", toString(), "] timed out:\n",  error_msg);
                Log.instance().err(s);
            }
            return true;  // callback timer has expired
        }
        return false;
    }
 
}
