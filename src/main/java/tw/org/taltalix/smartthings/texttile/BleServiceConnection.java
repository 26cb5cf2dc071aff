/*
 * Stores the bound BLE service in activity.bleService and then calls connectDevice, so
 * connectDevice can rely on the service being set; an unexpected disconnect sets the field back to
 * null.
 */
package tw.org.taltalix.smartthings.texttile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import library.wildmud.rocks.bt.BLEServiceHandler;

class BleServiceConnection implements ServiceConnection {
	final MainActivity activity;

	BleServiceConnection (MainActivity act) {
		activity = act;
	}

	@Override
	public void onServiceConnected(ComponentName classname, IBinder service) {
		activity.bleService = ((BLEServiceHandler.LocalBinder) service).getService();
		activity.connectDevice();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.bleService = null;
	}
}
