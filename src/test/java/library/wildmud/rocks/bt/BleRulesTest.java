/*
 * Checks BLEServiceHandler, BleDevice and GattEventReceiver through Robolectric: which
 * advertisements yield a device and of what type, how READ and NOTIFY payloads become Measurement
 * objects, and how connect, disconnect and setLeader act on a Jacket link. Each test starts from a
 * bound service with one listener recording every event and one jacket already in the service's
 * device list. The receive helper drives a single GattEventReceiver broadcast and hands back the
 * first decoded reading.
 */
package library.wildmud.rocks.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import standin.BleStandIn;
import standin.Jacket;

/** The BLE library's rules: advertisements, packet decoding and the group frames. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    /**
     * One address serves the created devices and every broadcast's DEVICE_ADDRESS, so the
     * receiver's intents name the jacket held in the service list.
     */
    static final String ADDRESS = "C0:FF:EE:00:1A:2B";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is {event, data} as the listener got them; receive clears it first, so index 0 is
     * always the event of that one packet.
     */
    final List<Object[]> events = new ArrayList<>();
    BLEServiceHandler service;
    BleDevice jacket;

    @Before
    public void setUp() {
        service = Robolectric.setupService(BLEServiceHandler.class);
        service.addListener((device, event, data) -> events.add(new Object[]{event, data}));
        // Name and 0xFFF0 service match the jacket rule tested below, so create returns a non-null
        // HCSmartTexttile device here.
        jacket = create("APLUS1A2B", 0xFFF0);
        service.devices.add(jacket);
    }

    BleDevice create(String name, int service16) {
        return BleDevice.create(context, ShadowBluetoothDevice.newInstance(ADDRESS), BleStandIn.scanRecord(name, service16));
    }

    Measurement receive(String mode, byte[] packet) {
        events.clear();
        new GattEventReceiver(service).onReceive(context, new Intent("rocks.wildmud.bluetooth.le.ACTION_DATA_AVAILABLE")
                .putExtra("DEVICE_ADDRESS", ADDRESS).putExtra("DEVICE_MODE", mode).putExtra("DEVICE_DATA", packet));
        // A dropped or ignored packet emits no event, so this returns null, which the tests use to
        // prove the drop.
        return events.isEmpty() ? null : (Measurement) events.get(0)[1];
    }

    static ByteBuffer packet(int size) {
        // Little-endian so putFloat writes the byte order the decoder reads; bytes not written
        // stay zero, which gives empty crew ids and cleared flags.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void advertisementGivesTheDeviceType() {
        // A name of APLUS plus four characters with the 0xFFF0 service gives a jacket; the same
        // name with the Heart Rate service 0x180D, or a bare APLUS, gives null.
        assertEquals(BleDevice.DeviceType.HCSmartTexttile, jacket.getDeviceType());
        assertEquals("APLUS1A2B", jacket.getLocalName());
        assertNull(create("APLUS1A2B", 0x180D));
        assertNull(create("APLUS", 0xFFF0));
        // Heart-rate straps are recognised by name only for the two listed names; another strap
        // name with 0x180D still gives null.
        assertEquals(BleDevice.DeviceType.Corpox, create("Corpo X", 0x180D).getDeviceType());
        assertEquals(BleDevice.DeviceType.Corpox, create("CARDIOSPORT HRM", 0x180D).getDeviceType());
        assertNull(create("Garmin HRM", 0x180D));
    }

    @Test
    public void statusPacketIsDecodedAndShortOnesDropped() {
        // Set on the device before decoding, and the decoded reading then reports it too.
        jacket.buzzerOn = true;
        // Ten-byte layout as built: two header bytes, sequence 7, voltage 200, a little-endian
        // float 36.75, flag byte 0x37, setting 41.
        Measurement m = receive("READ", packet(10).put((byte) 0xC8).put((byte) 0xF5).put((byte) 7).put((byte) 200)
                .putFloat(36.75f).put((byte) 0x37).put((byte) 41).array());
        assertEquals(BLEServiceHandler.BleEvent.DidMeasureTemperature, events.get(0)[0]);
        // The decoded reading is also kept on the device as its latest status.
        assertSame(m, jacket.status);
        assertEquals(7, m.sequence);
        assertEquals(200f, m.voltage, 0);
        assertEquals(36.75f, m.temperature, 0);
        assertEquals(41f, m.temperatureSetting, 0);
        assertTrue(m.temperatureController && m.light && m.camera && m.stopped && m.buzzerOn);
        assertEquals(1, m.heating);
        // Only the flag byte is set to 0x08; all four flags read false and heating reads 0.
        m = receive("READ", packet(10).put(8, (byte) 0x08).array());
        assertFalse(m.temperatureController || m.light || m.camera || m.stopped);
        assertEquals(0, m.heating);
        // A nine-byte packet is one short and produces no event.
        assertNull(receive("READ", new byte[9]));
    }

    @Test
    public void notifyPacketGivesCrewSosAndOtherTypesAreIgnored() {
        // Twelve bytes: type 0x45, crew bytes 0x0a and 0x03, byte 3 set to 0x01, then latitude and
        // longitude as floats.
        Measurement m = receive("NOTIFY", packet(12).put((byte) 0x45).put((byte) 0x0a).put((byte) 0x03).put((byte) 0x01)
                .putFloat(24.5f).putFloat(121.25f).array());
        assertEquals(BLEServiceHandler.BleEvent.CrewSOS, events.get(0)[0]);
        // The two crew bytes are shown as lowercase hex digits joined, so 0x0a, 0x03 becomes
        // "0a03".
        assertEquals("0a03", m.crewName);
        assertTrue(m.sos);
        assertEquals(24.5f, m.latitude, 0);
        assertEquals(121.25f, m.longitude, 0);
        // Byte 3 of 0x02 still decodes, but with sos false.
        assertFalse(receive("NOTIFY", packet(12).put((byte) 0x45).put((byte) 1).put((byte) 1).put((byte) 0x02).array()).sos);
        // Type 0x46 is not decoded at all, and an eleven-byte 0x45 packet is too short.
        assertNull(receive("NOTIFY", packet(12).put((byte) 0x46).put(3, (byte) 0x01).array()));
        assertNull(receive("NOTIFY", packet(11).put((byte) 0x45).put(3, (byte) 0x01).array()));
    }

    @Test
    public void gattEventsReachListenersWhereReceiversMustBeMarkedNotExported() {
        // With this property and target SDK 34, Robolectric fails any receiver registration made
        // without an exported flag, so onBind must pass one.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        context.getApplicationInfo().targetSdkVersion = 34;
        try {
            service.onBind(new Intent(context, BLEServiceHandler.class));
        } finally {
            // Cleared in finally so the stricter check cannot leak into later tests.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        context.sendBroadcast(new Intent("rocks.wildmud.bluetooth.le.ACTION_GATT_CONNECTED").putExtra("DEVICE_ADDRESS", ADDRESS));
        // Broadcasts are delivered on the main looper, so it must run before the listener has seen
        // the Connected event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BLEServiceHandler.BleEvent.Connected, events.get(0)[0]);
    }

    @Test
    public void disconnectClosesTheLinkAndReadsWithoutALinkAreSkipped() {
        Jacket stand = new Jacket(ADDRESS, "APLUS1A2B");
        BleDevice device = BleDevice.create(context, stand.device, BleStandIn.scanRecord("APLUS1A2B", 0xFFF0));
        // Called before any link exists; passing means the read is skipped instead of failing.
        device.readTemperature();
        device.connect();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept because disconnect may drop the device's own reference to the link.
        BluetoothGatt link = device.gatt;
        device.disconnect();
        assertTrue(shadowOf(link).isClosed());
        device.readTemperature();
    }

    @Test
    public void setLeaderSendsZeroForALeaderAndTheSuffixForCrew() {
        // A typical suffix and the largest one, 0xFFFF, which still fits the group value.
        for (String suffix : new String[]{"1A2B", "FFFF"}) {
            Jacket stand = new Jacket(ADDRESS, "APLUS" + suffix);
            BleDevice device = BleDevice.create(context, stand.device, BleStandIn.scanRecord("APLUS" + suffix, 0xFFF0));
            device.connect();
            shadowOf(Looper.getMainLooper()).idle();
            device.setLeader(true);
            assertEquals(0, stand.group);
            device.setLeader(false);
            // For crew the group is the name suffix read as hex, so "1A2B" gives 6699 and "FFFF"
            // gives 65535.
            assertEquals(Integer.parseInt(suffix, 16), stand.group);
            // The second command carries the suffix in lowercase hex right after a fixed prefix.
            assertTrue(stand.commands.get(1).startsWith("c8f5fc0145" + suffix.toLowerCase() + "00"));
        }
    }
}
