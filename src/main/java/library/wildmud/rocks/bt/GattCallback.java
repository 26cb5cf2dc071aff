/*
 * Turns BluetoothGatt callbacks for a single BleDevice into BleDevice.broadcastUpdate calls, using
 * action strings that match the filter in BLEServiceHandler. A connect updates connectionState,
 * broadcasts and then starts service discovery, whose success is broadcast in turn. Reads and
 * notifications are forwarded with the characteristic attached. A disconnect updates state,
 * broadcasts and then closes the client.
 */
package library.wildmud.rocks.bt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {
    final BleDevice device;
    GattCallback(BleDevice device ) {
        this.device = device;
    }
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        String intentAction;
        Log.i(BleDevice.logTag, "onConnectionStateChange");
        // Only connected and disconnected states are handled; connecting or disconnecting leave
        // connectionState and listeners untouched.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            intentAction = "rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTED";
            device.connectionState = BleDevice.ConnectionState.Connected;
            BleDevice.broadcastUpdate(device, intentAction, device);
            Log.i(BleDevice.logTag, "Connected to GATT server.");
            // The result is only logged: when discovery fails to start, no services-discovered
            // broadcast follows and nothing retries.
            boolean disc = device.gatt.discoverServices();
            Log.i(BleDevice.logTag, "Attempting to start service discovery:" +disc);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            intentAction = "rocks.wildmud.bluetooth.le.ACTION_GATT_DISCONNECTED";
            device.connectionState = BleDevice.ConnectionState.Disconnected;
            Log.i(BleDevice.logTag, "Disconnected from GATT server.");
            BleDevice.broadcastUpdate(device, intentAction,device);
            // Closed after the broadcast: disconnect() drops its reference, and the next connect()
            // opens a new client.
            gatt.close();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A non-success status only logs, so the service never hears that discovery finished.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleDevice.broadcastUpdate(device, "rocks.wildmud.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED",device);

        } else {
            Log.w(BleDevice.logTag, "onServicesDiscovered received: " + status);
        }
        Log.e(BleDevice.logTag, "onServicesDiscovered received: " + status);
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        Log.e("BLE","onCharacteristicRead");
        // Failed reads are dropped after the log line, with no broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BleDevice.broadcastUpdate(device,"rocks.wildmud.bluetooth.le.ACTION_DATA_AVAILABLE", device,characteristic);
        }
    }
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        Log.e("BLE","onCharacteristicChanged");
        // Notifications carry no status, so every change is forwarded as DATA_AVAILABLE, the same
        // action a successful read uses.
        BleDevice.broadcastUpdate(device,"rocks.wildmud.bluetooth.le.ACTION_DATA_AVAILABLE", device,characteristic);
    }
}
