/*
 * On the UI thread, tells the device whether the chosen role is Leader and, if so, starts leader
 * mode; it expects activity.connection to be set.
 */
package tw.org.taltalix.smartthings.texttile;

import library.wildmud.rocks.bt.BleDevice.DeviceRole;

class LeaderCheckTask implements Runnable {
	final DelayedLeaderCheck task;

	LeaderCheckTask (DelayedLeaderCheck t) {
		task = t;
	}

	@Override
	public void run () {
		task.handler.activity.connection.setLeader(task.handler.activity.role == DeviceRole.Leader);

		if (task.handler.activity.role == DeviceRole.Leader) {
			task.handler.activity.connection.startLeaderMode();
		}
	}
}
