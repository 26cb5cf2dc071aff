/*
 * Background runnable that waits two seconds, then posts LeaderCheckTask to the UI thread; an
 * interrupt skips the post.
 */
package tw.org.taltalix.smartthings.texttile;

class DelayedLeaderCheck implements Runnable {
	final BleEventHandler handler;

	DelayedLeaderCheck (BleEventHandler hr) {
		handler = hr;
	}

	@Override
	public void run () {
		try {
			Thread.sleep(2000);

			handler.activity.runOnUiThread(new LeaderCheckTask(this));
		}
		catch (InterruptedException exception) {
			exception.printStackTrace();
		}
	}
}
