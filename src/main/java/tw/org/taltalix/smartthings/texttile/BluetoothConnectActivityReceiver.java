/*
 * Logs the device name, pairing variant and pairing key of each ACTION_PAIRING_REQUEST broadcast
 * and ignores every other action.
 */
package tw.org.taltalix.smartthings.texttile;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothConnectActivityReceiver extends BroadcastReceiver{
    String pin = "0000";
    @Override
    public void onReceive(Context context, Intent intent) {

        // The device extra is read for every broadcast, before the action is checked.
        BluetoothDevice btDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if(intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)){
            Log.e("sjt", "on receiver pair progress,name=="+btDevice.getName());
            // Integer.MIN_VALUE is the default, and it shows up in the log when the intent lacks
            // that extra.
            Log.e("sjt", "on receiver pair progress,type=="+intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, Integer.MIN_VALUE));
            Log.e("sjt", "on receiver pair progress,pairingKey=="+intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, Integer.MIN_VALUE));
        }
    }
}
