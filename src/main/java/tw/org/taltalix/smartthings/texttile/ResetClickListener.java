/*
 * Reset button: revokes the push registration and saved BLE id, clears the chosen role and hides
 * the revoke button.
 */
package tw.org.taltalix.smartthings.texttile;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
	final MainActivity activity;

	ResetClickListener(MainActivity act) {
		activity = act;
	}

	@Override
	public void onClick(View view) {
		TextileApi.unregisterDevice(activity);
		activity.role = null;
		activity.revokeButton.setVisibility(View.GONE);
	}
}
