/*
 * Turns GATT broadcast intents into handler events for the device whose address arrives in the
 * DEVICE_ADDRESS extra. Connection-state actions only forward an event, and a disconnect also
 * removes the device from the handler's list. ACTION_DATA_AVAILABLE is decoded by device type. A
 * Corpox device gives a heart rate. An HCSmartTexttile device sends NOTIFY frames of at least 12
 * bytes, which become crew SOS measurements. Its other frames have at least 10 bytes and become
 * temperature and status measurements, which are also stored on the device.
 */
package library.wildmud.rocks.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class GattEventReceiver extends BroadcastReceiver {
    final BLEServiceHandler handler;
    GattEventReceiver(BLEServiceHandler h){
        this.handler = h;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final String address = intent.getStringExtra("DEVICE_ADDRESS");

        // The data branches below call device.getDeviceType() directly, so they need this lookup
        // to find a known device for the address.
        BleDevice device = this.handler.findDevice(address);

        // These are separate ifs rather than else-ifs, but an action string can match at most one
        // of them.
        if ("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)) {
            this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.Connecting, null);
        }
        if ("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.Connected, null);
        }
        if ("rocks.wildmud.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            // The device leaves the list before listeners are told, so the handler no longer holds
            // it while they handle the event.
            this.handler.devices.remove(device);
            this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.Disconnected, null);
        }
        if ("rocks.wildmud.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.DeviceReady, null);
        }
        if ("rocks.wildmud.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            Log.e(BLEServiceHandler.TAG,"receive data");
            if (device.getDeviceType() == BleDevice.DeviceType.Corpox) {
                // The heart rate arrives as a float extra, and getFloatExtra gives 0 when the
                // extra is absent.
                float rate = intent.getFloatExtra("DEVICE_DATA", 0);
                Measurement m = new Measurement();
                m.heartRate = rate;

                Log.e("mHeartRate",""+m.heartRate);

                this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.DidMeasureHeartRate, m);
            }

            if(device.getDeviceType() == BleDevice.DeviceType.HCSmartTexttile)
            {
                String extraMode = intent.getStringExtra("DEVICE_MODE");
                byte[] byEvents = intent.getByteArrayExtra("DEVICE_DATA");

                // Any mode other than NOTIFY, compared case-insensitively, takes the status-frame
                // branch, and the DEVICE_MODE extra must be present.
                if(extraMode.equalsIgnoreCase("NOTIFY"))
                {
                    // A NOTIFY frame needs 12 bytes: type, id, sequence and status, then two
                    // 4-byte floats.
                    if (byEvents == null || byEvents.length < 12) {
                        return;
                    }
                    Log.e("Rowan",String.format("000 = %02x", byEvents[0]));
                    Log.e("Rowan",String.format("001 = %02x", byEvents[1]));
                    Log.e("Rowan",String.format("002 = %02x", byEvents[2]));
                    Log.e("Rowan",String.format("003 = %02x", byEvents[3]));
                    Log.e("Rowan",String.format("004 = %02x", byEvents[4]));
                    Log.e("Rowan",String.format("005 = %02x", byEvents[5]));

                    // %02x prints a byte as its unsigned value in two lowercase hex digits, e.g.
                    // byte -1 gives "ff" and byte 10 gives "0a".
                    String type = String.format("%02x", byEvents[0]);
                    String id = String.format("%02x", byEvents[1]);
                    String sequence = String.format("%02x", byEvents[2]);
                    String status = String.format("%02x", byEvents[3]);
                    // bytes 4-7 and 8-11 hold little-endian floats
                    byte[] latitudeBuffer = new byte[4];
                    latitudeBuffer[0] = byEvents[4];
                    latitudeBuffer[1] = byEvents[5];
                    latitudeBuffer[2] = byEvents[6];
                    latitudeBuffer[3] = byEvents[7];
                    // Without the order call, ByteBuffer would read these bytes big-endian.
                    float latitude = ByteBuffer.wrap(latitudeBuffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                    byte[] longitudeBuffer = new byte[4];
                    longitudeBuffer[0] = byEvents[8];
                    longitudeBuffer[1] = byEvents[9];
                    longitudeBuffer[2] = byEvents[10];
                    longitudeBuffer[3] = byEvents[11];
                    float longitude = ByteBuffer.wrap(longitudeBuffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    // Only type byte 0x45 produces an event; NOTIFY frames of any other type are
                    // parsed and then dropped.
                    if(type.equalsIgnoreCase("45"))
                    {
                        Measurement mS = new Measurement();
                        // crewName joins the two hex strings, e.g. id 0x0a and sequence 0x03 give
                        // "0a03".
                        mS.crewName = id + sequence;
                        // status was formatted as hex above
                        mS.status = Integer.parseInt(status, 16);
                        // Each flag is one bit of the status byte, e.g. status 0x0b sets sos,
                        // flag1 and flag3.
                        mS.sos = ((mS.status & 0x01) > 0);
                        mS.flag1 = ((mS.status & 0x02) > 0);
                        mS.flag2 = ((mS.status & 0x04) > 0);
                        mS.flag3 = ((mS.status & 0x08) > 0);
                        mS.flag4 = ((mS.status & 0x10) > 0);
                        mS.flag5 = ((mS.status & 0x20) > 0);
                        mS.flag6 = ((mS.status & 0x40) > 0);
                        mS.latitude = latitude;
                        mS.longitude = longitude;
                        this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.CrewSOS, mS);
                    }
                }
                else {
                    // A status frame needs 10 bytes because byte 9, the temperature setting, is
                    // the last one read.
                    if (byEvents == null || byEvents.length < 10) {
                        return;
                    }

                    String sequence = String.format("%02x", byEvents[2]);
                    // The voltage is byte 3 as unsigned decimal text, e.g. 0xC8 gives "200", which
                    // Float.valueOf later turns into 200.0.
                    String voltage = String.valueOf(byEvents[3] & 0xFF);
                    String temperature = String.format("%02x", byEvents[4]);

                    // The status is byte 8 as unsigned decimal text, e.g. 0x31 gives "49", so it
                    // is later parsed with radix 10, unlike the hex sequence.
                    String status = String.format("%d", byEvents[8] & 0xFF);
                    String timerHi = String.format("%02x", byEvents[6]);
                    String timerLow = String.format("%02x", byEvents[7]);

                    // The float temperature comes from bytes 4-7 read little-endian, the same
                    // bytes that also feed the hex temperature and timer strings.
                    float temperature2 = ByteBuffer.wrap(new byte[]{byEvents[4], byEvents[5], byEvents[6], byEvents[7]}).order(ByteOrder.LITTLE_ENDIAN).getFloat();

                    Log.e("TEMP",temperature2 + "," + (byEvents[3] & 0xFF )+"," + sequence + "," + voltage + "," + temperature + ", STATUS = " + status + "," + timerHi + timerLow);

                    Log.e("Quill",String.format("000 = %02x", byEvents[0]));
                    Log.e("Quill",String.format("001 = %02x", byEvents[1]));
                    Log.e("Quill",String.format("002 = %02x", byEvents[2]));
                    Log.e("Quill",String.format("003 = %02x", byEvents[3]));
                    Log.e("Quill",String.format("004 = %02x", byEvents[4]));
                    Log.e("Quill",String.format("005 = %02x", byEvents[5]));
                    Log.e("Quill",String.format("006 = %02x", byEvents[6]));
                    Log.e("Quill",String.format("007 = %02x", byEvents[7]));
                    Log.e("Quill",String.format("008 = %02x", byEvents[8]));
                    Log.e("Quill",String.format("009 = %02x", byEvents[9]));


                    Measurement m = new Measurement();
                    // sequence was formatted as hex above
                    m.sequence = Integer.parseInt(sequence, 16);
                    m.voltage = Float.valueOf(voltage);
                    m.temperature = temperature2;
                    // The decimal text gives back the byte, e.g. "49" is 0x31, which sets
                    // temperatureController (0x01), heating (0x10) and stopped (0x20).
                    m.status = Integer.parseInt(status);
                    m.temperatureController = (m.status & 0x01) > 0;
                    m.light = (m.status & 0x02) > 0;
                    m.camera = (m.status & 0x04) > 0;
                    // buzzerOn comes from the device's buzzer state, not from bit 3 of status.
                    m.buzzerOn = device.buzzerOn;
                    // heating is stored as 1 or 0 rather than as a boolean.
                    m.heating = (m.status & 0x10) > 0 ? 1 : 0;
                    m.stopped = (m.status & 0x20) > 0;
                    // The temperature setting is byte 9 read unsigned, e.g. 0xFA gives 250.
                    m.temperatureSetting = byEvents[9] & 0xFF;
                    m.flag6 = (m.status & 0x40) > 0;

                    Log.e("STATUS", m.status +","+ status + "," + m.temperatureController + "," + m.light + "," + m.camera + "," + m.buzzerOn + "," +  m.heating + "," + m.stopped + "," + m.flag6);
                    // The measurement is stored on the device before listeners are told, so they
                    // can also read it from device.status.
                    device.status = m;
                    this.handler.notifyListeners(device, BLEServiceHandler.BleEvent.DidMeasureTemperature, m);
                }


            }

        }
    }
}
