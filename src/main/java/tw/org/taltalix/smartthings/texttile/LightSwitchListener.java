/*
 * Handles the main light toggle: it sets the connection's ready flag, shows or hides the SOS info
 * text, switches the light output with true as the second argument, and passes the device name and
 * new state to TextileApi.uploadAlarm.
 */
package tw.org.taltalix.smartthings.texttile;

import android.view.View;
import android.widget.CompoundButton;

import library.wildmud.rocks.bt.BleDevice;

class LightSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    LightSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (activity.connection == null) return;
        activity.connection.ready=isChecked;
        if (isChecked) {
            activity.sosInfo.setVisibility(View.VISIBLE);
            activity.connection.turnOn(BleDevice.OutputTarget.Light,true);
        } else {
            activity.sosInfo.setVisibility(View.INVISIBLE);
            activity.connection.turnOff(BleDevice.OutputTarget.Light,true);
        }
        // Runs for both on and off, so the uploaded alarm state follows the toggle either way.
        TextileApi.uploadAlarm(activity,activity.connection.getLocalName(),isChecked);
    }
}
