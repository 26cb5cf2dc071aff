package library.wildmud.rocks.bt;

import android.bluetooth.BluetoothGatt;

class BleTools {
    /**
     * The device of the service's list that holds this GATT link, or null when none does.
     */
    static BleDevice getConnectingDevice(BluetoothGatt gatt) {
        for (BleDevice device : BLEServiceHandler.instance.devices) {
            if (device.gatt == gatt) {
                return device;
            }
        }
        return null;
    }
}
