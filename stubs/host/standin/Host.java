/*
 * The host's part of a run under Robolectric, the app's host: grants the location permissions,
 * turns on BLE and the accelerometer, registers BLEServiceHandler's binder (Robolectric starts no
 * bound service), starts the backend stand-in and points backend_url at it, and launches
 * MainActivity as the launcher would. The jacket and the strap stand-ins are there to advertise.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import library.wildmud.rocks.bt.BLEServiceHandler;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import tw.org.taltalix.smartthings.texttile.MainActivity;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Backend backend;
    public final Jacket jacket = new Jacket("C0:FF:EE:00:1A:2B", "APLUS1A2B");
    public final HeartRateStrap strap = new HeartRateStrap("C0:FF:EE:00:00:0D");
    public final BLEServiceHandler service;
    // The launched activity's lifecycle, as the system drives it
    public ActivityController<MainActivity> controller;

    public Host(boolean grantLocation) throws Exception {
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service = Robolectric.setupService(BLEServiceHandler.class);
        // Unlike a device, where binding starts the service, every bindService call for
        // BLEServiceHandler in this run gets the binder of this one service instance, made before
        // any activity exists.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEServiceHandler.class),
                service.onBind(new Intent(app, BLEServiceHandler.class)));
        backend = new Backend();
        app.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).edit().putString("backend_url", backend.url).commit();
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 s of real time. */
    public void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing()) ? dialog : null;
    }

    /** What the screen shows: the action-bar title, the open dialog and its items, the texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        View bar = activity.getWindow().getDecorView().findViewById(activity.getResources()
                .getIdentifier("abs_tv_title", "id", activity.getPackageName()));
        out.append("title: ").append(((TextView) bar).getText()).append('\n');
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog) {
                ShadowAlertDialog shadow = shadowOf((AlertDialog) d);
                out.append("dialog: ").append(shadow.getTitle() == null ? "" : shadow.getTitle())
                        .append(shadow.getMessage() == null ? "" : shadow.getMessage()).append('\n');
                ListView list = ((AlertDialog) d).getListView();
                Adapter items = (list == null) ? null : list.getAdapter();
                for (int i = 0; items != null && i < items.getCount(); i++) {
                    out.append("  item: ").append(items.getItem(i)).append('\n');
                }
            }
        }
        texts(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is gone or invisible is skipped with its whole subtree, so a visible text
        // inside a hidden layout is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public void close() {
        jacket.close();
        strap.close();
        backend.stop();
    }
}
