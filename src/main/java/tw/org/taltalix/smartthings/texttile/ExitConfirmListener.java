/*
 * Confirm button of the exit prompt: finishes the activity and, when backupConnection is set, also
 * stops the BLE scan. finish() only schedules the close, so the stopScan call still runs.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final ExitDialogListener owner;
    ExitConfirmListener(ExitDialogListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.activity.finish();
        if(this.owner.activity.backupConnection!=null) {
            owner.activity.bleService.stopScan();
        }
    }
}
