/*
 * Lets the user give a saved location a custom display name. onCreate reads the "locationID"
 * extra, looks the location up through PreferencesManager, fills read-only labels with its kind,
 * name and country, and pre-fills an editable field with the current custom name or else the plain
 * name. The toolbar apply item trims the text, stores it with renameLocation and returns RESULT_OK
 * carrying the same ID. The home item and back keep the RESULT_CANCELED set at startup and raise a
 * flag that stops onPause from sending its exit analytics event.
 */
package ru.privara.privara.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.gmnetworking.GMWeatherData;

public class ActRenameLocation extends AppCompatActivity {

    private static final String LOG_TAG = "Privara.ActRenameLocation";
    private int locationID = -1;

    private EditText etNewLocationName;

    private boolean isBackPressed = false;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so AppCompat
        // widgets can use vector drawable resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rename_location);

        // Cancelled is the default result, so every exit other than the apply action reports
        // RESULT_CANCELED; applyRename overwrites it.
        setResult(Activity.RESULT_CANCELED);

        TextView tvLocationType = findViewById(R.id.tvLocationType);
        TextView tvLocationName = findViewById(R.id.tvLocationName);
        TextView tvLocationCountry = findViewById(R.id.tvLocationCountry);
        etNewLocationName = findViewById(R.id.etNewLocationName);
        etNewLocationName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right
                // drawable.
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // A release within the right drawable's width, measured back from the field's
                    // right edge in the field's own coordinates, clears the text. Returning true
                    // consumes the event, so the tap does not also move the caret.
                    if(event.getX() >= (etNewLocationName.getWidth() - etNewLocationName.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        etNewLocationName.setText("");
                        return true;
                    }
                }
                return false;
            }
        });

        Toolbar toolbar = findViewById(R.id.tbRenameLocation);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_cancel);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_rename));
        }

        Intent intent = getIntent();
        // Falls back to -1 when the extra is absent; if no stored location matches, the null
        // branch below disables editing.
        locationID = intent.getIntExtra("locationID", -1);

        GMWeatherData locationInfo = PreferencesManager.getInstance().getLocationInfo(locationID);
        // With no matching location all labels are blanked and the field is disabled, so no name
        // can be typed.
        if(locationInfo == null) {
            tvLocationType.setText("");
            tvLocationName.setText("");
            tvLocationCountry.setText("");
            etNewLocationName.setText("");
            etNewLocationName.setEnabled(false);
        }
        else {
            // A null kind becomes "" so the equalsIgnoreCase checks cannot throw; "A" shows the
            // airport label, "F" or "M" the weather station label, and anything else nothing.
            String kind = locationInfo.getLocationKind() != null ? locationInfo.getLocationKind() : "";
            if(kind.equalsIgnoreCase("A"))
                tvLocationType.setText(getResources().getString(R.string.airport) + " ");
            else if(kind.equalsIgnoreCase("F") || kind.equalsIgnoreCase("M"))
                tvLocationType.setText(getResources().getString(R.string.weather_station) + " ");
            else
                tvLocationType.setText("");

            tvLocationName.setText(locationInfo.getLocationName());

            // The district is appended only when non-empty, giving "Country, District"; otherwise
            // the country appears alone.
            if((locationInfo.getDistrictName() != null) && (!locationInfo.getDistrictName().isEmpty()))
                tvLocationCountry.setText(locationInfo.getCountryName() + ", " + locationInfo.getDistrictName());
            else
                tvLocationCountry.setText(locationInfo.getCountryName());

            // Starts from the existing custom name if there is one, else the original name, so the
            // user edits what is currently shown.
            if((locationInfo.getLocationCustomName() != null) && (!locationInfo.getLocationCustomName().isEmpty()))
                etNewLocationName.setText(locationInfo.getLocationCustomName());
            else
                etNewLocationName.setText(locationInfo.getLocationName());

            // The original name is the hint, so it shows whenever the field is emptied, for
            // example by the clear tap.
            etNewLocationName.setHint(locationInfo.getLocationName());

            // Puts the caret after the last character so typing continues at the end of the
            // pre-filled text.
            etNewLocationName.setSelection(etNewLocationName.getText().length());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_rename_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Focus is dropped and the keyboard hidden before any item is handled, so it does not stay
        // open while the activity finishes.
        etNewLocationName.setFocusable(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etNewLocationName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // Marks this as a deliberate exit so onPause skips the exit event.
                isBackPressed = true;
                finish();
                break;
            }
            case R.id.itemApplyRename: {
                // The result is set before finish so the caller receives RESULT_OK and the ID.
                applyRename();
                GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_Favorites),
                        getResources().getString(R.string.Action_FavoritesRename), getResources().getString(R.string.Label_LocationRenamed), (long) 1);
                finish();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void applyRename() {

        // Surrounding whitespace is removed; an all-blank entry is passed on as an empty string.
        String newLocationName = etNewLocationName.getText().toString().trim();

        PreferencesManager.getInstance().renameLocation(locationID, newLocationName);
        Intent intent = new Intent();
        intent.putExtra("locationID", locationID);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        isBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Sends the exit event on any pause not preceded by home or back, including the pause
        // after the apply action or when leaving the app.
        if(!isBackPressed)
            GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_UserAction),
                getResources().getString(R.string.Action_ExitMethod), getResources().getString(R.string.Label_Home));
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language code so this activity's resources
        // resolve in the user's chosen language; this must happen here, before any resource is
        // read.
        Context ctx = CustomLocalContextWrapper.wrap(newBase, PreferencesManager.getInstance().getLanguageCode());
        super.attachBaseContext(ctx);
    }
}
