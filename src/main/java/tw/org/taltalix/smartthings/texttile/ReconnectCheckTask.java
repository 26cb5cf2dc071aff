/*
 * On the UI thread, restarts measuring only when the current connection exists and still reports
 * itself connected; otherwise does nothing.
 */
package tw.org.taltalix.smartthings.texttile;

class ReconnectCheckTask implements Runnable {
	final DelayedReconnectCheck delayedCheck;

	ReconnectCheckTask (DelayedReconnectCheck ck) {
		delayedCheck = ck;
	}

	@Override
	public void run () {
		if (delayedCheck.handler.activity.connection != null && delayedCheck.handler.activity.connection.isConnected()) {
			delayedCheck.handler.activity.connection.startMeasure();
		}
	}
}
