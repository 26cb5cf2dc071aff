/*
 * Handles a pick in the device dialog, where the clicked index selects from connectionList, so
 * that list must keep the order of the items shown. Shows the revoke button, saves the address,
 * makes the device the activity's connection and connects it.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;
import android.view.View;

import library.wildmud.rocks.bt.BleDevice;

class DeviceSelectListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    DeviceSelectListener(final MainActivity a){
        this.activity = a;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.revokeButton.setVisibility(View.VISIBLE);

        BleDevice device = this.activity.connectionList.get(i);
        TextileApi.saveBtUuid(this.activity, device.getAddress());
        this.activity.connection = device;
        this.activity.connection.connect();
    }
}
