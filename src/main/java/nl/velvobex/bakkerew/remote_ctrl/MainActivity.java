/*
 * Runs an Android remote for a sky-pointing device reached over a Bluetooth RFCOMM link. It
 * converts the device's reported azimuth and elevation into right ascension and declination and
 * sends that position to a local TCP client. onCreate starts a display thread that every 100 ms
 * posts a UI runnable; the runnable draws the status, alignment or settings layout chosen by the
 * statusdisp, statusalign and settingsopen flags, and restarts the connection, device-reader and
 * TCP-server threads whenever their flags show them stopped. The reader thread matches each reply
 * against the command it last wrote and writes a new command on every pass, while buttons hand it
 * extra commands through send_buff and send_len. Angles are carried in arcseconds, with a full
 * turn of 1296000. Without a link, the reader runs a demo driven by the rotation-vector sensor,
 * and a GPS fix supplies the latitude and longitude used by the sidereal and coordinate
 * conversions.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity state lives in plain fields that the UI thread and the background threads started below
 * both read and write; connecting is the only field that uses an atomic type.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Name of the private preferences file that holds the port, device name, master app and align
     * flag; onCreate reads it once and the settingsclose branch of the display runnable writes it.
     */
    public static final String PREF_FILE_NAME = "PushTo.ini";
    public static String SERVERIP = "203.0.113.10";
    /**
     * Used both as the value shown in the settings view and as the local port the star-map thread
     * listens on.
     */
    public static int SERVERPORT = 10001;
    public static int SERVERPROTO = 0;
    /**
     * Name of the bonded Bluetooth device to connect to; an empty value makes onCreate open the
     * settings view first.
     */
    public static String SERVERDEV = "";
    /**
     * Package name of the app launched by exe_app once alignment finishes.
     */
    public static String MASTERAPP = "";
    public static int PREVPROTO = 0;
    public static String category = "", object = "";
    public static boolean filled = false, devfilled = false;
    public static List<String> package_list = new ArrayList<>();
    protected Context context;
    LinearLayout ms_la;
    TextView ms_tv;
    LinearLayout.LayoutParams params;
    PopupWindow msg_loc;
    private OutputStream cmd;
    private InputStream data;
    private Socket conn;
    private BluetoothSocket BTSocket;
    private double RA, DE, ST, diffRA, diffST;
    public String Device_name;
    private double oldRA, oldST;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord on every connection try.
     */
    public String UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public String[] planets = {"sun", "mercury", "venus", "mars", "jupiter", "saturn", "neptune", "uranus"};
    /**
     * Eight slots, one per entry of planets, searched by name in getobject.
     */
    public planet_data[] planetlist = new planet_data[8];
    private double prevRA = 0;
    private double prevDE = 0;
    private double prevST = 0;
    private double prevstate = 0;
    /**
     * Battery text written by the reader thread from a PV reply, or set to a fixed value in demo
     * mode, and drawn on every status tick.
     */
    private String Vbat;
    private long timestamp = 0;
    /**
     * Device state code drawn as text by the display runnable: 0 after a connect, 3 after an RA
     * reply, 7 after an Az/El reply, 10 while connecting or in demo mode.
     */
    private int state = 0, msg = 0, param = 0;
    /**
     * The display loop calls start_connection on every status tick while unconnected;
     * compareAndSet lets only one connection thread run its attempt loop at a time.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * connection is set only by the connection thread after connect and stream setup succeed, and
     * cleared by close_connection; the reader's socket loop runs while it is true.
     */
    private boolean connection = false, reconnectable = false, settingsopen = false, settingsclose = false;
    private boolean movedisp = false, objectdisp = false, devicedisp = false, statusdisp = true, statusalign = false, sunmsg = false, hormsg = false, locmsg = false;
    private int locparam = 0, sunparam = 0, speed = 3;
    private boolean disp_loop = true;
    private boolean up = false, down = false, left = false, right = false;
    private int bgcol = 0xffac000b;
    private int butbg = 0xff99000b;
    private boolean nightview = false;
    private BluetoothAdapter mBluetoothAdapter;
    private int devnum = 0, appnum = 0;
    private int SelectProto = 0;
    private boolean stell_ini = false, paused = false;
    private SensorManager mSensorManager;
    private Sensor mSensor, gSensor;
    /**
     * init_rot tracks alignment progress: 0 until the first Az/El reply, then raised by reader
     * replies, by the menu, by the align view and by do_main; init_state is also set from an :Iga#
     * reply.
     */
    private int init_state = 0, init_rot = 0;
    /**
     * Offsets in arcseconds recorded by onBAlign.
     */
    private double RA_offset = 0, DE_offset = 0, RA_demo_off = 0, DE_demo_off = 0;
    /**
     * position is written by the sensor listener; the demo loop reads its first two entries as
     * azimuth and altitude fractions.
     */
    private float position[] = new float[3], gfac[] = new float[3], movespeed[] = new float[3];
    private SensorEventListener Sensorlistener;
    protected LocationManager locationManager;
    protected LocationListener locationListener;
    private location_data cur_loc = new location_data();
    private boolean cords_ok = false;
    boolean demo = true;
    private int curbgbut, curbgcol, defbut, defbg;
    private boolean savedscheme;
    private Drawable def_gb;
    int disp_rotation = 0;
    /**
     * interface_up and map_interface are true while a reader or star-map thread is alive, and the
     * display loop starts a new thread when one is false; align_set asks the reader to take its
     * next Az/El reading as the reference.
     */
    boolean interface_up = false, map_interface = false, align_set = false;
    /**
     * Offsets in arcseconds added to every Az/El reading; set when align_set is handled.
     */
    double Az_offset = 0, Alt_offset = 0;
    boolean align_enable = true;
    boolean msg_shown = false;
    /**
     * Handoff from the button handlers to the reader: a handler fills send_buff and sets send_len,
     * and the reader sends that many bytes once and resets send_len to 0.
     */
    int send_len = 0;
    byte[] send_buff = new byte[80];
    /**
     * Value entered in the settings offset field, formatted into the speed-change commands.
     */
    float offset_val = 1.0f;
    private GoogleApiClient client;
    double[] mercury = new double[]{0.38709893, 0.20563069, 7.00487, 252.25084, 77.45645, 48.33167,
            0.00000066, 0.00002527, -23.51, 538101628.29, 573.57, -446.30};
    double[] venus = new double[]{0.72333199, 0.00677323, 3.39471, 181.97973, 131.53298, 76.68069,
            0.00000092, -0.00004938, -2.86, 210664136.06, -108.80, -996.89};
    double[] earth = new double[]{1.00000011, 0.01671022, 0.00005, 100.46435, 102.94719, -11.26064,
            -0.00000005, -0.00003804, -46.94, 129597740.63, 1198.28, -18228.25};
    double[] mars = new double[]{1.52366231, 0.09341233, 1.85061, 355.45332, 336.04084, 49.57854,
            -0.00007221, 0.00011902, -25.47, 68905103.78, 1560.78, -1020.19};
    double[] jupiter = new double[]{5.20336301, 0.04839266, 1.30530, 34.40438, 14.75385, 100.55615,
            0.00060737, -0.00012880, -4.15, 10925078.35, 839.93, 1217.17};
    double[] saturn = new double[]{9.53707032, 0.05415060, 2.48446, 49.94432, 92.43194, 113.71504,
            -0.00301530, -0.00036762, 6.11, 4401052.95, -1948.89, -1591.05};
    double[] uranus = new double[]{19.19126393, 0.04716771, 0.76986, 313.23218, 170.96424, 74.22988,
            0.00152025, -0.00019150, -2.09, 1542547.79, 1312.56, -1681.40};
    double[] neptune = new double[]{30.06896348, 0.00858587, 1.76917, 304.88003, 44.97135, 131.72169,
            -0.00125196, 0.00002510, -3.64, 786449.21, -844.43, -151.25};
    private boolean location_started = false, location_asked = false, bt_asked = false;
    /**
     * Kept in a field so the display thread can close the listening socket when its loop ends.
     */
    private ServerSocket serv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        // One-element arrays let the anonymous runnable below update these values, because
        // captured locals must be effectively final.
        double[] RA_diff = new double[]{0.0};
        double[] local_sed = new double[]{0.0};
        double[] last_local = new double[]{0.0};
        // curtime is refreshed on every tick and warntime when a horizon message appears;
        // comparing them clears the message after a delay.
        Time curtime = new Time();
        Time warntime = new Time();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Both sensors feed the same listener, which acts only on rotation-vector events.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        movespeed[0] = 0;
        movespeed[1] = 0;
        movespeed[2] = 0;
        Sensorlistener = new MySensorlistener();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // SERVERIP is given a fixed value here; the stored remotehost entry is not read back.
        SERVERIP = "127.0.0.1";
        SERVERPORT = settings.getInt("remoteport", 10001);
        SERVERDEV = settings.getString("remotedev", "");
        MASTERAPP = settings.getString("masterapp", "");
        align_enable = settings.getBoolean("alignenable", true);
        getWindow().getDecorView().getRootView();

        settingsopen = false;
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        // This local listener is captured by the display runnable, which both registers it and
        // later removes it.
        LocationListener locationListener = new MyLocationListener();
        cords_ok = false;
        locman_enabled = true;
        msg_loc = new PopupWindow(MainActivity.this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ms_tv = new TextView(MainActivity.this);
        ms_la = new LinearLayout(MainActivity.this);
        ms_la.setOrientation(LinearLayout.VERTICAL);
        mSensorManager.registerListener(Sensorlistener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(Sensorlistener, gSensor, SensorManager.SENSOR_DELAY_NORMAL);
        cords_ok = false;
        locman_enabled = true;

        // The first attempt runs on its own thread; the display loop retries on every status tick
        // while connection stays false.
        start_connection();
        paused = false;
        if ("".equals(SERVERDEV))
            do_settings();


        // Loops until onDestroy clears disp_loop; each pass posts one UI runnable and then sleeps
        // 100 ms, so the screen is refreshed about ten times a second.
        Thread Display_Thread = new Thread() {
            @Override
            public void run() {
                while (disp_loop) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String RA_string, DE_string, ST_string;
                            // Views are looked up on every tick because setContentView swaps whole
                            // layouts; a view missing from the current layout comes back null.
                            SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
                            TextView RA_text = findViewById(R.id.textView3);
                            TextView DE_text = findViewById(R.id.textView4);
                            TextView ST_text = findViewById(R.id.textView7);
                            TextView state_text = findViewById(R.id.textView8);
                            TextView msg_text = findViewById(R.id.textView9);
                            EditText host = findViewById(R.id.editText3);
                            EditText port = findViewById(R.id.editText4);
                            Button b_col = findViewById(R.id.button11);
                            Button button = findViewById(R.id.button);
                            Spinner Devices = findViewById(R.id.spinner2);
                            Spinner Apps = findViewById(R.id.spinner3);
                            CheckBox BT_check = findViewById(R.id.checkBox);
                            CheckBox mv_clw = findViewById(R.id.checkBox2);
                            CheckBox mv_up = findViewById(R.id.checkBox3);
                            CheckBox mv_align = findViewById(R.id.checkBox4);
                            Button b_align = findViewById(R.id.button2);
                            CheckBox align_en = findViewById(R.id.checkBox5);
                            EditText Offset = findViewById(R.id.editTextTextPersonName);
                            TextView bat = findViewById(R.id.textView10);

                            curtime.setToNow();

                            // Opens the align view once the first Az/El reading has moved init_rot
                            // past 0; setting init_state to 1 stops a repeat unless an :Iga# reply
                            // sets it back to 0.
                            if ((init_state == 0) && (init_rot >= 1)) {
                                do_allign();
                                init_state = 1;
                            }

                            if (locman_enabled) {
                                // Permission is requested once and its result is not awaited; the
                                // check below runs on every tick until the permission is granted,
                                // and GPS updates are then requested once.
                                if (!location_asked) {
                                    location_asked = true;
                                    ActivityCompat.requestPermissions(MainActivity.this, new
                                                    String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            1);
                                }

                                if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    if (!location_started) {
                                        // Asks for GPS updates no more often than every 100 ms and
                                        // only after a movement of 1000 m.
                                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                100,
                                                1000,
                                                locationListener);
                                        location_started = true;
                                    }
                                }
                                if (!msg_shown & statusdisp) {
                                    msg_shown = true;
                                }
                            }

                            // After the first fix that reports an accuracy, GPS updates stop and
                            // the main layout is reloaded, once the status view shows.
                            if ((cords_ok) && (locman_enabled) && (statusdisp)) {
                                // After updates are removed, locman_enabled stays false, so the
                                // permission and request steps above are not repeated.
                                locationManager.removeUpdates(locationListener);
                                locman_enabled = false;
                                setContentView(R.layout.activity_main);

                            }


                            // timestamp counts 0 to 11 and the test passes only when it was 11, so
                            // this block runs once every 12 ticks, about every 1.2 s.
                            if (timestamp++ > 10) {
                                timestamp = 0;
                                // diffRA and diffST are the changes, in arcseconds, of the
                                // reported RA and of local sidereal time over that interval; the
                                // RA background color below compares them.
                                diffRA = RA - oldRA;
                                oldRA = RA;
                                ST = get_local_sidereal();
                                diffST = ST - oldST;
                                oldST = ST;
                            }

                            if (statusdisp) {
                                // A status layout that was just loaded shows nothing yet.
                                if (ST_text.length() == 0) prevRA = prevDE = prevstate = Double.NaN;
                                RA_diff[0] = RA - prevRA;

                                // A fresh layout sets the previous values to NaN, and NaN never
                                // equals a number, so this check and the DE and state checks below
                                // all redraw on the first tick. For example, with diffRA 16 and
                                // diffST 15, the difference of 1 is above 0.2 and the first color
                                // is chosen; within ±0.2 the last color is chosen.
                                if (prevRA != RA) {
                                    prevRA = RA;
                                    RA_string = real_to_hour(RA);
                                    RA_text.setText(RA_string);
                                    if (diffRA - diffST > 0.2) {
                                        RA_text.setBackgroundColor(0xffff8080);
                                    } else {
                                        if (diffRA - diffST < -0.2) {
                                            RA_text.setBackgroundColor(0xffffff80);
                                        } else {
                                            RA_text.setBackgroundColor(0xff80ff80);
                                        }
                                    }
                                }
                                if (prevDE != DE) {
                                    prevDE = DE;
                                    DE_string = real_to_deg(DE);
                                    DE_text.setText(DE_string);
                                }

                                // Sidereal time changes continuously, so it is redrawn on every
                                // tick without a change check.
                                ST_string = real_to_hour(get_local_sidereal());
                                ST_text.setText(ST_string);
                                bat.setText(Vbat);

                                local_sed[0] = get_local_sidereal() - last_local[0];
                                last_local[0] = local_sed[0];

                                // state is an int compared against a double copy; any change of
                                // code rewrites the label, and codes missing from the switch leave
                                // the old text.
                                if (prevstate != state) {
                                    prevstate = state;
                                    switch (state) {
                                        case 0:
                                            state_text.setText("Free");
                                            break;
                                        case 1:
                                            state_text.setText("FreeLock");
                                            break;
                                        case 2:
                                            state_text.setText("Stop");
                                            break;
                                        case 3:
                                            state_text.setText("Track");
                                            break;
                                        case 4:
                                            state_text.setText("Point");
                                            break;
                                        case 5:
                                            state_text.setText("Move");
                                            break;
                                        case 6:
                                            state_text.setText("NoPower");
                                            break;
                                        case 7:
                                            state_text.setText("Receiving");
                                            break;
                                        case 10:
                                            state_text.setText("DEMO");
                                            break;
                                        default:
                                            break;
                                    }

                                }

                                if (sunmsg) {
                                    if (sunparam == 1) {
                                        msg_text.setText("Sun in viewer");
                                    } else
                                        msg_text.setText("");
                                    sunmsg = false;

                                }

                                // Sets warntime so the check at the end of the status block clears
                                // this text about three seconds later.
                                if (hormsg) {
                                    msg_text.setText("Below horizon");
                                    warntime.setToNow();
                                    hormsg = false;
                                }

                                if (locmsg) {
                                    if (locparam == 1) {
                                        RA_text.setBackgroundColor(0xff00ff00);
                                        DE_text.setBackgroundColor(0xff00ff00);
                                    } else {
                                        RA_text.setBackgroundColor(curbgcol);
                                        DE_text.setBackgroundColor(curbgcol);
                                    }
                                    locmsg = false;
                                }
                                // The checkbox mirrors the link flag on every tick.
                                BT_check.setChecked(connection);

                                // Restarted only while the status view shows, so no reconnect
                                // attempts run while the settings or align view is open.
                                if (!connection)
                                    start_connection();

                                // interface_up and map_interface are cleared by their threads as
                                // they exit, which lets these calls start replacements on the next
                                // status tick.
                                if (!interface_up)
                                    run_interface();
                                if (!map_interface)
                                    run_starmap();

                                // normalize(false) returns milliseconds, so the message line is
                                // cleared once 3000 ms have passed since warntime was last set.
                                if (curtime.normalize(false) > warntime.normalize(false) + 3000) {
                                    msg_text.setText("");
                                }
                            }

                            if (statusalign) {
                                // Each checkbox is ticked once init_rot passes its step, so they
                                // fill in order as the reader and the menu advance alignment.
                                if (mv_clw != null)
                                    mv_clw.setChecked(init_rot > 2);
                                if (mv_up != null)
                                    mv_up.setChecked(init_rot > 3);
                                // With alignment disabled, init_rot jumps straight to 5 and the
                                // block below leaves this view at once.
                                if (!align_enable) init_rot = 5;
                                if (mv_align != null)
                                    mv_align.setChecked(init_rot > 4);
                                if (init_rot >= 3) {
                                    if (b_align != null)
                                        b_align.setVisibility(View.VISIBLE);
                                }
                                // do_main raises init_rot to 6 and clears statusalign, so this
                                // block runs only once per visit; it then launches the master app.
                                if (init_rot == 5) {
                                    do_main();
                                    exe_app(findViewById(android.R.id.content));
                                }
                            }

                            // Copies the current values into the settings fields once, then clears
                            // the flag so the user's edits are not overwritten on later ticks.
                            if (settingsopen) {

                                Devices.setEnabled(true);
                                devicedisp = true;
                                Offset.setText(String.format(Locale.ROOT, "%3.1f", offset_val));
                                host.setText(SERVERIP);
                                port.setText(String.valueOf(SERVERPORT));
                                align_en.setChecked(align_enable);
                                if (curbgcol != defbg) {
                                    b_col.setText("Day View");
                                    nightview = true;
                                }

                                settingsopen = false;
                            }

                            if (settingsclose) {

                                settingsclose = false;
                                // Persists the values read by the Home handler and then restarts
                                // the Bluetooth link so a changed device name takes effect.
                                settings.edit().putString("remotehost", SERVERIP).apply();
                                settings.edit().putInt("remoteport", SERVERPORT).apply();
                                settings.edit().putString("remotedev", SERVERDEV).apply();
                                settings.edit().putString("masterapp", MASTERAPP).apply();
                                settings.edit().putBoolean("alignenable", align_enable).apply();
                                close_connection();
                                start_connection();
                            }

                            // The lists wait for Bluetooth, and are filled only while the
                            // settings view shows.
                            if ((devicedisp) && (!devfilled) && (Devices != null)) {
                                //Devices
                                // Asks once for each opening of the settings.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    // The return skips the rest of this tick; the lists are built
                                    // on a later tick once Bluetooth reports enabled.
                                    if (!bt_asked) {
                                        bt_asked = true;
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, 1);
                                    }
                                    return;
                                }

                                // devnum becomes the index, in the set's iteration order, of the
                                // bonded device whose name equals SERVERDEV, and keeps its
                                // previous value when none matches.
                                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                                String devname;
                                List<String> mDeviceList = new ArrayList<>();
                                if (pairedDevices.size() > 0) {
                                    int n = 0;
                                    for (BluetoothDevice device : pairedDevices) {
                                        devname = device.getName();
                                        mDeviceList.add(devname);
                                        if (devname.equals(SERVERDEV)) {
                                            devnum = n;
                                        }
                                        n++;
                                    }
                                }
                                ArrayAdapter<String> DevAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, mDeviceList);
                                DevAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                Devices.setAdapter(DevAdapter);
                                Devices.setOnItemSelectedListener(new device_spinner());
                                // devfilled is set before the lists are finished so later ticks do
                                // not rebuild them; do_settings clears it again.
                                devfilled = true;
                                Devices.setSelection(devnum);

                                PackageManager pm = getPackageManager();
                                List<String> mAppList = new ArrayList<>();
                                // Installed apps are sorted by display name, and package_list is
                                // filled in the same order as the labels, so a spinner index also
                                // selects the matching package name.
                                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                                Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));

                                package_list.clear();
                                for (ApplicationInfo app : packages) {
                                    String s = app.loadLabel(pm).toString();
                                    mAppList.add(s);
                                    package_list.add(app.packageName);
                                }

                                ArrayAdapter<String> AppAdapter = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_spinner_item, mAppList);
                                AppAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                Apps.setAdapter(AppAdapter);
                                Apps.setOnItemSelectedListener(new app_spinner());
                                // indexOf returns -1 when MASTERAPP is not in the list.
                                appnum = package_list.indexOf(MASTERAPP);
                                Apps.setSelection(appnum);
                            }
                        }
                    });

                    try {
                        this.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } // end of while

                // Runs once after onDestroy ends the loop: stops sensor and GPS updates, marks the
                // activity paused and closes the Bluetooth and listening sockets.
                mSensorManager.unregisterListener(Sensorlistener);
                locationManager.removeUpdates(locationListener);
                paused = true;
                close_connection();
                try {
                    if (serv != null)
                        serv.close();
                } catch (IOException e) {
                }

            }
        };
        Display_Thread.start();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Builds an app-indexing view action with a fixed name and address, marked as completed.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("FreeTrack")
                .setUrl(Uri.parse("https://app.example"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disp_loop = false;
        close_connection();
    }

    private int getbgcolor(ColorDrawable def_gb) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        int bg_col = bitmap.getPixel(0, 0);
        bitmap.recycle();
        return bg_col;
    }

    private double get_local_sidereal() {
        // Returns local sidereal time in arcseconds within a full turn of 1296000, built from the
        // day count since the Unix epoch less this offset.
        double epoch_off = 10957.5;
        double epoch = ((double) System.currentTimeMillis()) / 86400000;
        // Adds longitude as a fraction of a day; for example, 90 degrees east adds 0.25 day.
        epoch = epoch - epoch_off + cur_loc.Longitude / 360.0;

        double sidereal_h = epoch * 24.06570982441908 + 18.697374558;


        // Hours times 540000 is ten times the arcseconds, and the modulo of 12960000 is ten full
        // turns, so dividing by 10 leaves arcseconds with tenth precision. For example, 1.0 h
        // gives 540000, then 54000 arcsec, which is 15 degrees.
        return (sidereal_h * (15.0 * 60.0 * 600.0) % 12960000) / 10.0;
    }

    /**
     * Walks planetlist comparing names without regard to case and stops at a match or after index
     * 7; without a match it returns the last entry.
     */
    private planet_data getobject(String object) {

        boolean stop = false;
        int n = 0;

        while (!stop) {
            if (planetlist[n].name.equalsIgnoreCase(object)) {
                stop = true;
            }
            if (n >= 7) {
                stop = true;
            }
            n++;
        }
        // The loop increments n once past the stopping index, so this step points back at the
        // entry that ended the search.
        n--;
        return planetlist[n];
    }

    /**
     * Copies each character as one byte and writes a zero after the last, so the buffer must hold
     * at least str.length() + 1 bytes; for ":Rv#" it writes four bytes and a zero at index 4. It
     * returns the same array it was given.
     */
    private byte[] fill_buffer(byte[] buffer, String str) {
        int n;
        for (n = 0; n < str.length(); n++)
            buffer[n] = (byte) str.charAt(n);
        buffer[n] = 0;
        return buffer;
    }

    /**
     * Reads size bytes from pos as a decimal number, skipping spaces and treating every other byte
     * as an ASCII digit; for example, the bytes " 42" give 42.
     */
    private int getval(byte[] buffer, int pos, int size) {
        int n, val = 0;

        for (n = pos; n < pos + size; n++) {
            if (buffer[n] != ' ') {
                val *= 10;
                val += buffer[n] - 0x30;
            }
        }
        return val;
    }

    protected void start_connection() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Set<BluetoothDevice> pairedDevices;
                // Skips the attempt when already connected, or when another connection thread
                // holds the connecting flag.
                if ((connection == false) && connecting.compareAndSet(false, true)) {
                    demo = true;
                    // While an attempt runs, the reader shows demo data and the state label shows
                    // DEMO.
                    state = 10;
                    pairedDevices = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (device.getName().equals(SERVERDEV)) {
                            int lpcnt = 0;
                            // Up to three tries for each bonded device whose name equals
                            // SERVERDEV; a failed try closes and drops its socket, and the next
                            // try creates a new one.
                            while ((connection == false) && (lpcnt < 3)) {
                                try {
                                    BTSocket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString(UUID));
                                    lpcnt++;
                                    sleep(100);
                                    // connect blocks until it succeeds or throws; the streams are
                                    // fetched before connection is set, so the reader never sees
                                    // the flag true while the streams are unset.
                                    BTSocket.connect();
                                    data = BTSocket.getInputStream();
                                    cmd = BTSocket.getOutputStream();
                                    connection = true;
                                    reconnectable = true;
                                    demo = false;
                                    state = 0;

                                } catch (IOException e) {
                                    try {
                                        if (BTSocket != null)
                                            BTSocket.close();
                                        BTSocket = null;
                                        demo = true;
                                    } catch (IOException e1) {
                                    }
                                } catch (InterruptedException e2) {
                                }
                            }

                        }
                    }
                    // Released even when no device matched, so the next status tick can try again.
                    connecting.set(false);
                }
            }
        };

        thread.start();
    }


    /**
     * Sets interface_up before starting the thread, so the display loop does not start a second
     * reader while this one is running.
     */
    protected void run_interface() {

        interface_up = true;

        Thread Server_Thread = new Thread() {

            @Override
            public void run() {
                double Az, Alt, Az_p, Alt_p, azmv, altmv;
                double init_az = 0, init_alt = 0;
                int j, count = 0;
                byte[] buffer = new byte[128];
                byte[] wrstr = new byte[128];
                int init_request_count = 0;
                azmv = 0;
                altmv = 0;
                Az_p = 0;
                Alt_p = 0;
                boolean swap_acc = false;
                int len, cmd_state = 0;

                Az = 0;
                Alt = 0;

                Vbat = "0.00V";

                // wrstr always holds the last command written, and the reply parser below matches
                // each reply against it.
                wrstr = fill_buffer(wrstr, "DRQ");
                len = 3;

                while (connection) {
                    try {
                        // available() keeps read from blocking when no reply has arrived, so the
                        // loop can still send a command on every pass.
                        j = data.available();
                        if (j > 0) {
                            boolean End_OK = false;
                            j = 0;
                            // Checks connection again so a socket closed by close_connection since
                            // available() is not read.
                            if (connection)
                                j = data.read(buffer);
                            if ((j > 0) && (buffer[0] == 'R') && (buffer[1] == 'A')) {
                                RA = getval(buffer, 2, 10);
                                // The reply carries a 24-bit count of a full turn; for example,
                                // 8388608 becomes 648000 arcsec, which is 180 degrees.
                                RA = 360.0 * 60.0 * 60.0 * RA / 16777216.0;
                                state = 3;
                            }
                            // Only replies whose last received byte is '#' are matched against
                            // commands that start with ':'.
                            if ((j > 0) && (buffer[j - 1] == '#'))
                                End_OK = true;

                            if ((wrstr[0] == ':') && (End_OK)) {
                                //Voltage
                                if ((wrstr[1] == 'C') && (wrstr[2] == 'P') && (wrstr[3] == 'V') && (buffer[0] == 'P') && (buffer[1] == 'V')) {
                                    // Takes the five characters after "PV" as the battery text and
                                    // appends a NUL character.
                                    Vbat = "";
                                    for (int c = 2; c < 7; c++)
                                        Vbat += String.valueOf((char) (buffer[c]));
                                    Vbat += String.valueOf('\0');
                                }
                                // Get azimuth

                                if (wrstr[1] == 'G') {
                                    switch (wrstr[2]) {
                                        case 'Z':
                                            // Degrees come from bytes 0 to 2 and minutes from
                                            // bytes 4 and 5; seconds at bytes 7 and 8 are added
                                            // only when byte 6 is an apostrophe. For example,
                                            // "350", "10", "'", "05" gives 350*3600 + 600 + 5 =
                                            // 1260605 arcsec.
                                            Az = getval(buffer, 0, 3) * 60 * 60;
                                            Az += getval(buffer, 4, 2) * 60;
                                            if (buffer[6] == '\'') {
                                                Az += getval(buffer, 7, 2);
                                            }
                                            break;
                                        case 'A':

                                            break;
                                    }

                                    switch (wrstr[2]) {
                                        case 'Z':

                                            break;
                                        case 'A':
                                            break;
                                    }
                                }

                                if (wrstr[1] == 'I') {
                                    switch (wrstr[2]) {
                                        case 'g':     // Init general state
                                            switch (wrstr[3]) {
                                                case 'a':
                                                    // The first reply byte becomes init_state; a '1' at
                                                    // byte 2 jumps alignment to step 4 and records the
                                                    // current position, otherwise alignment moves to the
                                                    // next step.
                                                    init_state = Integer.parseInt("" + (char) buffer[0]);
                                                    if (buffer[2] == '1') {
                                                        init_rot = 4;
                                                        init_az = Az;
                                                        init_alt = Alt;
                                                    } else
                                                        init_rot++;
                                                    break;
                                            }
                                            break;
                                        case 's':
                                            switch (wrstr[3]) {
                                                case 'h':  // Init_rotate
                                                case 'v':
                                                    // A bare '#' reply to either rotation command
                                                    // advances alignment one step.
                                                    if (buffer[0] == '#')
                                                        init_rot++;
                                                    break;
                                                case 's':
                                                    switch (buffer[0]) {
                                                        case '#':
                                                            // The first '#' reply to :Iss# swaps the accumulated
                                                            // azimuth and altitude movement; swap_acc stops a
                                                            // second swap and stops :Iss# from being sent again.
                                                            if (!swap_acc) {
                                                                swap_acc = true;
                                                                double tmpmv = azmv;
                                                                azmv = altmv;
                                                                altmv = tmpmv;
                                                            }
                                                            break;
                                                    }
                                                    break;
                                            }
                                            break;
                                    }
                                }
                            }
                            j = 0;
                        }


                        // buffer keeps its last contents between reads, so this block runs on
                        // every pass for as long as the latest reply was an Az/El line: "Az", ten
                        // digits at bytes 2 to 11, a comma, "El", then ten digits from byte 15.
                        if ((buffer[0] == 'A') && (buffer[1] == 'z') && (buffer[12] == ',') && (buffer[13] == 'E') && (buffer[14] == 'l')) {
                            Az = getval(buffer, 2, 10);
                            // Same 24-bit scaling as RA; for example, a count of 4194304 gives
                            // 324000 arcsec, which is 90 degrees.
                            Az = Az / Math.pow(2, 24) * 1296000.0;
                            Alt = getval(buffer, 15, 10);
                            Alt = Alt / Math.pow(2, 24) * 1296000.0;
                            state = 7;
                            // Altitudes above 180 degrees are read as negative; for example, 359
                            // degrees becomes -1 degree.
                            if (Alt > 90 * 60 * 60 * 2) Alt -= 360 * 60 * 60;
                            // The first reading sets the start point and moves alignment to step
                            // 1, so the movement sums below start from zero.
                            if (init_rot == 0) {
                                init_alt = Alt;
                                init_az = Az;
                                Az_p = Az;
                                Alt_p = Alt;
                                init_rot++;
                            }
                            // azmv and altmv sum the movement since the start point; alignment
                            // steps 2 and 3 compare them with 10000 arcsec, about 2.8 degrees.
                            azmv += Az - Az_p;
                            altmv += Alt - Alt_p;
                            Az_p = Az;
                            Alt_p = Alt;
                            if (align_set) {
                                // Makes the current reading count as azimuth 180 degrees and
                                // altitude 0; for example, a reading of 100 and 10 degrees gives
                                // offsets of 80 and -10 degrees.
                                Az_offset = 180 * 60 * 60 - Az;
                                Alt_offset = 0 - Alt;
                                align_set = false;
                            }
                            // After the offset, azimuth is folded into 0 to 360 degrees and
                            // altitude into -180 to 180 degrees, all in arcseconds.
                            Az += Az_offset;
                            while (Az > 360 * 60 * 60)
                                Az -= 360 * 60 * 60;
                            while (Az < 0)
                                Az += 360 * 60 * 60;
                            Alt += Alt_offset;
                            while (Alt > 180 * 60 * 60)
                                Alt -= 360 * 60 * 60;
                            while (Alt < -180 * 60 * 60)
                                Alt += 360 * 60 * 60;

// Convert Az/Alt to RA/Dec
                            double[] result = AztoRA(Az, Alt, cur_loc.Latitude * 60 * 60);
                            // result holds RA then DE in arcseconds; latitude is passed in
                            // arcseconds by multiplying its degrees by 3600.
                            RA = result[0];
                            DE = result[1];

                        }

// Send commands

                        if (send_len == 0) {
                            // With no button command pending, each pass alternates between the
                            // position request and the battery query.
                            switch (cmd_state) {
                                case 0:
                                    wrstr = fill_buffer(wrstr, "DRQ");
                                    len = 3;
                                    cmd_state = 1;
                                    break;
                                case 1:
                                    wrstr = fill_buffer(wrstr, ":CPV#");
                                    len = 5;
                                    cmd_state = 0;
                                    break;
                                default:
                            }
                        }
                        // Alignment steps 1 to 4 can replace the command chosen above; step 0 and
                        // steps from 5 up leave it unchanged.
                        switch (init_rot) {
                            case 1:
                                // Sends at most ten :Iga# requests; after that, alignment moves to
                                // step 2 without waiting for an answer.
                                if (init_request_count < 10) {
                                    init_request_count++;
                                    wrstr = fill_buffer(wrstr, ":Iga#");
                                    len = 5;
                                } else
                                    init_rot++;
                                break;
                            case 2:
                                // The sign of the accumulated movement picks the command; for
                                // example, an azmv of 12000 sends :Ish0# and an azmv of -12000
                                // sends :Ish1#.
                                if (Math.abs(azmv) > 10000) {
                                    if (azmv > 0)
                                        wrstr = fill_buffer(wrstr, ":Ish0#");
                                    else
                                        wrstr = fill_buffer(wrstr, ":Ish1#");
                                    len = 6;
                                }
                                if (Math.abs(altmv) > 10000) {
                                    if (!swap_acc) {
                                        wrstr = fill_buffer(wrstr, ":Iss#");
                                        len = 5;
                                    }
                                }
                                break;
                            case 3:
                                if (Math.abs(altmv) > 10000) {
                                    if (altmv > 0)
                                        wrstr = fill_buffer(wrstr, ":Isv0#");
                                    else
                                        wrstr = fill_buffer(wrstr, ":Isv1#");
                                    len = 6;
                                }
                                // While at step 3, the start point follows the current position,
                                // so step 4 measures from wherever step 3 ended.
                                init_az = Az;
                                init_alt = Alt;
                                break;
                            case 4:
                                // Counts consecutive readings that stay below 100 arcsec above the
                                // step-4 start point while a GPS fix exists; the case has no break
                                // and falls into the empty default.
                                if ((Az - init_az < 100) && (Alt - init_alt < 100) && (cords_ok)) {
                                    count++;
                                } else
                                    count = 0;

                            default:

                        }

                        // wrstr takes a copy of send_buff, so later fill_buffer calls on wrstr
                        // leave send_buff alone.
                        if (send_len > 0) {
                            // A pending button command replaces this pass's command once; send_len
                            // is reset so the next pass goes back to the cycle.
                            len = send_len;
                            wrstr = send_buff.clone();
                            send_len = 0;
                        }
                        // len keeps its last assigned value, so one command is written on every
                        // pass while connected.
                        if (connection)
                            if (len > 0)
                                cmd.write(wrstr, 0, len);
                        // Paces the loop at about one command every 100 ms.
                        sleep(100);
                    } catch (IOException e) {
                        // close_connection clears connection, which ends this loop; demo was
                        // cleared by the earlier connect, so the thread then exits and the display
                        // loop restarts both the connection and the reader.
                        close_connection();
                    } catch (InterruptedException e) {
                    }
                }

                // demo is set by start_connection during an attempt and cleared by a successful
                // connect. When a connect succeeds, this loop ends, interface_up is cleared, and
                // the display loop starts a new reader that enters the socket loop.
                while (demo && disp_loop) {
                    // Sensor fractions are mapped to angles; a position of 0.5 gives an azimuth of
                    // 90 degrees (324000 arcsec) and an altitude of 45 degrees.
                    Az = position[0] * 180 * 60 * 60;
                    Alt = position[1] * 90 * 60 * 60;
                    Vbat = "6.23V";
                    double[] result = AztoRA(Az, Alt, cur_loc.Latitude * 60 * 60);
                    RA = result[0];
                    DE = result[1];
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                    }
                    state = 10;
                }

                try {
                    sleep(1);
                } catch (InterruptedException e1) {
                }
                // Clearing the flag lets the display loop start a fresh reader on its next status
                // tick.
                interface_up = false;
            }
        };

        Server_Thread.start();

    }

    protected void run_starmap() {

        if (!map_interface) {
            Thread Starmap_Thread = new Thread() {
                @Override
                public void run() {
                    // map_interface is set inside the thread and cleared when it ends, including
                    // when binding or accepting throws, so the display loop simply tries again on
                    // its next status tick.
                    map_interface = true;
                    byte[] buffer = new byte[128];
                    OutputStream stell_data = null;
                    int j = 0;
                    serv = null;
                    Socket stell = null;
                    boolean stell_conn = false;

                    try {
                        if (j == 0) {
                            // Binds SERVERPORT on all local interfaces each time the thread
                            // starts.
                            serv = new ServerSocket(SERVERPORT);
                            stell_ini = true;
                        }
                        if (stell_conn == false) {
                            if (serv != null) {
                                // Accepts a single client. When a write to that client fails, its
                                // socket and the server socket are closed and map_interface is
                                // cleared, so the display loop opens a new listener on its next
                                // status tick.
                                stell = serv.accept();
                                stell_data = stell.getOutputStream();
                                stell_conn = true;
                            }
                        }
                    } catch (IOException e) {
                    }
                    // Position message for the star map client, 24 bytes, little endian
                    while (stell_conn && disp_loop) {
                        // Each angle becomes a fraction of a full turn scaled to 2^32; for
                        // example, RA 324000 arcsec (a quarter turn) gives 0x40000000, sent as
                        // bytes 00 00 00 40.
                        long max_pos = (long) Math.pow(2, 32);
                        long RAi = (long) ((RA / (1296000.0)) * max_pos);
                        long DEi = (long) ((DE / (1296000.0)) * max_pos);
                        // Bytes 0 to 3 hold the message length, 24; bytes 4 to 11 are never
                        // written and stay zero from allocation.
                        buffer[0] = 24;
                        buffer[1] = 0;
                        buffer[2] = 0;
                        buffer[3] = 0;
                        buffer[12] = (byte) (RAi & 0xff);
                        buffer[13] = (byte) ((RAi >> 8) & 0xff);
                        buffer[14] = (byte) ((RAi >> 16) & 0xff);
                        buffer[15] = (byte) ((RAi >> 24) & 0xff);
                        // A negative DE keeps its two's-complement low 32 bits; for example,
                        // -324000 arcsec gives the bytes 00 00 00 C0.
                        buffer[16] = (byte) (DEi & 0xff);
                        buffer[17] = (byte) ((DEi >> 8) & 0xff);
                        buffer[18] = (byte) ((DEi >> 16) & 0xff);
                        buffer[19] = (byte) ((DEi >> 24) & 0xff);
                        buffer[20] = 0;
                        buffer[21] = 0;
                        buffer[22] = 0;
                        buffer[23] = 0;
                        try {
                            stell_data.write(buffer, 0, 24);
                        } catch (IOException e1) {
                            stell_conn = false;
                        }
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (stell != null)
                            stell.close();
                        if ((stell_ini) && (serv != null)) {
                            serv.close();
                        }
                        stell_ini = false;
                    } catch (IOException e) {
                    }
                    map_interface = false;
                }
            };

            Starmap_Thread.start();
        }
    }

    private boolean locman_enabled;

    public void exe_app(View view) {


        // getLaunchIntentForPackage returns null when no launchable app has that package name,
        // including when MASTERAPP is empty.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(MASTERAPP);
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }
    }

    /**
     * Converts horizontal coordinates to equatorial ones for the current local sidereal time. All
     * inputs and outputs are in arcseconds, and azimuth is read as cos(az) = 1 in the declination
     * formula.
     */
    double[] AztoRA(double Az, double Alt, double lat) {
        double[] retvals = new double[2];
        double alt_r, lat_r, az_r, dec_r, inputrange;

        double LST = get_local_sidereal();

        inputrange = 360 * 60 * 60;

        alt_r = Alt / inputrange * Math.PI * 2;
        az_r = Az / inputrange * Math.PI * 2;
        lat_r = lat / inputrange * Math.PI * 2;

        // For example, at latitude 0 with azimuth 90 degrees and altitude 0, sin(dec) = 0 +
        // 1*1*cos(90 degrees) = 0, so DE is 0.
        dec_r = Math.asin(Math.sin(lat_r) * Math.sin(alt_r)
                + Math.cos(lat_r) * Math.cos(alt_r) * Math.cos(az_r));
        retvals[1] = dec_r / Math.PI * (inputrange / 2);

        // cos of the hour angle; in the example above it is (0 - 0) / (1*1) = 0, giving an hour
        // angle of 90 degrees, which is 324000 arcsec.
        double sub = (Math.sin(alt_r) - Math.sin(lat_r) * Math.sin(dec_r)) / (Math.cos(lat_r) * Math.cos(dec_r));
        // Rounding can push the ratio just past ±1; clamping keeps acos from returning NaN.
        if (sub >= 1) sub = 0.99999999;
        if (sub <= -1) sub = -0.99999999;
        retvals[0] = (Math.acos(sub) / (2 * Math.PI)) * inputrange;

        // After the two negations, the value is +H for azimuths above 180 degrees and -H
        // otherwise. RA = LST - value, so the example's east-side point gets RA = LST + 324000
        // arcsec before wrapping.
        if (az_r > Math.PI) retvals[0] = -retvals[0];
        retvals[0] = -retvals[0];
        retvals[0] = LST - retvals[0];
        // Wraps RA into 0 to 1296000 arcsec; the loops after it fold DE by half turns.
        while (retvals[0] > inputrange) {
            retvals[0] -= inputrange;
        }
        while (retvals[0] < 0)
            retvals[0] += inputrange;
        while (retvals[1] > inputrange / 2) {
            retvals[1] -= inputrange / 2;
        }
        while (retvals[1] < -(inputrange / 2)) {

            retvals[1] += inputrange / 2;
        }
        return retvals;
    }

    protected void close_connection() {
        try {
            // Only acts while connection is true, so a socket left by a failed attempt is not
            // handled here.
            if (connection) {
                // Clearing the flag first lets the reader loop stop testing connection; the 100 ms
                // sleep, one reader pass, comes before the socket is closed. This runs on the
                // caller's thread, which includes the UI thread.
                connection = false;
                SystemClock.sleep(100);
                BTSocket.close();
            }
        } catch (IOException e) {
        }
    }

    private long readbuf(byte[] buf, int base, int len) {
        // Builds a little-endian value: the first byte adds its absolute signed value and each
        // later byte adds its unsigned value times 256^n. For example, bytes 0x10, 0x02, 0x01 give
        // 16 + 512 + 65536 = 66064.
        long retval = Math.abs(buf[base]);
        for (int n = 1; n < len; n++)
            retval = retval + (buf[base + n] & 0xff) * (long) Math.pow(256, n);
        return retval;
    }

    private String real_to_hour(double RA) {
        int hour, min, sec, ps;
        String retval, sign = "";
        // A negative angle is moved up by one full turn of 1296000 arcsec.
        if (RA < 0)
            RA = RA + 24 * 60 * 60 * 15;

        RA = Math.abs(RA);
        // Dividing arcseconds by 15 gives seconds of time; for example, 202500 arcsec becomes
        // 13500 s, which formats as "3h45m00.0s".
        RA = RA / 360 * 24;
        hour = (int) (RA / (3600));
        min = (int) ((RA - hour * 60 * 60) / 60);
        sec = (int) (RA - hour * 60 * 60 - min * 60);
        ps = (int) ((RA - hour * 60 * 60 - min * 60 - sec) * 10);
        retval = String.format("%s%dh%02dm%02d.%ds", sign, hour, min, sec, ps);
        return retval;
    }

    private String real_to_deg(double DE) {
        int deg, min, sec, ps;
        String retval, sign = "";
        // Values above 180 degrees are shown as negative; for example, -5430.5 arcsec formats as
        // "-1d30'30.5\"".
        if (DE > 180 * 60 * 60)
            DE = DE - 3600 * 360;
        if (DE < 0)
            sign = "-";
        DE = Math.abs(DE);
        deg = (int) (Math.floor(DE / 3600));
        min = (int) (Math.floor((DE - deg * 60 * 60) / 60));
        sec = (int) (DE - deg * 60 * 60 - min * 60);
        ps = (int) ((DE - deg * 60 * 60 - min * 60 - sec) * 10);
        retval = String.format("%s%dd%02d'%02d.%d\"", sign, deg, min, sec, ps);
        return retval;
    }

    private float hour_to_real(String RA) {
        float retval;
        int hsep, msep, ssep;
        hsep = RA.indexOf('h');
        msep = RA.indexOf('m');
        ssep = RA.indexOf('s');
        // Parses the hour, minute and second fields split by 'h', 'm' and 's' into seconds; for
        // example, "2h30m15.5s" gives 9015.5.
        retval = Float.parseFloat(RA.substring(0, hsep)) * 60 * 60;
        retval = retval + Float.parseFloat(RA.substring(hsep + 1, msep)) * 60;
        retval = retval + Float.parseFloat(RA.substring(msep + 1, ssep));
        return retval;
    }


    private float deg_to_real(String DE) {
        float retval;

        int dsep, msep, ssep;
        dsep = DE.indexOf('d');
        msep = DE.indexOf('\'');
        ssep = DE.indexOf('\"');
        // Same split using 'd', the apostrophe and the double quote; for example, "12d30'15\""
        // gives 45015.
        retval = Float.parseFloat(DE.substring(0, dsep)) * 60 * 60;
        retval = retval + Float.parseFloat(DE.substring(dsep + 1, msep)) * 60;
        retval = retval + Float.parseFloat(DE.substring(msep + 1, ssep));
        return retval;
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void do_settings() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Clearing statusdisp stops status redraws and also stops the display loop from restarting
        // the link, reader and star-map threads until the status view returns; devfilled and
        // bt_asked are reset so the lists and the Bluetooth prompt come back.
        settingsopen = true;
        statusdisp = false;
        devfilled = false;
        bt_asked = false;
        setContentView(R.layout.settings_view);
    }

    private void do_allign() {
        // While statusalign is set, the display runnable drives the checkboxes and align button of
        // this layout from init_rot.
        statusdisp = false;
        statusalign = true;
        setContentView(R.layout.allign);
    }

    public void onBAlign(View view) {
        // In demo mode, offsets are only recorded. With a link, align_set makes the reader take
        // its next Az/El reading as azimuth 180 degrees and altitude 0.
        if (demo) {
            RA_demo_off = RA - get_local_sidereal();
            DE_demo_off = cur_loc.Latitude * (60 * 60) - (90 * 3600 - DE);
            do_main();
        } else {
            RA_offset = RA - get_local_sidereal();
            DE_offset = cur_loc.Latitude * (60 * 60) - (90 * 3600 - DE);
            align_set = true;
            do_main();
        }
    }

    private void do_main() {
        // Advances init_rot one step as the align view is left; a value of 5 becomes 6, so the
        // align view's step-5 branch does not run again.
        init_rot++;
        statusalign = false;
        statusdisp = true;
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        super.onOptionsItemSelected(item);

        if (id == R.id.action_settings) {
            do_settings();
        }

        if (id == R.id.action_align) {
            // Setting step 4 makes the align view tick its first two boxes and show the align
            // button at once.
            init_rot = 4;
            do_allign();
        }

        if (id == android.R.id.home) {
            if ((objectdisp) || (movedisp)) {
                movedisp = false;
                objectdisp = false;
            } else {
                // settingsclose makes the next display tick save the preferences and reconnect.
                settingsclose = true;

                EditText host = findViewById(R.id.editText3);
                EditText port = findViewById(R.id.editText4);
                EditText Offset = findViewById(R.id.editTextTextPersonName);
                // An offset or port field that does not hold a number keeps the previous value.
                try {
                    // Parsing uses the default locale, while the settings field is written with
                    // Locale.ROOT.
                    offset_val = Float.parseFloat(Offset.getText().toString());
                } catch (NumberFormatException e) {
                }
                SERVERIP = host.getText().toString();
                try {
                    SERVERPORT = Integer.valueOf(port.getText().toString());
                } catch (NumberFormatException e) {
                }
                CheckBox align_en = findViewById(R.id.checkBox5);
                align_enable = align_en.isChecked();
            }
            // Home returns to the status layout in every case, and the status redraws start again
            // on the next tick.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setContentView(R.layout.activity_main);
            statusdisp = true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void Button_speedup(View view) {
        String str;

        // "%03.0f" rounds to a whole number padded to three digits; for example, 12.6 gives
        // ":Rs+013#", exactly the eight bytes send_len names.
        str = String.format(Locale.ROOT, ":Rs+%03.0f#", offset_val);
        send_buff = fill_buffer(send_buff, str);
        // The reader sends these bytes on its next pass while connected.
        send_len = 8;
    }

    public void Button_speeddown(View view) {
        String str;

        str = String.format(Locale.ROOT, ":Rs-%03.0f#", offset_val);
        send_buff = fill_buffer(send_buff, str);
        send_len = 8;
    }

    public void Button_offset_save(View view) {
        // Four bytes are queued; the zero that fill_buffer writes at index 4 is not sent.
        send_buff = fill_buffer(send_buff, ":Rv#");
        send_len = 4;
    }

    public void Button_onClick(View view) {
        byte[] buffer;

        buffer = new byte[128];

        // Writes a 20-byte message straight to the Bluetooth stream on the UI thread, bypassing
        // send_buff; bytes 8 to 19 stay zero.
        buffer[0] = 20;
        buffer[1] = 0;
        buffer[2] = 2;
        buffer[3] = 0;
        buffer[4] = 4;
        buffer[5] = 0;
        buffer[6] = 0;
        buffer[7] = 0;

        try {
            if (connection)
                cmd.write(buffer, 0, 20);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void Button_close_onClick(View view) {
        // Ends the whole process at once; the display thread's shutdown steps after its loop do
        // not run.
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    public void RadioButton_onClick(View view) {

        // Makes the next display tick refill the settings fields from the current values.
        settingsopen = true;
    }

    public void RadioButton2_onClick(View view) {

        settingsopen = true;
    }


    private double mod2pi(double val) {
        // The final loops bring the result into the range 0 to 2π.
        double b = Math.PI * Math.floor(val / (2 * Math.PI));
        double v = val - b;
        if (v < 0) v += 2 * Math.PI;
        while (v < 0)
            v += 2 * Math.PI;
        while (v > 2 * Math.PI)
            v -= 2 * Math.PI;
        return v;
    }


    class planet_data {
        /**
         * Name and coordinates for one entry of planetlist.
         */
        String name;
        double RA, DE;
    }

    class location_data {
        /**
         * Degrees as reported by Location; AztoRA callers multiply Latitude by 3600, and
         * get_local_sidereal divides Longitude by 360.
         */
        double Latitude, Longitude;
    }

    private class MySensorlistener implements SensorEventListener {

        protected void onResume() {
        }

        protected void onPause() {
        }

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // In landscape, the raw rotation-vector components are copied, with the second one
                // negated.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    position[0] = event.values[0];
                    position[1] = -event.values[1];
                    position[2] = event.values[2];
                } else {
                    // In portrait, asin divided by π keeps each value within ±0.5; for example, a
                    // component of 0.5 gives asin = π/6, so 1/6, which the demo turns into an
                    // azimuth of 30 degrees.
                    position[0] = (float) (Math.asin(event.values[1]) / Math.PI);
                    position[1] = (float) (Math.asin(event.values[0]) / Math.PI);
                }

            }
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location loc) {
            // Only fixes that report an accuracy are used; the first such fix sets cords_ok, which
            // makes the display runnable stop GPS updates.
            if (loc.hasAccuracy()) {
                cords_ok = true;
                cur_loc.Latitude = loc.getLatitude();
                cur_loc.Longitude = loc.getLongitude();
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
