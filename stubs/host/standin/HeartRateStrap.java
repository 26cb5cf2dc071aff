/*
 * Stand-in for the heart-rate strap (a device; not rebuilt). It advertises as "Corpo X", offers
 * the heart-rate service 180D with its measurement 2A37, and notifies each beat's rate to a
 * subscribed app (flags 0: the rate is one UINT8).
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public class HeartRateStrap extends BleStandIn {
    private BluetoothGattCharacteristic measurement;

    public HeartRateStrap(String address) {
        super(address, "Corpo X", 0x180D);
    }

    @Override
    BluetoothGattService services() {
        BluetoothGattService service = new BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = characteristic(service, 0x2A37, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return service;
    }

    public boolean beat(int bpm) {
        return notify(measurement, new byte[]{0x00, (byte) bpm});
    }
}
