/*
 * Second light toggle: like LightSwitchListener it sets the ready flag and switches the light
 * output, but it passes false as the second argument, leaves the SOS text alone and uploads no
 * alarm.
 */
package tw.org.taltalix.smartthings.texttile;

import android.widget.CompoundButton;

import library.wildmud.rocks.bt.BleDevice;

class LightToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    LightToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (activity.connection == null) return;
        activity.connection.ready=isChecked;
        if (isChecked) {
            activity.connection.turnOn(BleDevice.OutputTarget.Light,false);
        } else {
            activity.connection.turnOff(BleDevice.OutputTarget.Light,false);
        }
    }
}
