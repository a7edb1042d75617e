/*
 * Runs the transmit side of one Endpoint on its own thread. Other threads hand it EndpointConfig
 * objects through queueConfig, and each pass of run applies them, sends any requested update,
 * checks the connection timer, transmits payload when due, and then sleeps until the next transmit
 * time. The config queue has its own lock, while the checks that decide whether to stop are made
 * while holding the Endpoint's monitor. The loop ends when the endpoint stops or asks to quiesce,
 * and the thread then clears the endpoint's link back to itself.
 */
package candela.lfresource;

import java.util.LinkedList;
import java.util.Queue;

public class EndpTxThread extends Thread {
    /**
     * Filled by queueConfig and drained by run; every access synchronizes on this queue because
     * LinkedList is not thread-safe.
     */
    Queue<EndpointConfig> configs = new LinkedList<EndpointConfig>();

    Endpoint endp = null;
    boolean running = true;

    /**
     * Registers itself as the endpoint's tx_thread during construction, so the link exists before
     * start() is called; run clears it on exit.
     */
    public EndpTxThread(Endpoint ep) {
        super("EndpTxThread-" + ep.getName());
        endp = ep;
        endp.tx_thread = this;
    }

    public void queueConfig(EndpointConfig c) {
        synchronized (configs) {
            configs.add(c);
        }
    }

    @Override
    public void run() {
        StringBuilder err_msg = new StringBuilder();

        Log.instance().dbg("EndpTxThread::run(), endp: " + endp.getLoggingID());

        while (running) {
            err_msg.setLength(0);

            // Drains every queued config before any transmit work. The queue lock is held only for
            // each poll, so queueConfig is never blocked while a config is being handled.
            for (;;) {
                EndpointConfig c = null;
                synchronized (configs) {
                    c = configs.poll();
                }
                if (c == null) {
                    break; // break out of for-loop.
                }

                // Errors come back through err_msg and are cleared after logging so they don't
                // carry into the next call; an exception is printed and the loop moves on to the
                // next config.
                try {
                    endp.doHandleConfig(c, err_msg);
                    if (err_msg.length() > 0) {
                        Log.instance().wrn("doHandleConfig had error: " + err_msg.toString());
                        err_msg.setLength(0);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            } // for each config object we have.


            if (endp.req_send_update) {
                // The flag is cleared before doSendUpdate runs, so a request raised during the
                // send survives for the next pass.
                endp.req_send_update = false;
                endp.doSendUpdate(endp.req_send_update_op_id);
            }

            if (endp.isRunning()) {
                MutableInt rv = new MutableInt(0L);
                try {
                    endp.checkConnectionTimer(Endpoint.getCurMs(), rv, err_msg);
                    if (err_msg.length() != 0) {
                        Log.instance().wrn("doHandleConfig check-cx-timer error: " + err_msg.toString());
                        err_msg.setLength(0);
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

                long now = Endpoint.getCurMs();

                synchronized (endp) {

                    if (!endp.isRunning()) { // checked again while holding the endp lock
                        Log.instance().dbg("EndpTxThread endp: " + endp.getLoggingID()
                                + " exiting after check cx timer, endp stopped.");
                        running = false;
                        break;
                    }

                    // Check if we should quiesce this connection on cycle-boundary
                    if (endp.shouldQuiesce()) {
                        Log.instance().dbg("EndpTxThread endp: " + endp.getLoggingID()
                                + " exiting after check cx timer, endp stopped.");
                        running = false;
                        break;
                    }

                    if (endp.shouldQuiesceNow()) {
                        endp.calculateNextTxTime(now, 0);
                    }
                }

                // While the data connection is down, the thread polls every 10 ms and skips
                // transmitting, returning to the top of the loop so new configs are still handled.
                if (!endp.isDataConnected()) {
                    try {
                        Log.instance().dbg("EndpTxThread: data not connected, waiting 10ms");
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    continue;
                }

                if (endp.needsToWriteData(now)) {
                    try {
                        endp.doTxPayload(now, err_msg);
                        if (err_msg.length() > 0) {
                            Log.instance().wrn("doHandleConfig txPayload error: " + err_msg.toString());
                            err_msg.setLength(0);
                        }
                    } catch (Exception etx) {
                        etx.printStackTrace();
                    }
                }

                now = Endpoint.getCurMs();
                endp.calculateNextTxTime(now, 0);

                // Sleep until the next transmit time, at most 100ms
                if (endp.next_tx > now) {
                    try {
                        // When next_tx is 250 ms ahead, the thread sleeps 100 ms and the loop runs
                        // again, so queued configs wait at most about that long; when it is 40 ms
                        // ahead, the thread sleeps 40 ms.
                        Thread.sleep(Math.min(endp.next_tx - now, 100));
                    } catch (Exception eee) {
                        eee.printStackTrace();
                    }
                }

            } else {
                synchronized (endp) {
                    Log.instance().dbg("EndpTxThread endp: " + endp.getLoggingID() + " stopped, exiting.");
                    running = false;
                }
                break;
            }
        } // While still running

        running = false;
        if (endp != null) {
            endp.tx_thread = null;
        }
    }
}
