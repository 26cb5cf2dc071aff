/*
 * Cancel button of the crew confirmation: reopens the identity dialog from the owner's kept
 * builder.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final CrewIdentityDialogListener owner;

	CancelDialogListener (CrewIdentityDialogListener o) {
		owner = o;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.builder.show();
	}
}
