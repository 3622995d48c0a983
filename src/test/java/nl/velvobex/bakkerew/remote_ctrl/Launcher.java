package nl.velvobex.bakkerew.remote_ctrl;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs MainActivity on a phone with Bluetooth on and the mount stand-in paired, the
 * location permission granted and a rotation sensor. The GPS gives one fix once the status screen
 * shows. Each second it performs the next tap of -Dtaps (a view's id name, a menu item's, or home
 * for the Up arrow) and prints what the screen shows. Not a test: run it by name, as the README
 * says.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        int seconds = Integer.getInteger("seconds", 10);
        String[] taps = System.getProperty("taps", "").split(",");
        double latitude = Double.parseDouble(System.getProperty("latitude", "52.0"));
        double longitude = Double.parseDouble(System.getProperty("longitude", "5.0"));

        Phone.pair("Telescope mount");
        Phone.mount(120, 35);
        Phone.allowLocation();
        Phone.addRotationSensor();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        boolean located = false;
        for (int second = 1; second <= seconds; second++) {
            String tap = second <= taps.length ? taps[second - 1].trim() : "";
            if (!tap.isEmpty()) {
                System.out.println("tap " + tap);
                int id = "home".equals(tap) ? android.R.id.home : R.id.class.getField(tap).getInt(null);
                View view = activity.findViewById(id);
                if (view != null)
                    view.performClick();
                else
                    shadowOf(activity).clickMenuItem(id);
            }
            for (int tick = 0; tick < 10; tick++) {
                if (!located && activity.findViewById(R.id.textView7) != null) {
                    Phone.fix(latitude, longitude, true);
                    located = true;
                }
                ViewGroup content = activity.findViewById(android.R.id.content);
                View layout = content.getChildAt(0);
                String screen = screen(content, new StringBuilder()).toString();
                Phone.run(100);
                if (content.getChildAt(0) != layout)
                    System.out.print("-- " + second + " s, before the screen changed --\n" + screen);
            }
            System.out.print("-- " + second + " s --\n" + screen(activity.findViewById(android.R.id.content), new StringBuilder()));
        }
    }

    /** Each visible view with an id, and what it shows. */
    private static StringBuilder screen(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return out;
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String shown = view instanceof Spinner ? String.valueOf(((Spinner) view).getSelectedItem())
                    : view instanceof TextView ? ((TextView) view).getText().toString() : "";
            if (view instanceof CompoundButton)
                shown += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView))
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
                screen(((ViewGroup) view).getChildAt(n), out);
        return out;
    }
}
