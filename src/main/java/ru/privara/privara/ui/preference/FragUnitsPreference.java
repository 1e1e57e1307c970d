/*
 * Shows the units settings screen for distance, temperature, wind speed, pressure and
 * precipitation. All five preferences share one change listener. For a list preference, it shows
 * the label of the chosen value as the summary. It also sets the activity result to OK and accepts
 * the new value.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.privara.privara.R;

public class FragUnitsPreference extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.unit_preference);

        Resources res = getResources();

        Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if ( preference instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) preference;

                    // The stored value is turned into its position among the entry values, and
                    // that position picks the label from the entries.
                    int index = listPreference.findIndexOfValue((String)newValue);

                    // установить summary
                    listPreference.setSummary(listPreference.getEntries()[index]);
                }

                // The result is set to OK only once something changes, unlike the notification
                // screen, which sets it when it opens.
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                return  true;
            }
        };

        // The summary changes only when a value changes; nothing here fills it in when the screen
        // first opens.
        findPreference(res.getString(R.string.pref_key_distance)).setOnPreferenceChangeListener(listener);
        findPreference(res.getString(R.string.pref_key_temperature)).setOnPreferenceChangeListener(listener);
        findPreference(res.getString(R.string.pref_key_wind_speed)).setOnPreferenceChangeListener(listener);

        findPreference(res.getString(R.string.pref_key_pressure)).setOnPreferenceChangeListener(listener);
        findPreference(res.getString(R.string.pref_key_precipitation)).setOnPreferenceChangeListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) return null;

        // Убираем полосу прокрутки, отступы и разделители списка
        ListView lst = (ListView) rootView.findViewById(android.R.id.list);

        // The list is shown without a scroll bar, padding or dividers.
        lst.setVerticalScrollBarEnabled(false);

        lst.setPadding( 0, 0, 0, 0);
        lst.setDivider(null);
        return rootView;
    }

    @Override
    public void onResume() {
        // The title is set in onResume, so it is applied again each time the screen comes back to
        // the front.
        AppCompatActivity activity = ((AppCompatActivity)getActivity());
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null)
            ab.setTitle(R.string.pref_units);

        super.onResume();
    }
}
