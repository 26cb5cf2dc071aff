/*
 * Waits three seconds off the UI thread, then posts MeasureStartTask to it; any exception drops
 * the post.
 */
package tw.org.taltalix.smartthings.texttile;

class DelayedMeasureStart implements Runnable {
	final BleEventHandler handler;

	DelayedMeasureStart (BleEventHandler hr) {
		handler = hr;
	}

	@Override
	public void run () {
		try {
			Thread.sleep(3000);

			handler.activity.runOnUiThread(new MeasureStartTask(this));
		}
		catch (Exception exception) {
		}
	}
}
