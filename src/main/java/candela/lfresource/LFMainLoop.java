package candela.lfresource;

/**
 * Connects the resource to the LANforge Manager when a server is configured,
 * retries when the connection is lost, and periodically pokes the server
 * while connected.
 */
class LFMainLoop extends Thread {
	volatile boolean running = true;

	public LFMainLoop() {
	}

	@Override
	public void destroy() {
		// Only clears the flag. The thread stops after its current sleep or wait.
		running = false;
	}

	@Override
	public void run() {
		while (running) {
			try {

				// With no server configured, the loop just idles, checking once a second.
				if (PhraseBank.is(LANforgeMgr.dflt_server)) {
					Log.instance().wrn("LFMainLoop: Connecting to LANforge Manager: " + LANforgeMgr.dflt_server);
					LANforgeMgr.doConnect(LANforgeMgr.dflt_server);

					// Counts one-second sleeps. The check is loops++ >= 30, so an update goes out
					// on every 31st pass, about every 31 seconds.
					int loops = 0;
					while (running && LANforgeMgr.getProto().hasSocketManager()
							&& LANforgeMgr.getProto().getSocketManager().isConnected()) {
						try {
							sleep(1000);

							if ((loops++) >= 30) {
							    /* Poke the server so it knows we're still here */
								LANforgeMgr.findCard().sendUpdate(0);
	                            loops = 0;
	                        }
						} catch (Exception e) {
							Log.instance().err(e);
							// After an error the poke interval restarts from zero.
							loops = 0;
						}
					}// while connected

					Log.instance().wrn("LFMainLoop:  Connection lost to manager, will retry.");
				}//if connect

				sleep(1000);
			} catch (Exception ee) {
				Log.instance().wrn("LFMainLoop, exception: ");
				ee.printStackTrace();
			}
		}//while running

		Log.instance().wrn("Stopping main loop for exit.");
	}
}
