/*
 * Wraps one scanned Bluetooth LE peripheral: create parses its advertisement, classifies it by
 * advertised name and service, and returns null for anything it does not recognise. After
 * connect() opens a GATT client, the command methods can find their characteristic only once
 * service discovery has filled the gatt's service list, which the services-discovered broadcast
 * announces. Each command looks up FFF3 in service FFF0 and writes a fixed 20-byte frame while
 * holding the gatt object's monitor, so commands from different threads on one device run one at a
 * time. Connection changes and incoming values become Android broadcasts carrying the device
 * address, plus either raw bytes or a parsed heart rate. The gatt field is shared state:
 * disconnect() sets it to null, and every method that synchronises on it needs it non-null.
 */
package library.wildmud.rocks.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDevice {

    // 藍芽裝置
    private BluetoothDevice device = null;
    // 廣告訊號的各個封包資料
    private byte[] rawScanRecord = null;
    // 廣告訊號的各個封包資料 解析後 轉換成可指認 類型對應 十六進位字串 的 Map
    private Map<Integer, String> advertisementData = null;
    // 裝置類型
    private DeviceType deviceType = DeviceType.Unknow;
    /**
     * deviceType stays Unknow unless create recognises the device, and create returns null in that
     * case, so any instance it returns holds one of the other two values.
     */
    public enum DeviceType
    {
        Unknow,
        HCSmartTexttile,
        Corpox
    }

    /**
     * Holds four characters taken from an APLUS name, or "FFFF" when the remainder is not four
     * long; setLeader reads it as two hex bytes, and it stays null for Corpox devices.
     */
    private String serialSuffix = null;

    // 藍芽裝置 GATT 封包
    BluetoothGatt gatt = null;
    /**
     * Cleared on every GATT disconnect; turnOn and turnOff read its temperature for the heat frame
     * and use 0 while it is null.
     */
    public Measurement status = null;
    public boolean ready = false;
    public boolean busy = false;
    private List<Float> samples = new ArrayList<>();
    private Date lastUpdate = null;
    /**
     * Set true by turnOn just before the buzzer frame is sent, and copied into status when one
     * exists.
     */
    public boolean buzzerOn = false;

    /**
     * Private so instances come only from create, which fills context, device and the parsed
     * advertisement before anything reads them.
     */
    private BleDevice() {}

    public static UUID toUuid(String uuid)
    {
        // Expands a 16-bit short UUID into the Bluetooth base UUID; for example "FFF0" becomes
        // 0000fff0-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format(uuidFormat, uuid).toLowerCase());
    }

    static String logTag = "BleDevice";
    private static String uuidFormat = "0000%s-0000-1000-8000-00805f9b34fb";
    private static String serviceUuid = "FFF0";
    private static String notifyCharUuid = "FFF1";
    private static String readCharUuid = "FFF2";
    private static String writeCharUuid = "FFF3";
    private static String dataServiceUuid = "180D";
    private static String dataCharUuid = "2A37";
    /**
     * The Client Characteristic Configuration descriptor (0x2902); writing it switches
     * notifications or indications on at the peripheral.
     */
    private static UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Commands to the jacket are 20-byte frames C8 F5 <cmd> <arg>, then zeros:
    // A0 heat ([3] on 01 / off 00, [4] temperature), A1 light 01/00, A2 buzzer 01/00,
    // A3 notify 01, A4 reset 01 then 00, A7 camera 01/00, FC group (01 45 <id hi> <id lo>, 0 0 for a leader).

    // 廣告訊號 封包中的 注意事項 解析
    private static Map<Integer, String> parseAdvertisement(byte[] adv) {
        // Walks the advertisement as length-type-data records, where each length byte counts the
        // type byte plus the data. For example, bytes 03 02 F0 FF give len 3, type 2 and data F0
        // FF, stored as "fff0". A later record with the same type overwrites the earlier one.
        Map<Integer, String> map = new HashMap<>();
        int offset = 0;
        while (offset < adv.length) {
            // Parse length, type and data
            int len = adv[offset++] & 0xFF;
            // A zero length marks the padding after the last record, so parsing stops there.
            if (len == 0)
                break;
            // Stops on a record that claims more bytes than remain, which keeps the copy below
            // inside the array.
            if (len > adv.length - offset)
                break;
            // The type is read as a signed byte, so type codes from 0x80 upward become negative
            // keys.
            int type = adv[offset++];
            if (type == 0)
                break;
            // len counts the type byte, hence len - 1 data bytes; a record with len 1 yields an
            // empty array and is not stored.
            byte data[] = Arrays.copyOfRange(adv, offset, offset + len - 1);
            offset += len - 1;
            if (data != null && data.length > 0) {
                StringBuilder hex = new StringBuilder(data.length * 2);
                // Bytes are emitted last to first, which spells little-endian 16-bit UUIDs in
                // their usual order; getLocalName reverses the name record back.
                for (int i = (data.length - 1); i >= 0; i--) {
                    hex.append(String.format("%02x", data[i]));
                }
                map.put(type, hex.toString());
            }
        }

        return map;
    }

    /**
     * @param context  建立裝置 跟 儲存 GATT 連接狀態 相關事件 的 廣播需要
     * @param device   藍芽裝置
     * @return 需要驗證裝置名稱 排除不明裝置
     */
    public static BleDevice create(Context context, BluetoothDevice device, byte[] scanRecord) {
        BleDevice ret = new BleDevice();
        ret.context = context;
        ret.device = device;
        ret.rawScanRecord = scanRecord;
        ret.advertisementData = parseAdvertisement(ret.rawScanRecord);
        String prefix = "APLUS";
        // getLocalName reads record type 9 (complete local name) and getSerialNumber reads record
        // type 2 (incomplete 16-bit service UUID list), both from the map just parsed.
        String name = ret.getLocalName();
        String serialStr = ret.getSerialNumber();
        // A Corpox device is matched on its whole name, ignoring case.
        if
        (
            name != null
                &&
                    (
                        name.equalsIgnoreCase("Corpo X") || name.equalsIgnoreCase("Cardiosport HRM")
                    )
        ) {
            ret.deviceType = DeviceType.Corpox;
        }

        // A smart-textile device needs a name of more than five characters starting with APLUS in
        // any case, and a type-2 record that is exactly the FFF0 service. For example, name
        // "APLUS12AB" with service "fff0" passes.
        if
        (
            name != null
                &&
                    (
                        name.length() > 5 && name.substring(0, 5).equalsIgnoreCase(prefix)
                        &&
                            serviceUuid.equalsIgnoreCase(serialStr))
        ) {
            // replace is case-sensitive, so only an upper-case APLUS is stripped. "APLUS12AB"
            // leaves "12AB", while "APLUS123" leaves three characters and becomes "FFFF".
            ret.serialSuffix = name.replace(prefix, "");
            if (ret.serialSuffix.length() != 4) {
                ret.serialSuffix = "FFFF";
            }
            ret.deviceType = DeviceType.HCSmartTexttile;
        }

        // Callers get null for anything that neither test recognised.
        return (ret.deviceType == DeviceType.Unknow) ? null : ret;
    }

    /**
     * Set by create; both broadcast helpers send through it.
     */
    private Context context = null;

    private void sendAddressBroadcast(String broadcast, BleDevice bleDevice)
    {
        // Receivers identify the device by the DEVICE_ADDRESS extra, the MAC address from
        // BluetoothDevice.
        Intent i = new Intent(broadcast);
        i.putExtra("DEVICE_ADDRESS", bleDevice.getAddress());
        this.context.sendBroadcast(i);
    }

    /**
     * Corpox devices get the parsed beats per minute as a float DEVICE_DATA. Other devices get the
     * characteristic's raw bytes plus DEVICE_MODE, which is NOTIFY when the value came from FFF1
     * and READ otherwise.
     */
    private void sendDataBroadcast(String broadcast, BleDevice bleDevice, BluetoothGattCharacteristic characteristic)
    {
        Intent i = new Intent(broadcast);
        if (bleDevice.deviceType == DeviceType.Corpox)
        {
            double heartRate = parseHeartRate(characteristic);
            // The calls after parseHeartRate log the contact, energy and RR fields of the same
            // packet.
            logContactStatus(characteristic);
            logEnergy(characteristic);
            parseRrIntervals(characteristic);
            i.putExtra("DEVICE_DATA", (float) heartRate);
        }
        else
        {
            String s = "";
            // The expanded FFF1 string is compared ignoring case, so it matches the lowercase form
            // that UUID.toString produces.
            if (characteristic.getUuid().toString().equalsIgnoreCase(String.format(uuidFormat, notifyCharUuid)))
            {
                i.putExtra("DEVICE_MODE", "NOTIFY");
                s = "NOTIFY";
            }
            else
            {
                i.putExtra("DEVICE_MODE", "READ");
                s = "READ";
            }
            byte[] data = characteristic.getValue();
            i.putExtra("DEVICE_DATA", data);
            for (int idx = 0; idx < data.length; ++idx)
            {
                Log.e("DATA output ", s + ", idx = " + String.format("%02x", data[idx]));
            }
        }
        i.putExtra("DEVICE_ADDRESS", bleDevice.getAddress());
        this.context.sendBroadcast(i);
    }

    /**
     * These static forwarders send through sender's context while describing bleDevice, so the two
     * may be different objects.
     */
    static void broadcastUpdate(BleDevice sender, String broadcast, BleDevice bleDevice)
    {
        sender.sendAddressBroadcast(broadcast, bleDevice);
    }

    static void broadcastUpdate(BleDevice sender, String broadcast, BleDevice bleDevice, BluetoothGattCharacteristic characteristic)
    {
        sender.sendDataBroadcast(broadcast, bleDevice, characteristic);
    }

    private static Integer[] parseRrIntervals(BluetoothGattCharacteristic characteristic)
    {
        // Follows the Heart Rate Measurement layout: a flags byte at 0, then the rate in one or
        // two bytes depending on bit 0, then an optional UINT16 energy value when bit 3 is set,
        // then UINT16 RR values filling the rest. For example, flags 0x10 in a 6-byte value give
        // offset 2 and two RR values read at offsets 2 and 4.
        Integer[] ret = null;
        int k = 0;
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int offset = 1;
        if ((flag & 0x01) != 0) {
            offset += 2;
            Log.d(logTag, "Heart rate format UINT16.");
        } else {
            offset += 1;
            Log.d(logTag, "Heart rate format UINT8.");
        }
        // next is energy expended - if present
        if ((flag & 0x08) != 0){
            final int energy = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            offset += 2;
            Log.d(logTag, "Received energy: {}" + energy);
        }
        // RR intervals
        if ((flag & 0x16) != 0){
            Log.d(logTag, "RR stuff found at offset: " + offset);
            Log.d(logTag, "RR length: " + characteristic.getValue().length);

            // Integer division drops a trailing odd byte; a value that ends right after the
            // earlier fields gives 0, and null is returned.
            int rr_count = ((characteristic.getValue().length) - offset) / 2;
            Log.d(logTag, "RR length: " + characteristic.getValue().length);
            Log.d(logTag, "rr_count: " + rr_count);

            if (rr_count > 0) {
                ret = new Integer[rr_count];
                for (k=0; k<rr_count; k++) {
                    final int rr = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset += 2;
                    ret[k] = rr;
                    Log.d(logTag, "Received RR: " + ret[k]);
                }
                return ret;
            }
        }

        Log.d(logTag, "No RR data on this update: ");
        return ret;
    }

    private static double logContactStatus(BluetoothGattCharacteristic characteristic)
    {
        // Bit 1 says whether contact status is reported, and bit 2 carries it; the returned 0.0 is
        // constant.
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if ((flag & 0x02) != 0)
        {
            Log.d(logTag, "Heart rate sensor contact info exists");
            if ((flag & 0x04) != 0)
            {
                Log.d(logTag, "Heart rate sensor contact is ON");
            }
            else
            {
                Log.d(logTag, "Heart rate sensor contact is OFF");
            }
        }
        else
        {
            Log.d(logTag, "Heart rate sensor contact info doesn't exists");
        }

        return 0.0;
    }

    /**
     * Turns pairs of hex digits into characters and skips "00" pairs; for example "4241" gives
     * "BA", and null gives "". An odd length makes the last substring throw, which getLocalName
     * catches.
     */
    private String hexToAscii(String hexStr) {
        if (hexStr == null) {
            return "";
        }

        StringBuilder output = new StringBuilder("");
        for (int i = 0; i < hexStr.length(); i += 2) {
            String str = hexStr.substring(i, i + 2);
            if (str.equalsIgnoreCase("00"))  {
                continue;
            }
            output.append((char) Integer.parseInt(str, 16));
        }
        return output.toString();
    }

    private static double logEnergy(BluetoothGattCharacteristic characteristic)
    {
        // Bit 3 of the flags byte marks an energy-expended field; the returned 0.0 is constant.
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if ((flag & 0x08) != 0)
        {
            Log.d(logTag, "Heart rate energy calculation exists.");
        }
        else
        {
            Log.d(logTag, "Heart rate energy calculation doesn't exists.");
        }

        return 0.0;
    }

    private static double parseHeartRate(BluetoothGattCharacteristic characteristic)
    {
        // For example, value 00 48 has flags 0, so the rate is the UINT8 at offset 1, which is 72.
        // Value 01 48 00 reads a little-endian UINT16 at offset 1, also 72.
        int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = -1;
        Log.d(logTag, "Heart rate flag: " + flag);
        // Heart rate
        if ((flag & 0x01) != 0)
        {
            format = BluetoothGattCharacteristic.FORMAT_UINT16;
            Log.d(logTag, "Heart rate format UINT16.");
        }
        else
        {
            format = BluetoothGattCharacteristic.FORMAT_UINT8;
            Log.d(logTag, "Heart rate format UINT8.");
        }
        final int heartRate = characteristic.getIntValue(format, 1);
        Log.d(logTag, String.format("Received heart rate: %d", heartRate));

        return heartRate;
    }

    public BluetoothGattCharacteristic findCharacteristic(String service, String characteristic)
    {
        // Returns null only while the gatt lists no discovered services; after that it looks the
        // service and characteristic up by expanded short UUID. gatt must be non-null.
        if (gatt.getServices().size() != 0)
        {
            Log.e("Jordan", "bt services : " + gatt.getService(toUuid(service)));
            Log.e("Jordan", "bt services all: " + gatt.getServices());
            Log.e("Jordan", "bt services uuid" + gatt.getServices().get(0).getUuid().toString());

            return gatt.getService(toUuid(service)).getCharacteristic(toUuid(characteristic));
        }else {

            return null;
        }
    }

    public void setTemperature(int temperature)
    {
        // Sends the heat frame with byte 3 = 00 and the temperature in byte 4. The int is cast to
        // a byte, so only its low 8 bits go out; for example, 300 becomes 44.
        synchronized (this.gatt)
        {
            BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);
            cc.setValue(new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA0, 0x00, (byte)temperature, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
            boolean result = gatt.writeCharacteristic(cc);

            Log.e(logTag, "setTemp = " + result);
        }
    }

    public void turnOff(OutputTarget target, boolean buzzer)
    {
        // Heat sends A0 with byte 3 = 00 and the status temperature; Light replaces the frame with
        // A1 00.
        synchronized (this.gatt)
        {
            int tmp = 0;
            Log.e(logTag, "TrunOFF");

            BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);
            // Without the write characteristic the link is closed through disconnect() and nothing
            // is sent.
            if(cc == null) {
                Log.e(logTag, "Failed Connected");
                disconnect();
                return;
            }

            if (this.status != null)
            {
                // The cast drops any fraction, so 36.8 becomes 36.
                tmp = (int)this.status.temperature;
            }
            else
            {
                tmp = 0;
            }

            byte[] offCommand = new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA0, 0x00, (byte)tmp, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

            if (target == OutputTarget.Light)
            {
              offCommand = new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
            }

            cc.setValue(offCommand);

            // The pause spaces this write from the previous GATT operation, because Android's
            // BluetoothGatt refuses a new operation while one is pending and writeCharacteristic
            // then returns false. The monitor stays held, so other commands on this device wait.
            try{ Thread.sleep(300); } catch (InterruptedException e)
            {
                Log.e(logTag, "TrunON " + e.toString());
            }

            boolean result = gatt.writeCharacteristic(cc);
            Log.e(logTag, "TrunOFF = " + result);
            // The buzzer-off frame A2 00 follows only for Light with buzzer true. It is sent after
            // a one-second wait, on the same characteristic object.
            if (target == OutputTarget.Light && buzzer) {
                try {
                    Log.e("TRUN ON LIGHT", "BUZZER");
                    Thread.sleep(1000);

                    cc.setValue(new  byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA2, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
                    result = gatt.writeCharacteristic(cc);
                } catch (InterruptedException e) {

                }
            }
            Log.e(logTag, "TrunON = " + result);
        }
    }

    public void setCamera(boolean start)
    {
        // Sends A7 with 01 to start or 00 to stop, after a 100 ms pause; a missing characteristic
        // disconnects, as in turnOff.
        synchronized (this.gatt)
        {
            BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);
            if(cc == null)
            {
                Log.e(logTag, "Failed Connected");
                disconnect();
                return;
            }
            cc.setValue(new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA7, (byte)((start)?0x01:0x00), 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});

            try{ Thread.sleep(100); } catch (InterruptedException e)
            {
                Log.e(logTag, "Camera EX " + e.toString());
            }

            boolean result = gatt.writeCharacteristic(cc);
            Log.e(logTag, "Camera = " + result);
        }
    }

    public void resetDevice()
    {
        // Sends A4 01, waits 4.5 s with the monitor held, then sends A4 00. Any exception,
        // including one from a missing characteristic, is logged and skips the rest.
        synchronized (this.gatt)
        {
            BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);
            try {
                cc.setValue(new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA4, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
                boolean result = gatt.writeCharacteristic(cc);
                Log.e(logTag, "bebebe = " + result);
                Thread.sleep(4500);
                cc.setValue(new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA4, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
                result = gatt.writeCharacteristic(cc);
                Log.e(logTag, "bebebe = " + result);
            } catch (Exception e) {
                Log.e(logTag, "reset EX " + e.toString());
            }
        }
    }

    public void turnOn(OutputTarget target, boolean buzzer)
    {
        // Uses the same frames as turnOff but with byte 3 = 01; a missing characteristic here just
        // returns, without disconnecting.
        synchronized (this.gatt)
        {
            int tmp = 0;

            Log.e(logTag, "TrunON");

            BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);

            if (cc == null) return;
            if (this.status != null)
            {
                tmp = (int)this.status.temperature;
            }
            else
            {
                tmp = 0;
            }

            byte[] onCommand = new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA0, 0x01, (byte)tmp, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

            Log.e("temp", "temp" + tmp);

            if (target == OutputTarget.Light)
            {
                Log.e("TRUN ON LIGHT", "");
                onCommand = new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA1, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
            }

            cc.setValue(onCommand);
            try{ Thread.sleep(100); } catch (Exception e) { }
            boolean result = gatt.writeCharacteristic(cc);
            Log.e(logTag, "TrunON = " + result);
            if (target == OutputTarget.Light && buzzer) {
                try {
                    // buzzerOn is set before the wait and the write, so it stays true even if the
                    // sleep is interrupted and the buzzer frame is never sent.
                    buzzerOn = true;
                    if (this.status != null) {
                        this.status.buzzerOn = buzzerOn;
                    }
                    Log.e("TrunON LIGHT", "BUZZER");
                    Thread.sleep(1000);

                    cc.setValue(new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA2, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
                    result = gatt.writeCharacteristic(cc);

                } catch (InterruptedException e) {
                    Log.e("EEEE", e.getMessage());
                }
            }

            Log.e(logTag, "TrunON = " + result);
        }
    }

    public void setLeader(boolean leader)
    {
        // A leader sends group ID 0 0; a crew member sends the two hex bytes of serialSuffix, so
        // "12AB" gives 0x12 0xAB and "FFFF" gives 0xFF 0xFF.
        try {
            synchronized (this.gatt) {
                BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);
                if (cc == null) {
                    Log.e(logTag, "Failed Connected");
                    disconnect();
                    return;
                }

                // groupRole changes before the ID is parsed, so it is updated even when parsing
                // then throws.
                this.groupRole = leader ? DeviceRole.Leader : DeviceRole.Crew;

                // A null suffix, as on Corpox devices, throws here even for a leader, and non-hex
                // digits throw in parseInt; the outer catch logs the error and no frame is
                // written.
                String s1 = this.serialSuffix.substring(0, 2);
                String s2 = this.serialSuffix.substring(2,4);

                Log.e("firstOne", "firstOne"+s1);
                Log.e("SecondOne", "SecondOne"+s2);
                int idHigh = (leader) ? 0 : Integer.parseInt(s1, 16);
                int idLow = (leader) ? 0 : Integer.parseInt(s2, 16);
                byte[] groupCommand = new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xFC, 0x01, 0x45, (byte)idHigh, (byte)idLow, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

                cc.setValue(groupCommand);

                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    Log.e(logTag, "group EX " + e.toString());
                }

                boolean result = gatt.writeCharacteristic(cc);
                Log.e(logTag, "group = " + result);
            }
        }
        catch (Exception e){
            // Also catches the exception raised when gatt is null at the synchronized statement.
            Log.e(logTag, "group EX " + e.toString());
        }
    }

    /**
     * 記錄 藍芽設備 與 手機之間的 GATT 連接狀態
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        /**
         * Android 官方 藍芽 API
         * @param gatt 目前裝置連接的 GATT
         * @param status 更新GATT連接的回應狀態，正常為 0
         * @param newState 逾時 或 連接成功，若為 BluetoothProfile.STATE_CONNECTED 連接成功
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // Maps the callback's gatt back to its BleDevice through BleTools.
            BleDevice bleDevice = BleTools.getConnectingDevice(gatt);
            Log.e("BleDevice","incisal " + gatt + "  " + status + " " + newState);

            // Discovery starts only for a successful connect; a STATE_CONNECTED with a failure
            // status still marks the device Connected below, but discovers nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
            {
                Log.i(logTag, "Connected to GATT server.");

                Log.i(logTag, "Attempting to start service discovery:" + gatt.discoverServices());
            }

            // 連接狀態
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("BleDevice", "已連接成功  " + gatt);

                bleDevice.connectionState = ConnectionState.Connected;
                bleDevice.sendAddressBroadcast("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTED", bleDevice);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(logTag, "Disconnected from GATT server.");

                Log.e("BleDevice", "已中斷");
                // With status cleared, turnOn and turnOff fall back to temperature 0 until a new
                // Measurement is assigned.
                bleDevice.status = null;
                bleDevice.connectionState = ConnectionState.Disconnected;
                bleDevice.sendAddressBroadcast("rocks.wildmud.bluetooth.le.ACTION_GATT_DISCONNECTED", bleDevice);

                try
                {
                    // Exceptions are ignored, including the one raised when disconnect() has
                    // already set gatt to null.
                    bleDevice.gatt.disconnect();
                }
                catch (Exception e)
                {

                }

            } else {
                Log.i(logTag, "非 BluetoothProfile 事件 GATT server.");
            }
        }

        /**
         * 已發現 GATT 提供的服務
         *
         * @param gatt
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BleDevice bleDevice = BleTools.getConnectingDevice(gatt);
            Log.e("BleDevice", "已發現GATT服務   gatt = " + gatt);
            // Only a successful discovery is broadcast; after it, findCharacteristic can return
            // characteristics.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bleDevice.sendAddressBroadcast("rocks.wildmud.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", bleDevice);
            } else {
                Log.w(logTag, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads started by readTemperature complete here, and the result is only logged.
            Log.e("GATT char read = " + characteristic.getUuid().toString(), "value = " + characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            BleDevice bleDevice = BleTools.getConnectingDevice(gatt);
            Log.e("GATT char changed = " + characteristic.getUuid().toString(), "value = " + characteristic.getValue()+" ");

            // The broadcast goes through this object's context, with bleDevice naming the source.
            sendDataBroadcast("rocks.wildmud.bluetooth.le.ACTION_DATA_AVAILABLE", bleDevice, characteristic);
        }

        @Override
        public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BleDevice bleDevice = BleTools.getConnectingDevice(gatt);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful descriptor write on the FFF2 characteristic is logged; other
                // writes pass silently.
                if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(String.format(uuidFormat, readCharUuid))) {
                    Log.e("GATT descriptor write", "enableDataNotifications");
                }
            }
        }
    };

    public enum ConnectionState
    {
        Connecting,
        Connected,
        Disconnected,
    }

    /**
     * Written by connect() and by the connection callback; isConnected and isConnecting read it.
     */
    ConnectionState connectionState = ConnectionState.Disconnected;

    /**
     * 開始與目標裝置做連接
     */
    public boolean connect() {

        // The connecting broadcast goes out before the attempt, even when reusing an existing gatt
        // then fails.
        sendAddressBroadcast("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTING", this);

        if (gatt != null) {

            connectionState = ConnectionState.Connecting;
            // Reuses the existing client; a false return restores Disconnected.
            if (gatt.connect()) {
                return true;
            } else {
                connectionState = ConnectionState.Disconnected;
                return false;
            }
        }

        connectionState = ConnectionState.Connecting;
        // autoConnect false asks for a direct connection. Returning true only means the request
        // started; the outcome arrives at the GattCallback built with this instance.
        gatt = device.connectGatt(this.context, false, new GattCallback(this));
        Log.e("BLEDevice", "設備已準備好 connect :" + gatt + "," + this);
        return true;
    }

    public void disconnect() {
        // Every exception is swallowed, so a call with gatt already null is harmless; clearing
        // gatt makes the next connect() open a new client.
        try {
            {
                Log.e("BLEDevice", gatt + "");
                gatt.disconnect();
                gatt = null;
            }
        } catch (Exception e) {

        }
    }

    public String getAddress()
    {
        return device.getAddress();
    }

    public String getLocalName()
    {
        try
        {
            // Reversing the decoded text restores the name's order; for example "4241" decodes to
            // "BA" and becomes "AB". A missing type-9 record gives "", and null comes only from an
            // exception such as an odd-length hex string.
            return new StringBuilder(this.hexToAscii(this.advertisementData.get(9))).reverse().toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

    }

    public String getSerialNumber()
    {
        // Returns the service list as reversed hex, so F0 FF gives "fff0", while two UUIDs F0 FF
        // 0D 18 give "180dfff0" and then fail create's FFF0 test.
        return this.advertisementData.get(2);
    }

    public DeviceType getDeviceType()
    {
        return this.deviceType;
    }

    public void startHeartRate()
    {
        // Registers Heart Rate Measurement (2A37 in service 180D) locally, then writes its CCCD so
        // the peripheral starts sending, preferring notify over indicate. If neither property is
        // set, the descriptor is written with whatever value it already holds.
        synchronized (gatt)
        {
            BluetoothGattCharacteristic characteristic = this.findCharacteristic(dataServiceUuid, dataCharUuid);
            boolean result = gatt.setCharacteristicNotification(characteristic, true);
            Log.e("TAG", characteristic +",notification"+ result);
            for (BluetoothGattDescriptor d : characteristic.getDescriptors())
            {
                if (d != null && d.getUuid().equals(descriptorUuid)) {

                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        Log.e("BluetoothGattDescriptor", "ENABLE_NOTIFICATION_VALUE");
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        Log.e("BluetoothGattDescriptor", "ENABLE_INDICATION_VALUE");
                    }

                    gatt.writeDescriptor(d);
                }
            }
        }
    }

    public boolean isConnected()
    {
        return this.connectionState == ConnectionState.Connected;
    }

    public boolean isConnecting()
    {
        return this.connectionState == ConnectionState.Connecting;
    }

    public DeviceRole groupRole;

    public enum DeviceRole
    {
        Leader,
        Crew
    }

    public enum OutputTarget
    {
        Heat,
        Light
    }

    public void startLeaderMode()
    {
        // Writes the FFF1 descriptor first, then registers the characteristic locally; any
        // exception, such as one from a missing characteristic, is logged.
        synchronized (gatt)
        {
            try {
                BluetoothGattCharacteristic characteristic = this.findCharacteristic(serviceUuid, notifyCharUuid);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                gatt.setCharacteristicNotification(characteristic, true);
            }
            catch (Exception ex){
                Log.e(logTag, "leader mode EX " + ex.toString());
            }
        }
    }

    public void startMeasure()
    {
        // A measurement starts with a single temperature read, whose result arrives
        // asynchronously.
        readTemperature();
    }

    public boolean reconnect()
    {
        // Goes through connect(), which reuses the existing gatt when there is one.
        return connect();
    }

    public void notifyDevice()
    {
        // Sends A3 01 without checking the characteristic, so services must already be discovered.
        synchronized (this.gatt)
        {
            BluetoothGattCharacteristic cc = findCharacteristic(serviceUuid, writeCharUuid);
            cc.setValue(new byte[]{(byte)0xC8,(byte)0xF5,(byte)0xA3, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00});
            boolean result = gatt.writeCharacteristic(cc);
            Log.e(logTag, "notify = " + result);
        }
    }

    // 讀取溫度
    public void readTemperature()
    {
        // This null check happens before synchronising, unlike the command methods.
        if (this.gatt == null) return;
        synchronized (gatt)
        {
            BluetoothGattCharacteristic characteristic = this.findCharacteristic(serviceUuid, readCharUuid);
            try
            {
                boolean result = gatt.readCharacteristic(characteristic);
                Log.e("", "measuringTemperature = " + characteristic);
                Log.e("", "measuringTemperature = " + result);
                // A started read returns at once; its value arrives in onCharacteristicRead.
                if( result) {
                    return;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return;
            }
            // When the read does not start, this waits 2 s with the monitor held and retries
            // recursively. Each retry rechecks gatt, so disconnect() ends the loop, while an
            // exception from the read stops it with no retry.
            try {
                // 讀取失敗時稍候重試
                Thread.sleep(2000);
                readTemperature();

            } catch (Exception e) {

            }
        }
    }

}
