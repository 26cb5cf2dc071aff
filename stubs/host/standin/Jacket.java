/*
 * Stand-in for the heated jacket (a device; not rebuilt). It offers service FFF0 with FFF1
 * (notify), FFF2 (read) and FFF3 (write), decodes each command frame C8 F5 <cmd> <arg> the app
 * writes and keeps its state, answers each read with a status packet made from that state and
 * its temperature, and sends a crew SOS notify packet when asked.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Jacket extends BleStandIn {
    // State, as the commands left it
    public boolean heat, light, buzzer, camera, stopped, reset;
    public int setting = 38;
    // Group id (hi << 8 | lo) from the last group command: 0 for a leader, -1 before any
    public int group = -1;
    public int notified;
    public float temperature = 36.5f;
    public int voltage = 200;
    // Every frame the app wrote, as hex, oldest first
    public final List<String> commands = new ArrayList<>();

    private int sequence;
    private BluetoothGattCharacteristic notifyChar;

    public Jacket(String address, String name) {
        super(address, name, 0xFFF0);
    }

    @Override
    BluetoothGattService services() {
        BluetoothGattService service = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = characteristic(service, 0xFFF1, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(service, 0xFFF2, BluetoothGattCharacteristic.PROPERTY_READ).setValue(status());
        characteristic(service, 0xFFF3, BluetoothGattCharacteristic.PROPERTY_WRITE);
        return service;
    }

    @Override
    synchronized void written(BluetoothGattCharacteristic c, byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02x", b));
        }
        commands.add(hex.toString());
        if (frame.length < 4 || frame[0] != (byte) 0xC8 || frame[1] != (byte) 0xF5) {
            return;
        }
        boolean on = frame[3] == 0x01;
        switch (frame[2] & 0xFF) {
            case 0xA0:
                heat = on;
                setting = frame[4] & 0xFF;
                break;
            case 0xA1:
                light = on;
                break;
            case 0xA2:
                buzzer = on;
                break;
            case 0xA3:
                notified++;
                break;
            case 0xA4:
                reset = on;
                if (on) {
                    heat = light = buzzer = camera = false;
                    group = -1;
                }
                break;
            case 0xA7:
                camera = on;
                break;
            case 0xFC:
                group = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
                break;
        }
    }

    @Override
    byte[] read(BluetoothGattCharacteristic c) {
        return status();
    }

    /** Status packet: [2] sequence, [3] voltage, [4..7] temperature, [8] status bits, [9] setting. */
    synchronized byte[] status() {
        boolean heating = heat && temperature < setting;
        int bits = (heat ? 0x01 : 0) | (light ? 0x02 : 0) | (camera ? 0x04 : 0) | (heating ? 0x10 : 0) | (stopped ? 0x20 : 0);
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0xC8).put((byte) 0xF5).put((byte) sequence++).put((byte) voltage)
                .putFloat(temperature).put((byte) bits).put((byte) setting).array();
    }

    /** A crew member's SOS, passed on by this jacket to a subscribed leader's app. */
    public boolean crewSos(int crewId, int crewSequence, float latitude, float longitude) {
        byte[] packet = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x45).put((byte) crewId).put((byte) crewSequence).put((byte) 0x01)
                .putFloat(latitude).putFloat(longitude).array();
        return notify(notifyChar, packet);
    }
}
