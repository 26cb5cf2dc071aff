/*
 * Stand-in for a BLE peripheral (a device; not rebuilt), over Robolectric's Bluetooth shadows.
 * It advertises to the app's LE scan, accepts the app's GATT link with its services, hears every
 * write the app makes, answers reads, and notifies subscribed characteristics.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public abstract class BleStandIn {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    final String name;
    final int service16;
    BluetoothGatt gatt;
    // A closed device is out of reach: it passes on no more events to the app
    private boolean closed;

    BleStandIn(String address, String name, int service16) {
        this.device = ShadowBluetoothDevice.newInstance(address);
        this.name = name;
        this.service16 = service16;
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int short16, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(short16), properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** The GATT service this device offers, built anew for each link. */
    abstract BluetoothGattService services();

    /** A write of the app's, on this device's characteristic. */
    void written(BluetoothGattCharacteristic c, byte[] value) {
    }

    /** A read of the app's: the value to answer with. */
    byte[] read(BluetoothGattCharacteristic c) {
        return c.getValue();
    }

    /** An advertisement: AD 0x09 complete local name, then 0x02 16-bit service UUIDs. */
    public static byte[] scanRecord(String name, int service16) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(3);
        record.write(0x02);
        record.write(service16 & 0xFF);
        record.write(service16 >> 8);
        return record.toByteArray();
    }

    /** One advertisement to every LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, scanRecord(name, service16));
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = services();
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).setGattCallback(new Link(shadowOf(gatt).getGattCallback()));
        // The link comes up once connectGatt has returned to the app.
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The device drops the link. */
    public void disconnectLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    public void close() {
        closed = true;
    }

    /** Sends a value on a characteristic the app subscribed to; false when it has not. */
    boolean notify(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
        if (gatt == null || cccd == null || !Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return false;
        }
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        return true;
    }

    /** Passes every GATT event on to the app's callback, after the device has seen it. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        BluetoothGattCallback app() {
            return closed ? new BluetoothGattCallback() { } : app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app().onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app().onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            c.setValue(read(c));
            app().onCharacteristicRead(gatt, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            written(c, c.getValue());
            app().onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            app().onCharacteristicChanged(gatt, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app().onDescriptorWrite(gatt, d, status);
        }
    }
}
