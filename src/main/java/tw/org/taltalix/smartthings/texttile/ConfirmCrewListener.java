/*
 * Confirms the crew role: if activity.connection is set, records DeviceRole.Crew, shows the device
 * name over a crew label and clears its leader flag; otherwise does nothing.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

import library.wildmud.rocks.bt.BleDevice.DeviceRole;

class ConfirmCrewListener implements DialogInterface.OnClickListener {
	final CrewIdentityDialogListener owner;

	ConfirmCrewListener (CrewIdentityDialogListener o) {
		owner = o;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (owner.activity.connection != null) {
			owner.activity.role = DeviceRole.Crew;
			owner.activity.roleText.setText(owner.activity.connection.getLocalName() + "\n隊員");
			owner.activity.connection.setLeader(false);
		}
	}
}
