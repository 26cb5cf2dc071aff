/*
 * Applies the role picked in the role dialog, where item 0 means leader and any other index means
 * crew.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.DialogInterface;

import library.wildmud.rocks.bt.BleDevice;

class RoleDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    RoleDialogListener(MainActivity a){
        this.activity = a;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        boolean leader = i == 0;

        this.activity.connection.setLeader(leader);
        this.activity.roleText.setText(this.activity.connection.getAddress() + "\n" + (leader?("領隊"):("隊員")));
        this.activity.role = leader?(BleDevice.DeviceRole.Leader):(BleDevice.DeviceRole.Crew);

        // The role goes to TextileApi as "leader" or "crew", together with the device address.
        TextileApi.registerToken(this.activity, null, leader?"leader":"crew", this.activity.connection.getAddress());

        // Only a leader reconnects, after a 300 ms sleep on the calling thread. Any exception
        // there is swallowed, so polling still starts afterwards.
        if(leader) {
            try {
                Thread.sleep(300);
                this.activity.connection.reconnect();
            } catch (Exception ex) {

            }
        }
        this.activity.startWatchPolling();
    }
}
