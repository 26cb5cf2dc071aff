/*
 * A bound service that holds the Bluetooth adapter, the list of known BLE devices and the event
 * listeners. onBind looks up the adapter through BluetoothManager, creates a main-looper Handler,
 * stores itself in the static instance and registers the GATT event receiver for five action
 * strings; onUnbind stops scanning and unregisters that receiver. LE scan results go to a
 * DeviceScanCallback and GATT actions to a GattEventReceiver, both built with this service.
 * notifyListeners passes each event to every registered listener, and startScan relies on onBind
 * having set bluetoothAdapter first.
 */
package library.wildmud.rocks.bt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class BLEServiceHandler extends Service {
    static String TAG = "BLEServiceHandler";

    static BLEServiceHandler instance;
    private BluetoothAdapter bluetoothAdapter = null;
    private Context context = null;
    private boolean scanning = false;
    List<BleDevice> devices = new ArrayList<>();
    private List<BleListener> listeners = new ArrayList<>();

    public enum BleEvent {
        // Core
        UnknowError,
        BluetoothNotAvailable,
        BluetoothPowerOn,
        FoundDevice,
        Connected,
        Connecting,
        DeviceReady,
        Disconnected,
        DidReadValue,
        DidFetchBatteryValue,
        DidWriteValue,

        // Device specific
        Measuring,
        CrewSOS,
        DidMeasureTemperature,
        DidMeasureHeartRate,
        DidMeasureActivity
    }

    private Handler handler;

    /**
     * Linear search that returns the first device whose address equals id, or null when no device
     * matches or the list is empty.
     */
    BleDevice findDevice(String id) {
        for ( BleDevice device : devices ) {
            if ( device.getAddress().equals(id) ) {
                return device;
            }
        }
        return null;
    }

    /**
     * Checks only that the hardware has the LE feature, not whether the adapter is present or
     * switched on.
     */
    public static boolean isBleSupported(Context context ) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    /**
     * These are the same action strings GattCallback passes to BleDevice.broadcastUpdate; an
     * intent whose action is missing here is not delivered to the receiver.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("rocks.wildmud.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("rocks.wildmud.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("rocks.wildmud.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTING");
        return intentFilter;
    }

    // BT Scan callback
    private BluetoothAdapter.LeScanCallback scanCallback =new DeviceScanCallback(this);

    // BT LE gatt receiver
    private final BroadcastReceiver receiver = new GattEventReceiver(this);

    public class LocalBinder extends Binder {
        public BLEServiceHandler getService() {
            return BLEServiceHandler.this;
        }
    }


    public interface BleListener {
        void onEvent(BleDevice device, BleEvent event , Object data);
    }

    /**
     * The same listener is returned so the caller can keep it; adding it twice means it is called
     * twice per event.
     */
    public BleListener addListener(BleListener listener) {
        this.listeners.add(listener);
        return listener;
    }

    /**
     * Runs synchronously on the caller's thread in the order listeners were added; adding a
     * listener from inside onEvent makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    public void notifyListeners(BleDevice device,BleEvent event, Object data ) {
        for ( BleListener listener : this.listeners ) {
            listener.onEvent(device, event, data);
        }
    }

    public void startScan() {
        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Exceptions, for example from a null adapter when onBind has not run, are printed instead of
     * reaching the caller.
     */
    public void stopScan() {
        try {
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);}
        catch (Exception e ) {
            e.printStackTrace();
        }

    }

    /**
     * Connection
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Handler, instance and adapter are set up before the receiver, so GATT events arriving
        // right after registration find them ready.
        handler = new Handler(getMainLooper());
        instance = this;
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        try {
            // Drop a possibly still registered receiver before registering it again
            try {
                unregisterReceiver(receiver);
            }
            catch (Exception e) {}

            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the receiver
            // on Android 13 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, buildIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, buildIntentFilter());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // binder is assigned by its field initializer at construction, so it is non-null here even
        // though it is declared below.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopScan();
        try {
            // Unregistering a receiver that is not registered throws; the exception is printed and
            // unbinding continues.
            unregisterReceiver(this.receiver);
        } catch (Exception e ) {
            e.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    private final IBinder binder = new LocalBinder();

}
