/*
 * On the UI thread, starts measuring on the current connection, or does nothing if the connection
 * was cleared in the meantime.
 */
package tw.org.taltalix.smartthings.texttile;

class MeasureStartTask implements Runnable {
	final DelayedMeasureStart delayedStart;

	MeasureStartTask (DelayedMeasureStart dms) {
		delayedStart = dms;
	}

	@Override
	public void run () {
		if (delayedStart.handler.activity.connection != null) {
			delayedStart.handler.activity.connection.startMeasure();
		}
	}
}
