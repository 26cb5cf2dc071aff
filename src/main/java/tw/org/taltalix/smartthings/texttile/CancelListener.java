/*
 * Dialog button handler that cancels its dialog, which fires the dialog's OnCancelListener if one
 * is set.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    CancelListener(MainActivity a){
        this.activity = a;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
