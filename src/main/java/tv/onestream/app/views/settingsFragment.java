/*
 * Builds its whole view in code as a single check box bound to the default shared preferences. The
 * box starts from the stored DownloadViaWifi value, which is false when unset. Each change is
 * written back at once.
 */
package tv.onestream.app.views;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import tv.onestream.app.R;

/**
 * One check box for the DownloadViaWifi preference that productionDownloadFragment reads.
 */
public class settingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        CheckBox viaWifi = new CheckBox(getActivity());
        viaWifi.setText(R.string.download_via_wifi);
        viaWifi.setChecked(prefs.getBoolean("DownloadViaWifi", false));
        // apply saves in the background, so no save step is needed when the screen is left.
        viaWifi.setOnCheckedChangeListener((box, checked) ->
                prefs.edit().putBoolean("DownloadViaWifi", checked).apply());
        return viaWifi;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it is restored when this screen comes back from the
        // back stack.
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Settings");
    }
}
