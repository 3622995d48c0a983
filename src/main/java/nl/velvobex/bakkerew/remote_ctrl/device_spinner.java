package nl.velvobex.bakkerew.remote_ctrl;

import android.view.View;
import android.widget.AdapterView;

/**
 * The settings' device list: the picked paired device becomes the one to link to.
 */
public class device_spinner implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A Spinner can report position 0 on an empty list, and -1 for no selection.
        if (pos >= 0 && pos < parent.getCount())
            MainActivity.SERVERDEV = parent.getItemAtPosition(pos).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
