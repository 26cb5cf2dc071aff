/*
 * Turns BLE service events into MainActivity state and UI changes. A found textile device is
 * connected at once when its address matches the saved id, or else offered in a chooser. Readiness
 * starts delayed role and measure tasks on new threads, and a textile disconnect resets the list
 * and rescans. Measurements go to TextileApi and the screen, through activity fields that the
 * dialog listeners and delayed tasks also use.
 */
package tw.org.taltalix.smartthings.texttile;

import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import library.wildmud.rocks.bt.BLEServiceHandler;
import library.wildmud.rocks.bt.BLEServiceHandler.BleEvent;
import library.wildmud.rocks.bt.BleDevice;
import library.wildmud.rocks.bt.BleDevice.DeviceType;
import library.wildmud.rocks.bt.Measurement;

class BleEventHandler implements BLEServiceHandler.BleListener {
	final MainActivity activity;

	BleEventHandler (MainActivity act) {
		activity = act;
	}

	@Override
	public void onEvent(BleDevice device, BleEvent event, Object data) {
		if (event == BleEvent.FoundDevice) {
			if (device.getDeviceType() == DeviceType.HCSmartTexttile) {
				activity.progressDialog.dismiss();
				Log.i(activity.logTag, "發現設備，進行連線");

				// Duplicates are matched by local name, ignoring case, so a name already listed is
				// neither connected nor listed again.
				boolean isContain = false;

				for (BleDevice d : activity.connectionList) {
					if (d.getLocalName().equalsIgnoreCase(device.getLocalName())) {
						isContain = true;
					}
				}

				if (!isContain) {
					String bluetoothUuid = TextileApi.getBtUuid(activity);
					Log.e("XXXX",bluetoothUuid+","+device.getAddress());
					// With a saved id, only the device whose address matches and that is neither
					// connected nor connecting is used; without one, the user picks from the list.
					if (bluetoothUuid != null) {
						if (device.getAddress().equalsIgnoreCase(bluetoothUuid) && !device.isConnected() && !device.isConnecting()) {
							activity.connection = device;
							device.connect();
						}
					} else {
						activity.connectionList.add(device);
						activity.deviceAdapter.add(device.getLocalName());

						// The first listed device opens the chooser; later ones only refresh the
						// list.
						if (activity.deviceAdapter.getCount() == 1) {
							activity.showDeviceChooser();
						} else {
							activity.deviceAdapter.notifyDataSetChanged();
						}
					}
				}
			}

			// Either of two fixed names becomes the backup device, but only while backupConnection
			// is still empty.
			if ( (device.getLocalName().equalsIgnoreCase("Corpo X")
					|| device.getLocalName().equalsIgnoreCase("Cardiosport HRM"))
					&& activity.backupConnection == null) {

				activity.backupConnection = device;
				boolean started = activity.backupConnection.connect();
				Log.e("device.getLocalName().","name = "+device.getLocalName() + "," + started);
				return;
			}

		}

		if (event == BleEvent.Connecting) {
			if (device.getDeviceType() == DeviceType.HCSmartTexttile) {
				activity.progressDialog.setMessage("連線中");
				activity.progressDialog.show();
				Log.i(activity.logTag, "連線中");
			}
		}

		if (event == BleEvent.Connected) {
			Log.i(activity.logTag, "設備已連線");
		}

		if (event == BleEvent.DeviceReady) {
			Log.e(activity.logTag, "設備已準備好 = " +device);

			if (device.getDeviceType() == DeviceType.Corpox) {
				activity.heartText.setText("0");
				activity.heartImage.setImageResource(R.drawable.heart);
				// Heart rate is started on backupConnection, not on device, so this relies on it
				// having been set at discovery.
				activity.backupConnection.startHeartRate();

			}

			if (device.getDeviceType() == DeviceType.HCSmartTexttile) {
				activity.progressDialog.dismiss();

				// Marks a fresh link so that the first temperature reading syncs the toggles.
				activity.connected = true;

				// Without a role the user is asked; with one, the role is applied to the device
				// two seconds later.
				if (activity.role == null) {
					activity.showIdentityChooser();
				} else {
					Thread thread = new Thread(new DelayedLeaderCheck(this));
					thread.start();
				}

				// Runs 300 ms later on the UI thread and starts measuring if the link still holds.
				Thread thread = new Thread(new DelayedReconnectCheck(this));
				thread.start();


			}



		}

		if (event == BleEvent.Disconnected) {
			if (device.getDeviceType() == DeviceType.HCSmartTexttile) {
				Log.e(activity.logTag, "設備斷線"); // 設備斷線時, 自動開始搜尋裝置
				activity.connection = null;
				// New list and adapter objects, so devices from the old session are forgotten and
				// can be listed again.
				activity.connectionList = new ArrayList<BleDevice>();
				activity.deviceAdapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice);

				try { Thread.sleep(2000); } catch (Exception ex) { }

				activity.progressDialog.setMessage("尋找設備中");
				activity.progressDialog.show();
				activity.bleService.startScan(); // 掃描裝置
			}
			else {
				activity.heartImage.setImageResource(R.drawable.noheart);
			}
		}

		if (event == BleEvent.Measuring) {
			Log.i(activity.logTag, "量測中"); // 正在量測
		}
		if(event == BleEvent.DidMeasureActivity) {
			Log.i("Morgan", "取得活動");
		}

		if (event == BleEvent.DidMeasureHeartRate) {
			Measurement entity = (Measurement) data;

			Log.e("Heart", "取得心跳" + entity.heartRate);// 取得心跳

			// Uploads need the textile's name; the screen still updates without a connection.
			if(activity.connection != null)
			{
				TextileApi.uploadHeartRate(activity, activity.connection.getLocalName(), entity.heartRate);
			}

			// UI
			activity.heartText.setText(String.valueOf(Math.round(entity.heartRate)));
		}

		if(event == BleEvent.CrewSOS){
			Measurement entity = (Measurement)data;

			if(entity.sos){
				String message = String.format("附近隊員：%s, GPS 位置: %f, %f", entity.crewName, entity.latitude, entity.longitude);

				activity.listAdapter.add(message);
			}
		}

		if (event == BleEvent.DidMeasureTemperature) {
			Measurement entity = (Measurement) data;

			String currentTempString = String.format("%.2f℃", entity.temperature);

			Log.i("TEMP", "取得溫度"); // 取得溫度

			TextileApi.uploadTemperatureData(activity, activity.connection.getLocalName(), entity.temperature, entity.temperatureController, entity.light);

			// UI
			activity.tempText.setText(currentTempString);
			activity.tempSeekBar.setProgress((int) entity.temperatureSetting);
			activity.setTempText.setText("溫度設定：" + entity.temperatureSetting);

			activity.warmText.setVisibility(entity.heating == 1 ? View.VISIBLE : View.INVISIBLE);


			Log.e("TEMP",""+entity.heating);
			Log.e("TEMP",""+entity.heating);
			Log.e("TEMP",""+entity.temperatureSetting);

			// Cleared at once, so the sync happens only once per DeviceReady.
			if (activity.connected) { // 初次取得溫度時, 控制項的狀態與溫存器內儲存的狀態同步化
				activity.connected = false;

				activity.autoAlarmToggle.setChecked(entity.temperatureController);
				activity.light2Toggle.setChecked(entity.light);
				activity.cameraToggle.setChecked(entity.camera);
			}
			// Every temperature reading schedules startMeasure three seconds later, so measuring
			// is restarted after each reading.
			Thread thread = new Thread(new DelayedMeasureStart(this));
			thread.start();
		}
	}
}
