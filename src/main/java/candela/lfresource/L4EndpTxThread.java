/*
 * Runs one endpoint's work loop on its own thread. Each pass drains the config queue through
 * doHandleConfig and sends any report that sendUpdate deferred. While the endpoint runs, it checks
 * quiesce, reads due payload through doRxPayload, recomputes next_tx and sleeps toward it. The
 * loop ends when the endpoint stops or should quiesce, and tx_thread is then cleared. The queue is
 * locked on itself, and the endpoint object is locked for the quiesce check.
 */
package candela.lfresource;

import java.util.LinkedList;
import java.util.Queue;

public class L4EndpTxThread extends Thread {
    /**
     * Configs handed over by handleConfig from another thread.
     */
    Queue<L4Endp> configs = new LinkedList<L4Endp>();
    L4Endp endp;
    /**
     * Set false when the endpoint stops or quiesces, ending the loop.
     */
    boolean running = true;

    public L4EndpTxThread(L4Endp ep) {
        endp = ep;
        // Registers itself, so tx_thread is set even when the thread is built outside
        // handleConfig.
        endp.tx_thread = this;
    }

    public void queueConfig(L4Endp c) {
        synchronized (configs) {
            configs.add(c);
        }
    }

    @Override
    public void run() {
        StringBuilder err_msg = new StringBuilder();
        L4Endp c = null;

        Log.instance().dbg("L4EndpTxThread::run(), endp: " + endp.getLoggingID());

        while(running) {
            err_msg.setLength(0);

            // Accept new configs
            for (;;) { // for now, assume not many configs, so don't mind not yielding.
                // Applies every queued config in arrival order before any reading; errors are
                // logged and the loop goes on.
                c = null;
                synchronized (configs) {
                    c = configs.poll();
                }
                if (c != null) {
                    try {
                        endp.doHandleConfig(c, err_msg);
                        if (err_msg.length() > 0) {
                            Log.instance().wrn("doHandleConfig had error: " + err_msg.toString());
                            err_msg.setLength(0);
                        }
                    }
                    catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                else {
                    break;
                }
            }

            // Then check for request to send update from mgr-thread
            if (endp.req_send_update) {
                endp.req_send_update = false;
                endp.doSendUpdate(endp.req_send_update_op_id);
            }

            if (endp.isRunning()) {
                long now = L4Endp.getCurMs();

                // Stop if the endpoint should quiesce.
                synchronized (endp) {
                    if (endp.shouldQuiesce()) {
                        Log.instance().dbg("L4EndpTxThread endp: " + endp.getLoggingID() + " exiting after check cx timer, endp stopped.");
                        running = false;
                        break;
                    }
                    else if (endp.shouldQuiesceNow()) {
                        endp.calculateNextTxTime(now, 0); // re-adjusts the timer
                    }
                }

                // Read any payload that is due.
                if (endp.needsToReadData(now)) {
                    try {
                        endp.doRxPayload(now, err_msg);
                        if (err_msg.length() > 0) {
                            err_msg.setLength(0);
                        }
                    }
                    catch (Exception etx) {
                        etx.printStackTrace();
                    }
                }

                // Calculate next time to act
                now = L4Endp.getCurMs();
                endp.calculateNextTxTime(now, 0);

                // And sleep
                if (endp.next_tx > now) {
                    try {
                        // With next_tx 350 ms away, the thread wakes after 100 ms, checks the
                        // queue, and sleeps again.
                        Thread.sleep(Math.min(endp.next_tx - now, 100)); // so we can check for new configs soon.
                    }
                    catch (Exception eee) {
                        eee.printStackTrace();
                    }
                }
            }
            else {
                // no longer running, we bottled out.
                synchronized (endp) {
                    Log.instance().dbg("L4EndpTxThread endp: " + endp.getLoggingID() + " stopped, exiting.");
                    running = false;
                }
                break;
            }
        }

        // And clean up.
        if (endp != null) {
            // Clearing tx_thread lets the next handleConfig start a new thread.
            endp.tx_thread = null;
        }
    }
}
