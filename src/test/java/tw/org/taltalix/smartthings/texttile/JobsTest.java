/*
 * Runs each main job of the app end to end, from launch through the host: permissions, scanning
 * and choosing a jacket, role choice, readings and their uploads, the toggles that send commands
 * to the jacket, the heart-rate strap, crew SOS, push messages, tokens, menus, GPS and the watch.
 * Most tests first call chooseRole from AppRun, then act on views and check both the jacket's
 * state and the backend's records. Work on other threads is awaited through waitFor or by idling
 * the main looper.
 */
package tw.org.taltalix.smartthings.texttile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import standin.Host;

/** One test a job of the app, each from the app's start, with the stand-ins answering. */
public class JobsTest extends AppRun {
    @Test
    public void startShowsTitleSearchesAndScans() throws Exception {
        // Launching alone must show the searching progress, bind the BLE service, register GPS and
        // network location listeners and start exactly one LE scan.
        activity = host.launch();
        assertTrue(Host.screen(activity).startsWith("title: 智慧登山衣"));
        assertEquals("尋找設備中", shadowOf(activity.progressDialog).getMessage());
        assertTrue(activity.progressDialog.isShowing());
        assertNotNull(activity.bleService);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    /** The system ends the pending permission request with this result for each permission. */
    void answer(int grant) {
        // The result must name the same permissions the activity last asked for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length]);
        // new int[] starts as all zeros, so filling it matters for the denied case.
        Arrays.fill(result.getIntArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS), grant);
        // Delivered through the Activity's own dispatch path, as the system would, with request
        // code 9487.
        ReflectionHelpers.callInstanceMethod(activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, 9487), ClassParameter.from(Intent.class, result));
    }

    @Test
    public void permissionGrantedInThePromptStartsLocationAndScan() throws Exception {
        // Denied at launch, so location and scan wait for the prompt's answer.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = host.launch();
        // Granted before answering, so the activity's check after the result succeeds.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        answer(PackageManager.PERMISSION_GRANTED);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void refusedPermissionIsAskedAgainThenSettingsOpen() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = host.launch();
        // Both location permissions are asked for at launch.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // When a rationale should be shown, a refusal asks again, this time for one permission.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        // Without a rationale, a refusal leads to the dialog that opens the app's settings.
        answer(PackageManager.PERMISSION_DENIED);
        dialog("請至設定啟用 APP 藍牙權限").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is the app's own details page, named by package.
        assertEquals("package:tw.org.taltalix.smartthings.texttile", settings.getData().toString());
    }

    @Test
    public void chooserListsEachJacketOnceAndConnectsThePickedOne() throws Exception {
        activity = host.launch();
        host.jacket.advertise();
        // Two advertisements of the same jacket must still give one entry.
        host.jacket.advertise();
        AlertDialog chooser = dialog("請選擇智慧衣");
        assertEquals(1, shadowOf(chooser).getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        AlertDialog identity = dialog("請選擇身份");
        // Picking a jacket saves its address before connecting.
        assertEquals(JACKET, TextileApi.getBtUuid(activity));
        assertEquals("連線中", shadowOf(activity.progressDialog).getMessage());
        // The leader entry names the jacket's local name.
        assertEquals("領隊：APLUS1A2B", shadowOf(identity).getAdapter().getItem(0));
        assertTrue(activity.connection.isConnected());
    }

    @Test
    public void savedJacketIsConnectedWithoutTheChooser() throws Exception {
        TextileApi.saveBtUuid(host.app, JACKET);
        activity = host.launch();
        host.jacket.advertise();
        dialog("請選擇身份");
        // With a saved address the chooser list stays empty and the saved jacket is connected
        // directly.
        assertEquals(0, activity.deviceAdapter.getCount());
        assertEquals(JACKET, activity.connection.getAddress());
        // The reset button is shown once a jacket is saved.
        assertEquals(View.VISIBLE, activity.revokeButton.getVisibility());
    }

    @Test
    public void leaderIsShownSentRegisteredAndEntersLeaderMode() throws Exception {
        chooseRole(0);
        // The leader shows the address, unlike crew, which shows the name.
        assertEquals(JACKET + "\n領隊", activity.roleText.getText().toString());
        // A leader sends group 0 to the jacket.
        assertEquals(0, host.jacket.group);
        waitFor("the leader token", () -> host.backend.tokens.values().stream()
                .anyMatch(t -> "leader".equals(t.optString("role")) && JACKET.equals(t.optString("device_eui"))));
        // The leader check after the reconnect subscribes to the crew's SOS notifications.
        waitFor("leader mode", () -> host.jacket.crewSos(1, 1, 0f, 0f));
    }

    @Test
    public void readingShowsSettingWarmingSyncsTogglesUploadsAndRepeats() throws Exception {
        // Set before the first reading so the screen and toggles must reflect them.
        host.jacket.light = true;
        host.jacket.setting = 40;
        chooseRole(1);
        // The reading is shown with two decimals and the ℃ sign.
        assertEquals("36.50℃", activity.tempText.getText().toString());
        assertEquals("溫度設定：40.0", activity.setTempText.getText().toString());
        assertEquals(40, activity.tempSeekBar.getProgress());
        assertEquals(View.INVISIBLE, activity.warmText.getVisibility());
        assertTrue(activity.light2Toggle.isChecked());
        assertFalse(activity.autoAlarmToggle.isChecked());
        // The first upload carries the same 36.5.
        assertEquals(36.5, readings("body_temperature", 1).get(0).getJSONObject("data").getDouble("body_temperature"), 0.001);
        host.jacket.heat = true;
        // The heat flag only shows after another reading, so the test waits for a second upload.
        readings("body_temperature", 2);
        waitFor("the warming sign", () -> activity.warmText.getVisibility() == View.VISIBLE);
        // Every upload goes through the one request queue, with its four network threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void seekBarSetsTheTemperature() throws Exception {
        chooseRole(1);
        activity.tempSeekBar.setProgress(42);
        shadowOf(activity.tempSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.tempSeekBar);
        // Releasing the seek bar at 42 sends 42 to the jacket and leaves heat off.
        assertEquals(42, host.jacket.setting);
        assertFalse(host.jacket.heat);
        // After a manual setting the text is the bare number, unlike the prefixed text a reading
        // produces.
        assertEquals("42", activity.setTempText.getText().toString());
    }

    @Test
    public void autoHeatTurnsHeatOnAndOffAndRefreshes() throws Exception {
        chooseRole(1);
        int readsBefore = host.backend.readings("body_temperature").size();
        long start = System.currentTimeMillis();
        activity.autoAlarmToggle.setChecked(true);
        // The refresh is scheduled, not awaited, so switching must return well under a second.
        assertTrue("the UI thread waits for the refresh", System.currentTimeMillis() - start < 1000);
        assertTrue(host.jacket.heat);
        // Running the main looper 1.5 seconds ahead releases the delayed refresh, which uploads a
        // new reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        readings("body_temperature", readsBefore + 1);
        activity.autoAlarmToggle.setChecked(false);
        assertFalse(host.jacket.heat);
    }

    @Test
    public void lightToggleSwitchesTheLight() throws Exception {
        chooseRole(1);
        // The light toggle switches only the light; the buzzer stays off.
        activity.light2Toggle.setChecked(true);
        assertTrue(host.jacket.light);
        assertFalse(host.jacket.buzzer);
        activity.light2Toggle.setChecked(false);
        assertFalse(host.jacket.light);
    }

    @Test
    public void sosToggleSoundsShowsAndUploadsTheAlarm() throws Exception {
        chooseRole(1);
        activity.lightToggle.setChecked(true);
        // SOS switches light and buzzer together and shows the SOS info.
        assertTrue(host.jacket.light && host.jacket.buzzer);
        assertEquals(View.VISIBLE, activity.sosInfo.getVisibility());
        readings("alarm", 1);
        // Each switch uploads an alarm reading: 1 on, 0 off.
        assertEquals(1, lastData("alarm").getInt("alarm"));
        activity.lightToggle.setChecked(false);
        assertFalse(host.jacket.light || host.jacket.buzzer);
        assertEquals(View.INVISIBLE, activity.sosInfo.getVisibility());
        readings("alarm", 2);
        assertEquals(0, lastData("alarm").getInt("alarm"));
    }

    @Test
    public void fallSwitchesSosOn() throws Exception {
        chooseRole(1);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Each axis alone is under thirty, yet this reading turns SOS on and sounds the buzzer.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{20f, 20f, 10.5f}).build());
        assertTrue(activity.lightToggle.isChecked());
        assertTrue(host.jacket.buzzer);
    }

    @Test
    public void cameraToggleSwitchesTheCamera() throws Exception {
        chooseRole(1);
        activity.cameraToggle.setChecked(true);
        assertTrue(host.jacket.camera);
        activity.cameraToggle.setChecked(false);
        assertFalse(host.jacket.camera);
    }

    @Test
    public void strapShowsAndUploadsTheHeartRateUntilItDrops() throws Exception {
        chooseRole(1);
        host.strap.advertise();
        // The heart icon appears once the strap is connected.
        waitFor("the heart icon", () -> shadowOf(activity.heartImage.getDrawable()).getCreatedFromResId() == R.drawable.heart);
        assertTrue(host.strap.beat(72));
        waitFor("the rate", () -> activity.heartText.getText().toString().equals("72"));
        // Heart-rate uploads carry the jacket's name as device_eui, unlike GPS uploads, which
        // carry its address.
        assertEquals("APLUS1A2B", readings("heart_rate", 1).get(0).getString("device_eui"));
        assertEquals(72, lastData("heart_rate").getInt("heart_rate"));
        host.strap.disconnectLink();
        // Losing the strap link switches back to the no-heart icon.
        waitFor("the no-heart icon", () -> shadowOf(activity.heartImage.getDrawable()).getCreatedFromResId() == R.drawable.noheart);
    }

    @Test
    public void crewSosIsListedForTheLeader() throws Exception {
        chooseRole(0);
        waitFor("leader mode", () -> host.jacket.crewSos(0x0a, 3, 24.5f, 121.25f));
        ListView list = activity.findViewById(R.id.lv_sos);
        waitFor("the SOS line", () -> list.getAdapter().getCount() > 0);
        // Crew bytes 0x0a and 0x03 become "0a03", and the position is shown with six decimals.
        assertEquals("附近隊員：0a03, GPS 位置: 24.500000, 121.250000", list.getAdapter().getItem(0));
    }

    @Test
    public void pushMessageIsPostedShownToTheLeaderAndNotifiesTheJacket() throws Exception {
        chooseRole(0);
        // Back from another screen: the message still reaches the app once
        host.controller.pause().resume();
        AppPushFirebaseMessagingService push = Robolectric.setupService(AppPushFirebaseMessagingService.class);
        push.onMessageReceived(new RemoteMessage("backend", Collections.emptyMap(), "集合"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One push gives exactly one system notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        AlertDialog first = dialog("集合");
        // MessagePoller polls while this dialog is open and must not open the same message again.
        Thread.sleep(1500); // open over more than one poll of MessagePoller
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Closing the dialog notifies the jacket once.
        assertEquals(1, host.jacket.notified);
        // The next message shows too, after the first was dismissed.
        push.onMessageReceived(new RemoteMessage("backend", Collections.emptyMap(), "下山"));
        dialog("下山").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(2, host.jacket.notified);
    }

    @Test
    public void pushTokenIsRegisteredAtStartAndOnRefresh() throws Exception {
        activity = host.launch();
        // Launch registers exactly one token.
        waitFor("the start token", () -> host.backend.tokens.size() == 1);
        Robolectric.setupService(AppPushFirebaseMessagingService.class).onNewToken("refreshed");
        waitFor("the refreshed token", () -> host.backend.tokens.containsKey("refreshed"));
    }

    @Test
    public void resetRevokesTheTokenAndForgetsJacketAndRole() throws Exception {
        chooseRole(1);
        waitFor("the crew token", () -> host.backend.tokens.values().stream().anyMatch(t -> t.has("role")));
        activity.revokeButton.performClick();
        // The revoke removes the crew's token from the backend.
        waitFor("the revoke", () -> host.backend.tokens.isEmpty());
        assertEquals(JACKET, host.backend.revoked.get(0).getString("device_eui"));
        assertNull(TextileApi.getBtUuid(activity));
        assertNull(activity.role);
        // Reset forgets the saved jacket and the role and hides the reset button.
        assertEquals(View.GONE, activity.revokeButton.getVisibility());
    }

    @Test
    public void disconnectMenuResetsTheJacket() throws Exception {
        chooseRole(1);
        host.jacket.light = true;
        shadowOf(activity).clickMenuItem(R.id.action_disconnect);
        List<String> commands = host.jacket.commands;
        // The last two commands are the reset pair, and together they turn the light off.
        assertTrue(commands.get(commands.size() - 2).startsWith("c8f5a401"));
        assertTrue(commands.get(commands.size() - 1).startsWith("c8f5a400"));
        assertFalse(host.jacket.light);
    }

    @Test
    public void navigateMenuSearchesMapsForTheDestination() throws Exception {
        activity = host.launch();
        shadowOf(activity).clickMenuItem(R.id.action_navigate);
        AlertDialog destination = dialog("請輸入目的地");
        ((EditText) shadowOf(destination).getView()).setText("玉山 主峰");
        destination.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The entered text is UTF-8 percent-encoded into the geo query, with the space as %20.
        assertEquals("geo:0,0?q=%E7%8E%89%E5%B1%B1%20%E4%B8%BB%E5%B3%B0", maps.getData().toString());
        // The intent is pinned to the Maps app package.
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        shadowOf(activity).clickMenuItem(R.id.action_navigate);
        AlertDialog again = dialog("請輸入目的地");
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        // Negative closes the destination dialog without starting anything.
        assertFalse(again.isShowing());
    }

    @Test
    public void gpsFixIsUploadedWithTheJacketsAddress() throws Exception {
        chooseRole(1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.47);
        fix.setLongitude(120.95);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        JSONObject reading = readings("gps", 1).get(0);
        assertEquals(JACKET, reading.getString("device_eui"));
        // The fix is uploaded with the jacket's address as a [latitude, longitude] array.
        assertEquals("[23.47,120.95]", reading.getJSONObject("data").getJSONArray("gps").toString());
    }

    @Test
    public void watchShowsTheFirstArpAddress() throws Exception {
        chooseRole(1);
        // The expected value comes from the same lookup the app uses; with no address the text
        // must be empty and the button disabled.
        String ip = TextileApi.findArpIpAddress();
        waitFor("the watch address", () -> activity.watchText.getText().toString().equals(ip == null ? "" : ip)
                && activity.watchButton.isEnabled() == (ip != null) && activity.watchButton.hasOnClickListeners());
    }

    @Test
    public void jacketDisconnectResetsAndSearchesAgain() throws Exception {
        chooseRole(1);
        host.jacket.disconnectLink();
        // Losing the jacket clears the connection and brings back the searching progress.
        waitFor("the search", () -> activity.connection == null && activity.progressDialog.isShowing());
        assertEquals("尋找設備中", shadowOf(activity.progressDialog).getMessage());
        host.jacket.advertise();
        // A new advertisement reconnects without the chooser, since the address is saved.
        waitFor("the jacket again", () -> activity.connection != null && activity.connection.isConnected());
    }

    @Test
    public void pairingRequestIsLoggedByTheManifestReceiver() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(JACKET);
        Intent pairing = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
        host.app.sendBroadcast(pairing);
        host.idle();
        // The manifest receiver logs under tag sjt with the pairing variant in the message.
        assertTrue(ShadowLog.getLogsForTag("sjt").stream().anyMatch(l -> l.msg.contains("type==" + BluetoothDevice.PAIRING_VARIANT_PIN)));
    }
}
