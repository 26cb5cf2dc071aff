/*
 * Cancel button of the exit prompt: reopens the search dialog from the builder held by
 * ExitDialogListener, so device search goes on.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

class ResumeSearchListener implements DialogInterface.OnClickListener {
    final ExitDialogListener owner;
    ResumeSearchListener(ExitDialogListener owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.builder.show();
    }
}
