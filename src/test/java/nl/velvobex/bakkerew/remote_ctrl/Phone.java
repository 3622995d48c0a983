/*
 * Sets up the Robolectric phone that the tests and Launcher use: the Bluetooth adapter and its
 * bonded devices, the one RFCOMM socket with a Mount on its streams, an installed launcher app,
 * the location permission, a rotation sensor and GPS locations. All of this goes through
 * Robolectric's shadows of the running application, so it has to be arranged before or while the
 * activity uses it. run and until are the only way time passes for the app's main thread: they
 * idle the main looper in 1 ms steps, which also gives the Mount thread and other background
 * threads time to run.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import telescope.Mount;

/** The phone's part, under Robolectric: Bluetooth, the GPS, the rotation sensor, and time passing. */
class Phone {

    /** Turns Bluetooth on and pairs devices of these names. */
    static void pair(String... names) {
        // Each call replaces the whole bonded set. pair() with no names leaves Bluetooth on with
        // no devices.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int n = 0; n < names.length; n++) {
            // The last digit of each address is the index, so names get "...:50", "...:51" and so
            // on.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + n);
            shadowOf(device).setName(names[n]);
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(devices);
    }

    /** The socket that every device gives the app. */
    static BluetoothSocket socket() throws IOException {
        // The UUID is the standard Serial Port Profile one. Each call builds the socket from the
        // same address and UUID.
        return ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** The mount stand-in, on the app's socket. */
    static Mount mount(double azimuth, double elevation) throws IOException {
        BluetoothSocket socket = socket();
        // The app's writes come out of the output stream sink, which Mount reads. What Mount
        // writes to the feeder is what the app reads.
        Mount mount = new Mount(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        mount.azimuth = azimuth;
        mount.elevation = elevation;
        // The position is set before the thread starts, so the first "DRQ" answer already uses it.
        mount.start();
        return mount;
    }

    /** An installed app with a launcher activity. */
    static void install(String packageName, String label) throws Exception {
        // nonLocalizedLabel gives the label that the app list shows, such as "Star map".
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = packageName;
        info.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = info;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(packageInfo);
        // A "<package>.Main" activity with a MAIN/LAUNCHER filter makes the package show up in
        // queries for launchable apps.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    static void allowLocation() {
        // A permission granted this way is granted before the activity asks for it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void addRotationSensor() {
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    /** A GPS fix, with an accuracy or without. */
    static void fix(double latitude, double longitude, boolean accurate) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Time and elapsed realtime are set to now, so the location counts as current.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(System.nanoTime());
        // setAccuracy sets hasAccuracy; without it the location carries no accuracy at all. 5 is
        // in metres.
        if (accurate)
            location.setAccuracy(5);
        // simulateLocation hands the location to the listeners registered at that moment. A
        // location sent before any listener exists reaches no one.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /** Runs the main looper for this long, as the phone's UI thread would. */
    static void run(long millis) {
        // do-while idles the looper at least once, even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            // idle runs the main-thread tasks that are due by now.
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle, so one that already holds returns true
        // without running the looper. After 10 s it returns false, and the caller's assert fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        return true;
    }

    private static void sleep() {
        try {
            // The 1 ms pause gives the Mount thread and the app's background threads time to run
            // between idles. An interrupt is re-set on the thread rather than dropped.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
