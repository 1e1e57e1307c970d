/*
 * Hosts two location lists in a swipeable pager: nearby at index 0 and favorites at index 1. A
 * floating add button shows only on the favorites tab and grows and fades in during swipes.
 * Service broadcasts go to the favorites child to reload its list or refresh its time. Taps from
 * either child open the details activity, with a shared one-second guard against repeated taps.
 * onCreate builds or recovers the child fragments before onCreateView hands them to the adapter
 * and registers the receiver, which onDestroyView unregisters. After the view is created, the last
 * details screen can be reopened from preferences.
 */
package ru.privara.privara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.Date;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMLocationService;
import ru.privara.privara.ui.dialogs.GMInfoDialog;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

public class FragLocationsList extends Fragment
    implements FragNearbyLocations.OnNearbyLocationsListener,
    FragFavoritesLocations.OnFavoriteLocationsListener {

  private static final String LOG_TAG = "Privara.FragLocationsList";

  /**
   * Implemented by the host activity; onAttach casts the context to it, and the add button
   * forwards clicks only when that cast succeeded.
   */
  public interface OnFragLocationListAction {
    void onFloatingButtonClick();
  }

  public static FragLocationsList newInstance() {
    return new FragLocationsList();
  }

  /**
   * Always returns the two fragments that onCreate set: position 0 is Nearby, 1 is Favorites. Any
   * other position yields null.
   */
  private static class LocationsFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Used only to resolve the tab titles.
     */
    private final Context context;
    private final FragFavoritesLocations fFavoritesLocations;
    private final FragNearbyLocations fNearbyLocations;

    private LocationsFragmentAdapter(
        FragmentManager fm,
        Context context,
        FragNearbyLocations fragNearbyLocations,
        FragFavoritesLocations fragFavoritesLocations
    ) {

      super(fm);
      this.context = context;
      this.fFavoritesLocations = fragFavoritesLocations;
      this.fNearbyLocations = fragNearbyLocations;
    }

    @Override
    public Fragment getItem(int position) {
      switch (position) {
        case 0:
          return fNearbyLocations;
        case 1:
          return fFavoritesLocations;
      }

      return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      switch (position) {
        case 0:
          return context.getResources().getString(R.string.tab_nearby);
        case 1:
          return context.getResources().getString(R.string.tab_favorites);
      }

      return null;
    }

    @Override
    public int getCount() {
      // Must match the cases in getItem and getPageTitle; a larger count without new cases makes
      // getItem return null for the extra pages.
      return 2;
    }
  }

  // menu variables
  private FloatingActionButton fabAdd;

  // list locations variables
  private FragFavoritesLocations fragFavoritesLocations;
  private FragNearbyLocations fragNearbyLocations;

  // variables
  private ViewPager vpFragmentsPager;
  /**
   * Replaced in onCreate by the stored date; onResume compares against it and resets it only when
   * it starts a location lookup.
   */
  private Calendar refreshNearbyDate = Calendar.getInstance();
  /**
   * Time of the last accepted selection, shared by both selection handlers, so a tap in one list
   * also blocks the other for a second; showLastScreen sets it to zero so that its call is not
   * dropped.
   */
  private Date clickTime = new Date();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    GMLog.send_i(LOG_TAG, "onCreate");

    // получим время последнего обновления списка ближайших
    refreshNearbyDate = PreferencesManager.getInstance().getLastLoadNearbyDate();
    // создадим фрагменты для отображения списков мест
    fragFavoritesLocations = FragFavoritesLocations.newInstance();
    fragNearbyLocations = FragNearbyLocations.newInstance();
    // After a re-creation the pager shows the restored fragments, so those are the ones to refresh.
    for (Fragment restored : getChildFragmentManager().getFragments()) {
      // FragmentPagerAdapter reuses fragments already present in the child manager rather than
      // calling getItem again, so keeping the fresh instances would send refresh calls to
      // fragments that are never shown.
      if (restored instanceof FragFavoritesLocations) fragFavoritesLocations = (FragFavoritesLocations) restored;
      if (restored instanceof FragNearbyLocations) fragNearbyLocations = (FragNearbyLocations) restored;
    }

    // создадим обработчик обновлений
    setupIntentHandler();
  }

  /**
   * Built once in onCreate and reused by every registration in onCreateView.
   */
  private IntentFilter mIntentFilter;
  private BroadcastReceiver mReceiver;

  private void setupIntentHandler() {
    // создадим фильтр для ловли сообщений от сервиса
    mIntentFilter = new IntentFilter();
    // Two of the three actions lead to the same list reload; the timer tick only refreshes
    // displayed times.
    mIntentFilter.addAction("ru.privara.privara.action.TIMER_TICK");
    mIntentFilter.addAction("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL");
    mIntentFilter.addAction("ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER");

    // создаем обработчик ответов от сервиса
    mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        GMLog.send_i(LOG_TAG, action);

        switch (action) {
          case "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_FULL":
            // информация о добавленных местоположениях обновлена
            fragFavoritesLocations.listWasChanged();
            break;
          case "ru.privara.privara.action.TIMER_TICK":
            GMLog.send_i(LOG_TAG, "BROADCAST_ACTION_TIMER_TICK");
            fragFavoritesLocations.updateTime();
            break;
          case "ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER":
            // обновлена погода в текущем местоположении
            fragFavoritesLocations.listWasChanged();
            break;
        }
      }
    };
  }

  /**
   * Обновляет ближайшие города
   */
  public void refreshNearby() {
    // Does not update refreshNearbyDate, so the five-minute check in onResume ignores refreshes
    // started here.
    fragNearbyLocations.refreshNearby();
  }

  /**
   * Отображает обновленные данные в списках согласно настройкам
   * <p>
   * Вызывается с главного экрана после смены настроек
   */
  public void updateAfterSettingsChanged() {
    // сообщим фрагменту списка избранного, что список изменился
    fragFavoritesLocations.listWasChanged();

    // обновим список ближайших
    fragNearbyLocations.simpleRefreshList();
  }

  private OnFragLocationListAction mFragAction;

  /**
   * Добавлено к главному экрану
   *
   * @param context Контекст
   */
  @Override
  public void onAttach(Context context) {

    GMLog.send_i(LOG_TAG, "onAttach");

    super.onAttach(context);
    try {
      // If the host does not implement the interface, the error is only logged and the add button
      // does nothing.
      mFragAction = (OnFragLocationListAction) context;
    } catch (ClassCastException e) {
      GMLog.send_e(LOG_TAG, "Интерфейс OnFragLocationListAction не реализован.");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Runs after onCreateView has built the pager and may at once start the details activity for
    // the last shown location.
    this.showLastScreen();
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    GMLog.send_i(LOG_TAG, "onCreateView");

    // initialize view
    View rootView = inflater.inflate(R.layout.frag_location_list, container, false);

    // setup view pages
    vpFragmentsPager = (ViewPager) rootView.findViewById(R.id.vpFragmentsPager);
    // Gets the child fragments fixed in onCreate; a new adapter is created every time the view is
    // rebuilt.
    vpFragmentsPager.setAdapter(new LocationsFragmentAdapter(
        getChildFragmentManager(), getActivity(),
        fragNearbyLocations, fragFavoritesLocations
    ));

    // setup tabLayout
    TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabTypeList);
    tabLayout.setupWithViewPager(vpFragmentsPager);
    CommonUtils.setupTabsInTabLayout(tabLayout);

    // setup floating button
    fabAdd = (FloatingActionButton) rootView.findViewById(R.id.fabAdd);
    // Starts hidden; the switch at the end of this method sets the final state for the restored
    // tab.
    fabAdd.setScaleX(0.0f);
    fabAdd.setScaleY(0.0f);

    fabAdd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mFragAction != null) {
          mFragAction.onFloatingButtonClick();
        }
      }
    });

    // setup action when scroll list
    ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // An offset of zero means the pager has settled, and returning here keeps the state set by
        // onPageScrollStateChanged. With only two pages, the offset moves from 0 toward 1 as
        // favorites slides in, so the button grows with it.
        if (positionOffset == 0) {
          return;
        }

        fabAdd.setScaleY(positionOffset);
        fabAdd.setScaleX(positionOffset);

        // Below 0.7 the button is invisible. Above it, alpha rises linearly. For example, an
        // offset of 0.7 gives 1 - 0.3*3 = 0.1, 0.9 gives 0.7, and 1.0 gives 1.
        if (positionOffset < 0.7f) {
          fabAdd.setAlpha(0.0f);
        } else {
          //от 0.7 до 1 (т.к. (1-positionOffset)<0.3)
          float alpha = 1 - (1 - positionOffset) * 3;
          if (alpha < 0) {
            alpha = 0;
          }

          fabAdd.setAlpha(alpha);
        }
      }

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // When the pager stops, the button snaps fully on or off by page, the screen is reported,
        // and the tab index is stored so the next creation reopens it.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
          if (vpFragmentsPager.getCurrentItem() == 1) {
            fabAdd.setScaleY(1.0f);
            fabAdd.setScaleX(1.0f);
            fabAdd.setAlpha(1.0f);
            GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(
                R.string.Screen_Favorites));
          } else {
            fabAdd.setScaleY(0.0f);
            fabAdd.setScaleX(0.0f);
            fabAdd.setAlpha(0.0f);
            GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(
                R.string.Screen_Nearby));
          }

          PreferencesManager.getInstance().writeLastMainTabIndex(vpFragmentsPager.getCurrentItem());
        }
      }
    };

    vpFragmentsPager.addOnPageChangeListener(listener);

    // подпишемся на получение событий от службы с данными
    getActivity().registerReceiver(mReceiver, mIntentFilter);

    // вернемся на последнюю открытую вкладку
    vpFragmentsPager.setCurrentItem(PreferencesManager.getInstance().getLastMainTabIndex());

    // обновим меню
    switch (vpFragmentsPager.getCurrentItem()) {
      case 0:
        GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(
            R.string.Screen_Nearby));
        fabAdd.setScaleY(0.0f);
        fabAdd.setScaleX(0.0f);
        fabAdd.setAlpha(0.0f);
        break;
      case 1:
        GMGoogleAnalytics.getInstance().sendGAScreen(getResources().getString(
            R.string.Screen_Favorites));
        fabAdd.setScaleY(1.0f);
        fabAdd.setScaleX(1.0f);
        fabAdd.setAlpha(1.0f);
        break;
    }

    return rootView;
  }

  /**
   * Выбрали одно из мест в списке избранного
   *
   * @param weatherData
   */
  @Override
  public void onSelectedFavoriteLocation(GMWeatherData weatherData) {
    // защита от повторного нажатия
    Date date = new Date();

    // The gap must exceed 1000 ms: a second tap 600 ms after an accepted one is ignored, while one
    // 1001 ms later passes and becomes the new reference.
    if ((date.getTime() - clickTime.getTime()) > 1000) {
      clickTime = date;

      // Request codes 1 (favorite), 2 (other location) and 4 (sorting) are passed to the host
      // activity, which receives the results.
      Intent intent = new Intent(getActivity().getApplicationContext(), ActLocationsDetails.class);
      intent.setAction("ShowFavoritesLocation");
      intent.putExtra(GMWeatherData.class.getCanonicalName(), weatherData);
      getActivity().startActivityForResult(intent, 1);
    }
  }

  /**
   * Осуществим переход к сортировке списка
   */
  @Override
  public void onSortLocations() {
    // Started through the activity, so the result with request code 4 goes to the host activity,
    // not to this fragment.
    getActivity().startActivityForResult(new Intent(
        getActivity().getApplicationContext(), ActSortLocation.class), 4);
  }

  @Override
  public void onResume() {

    GMLog.send_i(LOG_TAG, "onResume");

    super.onResume();

    // обновление данных о ближайших, если с последнего обновления прошло не меньше 5 минут
    if ((Calendar.getInstance().getTime().getTime()
        - refreshNearbyDate.getTime().getTime()) >= 300000) {
      GMLog.send_i(LOG_TAG, "Обновление ближайших при восстановлении фрагмента");

      refreshNearbyDate = Calendar.getInstance();
      // Whether GPS is used comes from the stored setting.
      GMLocationService.findCurrentLocation(
          getActivity(),
          (PreferencesManager.getInstance().isEnableGPS())
      );
    }
  }

  @Override
  public void onDestroyView() {

    GMLog.send_i(LOG_TAG, "onDestroyView");

    // Must stay paired with the registration in onCreateView, which runs each time the view is
    // recreated.
    getActivity().unregisterReceiver(mReceiver);
    super.onDestroyView();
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
  public void onSelectedNearbyLocation(GMWeatherData clickedLocation) {
    Date date = new Date();

    // Uses the same clickTime as favorite selections, so a tap in either list blocks both for a
    // second.
    if ((date.getTime() - clickTime.getTime()) > 1000) {
      clickTime = date;
      showCustomLocation(clickedLocation);
    }
  }

  @Override
  public void onAddToFavoritesList(GMWeatherData weatherData) {
    // At or above the configured limit, only an information dialog with that limit is shown and
    // nothing is stored.
    if (PreferencesManager.getInstance().getFavoritesList().size() >= getResources()
        .getInteger(R.integer.limit_locations)) {
      GMInfoDialog infoDialog = GMInfoDialog.newInstance(getString(R.string.message_limit,
          getResources().getInteger(R.integer.limit_locations)));
      infoDialog.show(getActivity().getSupportFragmentManager(), null);
    } else {
      PreferencesManager.getInstance().addFavoritesLocation(weatherData.getLocationID());
      // The entry is stored with a load date at the epoch, the oldest possible date. Then the
      // weather update service is started and the favorites list is reloaded.
      weatherData.setLoadDate(new Date(0));
      PreferencesManager.getInstance().addLocationInfo(weatherData);
      GMIntentService.startUpdateWeatherInfo(getActivity().getApplicationContext());
      fragFavoritesLocations.listWasChanged();
    }
  }

  /**
   * A null argument returns without opening anything. Stored info is preferred only when it has
   * both hourly and daily forecasts. Otherwise the passed data is stored with an epoch load date
   * and sent instead.
   */
  public void showCustomLocation(GMWeatherData data) {
    if (data == null) {
      return;
    }

    GMWeatherData locationInfo = PreferencesManager.getInstance().getLocationInfo(data.getLocationID());
    Intent intent = new Intent(getActivity().getApplicationContext(), ActLocationsDetails.class);
    if (locationInfo != null && locationInfo.getHourlyForecast() != null
        && locationInfo.getDailyForecast() != null) {
      intent.putExtra(GMWeatherData.class.getCanonicalName(), locationInfo);
    } else {
      data.setLoadDate(new Date(0));
      PreferencesManager.getInstance().addLocationInfo(data);
      intent.putExtra(GMWeatherData.class.getCanonicalName(), data);
    }

    intent.setAction("ShowCustomLocation");
    getActivity().startActivityForResult(intent, 2);
  }

  private void showLastScreen() {
    // Acts only when the last recorded screen was the details activity; any other value leaves the
    // lists as they are.
    if (PreferencesManager.getInstance().getLastScreen().equalsIgnoreCase(ActLocationsDetails
        .class.getCanonicalName())) {
      // сбросим время последнего нажатия, чтобы переход не был отброшен
      clickTime.setTime(0);
      final int lastShowLocation = PreferencesManager.getInstance().getLastShowLocation();
      GMWeatherData weatherData;

      // проверим на местоположение отсутствия данных
      if (lastShowLocation == 0) {
        return;
      }

      // An id of -1 is the current location. A bare object with that id is sent, but only if a
      // last current point is cached.
      if (lastShowLocation == -1) {
        weatherData = new GMWeatherData();
        weatherData.setLocationID(-1);
        // если данные о текущем местоположении в кеше отсутствуют, тогда нет смысла искать
        if (PreferencesManager.getInstance().getLastCurrentPoint() == null) {
          return;
        }
      } else {
        // попробуем прочитать информацию о местоположении
        weatherData = PreferencesManager.getInstance().getLocationInfo(lastShowLocation);

        // если не удалось, то возможно это последнее текущее местоположение
        if (weatherData == null) {
          // Falls back to the cached current point only when its id equals the stored one, because
          // that point is not kept in the location info store.
          weatherData = PreferencesManager.getInstance().getLastCurrentPoint();

          // не отображаем, если оно не совпадает с требуемым местоположением; without it either,
          // there is nothing to open
          if (weatherData == null || weatherData.getLocationID() != lastShowLocation) {
            return;
          }
        }
      }

      // текущее местоположение и места из избранного открываются как избранное, остальные - как ближайшие
      int whatList = 0; // 0 - ближайшие, 1 - избранное
      // For example, id -1 or any id in the favorites list takes the favorites path and opens
      // directly. Any other id goes through onSelectedNearbyLocation, and so through
      // showCustomLocation, which may replace the data with the stored copy.
      if (PreferencesManager.getInstance().getFavoritesList().contains(lastShowLocation)
          || lastShowLocation == -1) {
        whatList = 1;
      }

      switch (whatList) {
        case 0:  // это ближайшее место
          onSelectedNearbyLocation(weatherData);
          break;
        case 1: // это избранное
          onSelectedFavoriteLocation(weatherData);
          break;
      }

    }
  }

}
