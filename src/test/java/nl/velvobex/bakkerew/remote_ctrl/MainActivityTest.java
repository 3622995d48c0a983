/*
 * Runs MainActivity under Robolectric through the jobs a user would do. Each test sets up the
 * phone with Phone (paired devices, a Mount on the app's Bluetooth socket, the location
 * permission, a rotation sensor, an installed app) and seeds the preferences file. It then starts
 * the activity with start(), drives it with clicks and menu items, and polls with Phone.until
 * while the main looper runs. The app's statics and the star map port are reset or moved on in
 * setUp. The arcsec, shift and littleEndian helpers turn screen texts and socket bytes into
 * arcseconds, so they can be compared with AztoRA.
 */
package nl.velvobex.bakkerew.remote_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telescope.Mount;

/** The jobs of ../shared/jobs.md, each run as a user would, on the phone that Phone makes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Package name that Phone.install registers and that tests save as "masterapp"; startedApp
     * looks for started intents that name this package.
     */
    private static final String STAR_MAP = "org.example.starmap";
    /**
     * Static, so it keeps growing across the tests of one run: setUp pre-increments it, so the
     * first test saves 41001. Both receive and portIsFree connect to or bind whatever value it
     * holds at that moment.
     */
    private static int port = 41000;
    /**
     * Left null when a test never starts the activity or has already destroyed it itself, so that
     * tearDown drives the lifecycle down only once.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The app's statics outlive a test, and so does each star map listener: a port a test.
        MainActivity.SERVERDEV = "";
        MainActivity.MASTERAPP = "";
        MainActivity.devfilled = false;
        MainActivity.package_list.clear();
        // commit writes synchronously, so the new port is stored before start() lets the activity
        // read the preferences.
        prefs().edit().putInt("remoteport", ++port).commit();
    }

    @After
    public void tearDown() {
        // Pausing, stopping and destroying is meant to let the activity end its loops, sensors and
        // server before the next test starts on the same port counter.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @Test
    public void firstStartOpensSettingsThenStatusInDemo() {
        // Bluetooth on with no paired device and nothing saved: the first screen is the settings
        // screen, found by its device list spinner2.
        Phone.pair();
        start();
        assertNotNull(view(R.id.spinner2));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The Up arrow leads to the status screen, where textView7 shows a time such as
        // "7h04m09.5s" and textView8 shows DEMO because no mount is linked.
        assertTrue(Phone.until(() -> text(R.id.textView7).matches("\\d+h\\d\\dm\\d\\d\\.\\ds")
                && text(R.id.textView8).equals("DEMO")));
    }

    @Test
    public void settingsAreStoredAndRestored() throws Exception {
        Phone.pair("Mount A", "Mount B");
        Phone.install(STAR_MAP, "Star map");
        start();
        Spinner devices = (Spinner) view(R.id.spinner2), apps = (Spinner) view(R.id.spinner3);
        // The lists fill after start, so the test waits until both paired names are listed and the
        // app list holds more than one entry.
        assertTrue(Phone.until(() -> devices.getCount() == 2 && apps.getCount() > 1));
        devices.setSelection(1);
        // The name is read back from the spinner rather than assumed, so the test does not depend
        // on the order in which the devices are listed.
        String device = devices.getSelectedItem().toString();
        apps.setSelection(((ArrayAdapter<String>) apps.getAdapter()).getPosition("Star map"));
        ((EditText) view(R.id.editText4)).setText(String.valueOf(++port));
        ((EditText) view(R.id.editTextTextPersonName)).setText("");
        shadowOf(activity).clickMenuItem(android.R.id.home);

        // A checked checkBox on the status screen is what the test waits for after leaving the
        // settings, before it reads the stored values.
        assertTrue(Phone.until(() -> checked(R.id.checkBox)));
        assertEquals(device, prefs().getString("remotedev", ""));
        assertEquals(STAR_MAP, prefs().getString("masterapp", ""));
        // port was incremented again when it was typed into editText4, so this checks that the new
        // number was saved.
        assertEquals(port, prefs().getInt("remoteport", 0));

        controller.pause().stop().destroy();
        // Clearing the static means the restored selection can only come from the preferences
        // file, not from memory kept from the first run.
        MainActivity.SERVERDEV = "";
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(Phone.until(() -> device.equals(String.valueOf(((Spinner) view(R.id.spinner2)).getSelectedItem()))));

        // A port that is no number keeps the saved one.
        ((EditText) view(R.id.editText4)).setText("");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(Phone.until(() -> !text(R.id.textView7).isEmpty()));
        // The empty port text left the earlier saved number in place.
        assertEquals(port, prefs().getInt("remoteport", 0));
    }

    @Test
    public void settingsAskToTurnBluetoothOnAndListTheDevicesOnceItIs() {
        Phone.pair("Mount");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the settings screen cannot list any paired device yet.
        shadowOf(adapter).setEnabled(false);
        // Should the app wait for Bluetooth on the main thread, this thread ends that wait.
        new Thread(() -> {
            try {
                // Four seconds is longer than start() plus Phone.run(300), so the two asserts that
                // follow still see Bluetooth off. Phone.until's ten seconds then cover the moment
                // it turns on.
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            shadowOf(adapter).setEnabled(true);
        }).start();
        start();
        Phone.run(300);
        Spinner devices = (Spinner) view(R.id.spinner2);
        assertEquals(0, devices.getCount());
        // The app asks the system to turn Bluetooth on by starting an activity with this action.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Phone.until(() -> devices.getCount() == 1));
    }

    @Test
    public void linksOnlyToThePairedDeviceOfTheSavedName() throws Exception {
        // The saved name "Mount" does not match the one paired device, "Other". alignenable false
        // keeps the alignment screen out of the way.
        prefs().edit().putString("remotedev", "Mount").putBoolean("alignenable", false).commit();
        Phone.pair("Other");
        start();
        Phone.run(1000);
        assertFalse(checked(R.id.checkBox));
        // After a second with no matching device there is still no link and demo mode stays.
        assertEquals("DEMO", text(R.id.textView8));

        // Pairing again replaces the bonded set; only once a device named "Mount" exists and the
        // Mount answers does the link come up.
        Phone.pair("Other", "Mount");
        Phone.mount(10, 20);
        assertTrue(Phone.until(() -> checked(R.id.checkBox) && !text(R.id.textView8).equals("DEMO")));
    }

    @Test
    public void positionFrameBecomesRaDeAndBatteryShows() throws Exception {
        startPointing(135, 45);
        // "12.5V" is Mount's default battery text, sent back as "PV12.5V#" for ":CPV#".
        assertTrue(Phone.until(() -> text(R.id.textView10).startsWith("12.5V") && text(R.id.textView8).equals("Receiving")));
    }

    @Test
    public void batteryReplyWithoutHashIsIgnored() throws Exception {
        prefs().edit().putString("remotedev", "Mount").commit();
        Phone.pair("Mount");
        // The feeder is the app's input side of the socket. No Mount is started here, so the app
        // reads only what the test writes into it.
        OutputStream toApp = shadowOf(Phone.socket()).getInputStreamFeeder();
        start();
        assertTrue(Phone.until(() -> checked(R.id.checkBox) && text(R.id.textView10).equals("0.00V")));
        // Ten writes of a reply without its closing '#', a tenth of a second apart, must leave the
        // battery label at its first value.
        for (int n = 0; n < 10; n++) {
            toApp.write("PV9.99V".getBytes(StandardCharsets.ISO_8859_1));
            Phone.run(100);
        }
        assertEquals("0.00V", text(R.id.textView10));
        // The earlier bytes are still in the stream, so the good reply is written up to ten times,
        // stopping as soon as the label shows 9.99V.
        for (int n = 0; n < 10 && !text(R.id.textView10).startsWith("9.99V"); n++) {
            toApp.write("PV9.99V#".getBytes(StandardCharsets.ISO_8859_1));
            Phone.run(100);
        }
        assertTrue(text(R.id.textView10).startsWith("9.99V"));
    }

    @Test
    public void alignmentStepsThenAlignButtonPointsSouthOnTheHorizon() throws Exception {
        prefs().edit().putString("remotedev", "Mount").commit();
        Phone.pair("Mount");
        Mount mount = Phone.mount(10, 20);
        Phone.allowLocation();
        start();
        // Mount's initState "0,0" answers ":Iga#" as not set up, and checkBox2 shows that the
        // alignment screen is open.
        assertTrue(Phone.until(() -> view(R.id.checkBox2) != null && mount.received.contains(":Iga#")));

        // Turning the Mount 5 degrees in azimuth is what brings the app to send ":Ish0#", tick the
        // step and show button2. The elevation move below does the same with ":Isv0#".
        mount.azimuth += 5;
        assertTrue(Phone.until(() -> mount.received.contains(":Ish0#") && checked(R.id.checkBox2)
                && view(R.id.button2).getVisibility() == View.VISIBLE));
        mount.elevation += 5;
        assertTrue(Phone.until(() -> mount.received.contains(":Isv0#") && checked(R.id.checkBox3)));

        view(R.id.button2).performClick();
        assertNotNull(view(R.id.textView3));
        Phone.fix(52, 5, true);
        // With latitude 52, azimuth 180 and altitude 0 (south on the horizon) must show the RA and
        // DE that AztoRA gives.
        assertTrue(Phone.until(() -> showsPointing(180, 0, 52)));

        // The menu's Align reopens the screen at step 4.
        shadowOf(activity).clickMenuItem(R.id.action_align);
        assertTrue(Phone.until(() -> checked(R.id.checkBox3) && view(R.id.button2).getVisibility() == View.VISIBLE));
    }

    @Test
    public void alignmentDisabledClosesItselfAndStartsTheChosenApp() throws Exception {
        Phone.install(STAR_MAP, "Star map");
        prefs().edit().putString("remotedev", "Mount").putBoolean("alignenable", false)
                .putString("masterapp", STAR_MAP).commit();
        Phone.pair("Mount");
        Mount mount = Phone.mount(10, 20);
        start();
        // With alignment disabled, the app still sends ":Iga#" and starts the saved star map app
        // without any click.
        assertTrue(Phone.until(() -> mount.received.contains(":Iga#") && startedApp()));
        assertNotNull(view(R.id.textView3));
    }

    @Test
    public void buttonsSendPacketAndSpeedCommands() throws Exception {
        prefs().edit().putString("remotedev", "Mount").putBoolean("alignenable", false).commit();
        Phone.pair("Mount");
        Mount mount = Phone.mount(10, 20);
        start();
        assertTrue(Phone.until(() -> mount.received.contains(":Iga#")));
        // A short run lets the link settle before the button is pressed.
        Phone.run(300);

        view(R.id.button).performClick();
        // Mount reads a packet whose first byte is its length, so a 20-char command starting with
        // the byte 20 is a whole packet. Its first eight chars are compared as raw values.
        assertTrue(Phone.until(() -> mount.received.stream().anyMatch(c -> c.length() == 20
                && Arrays.equals(c.substring(0, 8).toCharArray(), new char[]{20, 0, 2, 0, 4, 0, 0, 0}))));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        view(R.id.button5).performClick();
        // The settings screen's buttons 5, 6 and 7 send these ':' commands, which Mount records as
        // they are, including the '#'.
        assertTrue(Phone.until(() -> mount.received.contains(":Rs+001#")));
        view(R.id.button6).performClick();
        assertTrue(Phone.until(() -> mount.received.contains(":Rs-001#")));
        view(R.id.button7).performClick();
        assertTrue(Phone.until(() -> mount.received.contains(":Rv#")));
    }

    @Test
    public void startsTheChosenAppOnlyWhenOneIsChosen() throws Exception {
        Phone.install(STAR_MAP, "Star map");
        prefs().edit().putString("masterapp", STAR_MAP).commit();
        startInDemo();
        view(R.id.button3).performClick();
        // The chosen app comes from the saved "masterapp". startedApp drains the queue of started
        // activities, so the next call sees only later starts.
        assertTrue(startedApp());

        // With the static cleared, button3 must start nothing.
        MainActivity.MASTERAPP = "";
        view(R.id.button3).performClick();
        assertFalse(startedApp());
    }

    @Test
    public void starMapServesRaDeToOneClientAfterAnother() throws Exception {
        startPointing(135, 45);

        // A one-element array lets the lambda keep the message it received.
        byte[][] message = new byte[1][];
        assertTrue(Phone.until(() -> (message[0] = receive()) != null));
        double[] expected = activity.AztoRA(135 * 3600, 45 * 3600, 52 * 3600);
        // The first byte is the message length, 24, the same size that receive reads.
        assertEquals(24, message[0][0]);
        // RA sits at offset 12 as an unsigned 32-bit fraction of a circle, so 2^31 gives 648000
        // arcsec (12h). It is allowed 60 arcsec of drift. DE at offset 16 is signed and must agree
        // within 1 arcsec.
        assertEquals(expected[0], Integer.toUnsignedLong(littleEndian(message[0], 12)) / Math.pow(2, 32) * 1296000, 60);
        assertEquals(expected[1], littleEndian(message[0], 16) / Math.pow(2, 32) * 1296000, 1);

        // A second connection must also get a message once the first client has closed.
        assertTrue(Phone.until(() -> receive() != null));
    }

    @Test
    public void demoModeTurnsRotationIntoRaDe() {
        Phone.addRotationSensor();
        startInDemo();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // asin(sqrt(0.5)) is a quarter of pi: azimuth 45 degrees; asin(0.5) a sixth: altitude 15.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[]{0.5f, (float) Math.sqrt(0.5), 0, 0}).setTimestamp(1).build());
        // Latitude 0 is passed because no location is given in this test. 6.23V is the battery
        // text shown in demo mode.
        assertTrue(Phone.until(() -> showsPointing(45, 15, 0)
                && text(R.id.textView10).equals("6.23V") && text(R.id.textView8).equals("DEMO")));
    }

    @Test
    public void takesTheFirstAccurateFixThenStops() {
        Phone.allowLocation();
        startInDemo();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // One registered location listener, plus a time in textView7, shows that the status screen
        // is up and waiting for a location.
        assertTrue(Phone.until(() -> shadowOf(locations).getLocationUpdateListeners().size() == 1
                && !text(R.id.textView7).isEmpty()));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        Phone.run(300);
        // The same request object after 300 ms means the permission was not asked for a second
        // time.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        double before = arcsec(text(R.id.textView7));

        Phone.fix(10, 10, false);
        Phone.run(300);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        // A location without accuracy must not move the time. The 200 arcsec allowed covers the
        // time that really passes, about 15 arcsec per second since textView7 counts in hours.
        assertEquals(0, shift(before, arcsec(text(R.id.textView7))), 200);

        Phone.fix(52, 90, true);
        // Once an accurate location arrives, the app removes its listener.
        assertTrue(Phone.until(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty()));
        Phone.run(200);
        // 90 degrees east is a quarter of a sidereal day ahead.
        assertEquals(90 * 3600 * 1.0027379, shift(before, arcsec(text(R.id.textView7))), 200);
    }

    @Test
    public void aFixWhileTheSettingsAreOpenIsTakenOnTheStatusScreen() {
        Phone.pair();
        Phone.allowLocation();
        start();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(Phone.until(() -> shadowOf(locations).getLocationUpdateListeners().size() == 1));
        Phone.fix(52, 5, true);
        Phone.run(300);
        // The location arrived while the settings screen was still open, and the listener was
        // still registered then.
        assertNotNull(view(R.id.spinner2));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(Phone.until(() -> shadowOf(locations).getLocationUpdateListeners().isEmpty()
                && !text(R.id.textView7).isEmpty()));
    }

    @Test
    public void closeButtonEndsTheProcess() {
        startInDemo();
        view(R.id.button4).performClick();
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void destroyEndsTheDisplayLoop() {
        Phone.addRotationSensor();
        Phone.allowLocation();
        startInDemo();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A bound port shows that the star map server is listening.
        assertTrue(Phone.until(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty() && !portIsFree()));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        controller.pause().stop().destroy();
        controller = null;
        // After destroy, the sensor and location listeners must be gone and the port free to bind
        // again.
        assertTrue(Phone.until(() -> shadowOf(sensors).getListeners().isEmpty()
                && shadowOf(locations).getLocationUpdateListeners().isEmpty() && portIsFree()));
    }

    @Test
    public void appIndexingActionViewsTheApp() {
        startInDemo();
        Action action = activity.getIndexApiAction();
        assertEquals(Action.TYPE_VIEW, action.type);
        assertEquals("FreeTrack", action.object.name);
    }

    private void start() {
        // setup() drives the activity through create, start and resume. The controller is kept so
        // that tests and tearDown can end the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Linked to the mount at this pointing, with alignment disabled and a fix at latitude 52. */
    private void startPointing(double azimuth, double elevation) throws IOException {
        prefs().edit().putString("remotedev", "Mount").putBoolean("alignenable", false).commit();
        Phone.pair("Mount");
        Phone.mount(azimuth, elevation);
        Phone.allowLocation();
        start();
        Phone.run(200);
        Phone.fix(52, 5, true);
        assertTrue(Phone.until(() -> showsPointing(azimuth, elevation, 52)));
    }

    /** The status screen in demo mode: a mount is saved, but none is paired. */
    private void startInDemo() {
        // A saved name with no paired device gives a status screen with no link, and so demo mode.
        prefs().edit().putString("remotedev", "Mount").commit();
        Phone.pair();
        start();
    }

    private static SharedPreferences prefs() {
        // The same file the app reads at start, so values committed here are what the activity
        // sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        TextView view = (TextView) view(id);
        // A view missing from the current screen gives "", so polling conditions can run while
        // another screen is shown.
        return view == null ? "" : view.getText().toString();
    }

    private boolean checked(int id) {
        return view(id) != null && ((CheckBox) view(id)).isChecked();
    }

    /** Whether the chosen app was started, among the activities started since the last look. */
    private boolean startedApp() {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            started |= STAR_MAP.equals(intent.getPackage());
        return started;
    }

    /** RA and DE on the status screen are what AztoRA gives for this pointing, in degrees. */
    private boolean showsPointing(double azimuth, double altitude, double latitude) {
        // Empty texts mean the status screen is not shown yet, which keeps arcsec from failing its
        // assert while polling.
        if (text(R.id.textView3).isEmpty() || text(R.id.textView4).isEmpty())
            return false;
        double[] expected = activity.AztoRA(azimuth * 3600, altitude * 3600, latitude * 3600);
        // RA is compared through shift so that values on either side of 0h still count as close.
        // For example, 1295990 and 10 arcsec differ by 20.
        return Math.abs(shift(expected[0], arcsec(text(R.id.textView3)))) < 60
                && Math.abs(arcsec(text(R.id.textView4)) - expected[1]) < 1;
    }

    /** "12h00m00.0s" or "-45d00'00.0\"", in arcseconds. */
    private static double arcsec(String text) {
        // find rather than matches lets units or text around the angle pass. The sign is captured
        // separately and applied to the whole value.
        Matcher m = Pattern.compile("(-?)(\\d+)([hd])(\\d+)[m'](\\d+\\.\\d)").matcher(text);
        assertTrue(text, m.find());
        double value = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(4)) * 60
                + Double.parseDouble(m.group(5));
        // For example, "12h00m00.0s" gives 43200 times 15, which is 648000 arcsec, and
        // "-45d00'00.0\"" gives -162000.
        return (m.group(1).isEmpty() ? 1 : -1) * (m.group(3).equals("h") ? 15 : 1) * value;
    }

    /** From one angle to another, within half a circle either way, in arcseconds. */
    private static double shift(double from, double to) {
        // IEEEremainder rounds to the nearest whole circle of 1296000 arcsec, so going from
        // 1295000 to 1000 gives +2000, not -1294000.
        return Math.IEEEremainder(to - from, 1296000);
    }

    private static int littleEndian(byte[] buffer, int at) {
        // The top byte is left unmasked, so its sign carries into the int. Bytes 00 00 00 80 give
        // Integer.MIN_VALUE, which the RA check reads back as 2^31 through toUnsignedLong.
        return (buffer[at] & 0xff) | (buffer[at + 1] & 0xff) << 8 | (buffer[at + 2] & 0xff) << 16 | buffer[at + 3] << 24;
    }

    private static boolean portIsFree() {
        // Binding succeeds only while nothing else holds the port. try-with-resources releases it
        // again at once.
        try (ServerSocket server = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** One star map message from the app's port, or null. */
    private static byte[] receive() {
        try (Socket client = new Socket("127.0.0.1", port)) {
            // The one-second timeout turns a server that accepts but sends nothing into an
            // IOException, and so into null, instead of a hang.
            client.setSoTimeout(1000);
            byte[] message = new byte[24];
            // readFully fails if the stream ends before 24 bytes, so a short message also gives
            // null.
            new DataInputStream(client.getInputStream()).readFully(message);
            return message;
        } catch (IOException e) {
            return null;
        }
    }
}
