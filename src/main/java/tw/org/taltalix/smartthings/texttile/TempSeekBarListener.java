/*
 * Applies the seek bar's value as the device's target temperature when the user releases the
 * thumb; progress changes during dragging and the start of a touch are ignored.
 */
package tw.org.taltalix.smartthings.texttile;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;

class TempSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;

    TempSeekBarListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While auto heating has marked the connection busy, a centered dialog is shown and the
        // value is neither displayed nor sent to the device.
        if (activity.connection.busy){
            AlertDialog.Builder builder=new AlertDialog.Builder(activity);
            builder.setMessage("設定溫度前，請先停止自動加熱");
            builder.setNeutralButton("好", null);
            AlertDialog dialog=builder.show();
            Window window = dialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            dialog.show();
        }else{
            // Example: releasing at progress 25 shows 25 in setTempText and then calls
            // setTemperature(25).
            activity.setTempText.setText(seekBar.getProgress() + "");
            activity.connection.setTemperature(seekBar.getProgress());
        }
    }
}
