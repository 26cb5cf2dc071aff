/*
 * OK button of a message dialog: removes the head of the activity's messages list, the message
 * just shown, and clears messageDialogOpen so MessagePoller can post the next one.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

class MessageDismissListener implements DialogInterface.OnClickListener {
    final ShowMessageRunnable task;
    MessageDismissListener(ShowMessageRunnable t){
        this.task = t;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(task.poller.activity.messages.size()>0) {
            task.poller.activity.messages.remove(0);
        }
        task.poller.activity.messageDialogOpen = false;
    }
}
