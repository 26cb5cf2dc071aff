/*
 * Turns each BLE scan result into a BleDevice and drops results for which BleDevice.create returns
 * null. The handler's listeners hear of the find first, and the device is added to the handler's
 * devices list only after that.
 */
package library.wildmud.rocks.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class  DeviceScanCallback implements BluetoothAdapter.LeScanCallback{
    final BLEServiceHandler handler;
    DeviceScanCallback(BLEServiceHandler h){
        this.handler = h;
    }
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {

        BleDevice device = BleDevice.create(this.handler, bluetoothDevice, bytes);
        if(device == null){
            return;
        }
        this.handler.notifyListeners(device,
                BLEServiceHandler.BleEvent.FoundDevice,
                null);
        this.handler.devices.add(device);
    }
}
