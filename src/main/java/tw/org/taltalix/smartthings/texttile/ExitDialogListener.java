/*
 * Handles a button on the search dialog by asking whether to leave the app. The prompt's cancel
 * button goes to ResumeSearchListener, which reopens the search dialog from the stored builder.
 * Its confirm button goes to ExitConfirmListener, which finishes the activity.
 */
package tw.org.taltalix.smartthings.texttile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final AlertDialog.Builder builder;
    ExitDialogListener(MainActivity a, AlertDialog.Builder b){
        this.activity = a;
        this.builder = b;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // This local builder hides the field of the same name. The field still holds the search
        // dialog's builder, which ResumeSearchListener needs to reopen that dialog.
        AlertDialog.Builder builder=new AlertDialog.Builder(this.activity);
        builder.setMessage("取消搜尋將會離開 APP");
        builder.setNegativeButton("取消", new ResumeSearchListener(this));

        DialogInterface.OnClickListener confirmListener = new ExitConfirmListener(this);
        builder.setNeutralButton("確認", confirmListener);

        final AlertDialog alertDialog=builder.show();
        Window dialogWindow=alertDialog.getWindow();
            dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setGravity(Gravity.CENTER);
        alertDialog.show();
    }
}
