/*
 * Waits 300 ms off the UI thread, then posts ReconnectCheckTask; any exception during the wait
 * drops the task.
 */
package tw.org.taltalix.smartthings.texttile;

class DelayedReconnectCheck implements Runnable {
	final BleEventHandler handler;

	DelayedReconnectCheck (BleEventHandler hr) {
		handler = hr;
	}

	@Override
	public void run () {
		try {
			Thread.sleep(300);

			handler.activity.runOnUiThread(new ReconnectCheckTask(this));
		}
		catch (Exception exception) {
		}
	}
}
