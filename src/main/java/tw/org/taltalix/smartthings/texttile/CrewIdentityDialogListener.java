/*
 * Answers a pick in the identity dialog by opening a confirmation dialog. Its neutral button takes
 * the crew role through ConfirmCrewListener, and its negative button reopens the identity dialog
 * from the kept builder.
 */
package tw.org.taltalix.smartthings.texttile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

class CrewIdentityDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final AlertDialog.Builder builder;

	CrewIdentityDialogListener(MainActivity act, AlertDialog.Builder b) {
		activity = act;
		builder = b;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder clickDialog = new AlertDialog.Builder(activity);

		clickDialog.setMessage("取消則為隊員身份"); // 設定對話視窗內容

		clickDialog.setNegativeButton("取消", new CancelDialogListener(this)); // 設定取消鈕

		clickDialog.setNeutralButton("確認", new ConfirmCrewListener(this)); // 設定確認鈕

		// The window is only available once show() has built the dialog, so size and centring are
		// set afterwards.
		AlertDialog typeDialog = clickDialog.show(); // 建立與顯示對話視窗
		// 設定與設定對話視窗外觀
		Window dialogWindow = typeDialog.getWindow();
		dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialogWindow.setGravity(Gravity.CENTER);

		typeDialog.show(); // 再次顯示對話視窗
	}
}
