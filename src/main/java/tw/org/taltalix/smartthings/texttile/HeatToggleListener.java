/*
 * Handles the auto-heat toggle: it marks the connection busy while heating is on, switches the
 * heat output, and on switch-on schedules a HeatRefreshTask so a fresh temperature reading is
 * requested afterwards.
 */
package tw.org.taltalix.smartthings.texttile;

import android.util.Log;
import android.widget.CompoundButton;

import library.wildmud.rocks.bt.BleDevice;

class HeatToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    HeatToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (activity.connection == null) return;
        // The busy flag is what TempSeekBarListener checks to refuse new target temperatures while
        // heating runs.
        activity.connection.busy = isChecked;
        if (isChecked) {
            Log.e("TEMP1", "TURN ON");
            activity.connection.turnOn(BleDevice.OutputTarget.Heat,true);
            // The reading is refreshed 1.5 s later, without holding up the UI thread.
            buttonView.postDelayed(new HeatRefreshTask(HeatToggleListener.this), 1500L);

        } else {
            Log.e("TEMP1", "TURN OFF");
            activity.connection.turnOff(BleDevice.OutputTarget.Heat,true);
        }
    }
}
