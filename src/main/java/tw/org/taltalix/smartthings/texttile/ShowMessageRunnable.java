/*
 * Runs on the UI thread to show the oldest queued message in a centred dialog with one OK button,
 * whose MessageDismissListener later removes that message.
 */
package tw.org.taltalix.smartthings.texttile;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

class ShowMessageRunnable implements Runnable {
    final MessagePoller poller;

    ShowMessageRunnable(MessagePoller q){
        this.poller = q;
    }

    @Override
    public void run() {
        // Locking the list guards only against code that also synchronizes on it. get(0) needs the
        // list to be non-empty, which the poller checks before posting this runnable.
        synchronized (poller.activity.messages) {
            // Set first, so the poller posts no more dialogs until this one is dismissed.
            poller.activity.messageDialogOpen = true;
            AlertDialog.Builder builder=new AlertDialog.Builder(this.poller.activity);
            // The head message is only read here, not removed, so it stays queued until its dialog
            // is dismissed.
            builder.setMessage(poller.activity.messages.get(0));
            MessageDismissListener dismiss = new MessageDismissListener(this);
            builder.setNeutralButton("好", dismiss);
            AlertDialog rDialog = builder.show();
            Window dialogWindow=rDialog.getWindow();
            dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
            rDialog.show();
        }
    }
}
