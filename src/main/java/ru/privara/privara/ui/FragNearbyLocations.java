/*
 * Shows a list of nearby weather locations in two sections, airports and weather stations first
 * and other places second, each led by a header row. A background task reads the stored nearby
 * list if it was saved less than 30 minutes ago, turns it into keyed GMEntry rows and fills the
 * adapter. A broadcast saying the nearby list was updated starts a fresh load. When location
 * permission is missing, a panel with a request button is shown in place of the list. Taps and
 * long presses pass the chosen location to the parent fragment through OnNearbyLocationsListener,
 * and taps also send an analytics event with the row's index inside its section.
 */
package ru.privara.privara.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Calendar;

import ru.privara.PrivaraApplication;
import ru.privara.privara.GMEntry;
import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.UnitStringUtils;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.receiver.FindCurrentLocationReceiver;
import ru.privara.privara.service.GMLocationService;
import ru.privara.gmgraphics.GMColorUtils;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

public class FragNearbyLocations extends ListFragment implements AdapterView.OnItemLongClickListener {

    private final static String LOG_TAG = "Privara.FragNearbyLocations";
    /**
     * Keys stored in each GMEntry: DEFAULT_ITEM marks a location row that carries weather data,
     * and the two header keys mark section rows whose value is null. getView, the long-press
     * handler and the click handler all branch on these keys.
     */
    private static final int DEFAULT_ITEM = 0;
    private static final int AIRPORTS_ITEM_HEADER = 1;
    private static final int LOCATION_ITEM_HEADER = 2;
    /**
     * Icons drawn to the left of a location name for stations and airports. They are built once in
     * onCreate and sized to the name text.
     */
    private Drawable mStation = null;
    private Drawable mAiroport = null;

    //Enable Location Permissions
    public static final int REQUEST_PERMISSION_LOCATION = 2;


    /**
     * Built in onViewCreated and read by the popup, the load task and simpleRefreshList, so those
     * paths need the view to exist first.
     */
    private NearbyLocationsAdapter mLocationsAdapter;
    /**
     * Replaced by a new task on each load, since an AsyncTask runs only once. Whichever task is
     * stored last is the one onDestroy may cancel.
     */
    private LoadNearbyLocations mLoadNearbyTask;

    /**
     * Wind speed threshold read from resources in onCreate. A speed strictly above it gets the
     * fast badge style and colour.
     */
    private int mFastWindSpeed;
    private int mColorTextSlowSpeedWind;
    private int mColorTextFastSpeedWind;

    private ProgressBar pbProgressLoad;
    private TextView tvEmptyText;
    private View llDeniedLocationEmptyView;

    /**
     * Created only on Android O and later, then registered in onCreateView for the
     * found_current_location action.
     */
    private FindCurrentLocationReceiver myBroadcastReceiver;
    private IntentFilter myIntentFilter;


    /**
     * Set to the parent fragment in onAttach. It stays null if there is no parent or the parent
     * does not implement the interface, and the click handlers then do nothing.
     */
    private OnNearbyLocationsListener mListener;


    /**
     * BroadcastReceiver для обновления списка ближайших городов.
     */
    private BroadcastReceiver mReceiver;

    /**
     * Фильтр намерений для mReceiver.
     */
    private IntentFilter mIntentFilter;

    /**
     * Создание нового экземпляр фрагмента FragNearbyLocations.
     *
     * @return Ноый экземпляр фрагмента.
     */
    public static FragNearbyLocations newInstance() {
        // Passes an empty Bundle, so the fragment takes no arguments.
        FragNearbyLocations fragment = new FragNearbyLocations();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    // Возвращает, есть ли разрешение или нет
    private boolean isGrantedAccessLocation() {

        // Before Android M, location permission is granted at install time, so it is treated as
        // present.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Returns false only when the activity exists and both coarse and fine location are
        // denied. Either permission alone counts as granted, and a null activity also yields true.
        if (activity != null &&
                (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only location rows open the popup; header rows are ignored. The method always returns
        // true, which consumes the long press.
        GMEntry entry = (GMEntry) mLocationsAdapter.getItem(position);
        if ((entry != null) && (entry.getKey() == DEFAULT_ITEM)) {
            PopupMenu popup = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            popup.inflate(R.menu.popup_nearby_location_list);
            popup.setOnMenuItemClickListener(new OnPopupMenuItemClick(position));
            // The add-to-favorites item is disabled when this location's ID is already in the
            // stored favorites list.
            if (PreferencesManager.getInstance().getFavoritesList().contains(entry.getValue().getLocationID())) {
                popup.getMenu().findItem(R.id.itemAddToFavorites).setEnabled(false);
            }
            popup.show();
        }
        return true;
    }

    private class OnPopupMenuItemClick implements PopupMenu.OnMenuItemClickListener {

        /**
         * Position captured when the popup is built. The entry is looked up again from the adapter
         * when an item is picked.
         */
        int listPosition = 0;

        OnPopupMenuItemClick(int position) {
            listPosition = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The selected MenuItem is not checked, so any item in the popup calls
            // onAddToFavoritesList for the row.
            GMEntry entry = (GMEntry) mLocationsAdapter.getItem(listPosition);
            if (entry != null && mListener != null) {
                mListener.onAddToFavoritesList(entry.getValue());
            }
            return true;
        }
    }


    /**
     * Redraws the rows from the current adapter contents so getView applies current preferences
     * without a reload. Does nothing before onViewCreated has built the adapter.
     */
    public void simpleRefreshList() {
        if (mLocationsAdapter != null) {
            mLocationsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With permission, asks GMLocationService to find the current location, honouring the GPS
     * preference. It then starts a load with (false, true), so the spinner stays up on an empty
     * result, and hides the denied panel. Without permission, only the panel is shown.
     */
    public void refreshNearby() {
        if (isGrantedAccessLocation()) {
            GMLocationService.findCurrentLocation(getActivity(), PreferencesManager.getInstance().isEnableGPS());
            mLoadNearbyTask = new LoadNearbyLocations();
            mLoadNearbyTask.execute(false, true/*show progress*/);
            getListView().setVisibility(View.VISIBLE);
            if (llDeniedLocationEmptyView != null) {
                llDeniedLocationEmptyView.setVisibility(View.GONE);
            }
        } else if (llDeniedLocationEmptyView != null) {
            llDeniedLocationEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        GMLog.send_i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Wind threshold and badge text colours are cached here for getView.
        mFastWindSpeed = getResources().getInteger(R.integer.strong_speed_wind);
        mColorTextFastSpeedWind = ContextCompat.getColor(getContext(), android.R.color.white);
        mColorTextSlowSpeedWind = ContextCompat.getColor(getContext(), R.color.wind_speed);

        // Both icons are built from file names held in string resources, at the pixel size of the
        // location name text.
        mAiroport = CommonUtils.getIconByTextSize(getActivity().getApplicationContext(),
                ((int) getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size)),
                getResources().getString(R.string.compound_airport_file),
                getResources().getString(R.string.icons_directory));
        mStation = CommonUtils.getIconByTextSize(getActivity().getApplicationContext(),
                ((int) getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size)),
                getResources().getString(R.string.compound_station_file),
                getResources().getString(R.string.icons_directory));


        // On Android O and later this receiver is registered at runtime in onCreateView for the
        // found_current_location action.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            myBroadcastReceiver = new FindCurrentLocationReceiver();
            myIntentFilter = new IntentFilter();
            myIntentFilter.addAction("ru.privara.privara.action.found_current_location");
        }

        // Создание BroadcastReceiver
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST");

        // On an update broadcast, a new load starts on the thread pool with one argument: whether
        // the location_type extra equals "gps". With a single argument, doInBackground takes isGPS
        // from it and leaves showProgress true.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                GMLog.send_i(LOG_TAG, action);
                if (action.equals("ru.privara.privara.action.UPDATED_NEARBY_LOCATION_LIST")) {
                    String location = intent.getStringExtra("location_type");

                    mLoadNearbyTask = new LoadNearbyLocations();
                    mLoadNearbyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location.equals("gps"));
                }
            }
        };
    }


    @Override
    public void onAttach(Context context) {
        GMLog.send_i(LOG_TAG, "onAttach");
        super.onAttach(context);
        try {
            // A parent that does not implement the interface throws ClassCastException here. That
            // is logged and mListener stays null.
            mListener = (OnNearbyLocationsListener) getParentFragment();
        } catch (ClassCastException e) {
            GMLog.send_e(LOG_TAG, "Интерфейс OnNearbyLocationsListener не реализован.");
        }
    }

    @Override
    public void onDestroy() {
        GMLog.send_i(LOG_TAG, "onDestroy");
        // cancel(true) on a running task means onPostExecute is not called, so the finished load
        // does not touch views after destroy.
        if (mLoadNearbyTask != null && mLoadNearbyTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLoadNearbyTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView, so each view lifetime registers and
        // unregisters both receivers once.
        getActivity().unregisterReceiver(mReceiver);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getActivity().unregisterReceiver(myBroadcastReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The list gets a context-menu registration and this fragment as its long-press listener,
        // which opens the favorites popup.
        registerForContextMenu(getListView());
        getListView().setOnItemLongClickListener(this);

        getListView().setVerticalScrollBarEnabled(false);
        getListView().setDivider(null);
        getListView().setDrawSelectorOnTop(true);

        // Uses the application context, so row inflation does not hold the activity.
        mLocationsAdapter = new NearbyLocationsAdapter(getActivity().getApplicationContext());
        setListAdapter(mLocationsAdapter);

        tvEmptyText = (TextView) view.findViewById(R.id.tvEmpty);
        pbProgressLoad = (ProgressBar) view.findViewById(R.id.pbProgressLoad);

        // A task is built even when permission is denied; refreshNearby replaces it when the user
        // later has access.
        mLoadNearbyTask = new LoadNearbyLocations();
        if (!isGrantedAccessLocation()) {
            createEnableLocationEmptyView(view);
            if (llDeniedLocationEmptyView != null) {
                // INVISIBLE hides the list but keeps its layout space while the denied panel is
                // shown.
                getListView().setVisibility(View.INVISIBLE);
                llDeniedLocationEmptyView.setVisibility(View.VISIBLE);
            }
        } else {
            mLoadNearbyTask.execute(false, true /*show progress*/);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Receivers are registered before the layout is inflated and unregistered in
        // onDestroyView.
        getActivity().registerReceiver(mReceiver, mIntentFilter);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            getActivity().registerReceiver(myBroadcastReceiver, myIntentFilter);
        }
        return inflater.inflate(R.layout.frag_nearby, null);
    }

    /**
     * Создание layout для сообщения нет доступа к местоположению
     */
    private void createEnableLocationEmptyView(View listView) {
        // The denied panel is wired only on Android M and later. Below M,
        // llDeniedLocationEmptyView stays null and the null checks elsewhere skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            llDeniedLocationEmptyView = listView.findViewById(R.id.llDeniedLocationEmptyView);
            if (llDeniedLocationEmptyView != null) {
                Button button = (Button) llDeniedLocationEmptyView.findViewById(R.id.btnEnableLocationRequest);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Requests both permissions if either one is missing. The result goes to
                        // the activity under REQUEST_PERMISSION_LOCATION.
                        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                || (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                getActivity().requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_PERMISSION_LOCATION);
                            }
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        if (mListener != null) {
            // Header rows carry a null value, so tapping a header neither notifies the listener
            // nor sends an event.
            GMEntry entry = (GMEntry) getListView().getAdapter().getItem(position);
            GMWeatherData location = entry.getValue();
            if (location != null) {
                mListener.onSelectedNearbyLocation(location);

                String sendAction;
                int sendActionNumber = 0;
                // Station kinds sit right after the stations header at position 0, so their index
                // is position minus 1. For example, position 3 gives index 2.
                if ((location.getLocationKind().equals("F")) ||
                        (location.getLocationKind().equals("M")) ||
                        (location.getLocationKind().equals("A"))) {
                    sendAction = getResources().getString(R.string.Action_NearbyStationIndex);
                    sendActionNumber = position - 1;
                } else {
                    sendAction = getResources().getString(R.string.Action_NearbyPlaceIndex);
                    // Finds the places header at index i and counts from it. For example, a header
                    // at 4 and a tap at 6 give index 1. If no such header is found, the index
                    // stays 0.
                    for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                        GMEntry iEntry = (GMEntry) getListView().getAdapter().getItem(i);
                        if ((iEntry.getValue() == null) && (iEntry.getKey() == LOCATION_ITEM_HEADER)) {
                            sendActionNumber = position - i - 1;
                            break;
                        }
                    }
                }
                //Send GA event
                GMGoogleAnalytics.getInstance().sendGAUserAction(getResources().getString(R.string.Category_Nearby),
                        sendAction,
                        String.valueOf(sendActionNumber),
                        1L);
            }
        }
    }

    /**
     * Интерфейс, содержащий методы, которые необходимо реализовать в родительском фрагменте. При помощи этого интерфейса
     * фрагмент сообщает об изменении его состояния и/или необходимости обновления параметров.
     */
    public interface OnNearbyLocationsListener {
        /**
         *  Выбор местоположения из списка.
         *
         *  @param data данные выбранного местоположения.
         */
        public void onSelectedNearbyLocation(GMWeatherData data);

        /**
         *  Добавить в избранное.
         *
         *  @param data данные выбранного местоположения.
         */
        public void onAddToFavoritesList(GMWeatherData data);
    }



    /**
     * Адаптер для формирования отображения списка ближайших нас местоположений.
     */
    private class NearbyLocationsAdapter extends ArrayAdapter<GMEntry> {

        private final LayoutInflater mInflater;

        /**
         * Width available for the wind text: the badge width minus the left and right padding.
         * getView compares the measured label against it.
         */
        private final int windSpeedTextWidth;
        private final int windSpeedTextSize;
        private final int imageWidth;

        /**
         * Конструктор для создания объекта
         *
         * @param context Контекст приложения.
         */
        NearbyLocationsAdapter(Context context) {
            super(context, R.layout.location_list_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            windSpeedTextWidth = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_width_windspeed) -
                    context.getResources().getDimensionPixelSize(R.dimen.list_location_windspeed_padding_left_right) * 2;
            windSpeedTextSize = context.getResources().getDimensionPixelSize(R.dimen.location_listitem_windspeed_text_size);
            // Icon size read from the application object and used for both the weather and the
            // mist images.
            imageWidth = ((PrivaraApplication) getContext().getApplicationContext()).imageWidth;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int current_key = 0;

            GMEntry entry = getItem(position);
            ViewHolder viewHolder = null;

            if (convertView != null)
                viewHolder = (ViewHolder) convertView.getTag();

            if (entry != null) {
                current_key = entry.getKey();
            }

            // A recycled view is reused only when it is the same kind as the row. Header holders
            // carry locationID -1, and any other value means a location row. On a mismatch, a new
            // view of the right kind is inflated.
            if (convertView == null ||
                    (viewHolder.locationID == -1 && current_key == 0) ||
                    (viewHolder.locationID != -1 && current_key != 0)) {
                viewHolder = new ViewHolder();
                if (current_key != 0) {
                    view = mInflater.inflate(R.layout.location_listitem_header, null);
                    viewHolder.text_header = (TextView) view.findViewById(R.id.text_header);
                    viewHolder.locationID = -1;
                    view.setTag(viewHolder);
                    view.setClickable(true);
                } else {
                    view = mInflater.inflate(R.layout.location_list_item, null);
                    viewHolder.image_weather = (ImageView) view.findViewById(R.id.image_wether);
                    viewHolder.image_mist = (ImageView) view.findViewById(R.id.image_mist);
                    viewHolder.text_temperature = (TextView) view.findViewById(R.id.text_temperature);
                    viewHolder.text_windspeed = (TextView) view.findViewById(R.id.text_windspeed);
                    viewHolder.text_location_name = (TextView) view.findViewById(R.id.text_location_name);
                    viewHolder.text_second_line = (TextView) view.findViewById(R.id.text_second_line);
                    viewHolder.view_Separator = (View) view.findViewById(R.id.vSeparator);
                    // Sets the gap between the airport or station icon and the name text.
                    viewHolder.text_location_name.setCompoundDrawablePadding(
                            (int) getResources().getDimensionPixelSize(R.dimen.compounddrawable_padding));

                    view.setTag(viewHolder);
                }
            } else {
                view = convertView;
            }

            if (current_key != 0) {
                // The header key chooses the section title. Any other non-zero key leaves the
                // previous text.
                switch (entry.getKey()) {
                    case AIRPORTS_ITEM_HEADER:
                        viewHolder.text_header.setText(getResources().getString(R.string.section_airoports_and_meteostation));
                        break;

                    case LOCATION_ITEM_HEADER:
                        viewHolder.text_header.setText(getResources().getString(R.string.section_location));
                        break;
                }

            } else {
                boolean show_separator = false;
                // The separator shows under a location row only when the next row is also a
                // location row. The last row and a row just before a header get none.
                if (position < getCount() - 1) {
                    GMEntry entry_next = getItem(position + 1);
                    if (entry_next != null && entry_next.getKey() == DEFAULT_ITEM) {
                        show_separator = true;
                    }
                }
                viewHolder.view_Separator.setVisibility(show_separator ? View.VISIBLE : View.INVISIBLE);

                // With no entry, the view is returned after only the separator is set.
                if (entry == null) return view;
                GMWeatherData locationData = entry.getValue();
                GMHourlyForecast fact = locationData.getFact();
                int windspeed = 0;

                // The stored NTP time offset is passed to isNowDay, which chooses between the day
                // and night icon.
                long timeOffset = PreferencesManager.getInstance().getNTPOffset();
                viewHolder.locationID = locationData.getLocationID();
                if (fact != null) {
                    int icon_size = imageWidth;
                    String icon = fact.getIcon(/*mist=*/true, locationData.isNowDay(timeOffset));
                    viewHolder.image_weather.setImageBitmap(GMImageCache.getInstance(getContext()).getWeatherIcon(icon, icon_size));

                    // The mist overlay is added only when the icon with mist applied is not already
                    // "mist". This keeps the same picture from being drawn twice.
                    if (fact.isMist() && !fact.getIcon(/*mist=*/true).equals("mist")) {
                        viewHolder.image_mist.setImageBitmap(GMImageCache.getInstance(getContext()).getWeatherIcon("mist", icon_size));
                    } else {
                        viewHolder.image_mist.setImageBitmap(null);
                    }

                    // The temperature text is converted to the preferred unit, but its colour
                    // comes from the raw Celsius value.
                    int iUnit = PreferencesManager.getInstance().getTemperatureUnit();
                    String temp = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(
                            fact.getTemp(), iUnit), iUnit);
                    viewHolder.text_temperature.setText(temp);
                    viewHolder.text_temperature.setTextColor(
                            GMColorUtils.getColorByCelsiusTemperature(fact.getTemp()));
                    windspeed = fact.getWindSpeed();
                } else {
                    // With no current observation, the row shows the nodata icon, "--" in the
                    // colour for 0 degrees, and a wind speed of 0.
                    int icon_size = imageWidth;
                    viewHolder.image_weather.setImageBitmap(
                            GMImageCache.getInstance(getContext()).getWeatherIcon("nodata", icon_size));
                    viewHolder.image_mist.setImageBitmap(null);
                    viewHolder.text_temperature.setText("--");
                    viewHolder.text_temperature.setTextColor(
                            GMColorUtils.getColorByCelsiusTemperature(0));
                }

                int iUnit = PreferencesManager.getInstance().getDistanceUnit();
                // A converted distance below 1 shows a "less than 1" text instead of a number.
                // Distance unit 0 gets the kilometre text and any other unit the mile text. For
                // example, 0.6 in the chosen unit shows that text.
                if (UnitUtils.getDistance(locationData.getDistance(), iUnit) < 1) {
                    if (PreferencesManager.getInstance().getDistanceUnit() == 0) {
                        viewHolder.text_second_line.setText(getResources().getString(R.string.less_1_km));
                    } else {
                        viewHolder.text_second_line.setText(getResources().getString(R.string.less_1_mile));
                    }
                } else {
                    viewHolder.text_second_line.setText(
                            UnitStringUtils.getFormattedDistance(getActivity(),
                                    UnitUtils.getDistance(locationData.getDistance(), iUnit), iUnit));
                }

                viewHolder.text_location_name.setText(locationData.getLocationName());

                if (locationData.getLocationKind() != null) {
                    // Airports get the airport icon, kinds M and F get the station icon, and other
                    // kinds get no icon. Setting it each time clears any icon left on a recycled
                    // view.
                    switch (locationData.getLocationKind()) {
                        case "A":
                            viewHolder.text_location_name.setCompoundDrawables(mAiroport, null, null, null);
                            break;
                        case "M":
                        case "F":
                            viewHolder.text_location_name.setCompoundDrawables(mStation, null, null, null);
                            break;
                        default:
                            viewHolder.text_location_name.setCompoundDrawables(null, null, null, null);
                            break;
                    }
                }

                // With the strong-wind-only preference on, a speed at or below the threshold hides
                // the badge. That includes rows without data, where the speed is 0.
                if (PreferencesManager.getInstance().isShowOnlyStrongSpeed() &&
                        (windspeed <= getResources().getInteger(R.integer.strong_speed_wind))) {
                    viewHolder.text_windspeed.setVisibility(View.GONE);
                } else {
                    viewHolder.text_windspeed.setVisibility(View.VISIBLE);
                    iUnit = PreferencesManager.getInstance().getWindSpeedUnit();
                    String text = UnitStringUtils.getFormattedWindSpeed(
                            getActivity(),
                            windspeed,
                            iUnit);
                    // Если подпись не помещается, выводится только число
                    if (CommonUtils.getTextMeasure(text, windSpeedTextSize).width > windSpeedTextWidth) {
                        text = String.valueOf(UnitUtils.getWindSpeed(windspeed, iUnit));
                    }
                    viewHolder.text_windspeed.setText(text);

                    // Only speeds strictly above the threshold get the fast border and white text;
                    // a speed equal to it keeps the normal style.
                    if (windspeed > mFastWindSpeed) {
                        viewHolder.text_windspeed.setBackgroundResource(R.drawable.fast_windspeed_border);
                        viewHolder.text_windspeed.setTextColor(mColorTextFastSpeedWind);
                    } else {
                        viewHolder.text_windspeed.setBackgroundResource(R.drawable.windspeed_border);
                        viewHolder.text_windspeed.setTextColor(mColorTextSlowSpeedWind);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Собственный ViewHolder для формирования строки ближайших нас мест
     */
    private static class ViewHolder {
        public ImageView image_weather;
        public ImageView image_mist;
        public TextView text_location_name;
        public TextView text_second_line;
        public TextView text_temperature;
        public TextView text_windspeed;
        public TextView text_header;
        /**
         * Set to -1 for header rows and to the location's ID when a location row is bound. getView
         * compares against -1 to decide whether a recycled view fits.
         */
        public int locationID;
        public View view_Separator;
    }

    /**
     * Загрузка ближайших с помощью AsyncTask.
     */
    private class LoadNearbyLocations extends AsyncTask<Boolean, Void, ArrayList<GMEntry>> {
        /**
         * Both flags are set in doInBackground and read in onPostExecute to choose between the
         * spinner and the empty text.
         */
        private boolean isGPS = false;
        private boolean showProgress = true;

        /**
         * Builds the row list: stations with data first, under a header at index 0, then other
         * places with data under a places header. Kinds are compared ignoring case, and entries
         * without data are dropped. For example, [place P1, airport A1, station M1 without data]
         * becomes [airports header, A1, places header, P1]. A null list gives null, and an empty
         * list gives an empty list with no headers.
         */
        private ArrayList<GMEntry> GMWeatherDataToGMEntry(ArrayList<GMWeatherData> list) {

            if (list == null) {
                return null;
            }

            boolean isLocationsSet = false;

            ArrayList<GMEntry> entry = new ArrayList<GMEntry>();

            for (GMWeatherData iData : list) {
                if ((iData.getLocationKind().equalsIgnoreCase("A") ||
                        iData.getLocationKind().equalsIgnoreCase("M") ||
                        iData.getLocationKind().equalsIgnoreCase("F")) &&
                        (iData.getFact() != null)) {
                    entry.add(new GMEntry(DEFAULT_ITEM, iData));
                }
            }
            // The stations header is inserted at the front only when at least one station row was
            // added.
            if (entry.size() > 0) {
                entry.add(0, new GMEntry(AIRPORTS_ITEM_HEADER, null));
            }
            for (GMWeatherData iData : list) {
                if ((!iData.getLocationKind().equalsIgnoreCase("A") &&
                        !iData.getLocationKind().equalsIgnoreCase("M") &&
                        !iData.getLocationKind().equalsIgnoreCase("F")) &&
                        (iData.getFact() != null)) {
                    if (!isLocationsSet) {
                        entry.add(new GMEntry(LOCATION_ITEM_HEADER, null));
                        isLocationsSet = true;
                    }
                    entry.add(new GMEntry(DEFAULT_ITEM, iData));
                }
            }

            return entry;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading. It hides the denied panel and empties the
            // list, so old rows are not shown during the load.
            if (llDeniedLocationEmptyView != null && llDeniedLocationEmptyView.getVisibility() == View.VISIBLE) {
                llDeniedLocationEmptyView.setVisibility(View.GONE);
            }
            mLocationsAdapter.clear();
            super.onPreExecute();
        }


        @Override
        protected ArrayList<GMEntry> doInBackground(Boolean... isNeedWaitForLocation) {
            GMLog.send_i(LOG_TAG, "Начало загрузки списка ближайших в листвью.");
            ArrayList<GMWeatherData> result = null;
            ArrayList<GMEntry> resGMEntry = null;

            // Argument rules: one argument sets isGPS from it and keeps showProgress true. Two
            // arguments set isGPS false and showProgress from the second. For example,
            // execute(false, true) gives isGPS false and showProgress true.
            isGPS = (isNeedWaitForLocation.length == 1) ? isNeedWaitForLocation[0] : false;
            showProgress = (isNeedWaitForLocation.length == 2) ? isNeedWaitForLocation[1] : true;


            Calendar curDate = Calendar.getInstance();
            Calendar lastLoadDate = PreferencesManager.getInstance().getLastLoadNearbyDate();
            // Minutes since the last stored load. Under 30, the stored list is used; for example,
            // 12 minutes reuses it, while 45 returns null and takes the empty-result path.
            long diff = (curDate.getTime().getTime() - lastLoadDate.getTime().getTime()) / (60 * 1000);
            if (diff < 30) {
                result = PreferencesManager.getInstance().getLastNearbyLocations();
                if (result != null) {
                    resGMEntry = GMWeatherDataToGMEntry(result);
                }
            }

            return resGMEntry;
        }

        @Override
        protected void onPostExecute(ArrayList<GMEntry> result) {
            // With no list, or an empty one, the GPS path stops the spinner and shows the empty
            // text. Otherwise the spinner keeps running when progress was requested, or while
            // GMLocationService is still running. A later UPDATED_NEARBY_LOCATION_LIST broadcast
            // starts a new load.
            if (result == null || result.isEmpty()) {
                if (isGPS) {
                    pbProgressLoad.setVisibility(View.GONE);
                    tvEmptyText.setVisibility(View.VISIBLE);
                } else {
                    if (showProgress) {
                        pbProgressLoad.setVisibility(View.VISIBLE);
                        tvEmptyText.setVisibility(View.INVISIBLE);
                    } else if (CommonUtils.isServiceRunning(getActivity(), GMLocationService.class)) {
                        pbProgressLoad.setVisibility(View.VISIBLE);
                        tvEmptyText.setVisibility(View.INVISIBLE);
                    } else {
                        pbProgressLoad.setVisibility(View.GONE);
                        tvEmptyText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                pbProgressLoad.setVisibility(View.GONE);
                tvEmptyText.setVisibility(View.INVISIBLE);
                // The adapter is cleared again before the new rows are added, so rows added since
                // onPreExecute are not kept.
                mLocationsAdapter.clear();
                mLocationsAdapter.addAll(result);
                mLocationsAdapter.notifyDataSetChanged();
                GMLog.send_i(LOG_TAG, "Окончание загрузки списка ближайших в листвью.");
            }
        }
    }
}
