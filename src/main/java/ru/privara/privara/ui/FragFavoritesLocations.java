/*
 * Shows the device's current location and the user's favorite places as a list, with each place's
 * current weather, local time and wind. onCreate prepares the time formatters, wind colors and
 * location-kind icons, builds the adapter and fills it through loadLocations, which rebuilds the
 * rows from PreferencesManager as header and weather entries. The adapter's getView turns each
 * entry into a header row, a weather row or a trailing footer row, reading the fragment's shared
 * formatters and colors. A tap passes the place's data to the parent fragment's listener, and a
 * long press opens a popup menu to rename, delete or sort. listWasChanged and updateTime do
 * nothing until onCreate has created the adapter.
 */
package ru.privara.privara.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.PrivaraApplication;
import ru.privara.privara.GMEntry;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.UnitStringUtils;
import ru.privara.privara.common.UnitUtils;
import ru.privara.gmgraphics.GMColorUtils;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

public class FragFavoritesLocations extends ListFragment implements AdapterView.OnItemLongClickListener {

    /**
     * Tag passed to every GMLog call in this fragment.
     */
    private final static String LOG_TAG = "Privara.FragFavoritesLocations";

    /**
     * Request code used when starting the rename screen for a result.
     */
    private final int REQUEST_RENAME_LOCATION = 0;
    /**
     * Location ID given to the placeholder entry for the current location. getView swaps this
     * entry for the last current point, and long presses on it are ignored.
     */
    private final int AUTOLOCATION_ID = -1;

    /**
     * Keys stored in each GMEntry. They tell getView whether to inflate a weather row or one of
     * the two header rows.
     */
    private final int KEY_WEATHER_ITEM = 0;
    private final int KEY_HEADER_ITEM_CURRENT_LOCATION = 1;
    private final int KEY_HEADER_ITEM_OTHER_LOCATION = 2;

    /**
     * Set in onAttach from the parent fragment. It stays null when the parent does not implement
     * the interface, and then taps and the sort command are ignored.
     */
    private OnFavoriteLocationsListener mListener;

    private FavoritesLocationsAdapter mFavoriteAdapter;

    private SimpleDateFormat mTimeFormat12;
    private SimpleDateFormat mTimeFormat24;

    /**
     * Wind speed above which the wind label gets the strong-wind border and white text.
     */
    private int mFastWindSpeed;
    private int mColorTextFastSpeedWind;
    private int mColorTextSlowSpeedWind;

    /**
     * Icons drawn before the location name for airports and stations, sized to the name's text
     * size in onCreate.
     */
    private Drawable mStation = null;
    private Drawable mAiroport = null;

    public interface OnFavoriteLocationsListener {
        void onSelectedFavoriteLocation(GMWeatherData data);
        void onSortLocations();
    }

    public FragFavoritesLocations() {
    }

    public static FragFavoritesLocations newInstance() {
        return new FragFavoritesLocations();
    }

    /**
     * Rebuilds the entries from the preferences and redraws the list.
     */
    public void listWasChanged() {
        if (mFavoriteAdapter == null) return;
        loadLocations();

        mFavoriteAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the rows without reloading the entries, so the local times shown are computed again.
     */
    public void updateTime() {
        if (mFavoriteAdapter != null) {
            mFavoriteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Entry order is an optional current-location header and its placeholder, then a "my
     * locations" header and one weather entry per favorite. Favorites with no stored info are
     * skipped, but their header is still added when the favorites list is not empty.
     */
    private void loadLocations() {
        mFavoriteAdapter.clear();

        // The current-location rows appear only when that feature is enabled and a last point
        // exists, because getView reads that point for the placeholder entry.
        if(PreferencesManager.getInstance().isEnableCurrentLocation() && PreferencesManager.getInstance().getLastCurrentPoint() != null) {
            mFavoriteAdapter.add(new GMEntry(KEY_HEADER_ITEM_CURRENT_LOCATION, null));

            // The placeholder holds only the ID; its weather is read from the last current point
            // each time the row is drawn.
            GMWeatherData wd = new  GMWeatherData();
            wd.setLocationID(AUTOLOCATION_ID);

            mFavoriteAdapter.add(new GMEntry(KEY_WEATHER_ITEM, wd));

        }

        if(PreferencesManager.getInstance().getFavoritesList().size() > 0) {
            mFavoriteAdapter.add(new GMEntry(KEY_HEADER_ITEM_OTHER_LOCATION, null));

            for(int favoriteID : PreferencesManager.getInstance().getFavoritesList()) {
                GMWeatherData wd = PreferencesManager.getInstance().getLocationInfo(favoriteID);
                if(wd != null) {
                    mFavoriteAdapter.add(new GMEntry(KEY_WEATHER_ITEM, wd));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        GMLog.send_i(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);

        mFastWindSpeed = getResources().getInteger(R.integer.strong_speed_wind);

        mColorTextFastSpeedWind = ContextCompat.getColor(getContext(), android.R.color.white);
        mColorTextSlowSpeedWind = ContextCompat.getColor(getContext(), R.color.wind_speed);

        // Both patterns come from string resources. The 12-hour formatter takes its symbols, such
        // as the AM and PM markers, from the locale built from "us" instead of the default locale.
        mTimeFormat24 = new SimpleDateFormat(getResources().getString(R.string.format_24_hour), Locale.getDefault());
        mTimeFormat12 = new SimpleDateFormat(getResources().getString(R.string.format_12_hour), Locale.getDefault());
        mTimeFormat12.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));

        // Both formatters use the GMT zone, so they apply no device-zone shift to the time they
        // are given.
        mTimeFormat12.setTimeZone(TimeZone.getTimeZone("GMT"));
        mTimeFormat24.setTimeZone(TimeZone.getTimeZone("GMT"));

        mAiroport = CommonUtils.getIconByTextSize(getActivity().getApplicationContext(), getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size), getResources().getString(R.string.compound_airport_file), getResources().getString(R.string.icons_directory));
        mStation = CommonUtils.getIconByTextSize(getActivity().getApplicationContext(), getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size), getResources().getString(R.string.compound_station_file), getResources().getString(R.string.icons_directory));

        // The adapter must exist before loadLocations, which clears it and adds to it.
        mFavoriteAdapter = new FavoritesLocationsAdapter(getActivity().getApplicationContext());

        loadLocations();

        setListAdapter(mFavoriteAdapter);
    }

    /**
     * Caches a row's child views. locationID is HEADER_LOCATION_ID for header rows and otherwise
     * the shown place's ID, which lets getView tell whether a recycled row has the right layout.
     */
    public static class FavoritesViewHolder {
        public TextView text_location_name;
        public TextView text_temperature;
        public TextView text_windspeed;
        public TextView text_second_line;
        public TextView text_header;
        public ImageView image_weather;
        public ImageView image_mist;
        public View view_Separator;
        public int locationID;
    }

    public class FavoritesLocationsAdapter extends ArrayAdapter<GMEntry> {

        /**
         * Marks header rows in the holder. It differs from AUTOLOCATION_ID and from any real place
         * ID.
         */
        private final int HEADER_LOCATION_ID = -2;

        private final LayoutInflater mInflater;
        private final int windSpeedTextWidth;
        private final int windSpeedTextSize;
        private final int imageWidth;

        FavoritesLocationsAdapter(Context context) {
            super(context, R.layout.location_list_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Room for the wind text is the wind slot's width minus its left and right padding.
            windSpeedTextWidth = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_width_windspeed) - 2 * context.getResources().getDimensionPixelSize(R.dimen.list_location_windspeed_padding_left_right);
            windSpeedTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_windspeed_text_size);
            imageWidth = ((PrivaraApplication)getContext().getApplicationContext()).imageWidth;
        }

        /**
         * Draws one of three row kinds. The last position is a footer added by getCount. Weather
         * entries use the location layout, and header entries use the header layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FavoritesViewHolder holder;
            View view = convertView;

            // Extra footer row after the last entry
            if (position == getCount() - 1) {
                // The footer is built fresh on every call and never reuses convertView. Its
                // minimum height is 1.2 times the list item height; for example, 100 px gives 120
                // px. A separator is inflated into it.
                LinearLayout root = new LinearLayout(getActivity().getApplicationContext());
                root.setMinimumHeight((int)(getResources().getDimensionPixelOffset(R.dimen.list_item_height) * 1.2d));
                root.setLayoutParams(new ListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
                root.setClickable(true);
                root.setOrientation(LinearLayout.VERTICAL);
                root = (LinearLayout)mInflater.inflate(R.layout.separator, root);
                return root;
            }

            GMEntry item = getItem(position);

            if (view != null) {
                holder = (FavoritesViewHolder)view.getTag();
            } else {
                holder = null;
            }
            // A null item gets key 0, which is the weather key, so it goes through the weather
            // branch and returns early after setting the separator.
            int key;
            if(item != null) {
                key = item.getKey();
            } else {
                key = 0;
            }

            // A new row is inflated when there is nothing usable to reuse, or when the recycled
            // row's kind differs from the entry's kind. The tag is checked before
            // holder.locationID is read, so a null holder is never dereferenced.
            if(view == null || view.getTag() == null || (view instanceof Space) || (holder.locationID == HEADER_LOCATION_ID && key == KEY_WEATHER_ITEM ) || (holder.locationID != HEADER_LOCATION_ID && key != KEY_WEATHER_ITEM )) {
                holder = new FavoritesViewHolder();
                if (key == KEY_WEATHER_ITEM ) {
                    view = mInflater.inflate(R.layout.location_list_item, null);
                    holder.image_weather = (ImageView) view.findViewById(R.id.image_wether);
                    holder.image_mist = (ImageView) view.findViewById(R.id.image_mist);
                    holder.text_location_name = (TextView) view.findViewById(R.id.text_location_name);
                    holder.text_temperature = (TextView) view.findViewById(R.id.text_temperature);
                    holder.text_second_line = (TextView) view.findViewById(R.id.text_second_line);
                    holder.text_windspeed = (TextView) view.findViewById(R.id.text_windspeed);
                    holder.view_Separator = view.findViewById(R.id.vSeparator);

                    holder.text_location_name.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.compounddrawable_padding));
                } else if(key == KEY_HEADER_ITEM_CURRENT_LOCATION) {
                    view = mInflater.inflate(R.layout.location_listitem_header, null);
                    // The current-location header is given half the usual header height, and its
                    // text is set to empty below, so it acts as a thin spacer.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelOffset(R.dimen.list_header_height)/2);
                    holder.text_header = (TextView) view.findViewById(R.id.text_header);
                    holder.text_header.setLayoutParams(params);
                    holder.locationID = HEADER_LOCATION_ID;
                    view.setClickable(true);
                } else {
                    view = mInflater.inflate(R.layout.location_listitem_header, null);
                    holder.text_header = (TextView) view.findViewById(R.id.text_header);
                    holder.locationID = HEADER_LOCATION_ID;
                    view.setClickable(true);
                }
                view.setTag(holder);
            }

            if(key != KEY_WEATHER_ITEM) {
                switch (item.getKey()) {
                    case KEY_HEADER_ITEM_CURRENT_LOCATION:
                        holder.text_header.setText("");
                        break;
                    case KEY_HEADER_ITEM_OTHER_LOCATION:
                        holder.text_header.setText(getResources().getString(R.string.my_locations));
                        break;
                }
            } else {
                boolean showSeparator = false;

                // getCount is the number of entries plus one, so getCount() - 2 is the last entry.
                // The separator shows only when the next entry is also a weather row. For example,
                // with four entries (header, weather, header, weather) getCount is 5, so row 1
                // sees a header next and gets no separator, and row 3 is the last entry and gets
                // none.
                if(position < (getCount() - 2)) {
                    GMEntry nextItem = getItem(position + 1);

                    if (nextItem != null) {
                        if (nextItem.getKey() == KEY_WEATHER_ITEM) {
                            showSeparator = true;
                        }
                    }
                }

                holder.view_Separator.setVisibility((showSeparator ? View.VISIBLE : View.INVISIBLE));

                if(item == null) return view;

                GMWeatherData data = item.getValue();

                long ntp_offset = PreferencesManager.getInstance().getNTPOffset();

                // The holder records the entry's own ID, which is -1 for the placeholder, before
                // data is replaced by the last current point.
                holder.locationID = data.getLocationID();

                if(data.getLocationID() == AUTOLOCATION_ID) {
                    data = PreferencesManager.getInstance().getLastCurrentPoint();
                }

                GMHourlyForecast weatherCurrent = data.getCurrentWeather(ntp_offset);
                // A custom name set by the user takes precedence over the place's own name.
                String currentLocationName = data.getLocationCustomName();
                if (currentLocationName == null || currentLocationName.isEmpty()) {
                    currentLocationName = data.getLocationName();
                }
                holder.text_location_name.setText(currentLocationName);

                // Without current weather, the row shows the no-data icon, a minus sign colored as
                // for 0 °C, and no wind.
                if (weatherCurrent == null) {
                    holder.image_weather.setImageBitmap(GMImageCache.getInstance(getContext()).getWeatherIcon("nodata", imageWidth));
                    holder.image_mist.setImageBitmap(null);
                    holder.text_windspeed.setVisibility(View.GONE);
                    holder.text_temperature.setText("\u2212");
                    holder.text_temperature.setTextColor(GMColorUtils.getColorByCelsiusTemperature(0));

                    // A recycled row may still hold another place's time and icon.
                    holder.text_second_line.setText("");
                    holder.text_location_name.setCompoundDrawables(null, null, null, null);
                } else {
                    holder.image_weather.setImageBitmap(GMImageCache.getInstance(getContext()).getWeatherIcon(weatherCurrent.getIcon(true, data.isNowDay(ntp_offset)), imageWidth));
                    // The mist overlay is added only when there is mist and the main icon is not
                    // already the mist icon.
                    if(weatherCurrent.isMist() && !weatherCurrent.getIcon(true).equals("mist") ) {
                        holder.image_mist.setImageBitmap(GMImageCache.getInstance(getContext()).getWeatherIcon("mist", imageWidth));
                    } else {
                        holder.image_mist.setImageBitmap(null);
                    }

                    int temperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
                    // The value is converted to the chosen unit for display, but the color always
                    // comes from the Celsius value.
                    holder.text_temperature.setText(UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(weatherCurrent.getTemp(), temperatureUnit), temperatureUnit));
                    holder.text_temperature.setTextColor(GMColorUtils.getColorByCelsiusTemperature(weatherCurrent.getTemp()));

                    int windSpeed = weatherCurrent.getWindSpeed();
                    // With the strong-wind-only setting on, speeds at or below the strong
                    // threshold hide the label.
                    if(PreferencesManager.getInstance().isShowOnlyStrongSpeed() && windSpeed <= getResources().getInteger(R.integer.strong_speed_wind)) {
                        holder.text_windspeed.setVisibility(View.GONE);
                    } else {
                        holder.text_windspeed.setVisibility(View.VISIBLE);

                        int windSpeedUnit = PreferencesManager.getInstance().getWindSpeedUnit();

                        final String s = UnitStringUtils.getFormattedWindSpeed(getActivity(), windSpeed, windSpeedUnit);

                        String windSpeedText = s;

                        // Fall back to the bare number when the formatted text does not fit
                        if(CommonUtils.getTextMeasure(s, windSpeedTextSize).width > windSpeedTextWidth) {
                            // The fallback keeps only the speed converted to the chosen unit,
                            // without the unit text.
                            windSpeedText = String.valueOf(UnitUtils.getWindSpeed(windSpeed, windSpeedUnit));
                        }

                        holder.text_windspeed.setText(windSpeedText);

                        // A speed equal to mFastWindSpeed still gets the normal style; only
                        // greater speeds get the strong style.
                        if(data.getCurrentWeather(ntp_offset).getWindSpeed() > mFastWindSpeed) {
                            holder.text_windspeed.setBackgroundResource(R.drawable.fast_windspeed_border);
                            holder.text_windspeed.setTextColor(mColorTextFastSpeedWind);
                        } else {
                            holder.text_windspeed.setBackgroundResource(R.drawable.windspeed_border);
                            holder.text_windspeed.setTextColor(mColorTextSlowSpeedWind);
                        }
                    }
                    ntp_offset = PreferencesManager.getInstance().getNTPOffset();

                    String timeStr;
                    if((PreferencesManager.getInstance().is24HourFormat())) {
                        timeStr = mTimeFormat24.format(data.getCurrentTime(ntp_offset).getTime());
                    } else {
                        timeStr = mTimeFormat12.format(data.getCurrentTime(ntp_offset).getTime());
                    }

                    // Dates are compared as year and day of year, so December 31 and January 1
                    // compare across the new year.
                    Calendar placeTime = data.getCurrentTime(ntp_offset);
                    Calendar deviceTime = Calendar.getInstance();
                    int placeDay = placeTime.get(Calendar.YEAR) * 1000 + placeTime.get(Calendar.DAY_OF_YEAR);
                    int deviceDay = deviceTime.get(Calendar.YEAR) * 1000 + deviceTime.get(Calendar.DAY_OF_YEAR);
                    if(placeDay > deviceDay) {
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives an index
                        // from 0 to 6. The array must start with Sunday. A later date than the
                        // device's gets "already"; an earlier one gets "still".
                        timeStr += ", " + getResources().getString(R.string.already) + " " + getResources().getStringArray(R.array.day_of_week_long)[data.getCurrentTime(ntp_offset).get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
                    } else if(placeDay < deviceDay) {
                        timeStr += ", " + getResources().getString(R.string.still) + " " + getResources().getStringArray(R.array.day_of_week_long)[data.getCurrentTime(ntp_offset).get(Calendar.DAY_OF_WEEK) - 1].toLowerCase();
                    }

                    // The second line shows the place's local time and, when the place's date
                    // differs from the device's, the weekday with "already" or "still".
                    holder.text_second_line.setText(timeStr);

                    // Kind "A" gets the airport icon, and "M" or "F" get the station icon. Any
                    // other non-null kind clears the icon so a recycled row does not keep the last
                    // place's icon.
                    if(data.getLocationKind() != null) {
                        if (data.getLocationKind().equals("A")) {
                            holder.text_location_name.setCompoundDrawables(mAiroport, null, null, null);
                        } else if(data.getLocationKind().equals("M") || data.getLocationKind().equals("F")) {
                            holder.text_location_name.setCompoundDrawables(mStation, null, null, null);
                        } else {
                            holder.text_location_name.setCompoundDrawables(null, null, null, null);
                        }
                    }
                }
            }

            return view;
        }

        /**
         * Adds one row for the footer, but only when there is at least one entry, so an empty
         * adapter shows no footer.
         */
        @Override
        public int getCount() {
            if (super.getCount() == 0) {
                return 0;
            }
            return super.getCount() + 1;
        }

        @Override
        public void remove(GMEntry object) {
            super.remove(object);
        }
    }

    /**
     * The listener is taken from the parent fragment, not from the activity. A failed cast is
     * logged and leaves mListener null.
     */
    @Override
    public void onAttach(Context activity) {
        GMLog.send_i(LOG_TAG, "onAttach");

        super.onAttach(activity);

        try {
            mListener = (OnFavoriteLocationsListener) getParentFragment();
        } catch (final ClassCastException e) {
            GMLog.send_e(LOG_TAG, "Интерфейс OnNearbyLocationsListener не реализован.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GMLog.send_i(LOG_TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Long presses go to onItemLongClick through this fragment, which opens a popup menu.
        registerForContextMenu(getListView());
        getListView().setOnItemLongClickListener(this);
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setDivider(null);
        getListView().setDrawSelectorOnTop(true);
    }

    @Override
    public void onResume() {
        GMLog.send_i(LOG_TAG, "onResume");

        super.onResume();
    }

    @Override
    public void onDestroy() {
        GMLog.send_i(LOG_TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onPause() {
        GMLog.send_i(LOG_TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onStop() {
        GMLog.send_i(LOG_TAG, "onStop");

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent, so no root layout parameters are applied to it.
        return inflater.inflate(R.layout.frag_favorites, null);
    }

    /**
     * Only entries with weather data are passed on. Header rows carry a null value and are
     * ignored, and the placeholder passes its bare ID-only data.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (mListener != null) {
            GMEntry entry = mFavoriteAdapter.getItem(position);
            if(entry != null) {
                GMWeatherData wd = entry.getValue();
                if (wd != null) {
                    mListener.onSelectedFavoriteLocation(wd);
                }
            }
        }
    }

    /**
     * Handles the popup for one row. The position is captured when the menu opens, and the entry
     * is looked up again when an item is chosen.
     */
    private class OnFavoritesPopupMenuItemClick implements PopupMenu.OnMenuItemClickListener {
        int listPosition = 0;

        OnFavoritesPopupMenuItemClick (int listPosition) {
            this.listPosition = listPosition;
        }

        public boolean onMenuItemClick(MenuItem item) {

            GMEntry entry = mFavoriteAdapter.getItem(listPosition);

            switch (item.getItemId()) {
                case R.id.itemRenameLocation:
                    Intent intent = new Intent(getActivity().getApplicationContext(), ActRenameLocation.class);

                    if(entry != null) {
                        // The rename screen receives only the location ID under the "locationID"
                        // extra.
                        intent.putExtra("locationID", entry.getValue().getLocationID());
                        startActivityForResult(intent, REQUEST_RENAME_LOCATION);
                    }
                    return true;
                case R.id.itemDelete:

                    if(entry != null) {
                        // The favorite is deleted from the preferences first, and then
                        // loadLocations rebuilds every row from them. As a result, the "my
                        // locations" header disappears once the last favorite is gone.
                        PreferencesManager.getInstance().deleteLocationFromFavorite(entry.getValue().getLocationID());
                        mFavoriteAdapter.remove(entry);
                        loadLocations();
                    }
                    break;
                // Sorting is left to the parent fragment's listener.
                case R.id.itemSort:
                    if (mListener != null) {
                        mListener.onSortLocations();
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Returns false for headers, which have a null value, and for the current-location
     * placeholder, so no menu opens for them. Other rows get the popup anchored to the pressed
     * row.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        GMEntry entry = mFavoriteAdapter.getItem(position);

        if(entry == null || entry.getValue() == null) return false;

        if(entry.getValue().getLocationID() == AUTOLOCATION_ID) return false;

        PopupMenu fmMenu = new PopupMenu(getActivity(), view, Gravity.RIGHT);

        fmMenu.inflate(R.menu.popup_favorite_location_list);
        fmMenu.setOnMenuItemClickListener(new OnFavoritesPopupMenuItemClick(position));

        fmMenu.show();

        return true;
    }
}
