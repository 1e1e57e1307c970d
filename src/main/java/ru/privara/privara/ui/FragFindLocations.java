/*
 * Shows a list for searching locations by name and for picking one from past finds or favorites.
 * find() waits for typing to pause, then a QueryLauncher starts a FindLocationsTask that fetches
 * up to ten matches in the background and puts them into mFindAdapter on the UI thread. An empty
 * query shows mFoundAdapter instead, which onResume rebuilds from PreferencesManager. A header row
 * holds an info text that is animated open or collapsed. Clicks pass the chosen location to a
 * listener and move it to the front of the stored history, and long clicks open menus to add
 * favorites or delete history.
 */
package ru.privara.privara.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Date;

import ru.privara.PrivaraApplication;
import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.ui.dialogs.GMInfoDialog;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDataManager;
import ru.privara.gmnetworking.GMHttpRequest;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmnetworking.error.GMError;

public class FragFindLocations extends ListFragment  implements AdapterView.OnItemLongClickListener{
    private static final String LOG_TAG = "Privara.FragFindLocations";
    /**
     * Queries shorter than this never reach the network; find() handles them locally.
     */
    private final int MIN_LENGTH_QUERY_TEXT = 2;
    /**
     * Debounce delay in milliseconds between the last keystroke and the request.
     */
    private final int DELAY_BEAFORE_SEARCH = 200;
    /**
     * Upper bound on the locations asked for, passed to getLocationsByName.
     */
    private final int MAX_COUNT_LOCATION_IN_RESULT = 10;


    // данные
    private static final class FindViewHolder {
        /**
         * Kept in the row's tag so a recycled row reuses its views instead of looking them up
         * again.
         */
        TextView text_district_name;
        TextView text_location_name;
    }

    /**
     * Holds the query text as it was when find() posted it, so later typing cannot change a
     * request already scheduled.
     */
    private class QueryLauncher implements Runnable{
        private final String mQueryString;


        QueryLauncher(String mQueryString){
            this.mQueryString = mQueryString;
        }

        @Override
        public void run() {
            // The thread-pool executor runs the search at once instead of queueing it on the
            // serial AsyncTask executor. The task is kept so that newer input cancels it, and
            // only the newest query's answer reaches the list.
            mFindLocationsTask = new FindLocationsTask();
            mFindLocationsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,mQueryString);
        }
    }

    /**
     * Runs on the thread-pool executor. AsyncTask calls onPostExecute only if the task was not
     * cancelled, so a task replaced by newer input never touches the list.
     */
    private class FindLocationsTask extends AsyncTask<String, Void, ArrayList<GMWeatherData>>
            implements GMHttpRequest.GMHttpRequestListener{
        /**
         * Read by onPostExecute to choose between the "type at least two" and "not found"
         * messages; stays 0 if doInBackground returns before reading the query.
         */
        int query_length = 0;


        @Override
        protected ArrayList<GMWeatherData> doInBackground(String... params) {
            // A detached fragment has no activity, so the search is skipped and null is handed to
            // onPostExecute.
            if (getActivity() == null)
                return null;

            // определяем код языка
            String lang = PreferencesManager.getInstance().getLanguageCode();
            try {
                query_length = params[0].length();

                // The task passes itself as the request listener, so the data manager can report
                // server time through onUpdateUTCDate.
                return GMDataManager.getInstance().getLocationsByName(
                        params[0]
                        , MAX_COUNT_LOCATION_IN_RESULT
                        , getResources().getInteger(R.integer.internet_timeout_in_ms)
                        , lang
                        , true
                        , this);
            } catch (GMError error) {
                // A failed request falls through to null, which onPostExecute treats as an empty
                // result and shows "place not found".
                error.printStackTrace();
            }

            return null;
        }

        @Override
        public void onUpdateUTCDate(long utc) {
            if (getActivity() == null){
                GMLog.send_i(LOG_TAG,  "onUpdateUTCDate: null");
                return;
            }
            else
                GMLog.send_i(LOG_TAG, "UTC = %s.", utc);

            // Only a positive time is passed on to update the stored UTC offset; zero or a
            // negative value is logged as an error.
            if (utc > 0)
                CommonUtils.updateUTCOffset(getActivity(), utc);
            else
                GMLog.send_e(LOG_TAG, "Не удалось получить UTC время.");
        }


        protected void onPostExecute(ArrayList<GMWeatherData> foundList) {
            if (getActivity() == null || getResources() == null) {
                GMLog.send_d(LOG_TAG, "onPostExecute: null");
                return;
            }

            // Earlier results are dropped first, so a new answer never mixes with an old one.
            mFindAdapter.clear();

            if (foundList != null) {
                // выводим список найденных пунктов
                mFindAdapter.addAll(foundList);
            }

            // The adapter is set again because the list may still be showing the history adapter
            // from an empty query.
            setListAdapter(mFindAdapter);

            // tvTextInfo exists only after onViewCreated, and the fragment may have been removed
            // while the request ran.
            if (tvTextInfo == null || !isAdded()) return;

            // For example, a two-letter query with no match has query_length 2, which is not below
            // 2, so "place not found" is shown.
            if (mFindAdapter.getCount() == 0) {
                // отображения информации, о том, что места не найдены
                String text = getResources().getString(
                        query_length < MIN_LENGTH_QUERY_TEXT ? R.string.type_at_least_two : R.string.place_not_found);
                tvTextInfo.setText(text);
                showTextInfo();
            } else
                hideTextInfo();
        }
    }

    /**
     * Serves both the search results and the history list; each row shows a location name and a
     * "district, country" line.
     */
    private class FindLocationAdapter extends ArrayAdapter<GMWeatherData> {
        private final LayoutInflater mInflater;

        FindLocationAdapter(Context context) {
            super(context, R.layout.find_location_list_item);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FindViewHolder holder;

            if (convertView == null) {
                // A new row gets its minimum height from mListItemHeight, which is set in onAttach
                // from the application's image width.
                convertView = mInflater.inflate(R.layout.find_location_list_item, null);
                convertView.setMinimumHeight(mListItemHeight);
                convertView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.main_backgroud));
                holder = new FindViewHolder();
                holder.text_district_name = (TextView) convertView.findViewById(R.id.text_district_name);
                holder.text_location_name = (TextView) convertView.findViewById(R.id.text_location_name);
                holder.text_location_name.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.compounddrawable_padding));
                convertView.setTag(holder);
            } else
                holder = (FindViewHolder) convertView.getTag();

            // For kind "A" the airport icon goes left of the name; for "F" or "M" the station
            // icon; for any other kind the icons are cleared.
            final GMWeatherData data = getItem(position);
            if (data != null) {
                holder.text_location_name.setText(data.getLocationName());
                // задаем левую пиктограмму
                if (data.getLocationKind() != null)
                    switch (data.getLocationKind()){
                        case "A":
                            holder.text_location_name.setCompoundDrawables(mAiroport, null, null, null);
                            break;
                        case "F":
                        case "M":
                            holder.text_location_name.setCompoundDrawables(mStation, null, null, null);
                            break;
                        default:
                            holder.text_location_name.setCompoundDrawables(null, null, null, null);
                            break;
                    }


                // With district "D" and country "C" the line reads "D, C"; with a null or empty
                // district it reads just "C".
                if (data.getDistrictName() != null && !data.getDistrictName().isEmpty())
                    holder.text_district_name.setText(data.getDistrictName() + ", " + data.getCountryName());
                else
                     holder.text_district_name.setText(data.getCountryName());
            }

            return convertView;
        }
    }

    /**
     * Set in onAttach to the parent fragment or, without one, the activity; stays null if that
     * does not implement the interface, and then clicks are ignored.
     */
    private OnFindLocationListener mFindListener;
    private int mListItemHeight;

    private Drawable mStation = null;
    private Drawable mAiroport = null;

    public interface OnFindLocationListener {
        void onSelectedFindLocation(GMWeatherData aFindedLocation);
    }

    /**
     * Created in onCreate and used to post the delayed search and the delayed header collapse.
     */
    private Handler mHandler;
    private FindLocationAdapter mFindAdapter; // список найденных по запросу мест
    private FindLocationAdapter mFoundAdapter; // список ранее найденных и избранных мест
    private QueryLauncher queryLauncher;
    /**
     * Kept so that find() can cancel the search still running when new input arrives.
     */
    private FindLocationsTask mFindLocationsTask;

    private boolean isModeOnlyAdd = false;          // флаг - указывает, что нужно предоставить возможность только добавить
                                                    // выбранную локацию

    private boolean isShowFavorites = false;        // флаг - указывает, что в списке найденных мест нужно отобразить избраное
                                                    // - избраное отображается в начале списка locationId с одинаковыми избранным больше нигде не отображаются
                                                    // - не добавляет избранное к найденным

    private TextView tvTextInfo;
    /**
     * Its height is the distance scrolled in hideTextInfo to move the header out of view.
     */
    private TextView tvSearchOptions;
    /**
     * Full height of the info text, measured once at first layout before it is collapsed to 0;
     * showTextInfo animates back to it.
     */
    private int infoTextHeight;
    /**
     * Kept so a new show or hide can end an animation still running instead of fighting it.
     */
    private ValueAnimator animator;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragFindLocations() {

    }

    /**
     * In add-only mode onResume loads no history, a click hands over the search result directly,
     * and a long click opens no menu.
     */
    public static FragFindLocations newInstance(boolean onlyAdd) {
        FragFindLocations fragFindLocations = new FragFindLocations();
        fragFindLocations.isModeOnlyAdd = onlyAdd;
        fragFindLocations.isShowFavorites = false;
        return fragFindLocations;
    }

    /**
     * Favorites mode lists favorites ahead of the history and leaves the stored history unchanged
     * when an entry is picked.
     */
    public static FragFindLocations newInstanceWithFavorites() {
        FragFindLocations fragFindLocations = new FragFindLocations();
        fragFindLocations.isModeOnlyAdd = false;
        fragFindLocations.isShowFavorites = true;
        return fragFindLocations;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both icons are built to match the text size of the location name in a row.
        mAiroport = CommonUtils.getIconByTextSize(getActivity().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_airport_file),
                getResources().getString(R.string.icons_directory));
        mStation = CommonUtils.getIconByTextSize(getActivity().getApplicationContext(),
                getResources().getDimensionPixelSize(R.dimen.location_listitem_locationname_size),
                getResources().getString(R.string.compound_station_file),
                getResources().getString(R.string.icons_directory));

        // Created here, on the UI thread, so the runnables it posts run on the UI thread.
        mHandler = new Handler();
        // Both adapters take the application context, not the activity.
        mFindAdapter = new FindLocationAdapter(getActivity().getApplicationContext());
        mFoundAdapter = new FindLocationAdapter(getActivity().getApplicationContext());

        GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(R.string.Screen_Search));
    }

    /**
     * поиск мест
     *
     * @param aQueryString - запрос
     */
    public void find(String aQueryString) {
        // Each call drops the launcher that is still waiting, so only the last query typed within
        // DELAY_BEAFORE_SEARCH starts a request. For example, "Mo", "Mos" and "Mosc" typed 100 ms
        // apart send one request, for "Mosc". A search that is already running is cancelled, so
        // its answer is not shown.
        if (queryLauncher != null)
            mHandler.removeCallbacks(queryLauncher);
        if (mFindLocationsTask != null)
            mFindLocationsTask.cancel(false);
        // An empty query shows the history list with the info text hidden; a one-character query
        // empties the list and shows "type at least two".
        if (aQueryString.length() < MIN_LENGTH_QUERY_TEXT) {
            if (aQueryString.length() == 0)
                setListAdapter(mFoundAdapter);
            else
                setListAdapter(null);

            if (tvTextInfo != null){
                String text = getResources().getString(R.string.type_at_least_two);
                tvTextInfo.setText(text);

                if (aQueryString.length() == 0)
                    hideTextInfo();
                else
                    showTextInfo();
            }
            return;
        }

        // Results from the previous query are on screen, so the info text is hidden before they
        // are cleared.
        if (mFindAdapter != null && mFindAdapter.getCount() > 0)
            hideTextInfo();

        // Old matches are removed at once so they do not stay visible during the delay and the
        // request.
        if (mFindAdapter != null){
            mFindAdapter.clear();
            mFindAdapter.notifyDataSetChanged();
        }

        queryLauncher = new QueryLauncher(aQueryString);
        mHandler.postDelayed(queryLauncher, DELAY_BEAFORE_SEARCH);
    }

    /**
     * Adds the header that holds the info text and the search options, then shows the history
     * list.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Associate the list item context menu for this fragment
        registerForContextMenu(getListView());

        getListView().setDivider(null);
        getListView().setBackgroundResource(R.color.header_list_color);
        getListView().setOnItemLongClickListener(this);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_find_header, getListView(), false);
        tvTextInfo = (TextView) headerView.findViewById(R.id.tvTextInfo);
        tvSearchOptions = (TextView) headerView.findViewById(R.id.tvSearchOptions);

        // At the first layout the natural height of the info text is stored and the text collapsed
        // to 0, so showTextInfo knows what height to open to; the listener then removes itself so
        // this runs once.
        tvTextInfo.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        infoTextHeight = tvTextInfo.getHeight();

                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTextInfo.getLayoutParams();
                        lp.height = 0;
                        tvTextInfo.setLayoutParams(lp);

                        // The removal method was renamed at Jelly Bean; older releases only have
                        // the old name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            tvTextInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            tvTextInfo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );

        // The header is not selectable but still takes list position 0, which is why click
        // handlers subtract one.
        getListView().addHeaderView(headerView, null, false);

        setListAdapter(mFoundAdapter);
    }

    /**
     * Ends a running open animation first, since its updates would otherwise undo the collapse.
     */
    private void hideTextInfo(){
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
        // Acts only when the list is at its top and has rows; after 50 ms it scrolls down by the
        // search-options height over 300 ms and sets the info height to 0 without animation.
        if (getListView().getScrollY() == 0 && getListView().getCount() > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListView().smoothScrollBy(tvSearchOptions.getHeight(), 300);

                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTextInfo.getLayoutParams();
                    lp.height = 0;
                    tvTextInfo.setLayoutParams(lp);
                }
            }, 50);
        }
    }

    /**
     * Scrolls to the top and animates the info text from its current height to infoTextHeight over
     * 300 ms, for example from 0 to 48 pixels; nothing is animated when it is already at full
     * height.
     */
    private void showTextInfo(){
        if (animator != null && animator.isStarted()){
            animator.end();
        }
        getListView().scrollTo(0, 0);
        if (tvTextInfo.getHeight() != infoTextHeight){
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTextInfo.getLayoutParams();
            animator = ValueAnimator.ofInt(tvTextInfo.getHeight(), infoTextHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each step writes the animated height into the same layout params object and
                    // applies it again so the view is laid out anew.
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    lp.height = val;
                    tvTextInfo.setLayoutParams(lp);
                }
            });
            animator.setDuration(300);
            animator.start();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            if (getParentFragment() == null)
                this.mFindListener = (OnFindLocationListener) activity;
            else
                this.mFindListener = (OnFindLocationListener) getParentFragment();
        } catch (ClassCastException e) {
            // The failed cast is only logged; mFindListener stays unset and clicks do nothing.
            GMLog.send_e("Privara.FragFindLocations", "Интерфейс OnFindLocationListener не реализован.");
        }

        mListItemHeight = ((PrivaraApplication) getActivity().getApplication()).imageWidth;

    }

    @Override
    public void onDetach() {
        // Drops the search still waiting to start so it cannot run after detach; a task already
        // running checks getActivity itself.
        if (queryLauncher != null)
            mHandler.removeCallbacks(queryLauncher);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The history list is rebuilt from preferences on every resume, so changes saved elsewhere
        // show up.
        mFoundAdapter.clear();
        if (!isModeOnlyAdd) {
            if (isShowFavorites){
                // Favorites come first, skipping IDs with no stored location info; then history
                // entries whose ID is not a favorite. With favorites 5 and 7 and history 7 and 9
                // the list is 5, 7, 9.
                for (int locationID : PreferencesManager.getInstance().getFavoritesList()){
                    GMWeatherData data = PreferencesManager.getInstance().getLocationInfo(locationID);
                    if (data != null)
                        mFoundAdapter.add(data);
                }
                for (GMWeatherData data : PreferencesManager.getInstance().getFoundList()){
                    if (!PreferencesManager.getInstance().getFavoritesList().contains(data.getLocationID()))
                        mFoundAdapter.add(data);
                }
            }
            else {
                mFoundAdapter.addAll(PreferencesManager.getInstance().getFoundList());
                mFoundAdapter.notifyDataSetChanged();
            }
        }

        // Nothing to show at all, so the prompt to type at least two characters is opened.
        if (mFoundAdapter.getCount() == 0 && mFindAdapter.getCount() == 0) {
            String text = getResources().getString(R.string.type_at_least_two);
            tvTextInfo.setText(text);
            showTextInfo();
        }
    }


    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);

        // With no listener set the click is ignored.
        if (this.mFindListener == null)
            return;

        // коректируем позицию- из-за того что есть header
        position--;

        // In add-only mode the row is always read from the search results.
        if (isModeOnlyAdd) {
            final GMWeatherData data = mFindAdapter.getItem(position);
            mFindListener.onSelectedFindLocation(data);
            return;
        }
        // выбираем позицию
        if (getListAdapter() == mFoundAdapter) {
            // работаем со списком ранее найденных пунктов
            GMWeatherData forecast = mFoundAdapter.getItem(position);
            mFindListener.onSelectedFindLocation(forecast);

            // The shown position equals the history index only without favorites listed first.
            // Picking B from history A, B, C (list position 2, index 1) saves B, A, C; the shown
            // list keeps its order until the next onResume.
            if (!isShowFavorites) {
                // перемещаем в начало списка выбранную локацию
                ArrayList<GMWeatherData> foundList = PreferencesManager.getInstance().getFoundList();
                foundList.remove(position);
                foundList.add(0, forecast);
                PreferencesManager.getInstance().saveFoundList(foundList);
            }
        } else if (getListAdapter() == mFindAdapter) {

            // работаем со списком найденных по запросу пунктов
            GMWeatherData data = mFindAdapter.getItem(position);

            // если мы не в избраном, то заносим данную локацию в список найденных
            if (!isShowFavorites && data != null) {
                // переносим в начало списка
                ArrayList<GMWeatherData> foundList = PreferencesManager.getInstance().getFoundList();

                // проверяем отсутсвие записи. вдруг она уже есть и отображается в первом списке
                for (int i = 0; i < foundList.size(); i++) {
                    // An entry with the same ID is removed before the pick is inserted at index 0,
                    // so the history never holds the same location twice.
                    if (foundList.get(i).getLocationID() == data.getLocationID()) {
                        foundList.remove(i);
                        break;
                    }
                }
                // добавляем
                foundList.add(0, data);
                PreferencesManager.getInstance().saveFoundList(foundList);
            }

            // The listener is called in favorites mode too, where the stored history is left
            // unchanged.
            mFindListener.onSelectedFindLocation(data);
        }


    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so no normal click follows; add-only mode offers
        // no menu.
        if (isModeOnlyAdd)
            return true;

        // позиция в адаптере сдвинута из-за header
        PopupMenu menu = null;
        // The history list gets the menu for deleting past finds; the search results get the menu
        // for adding to favorites.
        if (getListAdapter() == mFoundAdapter) {
            menu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            menu.inflate(R.menu.popup_found_location);
            menu.setOnMenuItemClickListener(new OnFoundPopupMenuItemClick(position - 1));
        } else if (getListAdapter() == mFindAdapter) {
            menu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            menu.inflate(R.menu.popup_find_location);
            menu.setOnMenuItemClickListener(new OnFoundPopupMenuItemClick(position - 1));
        }
        if (menu != null)
            menu.show();

        return true;
    }


    /**
     * Handles the popup for one row; listPosition is already an adapter index, with the header
     * removed.
     */
    private class OnFoundPopupMenuItemClick implements PopupMenu.OnMenuItemClickListener {
        int listPosition = 0;

        OnFoundPopupMenuItemClick(int aListPosition) {
            listPosition = aListPosition;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.itemAddToFavorites: {
                    // When the favorites count is at the configured limit a dialog shows the limit
                    // and nothing is added.
                    if (PreferencesManager.getInstance().getFavoritesList().size() >= getResources().getInteger(R.integer.limit_locations)) {
                        GMInfoDialog.newInstance(getString(R.string.message_limit
                                , getResources().getInteger(R.integer.limit_locations)))
                                .show(getActivity().getSupportFragmentManager(), null);

                    } else {
                        // берем выбраный список
                        final GMWeatherData data = mFindAdapter.getItem(listPosition);
                        if (data != null) {
                            // добавляем новую локацию
                            PreferencesManager.getInstance().addFavoritesLocation(data.getLocationID());

                            // The load date is set to time 0, older than any real load time,
                            // before the location info is stored.
                            data.setLoadDate(new Date(0L));
                            PreferencesManager.getInstance().addLocationInfo(data);

                            // The broadcast tells other screens that the weather data changed, and
                            // the service is started to fetch weather for the locations.
                            getActivity().sendBroadcast(
                                    new Intent("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL"));

                            GMIntentService.startUpdateWeatherInfo(getActivity().getApplicationContext());

                            GMGoogleAnalytics.getInstance().sendGAUserAction(
                                    getResources().getString(R.string.Category_Favorites)
                                    , getResources().getString(R.string.Action_FavoritesAdd)
                                    , getResources().getString(R.string.Label_FromSearch), 1);
                        }
                    }
                }
                break;

                case R.id.itemDeleteFoundLocation: {
                    ArrayList<GMWeatherData> foundList = PreferencesManager.getInstance().getFoundList();
                    // The row is taken from the shown history list, which in favorites mode
                    // includes favorites too.
                    GMWeatherData deleted = mFoundAdapter.getItem(listPosition);
                    // The entry is found in the stored history by its ID, since with favorites
                    // listed first the shown index differs from the stored one.
                    for (int i = 0; i < foundList.size(); i++) {
                        if (foundList.get(i).getLocationID() == deleted.getLocationID()) {
                            foundList.remove(i);
                            break;
                        }
                    }

                    PreferencesManager.getInstance().saveFoundList(foundList);
                    // The adapter row is removed directly, so the list updates without waiting for
                    // onResume.
                    mFoundAdapter.remove(deleted);
                    mFoundAdapter.notifyDataSetChanged();
                }
                break;

                case R.id.itemDeleteAllFoundLocation: {
                    // The stored history is saved as null and the shown list emptied at once.
                    PreferencesManager.getInstance().saveFoundList(null);
                    mFoundAdapter.clear();
                    mFoundAdapter.notifyDataSetChanged();
                }
                break;
            }

            return true;
        }
    }
}
