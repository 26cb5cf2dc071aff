/*
 * Forwards the camera toggle's checked state to the activity's current device.
 */
package tw.org.taltalix.smartthings.texttile;

import android.widget.CompoundButton;

class CameraToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    CameraToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggles made while the activity holds no connection are dropped, not queued, so the
        // device can disagree with the button afterwards.
        if (activity.connection == null) return;
        activity.connection.setCamera(isChecked);
    }
}
