/*
 * Drives the main screen: onCreate binds the BLE service, wires each toggle, the seek bar and the
 * revoke button to a listener, starts a background message poller and registers accelerometer
 * monitoring. BLE scanning and Kalman-filtered location updates begin together, either in
 * connectDevice when location permission is already held or in onRequestPermissionsResult once it
 * is granted. The listener classes share state through package-private fields here, chiefly
 * connection, which starts out null and which the toggle listeners check before use.
 * MessageReceiver is registered in onResume and released in onDestroy, along with the sensor
 * listener and the service binding.
 */
package tw.org.taltalix.smartthings.texttile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.villoren.android.kalmanlocationmanager.lib.KalmanLocationManager;

import java.util.ArrayList;
import java.util.List;

import library.wildmud.rocks.bt.BLEServiceHandler;
import library.wildmud.rocks.bt.BleDevice;

public class MainActivity extends AppCompatActivity {

    /**
     * Starts null; connectDevice and onRequestPermissionsResult call it without a check, so they
     * must run only after the service has been bound.
     */
    BLEServiceHandler bleService = null;
    private KalmanLocationManager kalmanLocationManager;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the location-permission answer.
     */
    private int locationPermissionRequest=9487;
    String logTag = MainActivity.class.getSimpleName();
    TextView tempText=null,warmText=null,setTempText=null,heartText=null,roleText=null,watchText,sosInfo;
    ToggleButton lightToggle=null,light2Toggle=null,autoAlarmToggle=null,cameraToggle=null;
    Button watchButton,revokeButton;
    ImageView heartImage;
    SeekBar tempSeekBar=null;
    /**
     * connection is the device the listeners act on; while it is null the toggle listeners return
     * without doing anything.
     */
    BleDevice connection=null,backupConnection=null;
    ProgressDialog progressDialog=null;
    ArrayAdapter<String> deviceAdapter=null;
    ArrayAdapter<String> listAdapter=null;
    /**
     * Created in onCreate, before onResume registers the receiver that appends to it, and filled
     * only when the role is Leader.
     */
    List<String> messages;
    boolean connected=false;

    List<BleDevice> connectionList=new ArrayList<BleDevice>();
    BleDevice.DeviceRole role=null;

    /**
     * Created with the activity, so the same listener object is passed to every
     * requestLocationUpdates call.
     */
    private LocationListener locationListener = new LocationUpdateListener(MainActivity.this);
    boolean messageDialogOpen=false;
    /**
     * Final so that bindService in onCreate and unbindService in onDestroy receive the same
     * object, which unbinding requires.
     */
    private final ServiceConnection serviceConnection = new BleServiceConnection(MainActivity.this);



    private SensorEventListener sensorEventListener;
    /**
     * onResume and onDestroy unregister this exact instance, so it must not be replaced.
     */
    private final BroadcastReceiver messageReceiver = new MessageReceiver();

    /**
     * Registers an AccelerometerListener at normal sensor rate only when the device has an
     * accelerometer; otherwise sensorEventListener stays null.
     */
    private void registerAccelerometer(){
        Sensor accelerometer;
        //real time monitor
        SensorManager sm = (SensorManager)MainActivity.this.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Check if accelerometer exists
        if (accelerometer != null){
            sensorEventListener = new AccelerometerListener(MainActivity.this);
            sm.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        }
    }



    /**
     * Lists whatever deviceAdapter holds; a picked row goes to DeviceSelectListener and the
     * negative button to ExitDialogListener.
     */
    final void showDeviceChooser(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇智慧衣");
        builder.setNegativeButton("取消", new ExitDialogListener(this,builder));
        builder.setAdapter(deviceAdapter,new DeviceSelectListener(MainActivity.this));
        builder.show();
    }



    /**
     * Builds two entries from the connected device's local name and hands the picked one to
     * RoleDialogListener; connection must be non-null here.
     */
    final void showIdentityChooser(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇身份");
        builder.setNegativeButton("取消", new CrewIdentityDialogListener(this,builder));
        ArrayAdapter<String> identityAdapter=new ArrayAdapter<>(this,android.R.layout.select_dialog_singlechoice);


        identityAdapter.add("領隊：" + connection.getLocalName());
        identityAdapter.add("隊員：" + connection.getLocalName());
        builder.setAdapter(identityAdapter, new RoleDialogListener(this));
        builder.show();
    }


    /**
     * Each call starts another WatchPoller thread, which refreshes the watch address every 10
     * seconds until the activity is destroyed.
     */
    final void startWatchPolling(){
        new Thread(new WatchPoller(MainActivity.this)).start();

    }

    private void startRefreshThread(){
        new Thread(new MessagePoller(MainActivity.this)).start();
    }


    /**
     * Adds a BleEventHandler, then starts location updates and a BLE scan if both location
     * permissions are granted, otherwise requests them and lets onRequestPermissionsResult
     * continue. Below Lollipop only the handler is added.
     */
    public void connectDevice(){
        if (!BLEServiceHandler.isBleSupported(MainActivity.this)) {
            Toast.makeText(MainActivity.this, "您的設備不支援藍牙裝置", Toast.LENGTH_SHORT).show();
            return;
        }

        bleService.addListener(new BleEventHandler(MainActivity.this));
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED){
                kalmanLocationManager=new KalmanLocationManager(this);
                // The same call and arguments appear in onRequestPermissionsResult and onResume,
                // so change all three together.
                kalmanLocationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS_AND_NET, 200L, 1000L, 5000L, locationListener, true);
                bleService.startScan();
            }else{
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        locationPermissionRequest);
            }
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);


        // The instance token arrives asynchronously; TokenListener registers it once the task
        // completes.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new TokenListener(this));


        ActionBar actionBar=getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FF3399FF")));
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.abs_layout);
        ((TextView) actionBar.getCustomView().findViewById(R.id.abs_tv_title)).setText("智慧登山衣");

        deviceAdapter=new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        listAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1);
        messages=new ArrayList();
        // Binding is asynchronous, so bleService is still null when onCreate returns and is only
        // usable after the connection callback runs.
        bindService(new Intent(this, BLEServiceHandler.class),
                serviceConnection,
                BIND_AUTO_CREATE);

        // Not cancelable by the user; only code can dismiss it.
        progressDialog=new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("尋找設備中");
        progressDialog.show();

        tempText=findViewById(R.id.tv_temp);
        warmText=findViewById(R.id.tv_warm);
        roleText=findViewById(R.id.tv_role);
        lightToggle=findViewById(R.id.tb_light);
        light2Toggle=findViewById(R.id.tb_light2);
        autoAlarmToggle=findViewById(R.id.tb_auto_alarm);
        heartText=findViewById(R.id.tv_heart);
        tempSeekBar=findViewById(R.id.sb_normal);
        setTempText =findViewById(R.id.tv_set_temp);
        cameraToggle=findViewById(R.id.tb_camera);
        watchText=findViewById(R.id.tv_watch);
        watchButton=findViewById(R.id.btn_watch);
        revokeButton=findViewById(R.id.btn_revoke);
        sosInfo=findViewById(R.id.tv_sos_info);
        heartImage=findViewById(R.id.iv_heart);
        ((ListView)findViewById(R.id.lv_sos)).setAdapter(listAdapter);


        // The revoke button shows only when TextileApi.getBtUuid returns a value.
        if (TextileApi.getBtUuid(MainActivity.this)!=null){
            revokeButton.setVisibility(View.VISIBLE);
        }



        // Each listener reads the activity's connection when its event fires, not when it is
        // attached.
        cameraToggle.setOnCheckedChangeListener(new CameraToggleListener(MainActivity.this));



        autoAlarmToggle.setOnCheckedChangeListener(new HeatToggleListener(MainActivity.this));

        light2Toggle.setOnCheckedChangeListener(new LightToggleListener(MainActivity.this));

        lightToggle.setOnCheckedChangeListener(new LightSwitchListener(MainActivity.this));

        tempSeekBar.setOnSeekBarChangeListener(new TempSeekBarListener(MainActivity.this));


        revokeButton.setOnClickListener(new ResetClickListener(MainActivity.this));


        startRefreshThread();
        registerAccelerometer();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    /**
     * Returns true for every item, including ids the switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_disconnect:
                if (connection!=null){
                    // Disconnect resets the current device; with no device it does nothing.
                    connection.resetDevice();
                }
                break;
            case R.id.action_navigate:
                // Navigate asks for a destination and passes the EditText itself to
                // MapSearchListener, so its text is read only when the positive button is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("請輸入目的地");
                final EditText input = new EditText(this);
                builder.setView(input);

                builder.setPositiveButton("確認", new MapSearchListener(MainActivity.this,input));

                builder.setNegativeButton("取消", new CancelListener(MainActivity.this));
                builder.show();
                break;

        }

        return true;
    }


    /**
     * Continues connectDevice after the permission prompt. On denial it asks again for coarse
     * location alone when the system wants a rationale shown, otherwise it shows a centered dialog
     * whose button goes to PermissionSettingsListener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only index 0 is checked, which is coarse location in connectDevice's request; for
        // example, {GRANTED, DENIED} still starts updates and scanning.
        if (requestCode==locationPermissionRequest && grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            kalmanLocationManager=new KalmanLocationManager(this);
            kalmanLocationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS_AND_NET, 200L, 1000L, 5000L, locationListener, true);
            bleService.startScan();
        }else{
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)){
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        locationPermissionRequest);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("請至設定啟用 APP 藍牙權限");
                builder.setNeutralButton("確認", new PermissionSettingsListener(this));
                // The window is sized to wrap its content and centered after show has created the
                // dialog.
                AlertDialog dialog=builder.show();
                Window window = dialog.getWindow();
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
                dialog.show();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Only broadcasts carrying exactly this action string reach MessageReceiver.
            IntentFilter filter = new IntentFilter("tw.org.taltalix.smartthings.texttile");
            // Drop a possibly still registered receiver before registering it again
            try {
                // Unregistering first keeps repeated resumes from registering the same receiver
                // twice; the exception thrown when it is not registered is ignored.
                unregisterReceiver(messageReceiver);
            } catch (Exception e) {}
            // Android 13 added the exported flag for runtime receivers; RECEIVER_NOT_EXPORTED
            // keeps other apps' broadcasts from being delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(messageReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null until location permission was granted, so no updates are requested before
        // that.
        if (kalmanLocationManager!=null) {
            kalmanLocationManager.requestLocationUpdates(KalmanLocationManager.UseProvider.GPS_AND_NET, 200L, 1000L, 5000L, locationListener, true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {}
        ((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(sensorEventListener);
        unbindService(serviceConnection);
    }



    // Collects incoming message broadcasts and notifies the connected device
    public class MessageReceiver extends BroadcastReceiver {
        /**
         * Only a Leader keeps the BODY extra in messages, while any role with a connection that is
         * not stopped triggers notifyDevice; exceptions are printed and swallowed so a bad
         * broadcast does not escape onReceive.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (role==BleDevice.DeviceRole.Leader){
                    messages.add(intent.getStringExtra("BODY"));
                }
                if (connection!=null && !connection.status.stopped){
                    connection.notifyDevice();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
