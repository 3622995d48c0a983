package nl.velvobex.bakkerew.remote_ctrl;

import android.view.View;
import android.widget.AdapterView;

/**
 * The settings' app list, filled in the order of MainActivity.package_list: the picked app becomes
 * the one that exe_app starts.
 */
public class app_spinner implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // A Spinner can report position 0 on an empty list, and -1 for no selection.
        if (pos >= 0 && pos < MainActivity.package_list.size())
            MainActivity.MASTERAPP = MainActivity.package_list.get(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
