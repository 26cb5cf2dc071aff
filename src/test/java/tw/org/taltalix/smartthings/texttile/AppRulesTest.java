/*
 * Covers branches the JobsTest flows lean on: the cancel confirmations of the jacket and role
 * dialogs, refusals depending on auto heat or a stopped jacket, the accelerometer SOS threshold,
 * the watch button, poller shutdown, and how TextileApi stores and revokes tokens. Each test
 * launches MainActivity through the Host set up by AppRun, or calls TextileApi directly against
 * the host's backend. Dialogs are found by their text through AppRun.dialog, so each click waits
 * until the expected dialog is showing.
 */
package tw.org.taltalix.smartthings.texttile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.Locale;

import library.wildmud.rocks.bt.BleDevice;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;

/** The rules and branches of the app package that the jobs rest on. */
public class AppRulesTest extends AppRun {

    @Test
    public void cancellingTheSearchGoesBackToTheListOrLeaves() throws Exception {
        activity = host.launch();
        host.jacket.advertise();
        dialog("請選擇智慧衣").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog("取消搜尋將會離開 APP").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog("請選擇智慧衣").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog("取消搜尋將會離開 APP").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheIdentityConfirmsCrewOrGoesBack() throws Exception {
        // Cancelling the role dialog confirms that crew is used; negative goes back, neutral
        // settles on crew.
        chooseJacket();
        dialog("請選擇身份").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog("取消則為隊員身份").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog("請選擇身份").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialog("取消則為隊員身份").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        host.idle();
        assertEquals(BleDevice.DeviceRole.Crew, activity.role);
        // Crew shows the jacket's name, not its address, above the role label.
        assertEquals("APLUS1A2B\n隊員", activity.roleText.getText().toString());
        // Choosing crew sends the name suffix 1A2B to the jacket as its group.
        assertEquals(0x1A2B, host.jacket.group);
    }

    @Test
    public void temperatureIsRefusedWhileAutoHeatIsOn() throws Exception {
        chooseRole(1);
        // Auto heat on must make the seek bar change be refused.
        activity.autoAlarmToggle.setChecked(true);
        int setting = host.jacket.setting;
        activity.tempSeekBar.setProgress(setting + 5);
        // The setting is only applied when tracking stops, so the listener is called by hand after
        // setProgress.
        shadowOf(activity.tempSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(activity.tempSeekBar);
        dialog("設定溫度前，請先停止自動加熱");
        // The refusal leaves the jacket's setting where it was.
        assertEquals(setting, host.jacket.setting);
    }

    @Test
    public void crewGetsNoMessageDialogAndAStoppedJacketIsNotNotified() throws Exception {
        host.jacket.stopped = true;
        chooseRole(1);
        // The refusal below rests on the app having already read the stopped flag.
        waitFor("a stopped reading", () -> activity.connection.status != null && activity.connection.status.stopped);
        Robolectric.setupService(AppPushFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("backend", Collections.emptyMap(), "集合"));
        host.idle();
        // Crew gets no message entry and the stopped jacket gets no notify command.
        assertTrue(activity.messages.isEmpty());
        assertEquals(0, host.jacket.notified);
    }

    @Test
    public void accelerationSwitchesSosOnlyAboveThirtyAfterRounding() throws Exception {
        activity = host.launch();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 30.004 rounds to 30.00, which is not above thirty, so SOS stays off.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30.004f, 0f, 0f}).build());
        assertFalse(activity.lightToggle.isChecked());
        // 30.01 stays above thirty after rounding, whichever axis carries it.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 30.01f}).build());
        assertTrue(activity.lightToggle.isChecked());
        // A locale with a decimal comma
        activity.lightToggle.setChecked(false);
        Locale locale = Locale.getDefault();
        // A decimal comma in the default locale must not change the comparison; the same reading
        // must still trigger.
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 30.01f, 0f}).build());
        } finally {
            // The default locale is restored in finally so later tests format numbers as before.
            Locale.setDefault(locale);
        }
        assertTrue(activity.lightToggle.isChecked());
    }

    @Test
    public void watchButtonFollowsTheAddress() throws Exception {
        activity = host.launch();
        WatchPoller poller = new WatchPoller(activity);
        // A null address disables the button and clears the text.
        new WatchTextUpdater(poller, null).run();
        assertFalse(activity.watchButton.isEnabled());
        assertEquals("", activity.watchText.getText().toString());
        new WatchTextUpdater(poller, "127.0.0.1").run();
        // Clicking with an address opens it as an http URL through WatchClickListener.
        activity.watchButton.performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("http://127.0.0.1", watch.getData().toString());
    }

    @Test
    public void pollersEndWhenInterruptedOrWhenTheActivityIsDestroyed() throws Exception {
        activity = host.launch();
        Thread watch = new Thread(new WatchPoller(activity));
        Thread messages = new Thread(new MessagePoller(activity));
        watch.start();
        messages.start();
        // Both pollers must end soon after an interrupt; two seconds is the limit given to each
        // join.
        watch.interrupt();
        messages.interrupt();
        watch.join(2000);
        messages.join(2000);
        assertFalse(watch.isAlive() || messages.isAlive());
        // Once the activity is destroyed, a new WatchPoller ends on its own without any interrupt.
        host.controller.pause().stop().destroy();
        watch = new Thread(new WatchPoller(activity));
        watch.start();
        watch.join(2000);
        assertFalse(watch.isAlive());
    }

    @Test
    public void registerTokenKeepsTheStoredTokenAndLeavesOutMissingKeys() throws Exception {
        // Null role and device id are left out of the stored JSON, not written as null.
        TextileApi.registerToken(host.app, "first", null, null);
        waitFor("the first token", () -> host.backend.tokens.containsKey("first"));
        JSONObject first = host.backend.tokens.get("first");
        assertFalse(first.has("role") || first.has("device_eui"));
        // A null token reuses the stored one, so role and device id are added under "first".
        TextileApi.registerToken(host.app, null, "crew", JACKET);
        waitFor("the role", () -> host.backend.tokens.get("first").has("role"));
        assertEquals(JACKET, host.backend.tokens.get("first").getString("device_eui"));
        // A new token is registered under its own key.
        TextileApi.registerToken(host.app, "second", null, null);
        waitFor("the second token", () -> host.backend.tokens.containsKey("second"));
    }

    @Test
    public void unregisterDeviceSendsTheOldDeviceEuiAndKeepsTheToken() throws Exception {
        TextileApi.registerDevice(host.app, "token");
        TextileApi.saveBtUuid(host.app, JACKET);
        // Unregistering clears the saved jacket address at once; the revoke is sent in the
        // background.
        TextileApi.unregisterDevice(host.app);
        assertNull(TextileApi.getBtUuid(host.app));
        waitFor("the revoke", () -> !host.backend.revoked.isEmpty());
        // The revoke carries the address saved before unregistering, along with the token.
        assertEquals(JACKET, host.backend.revoked.get(0).getString("device_eui"));
        assertEquals("token", host.backend.revoked.get(0).getString("token"));
        // The device token stays in the MESSAGE preferences after the revoke.
        assertEquals("token", host.app.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).getString("device_token", null));
    }
}
