/*
 * Builds the settings screen for one home-screen widget. It reads the stored settings for the
 * widget id, lets the user pick current or manual location, dark or light decor, background
 * transparency, a clock app and the current-weather display, and shows previews in a ViewPager.
 * The previews are drawn by WidgetBuilder from sample weather data. updatePreviewList rebuilds
 * them whenever a setting that changes their look is altered, and it records each preview's
 * background view so the transparency slider can fade it without a rebuild. The colors, the
 * location id and the preview type list are fields shared with DecorClickListener and the
 * listeners. In this code they are written to WidgetPreferenceManager only by applyWidget, and
 * onCreateView depends on the values loaded in onCreate.
 */
package ru.privara.privara.ui.widgets.preference;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.ui.anim.AnimationCollapse;
import ru.privara.privara.ui.widgets.PrivaraWidget1x1;
import ru.privara.privara.ui.widgets.PrivaraWidget2x1;
import ru.privara.privara.ui.widgets.PrivaraWidget4x1_FactAndForecast;
import ru.privara.privara.ui.widgets.PrivaraWidget4x2;
import ru.privara.privara.ui.widgets.PrivaraWidget4x2Resizable;
import ru.privara.privara.ui.widgets.PrivaraWidget4x3;
import ru.privara.privara.ui.widgets.PrivaraWidget4x3Ext;
import ru.privara.privara.ui.widgets.PrivaraWidget4x3ExtResizable;
import ru.privara.privara.ui.widgets.PrivaraWidget4x3Resizable;
import ru.privara.privara.ui.widgets.WidgetBuilder;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDailyForecast;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

public class FragMainWidgetSettings extends Fragment {
  final private static String LOG_TAG = "FragMainWidgetSettings";
  private final static String ARG_WIDGETID = "widget_id";
  /**
   * Request code for the location permission request that the current-location switch makes;
   * onRequestPermissionsResult matches on it.
   */
  private static final int REQUEST_PERMISSION_LOCATION = 0;
  /**
   * Decor indexes, which are also positions in the settings_types_decor string array that this
   * screen and DecorClickListener both index into.
   */
  private static final int DECOR_BLACK = 0;
  private static final int DECOR_LIGHT = 1;
  private WidgetPreferenceManager widgetPreference;
  /**
   * -1 means the widget follows the current location; any other value is the id of a manually
   * chosen location, which applyWidget saves.
   */
  private int mLocationID = -1;
  private String mClockApp = "";
  /**
   * The clock app as stored before the fallback in onCreate; applyWidget compares against it to
   * decide whether to report a change.
   */
  private String mOldClockApp = "";
  private boolean mIsShowClock;
  private boolean isNewWidget;
  private int mWidgetID;
  ViewPager vpWidgetPreview;
  private TextView tvTransparentValue;
  private LinearLayout llLocation;
  private TextView tvSummary;
  private TextView tvSummaryLocation;
  private SwitchCompat scUserCurrentLocation;
  private TextView tvClockAppSummary;
  /**
   * Is false only when both coarse and fine location are denied; it is computed only on API 23 and
   * above and is read by isActiveGeolocation.
   */
  private boolean isGrantedPermission = true;
  private SwitchCompat scShowCurrentWeather;
  /**
   * The chosen decor index, used as the index into settings_types_decor; DecorClickListener also
   * sets it.
   */
  int mSelectedDecor;
  /**
   * The colors shown in the previews and saved by applyWidget; the alpha of the background color
   * follows the transparency slider.
   */
  int mTextColor, mBackgroundColor;
  SeekBar seekTransparent;
  /**
   * Preview views with the id imvBackground, refilled by each updatePreviewList call; it stays
   * null until onCreateView reaches the preview setup.
   */
  private ArrayList<View> mBackgroundViews;
  /**
   * Widget type codes for the preview pages, in page order; the code of the selected page is saved
   * as the widget's view type.
   */
  private ArrayList<Integer> mPreviewWidgetType;
  TextView tvSummaryTypeDecor;
  private WidgetPreviewPagerAdapter mPagerAdapter;
  GMWeatherData mWidgetForecast;
  private LoadApplication mLoadApplicationTask;
  private ProgressDialog mProgressDialog;
  /**
   * Maps package name to app label for launcher apps, sorted by label; LoadApplication fills it
   * once and later clock-app choices reuse it.
   */
  private final LinkedHashMap<String, String> mAppsMap = new LinkedHashMap<>();
  private AlertDialog mDialog;
  private OnMainWidgetSettingsClickListener mWidgetSettingsClickListener;

  public FragMainWidgetSettings() {
    // Required empty public constructor
  }

  /**
   * Puts the widget id in the arguments that onCreate needs; without arguments onCreate finishes
   * the host activity.
   */
  public static FragMainWidgetSettings getInstance(int widgetID) {
    FragMainWidgetSettings fragment = new FragMainWidgetSettings();
    Bundle args = new Bundle();
    args.putInt(ARG_WIDGETID, widgetID);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      // A widget id that is missing from the saved ids marks a new widget, which changes the
      // location defaults in onCreateView.
      mWidgetID = args.getInt(ARG_WIDGETID);

      // Если виджета с таким id нет среди сохраненых, значет это новый виджет
      isNewWidget = !PreferencesManager.getInstance().getWidgetIDs().contains(mWidgetID);

      widgetPreference = new WidgetPreferenceManager(getActivity().getApplicationContext(), mWidgetID);

      mTextColor = widgetPreference.getTextColor();
      mBackgroundColor = widgetPreference.getBackgroundColor();
      mWidgetForecast = getWidgetForecast();

      mLocationID = widgetPreference.getWidgetLocationID();

      // Application settings
      mClockApp = widgetPreference.getClockApplication();
      // This copy is taken before the default-clock fallback below, so a new widget that receives
      // the default clock app counts as a change in applyWidget.
      mOldClockApp = mClockApp;
      // Clock settings are shown only for 4x3 widgets
      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity());
      String providerClassName = "";
      // An id with no provider info leaves the class name empty, which hides the clock settings.
      if (appWidgetManager.getAppWidgetInfo(mWidgetID) != null && appWidgetManager.getAppWidgetInfo(mWidgetID).provider != null) {
        providerClassName = appWidgetManager.getAppWidgetInfo(mWidgetID).provider.getClassName();
      }
      mIsShowClock = providerClassName.equals(PrivaraWidget4x3.class.getName())
              || providerClassName.equals(PrivaraWidget4x3Resizable.class.getName())
              || providerClassName.equals(PrivaraWidget4x3Ext.class.getName())
              || providerClassName.equals(PrivaraWidget4x3ExtResizable.class.getName());

      // With no stored clock app, a clock-capable widget gets the device's default clock package.
      if (mClockApp.isEmpty() && mIsShowClock) {
        mClockApp = CommonUtils.getDefaultInstalledClockPackage(getActivity());
      }

      // for SDK is 23 and high call requestPermissions(), so check permission
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Evaluates to false only when both permissions are denied, so one granted permission is
        // enough; below API 23 the field keeps its initial true.
        isGrantedPermission = !(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
      }
    } else {
      // Without arguments there is no widget id to configure, so the host activity is closed.
      getActivity().finish();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.frag_main_widget_settings, container, false);

    // Any exception while reading the wallpaper or applying it to the container is caught, and the
    // layout's fallback image is shown instead.
    try {
      WallpaperManager wallpaperManager = WallpaperManager.getInstance(getActivity());
      if (android.os.Build.VERSION.SDK_INT < 16)
        container.setBackgroundDrawable(wallpaperManager.getDrawable());
      else
        container.setBackground(wallpaperManager.getDrawable());
    } catch (Exception e) {
      // Show default background image
      view.findViewById(R.id.imgBackground).setVisibility(View.VISIBLE);
    }

    llLocation = (LinearLayout) view.findViewById(R.id.llLocation);

    llLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mWidgetSettingsClickListener != null) {
          mWidgetSettingsClickListener.onFindLocationClick();
        }
      }
    });

    tvSummaryLocation = (TextView) view.findViewById(R.id.tvSummaryLocation);
    tvSummary = (TextView) view.findViewById(R.id.tvSummary);
    scUserCurrentLocation = (SwitchCompat) view.findViewById(R.id.switchCurrentLocation);
    // A new widget defaults to current location when location is usable; a saved widget uses
    // current location only when its stored location id is -1.
    if (isNewWidget) {
      scUserCurrentLocation.setChecked(isActiveGeolocation());
    } else {
      scUserCurrentLocation.setChecked(widgetPreference.getWidgetLocationID() == -1);
    }

    tvSummary.setEnabled(scUserCurrentLocation.isChecked());
    // With a manual location, the location row gets its full height here, because the expand
    // animation in the switch listener runs only when the switch changes.
    if (!scUserCurrentLocation.isChecked()) {
      LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) llLocation.getLayoutParams());

      // getMinimumHeight needs API 16, so older devices use the theme's listPreferredItemHeight
      // instead.
      if (android.os.Build.VERSION.SDK_INT < 16) {
        int[] textSizeAttr = new int[]{R.attr.listPreferredItemHeight};
        TypedArray a = getActivity().obtainStyledAttributes(textSizeAttr);
        lp.height = a.getDimensionPixelSize(0, 0);
      } else {
        lp.height = llLocation.getMinimumHeight();
      }
      llLocation.setLayoutParams(lp);

      // Only a saved widget has a stored location to name; for a new widget the summary keeps the
      // text from the layout.
      if (!isNewWidget) {
        // Set summary location on PreferenceLocation
        GMWeatherData gmWeatherData = PreferencesManager.getInstance().getLocationInfo(mLocationID);

        if (gmWeatherData != null) {
          tvSummaryLocation.setText(gmWeatherData.getLocationName());
        }
      }
    }

    scUserCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning on current location asks for permissions if either one is missing, collapses the
        // manual row and resets the location id to -1. The answer is handled in
        // onRequestPermissionsResult.
        if (isChecked) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

              requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                      REQUEST_PERMISSION_LOCATION);
            }
          }
          AnimationCollapse.collapse(llLocation, 0, 300);
          mLocationID = -1;
        } else {
          // Turning it off reopens the row and resets the summary text, but leaves mLocationID as
          // it was.
          AnimationCollapse.expand(llLocation, 300);

          tvSummaryLocation.setText(getResources().getString(R.string.settings_location_no_define));
        }
        tvSummary.setEnabled(isChecked);
      }
    });

    view.findViewById(R.id.llEnableLocation).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        scUserCurrentLocation.setChecked(!scUserCurrentLocation.isChecked());
      }
    });

    LinearLayout llTypeDecor = (LinearLayout) view.findViewById(R.id.llTypeDecor);
    tvSummaryTypeDecor = (TextView) view.findViewById(R.id.tvSummaryTypeDecor);
    // A background whose green component is 0 counts as dark decor; any other value counts as
    // light.
    mSelectedDecor = Color.green(widgetPreference.getBackgroundColor()) == 0 ? DECOR_BLACK : DECOR_LIGHT;
    tvSummaryTypeDecor.setText(getResources().getStringArray(R.array.settings_types_decor)[mSelectedDecor]);
    // The chooser dialog passes the pick to DecorClickListener, which updates this fragment's
    // colors and previews.
    llTypeDecor.setOnClickListener(v -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrivaraPrefernceSingleChooseDialog);
        builder.setSingleChoiceItems(R.array.settings_types_decor, mSelectedDecor,
                    new DecorClickListener(FragMainWidgetSettings.this));
            AlertDialog dialog = builder.create();
            dialog.show();
    });

    tvTransparentValue = (TextView) view.findViewById(R.id.tvTransparentValue);

    seekTransparent = (SeekBar) view.findViewById(R.id.seekTransparent);
    seekTransparent.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
        // The setProgress call below fires this listener before the previews exist; the null check
        // skips that call, and the label is set by hand right after it.
        if (mBackgroundViews == null)
          return;

        tvTransparentValue.setText(progress + "%");
        // The slider percent maps to alpha in reverse: progress 40 gives 255 - 102 = 153, so the
        // background is about 60% opaque.
        float alpha = (255.0f - (progress * 2.55f));

        mBackgroundColor = Color.argb((int) alpha,
                Color.red(mBackgroundColor),
                Color.green(mBackgroundColor),
                Color.blue(mBackgroundColor));

        // Here only ImageView backgrounds are faded, through view alpha; the stored color alpha
        // reaches the previews at their next rebuild.
        for (View bv : mBackgroundViews)
          if (bv instanceof ImageView) {
            bv.setAlpha(alpha / 255.0f);
          }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
    // This reverses the mapping above: a stored alpha of 153 gives 100 - 60 = 40%.
    seekTransparent.setProgress((int) (100.0f - Color.alpha(mBackgroundColor) / 2.55f));
    tvTransparentValue.setText(String.format("%s%%", seekTransparent.getProgress()));


    LinearLayout llClockApplication = (LinearLayout) view.findViewById(R.id.llClockApplication);
    tvClockAppSummary = (TextView) view.findViewById(R.id.tvSummaryClockApplication);
    llClockApplication.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        selectClockApplication();
      }
    });
    llClockApplication.setVisibility(mIsShowClock ? View.VISIBLE : View.GONE);
    // Shows the clock app's label; if the package is not installed, the error is logged and the
    // summary keeps its layout text.
    if (mIsShowClock) {
      PackageManager pm = getActivity().getPackageManager();
      try {
        ApplicationInfo ai = pm.getApplicationInfo(mClockApp, PackageManager.GET_META_DATA);
        // Получаем название приложения
        tvClockAppSummary.setText(ai.loadLabel(pm));
      } catch (PackageManager.NameNotFoundException e) {
        GMLog.send_e(LOG_TAG, e.getMessage());
      }

    }

    LinearLayout llShowCurrentWeather = (LinearLayout) view.findViewById(R.id.llShowCurrentWeather);
    scShowCurrentWeather = (SwitchCompat) view.findViewById(R.id.switchShowCurrentWeather);
    // Swaps between two pairs of preview type codes and rebuilds the previews. On the first setup
    // the list is still null, so the setChecked below only sets the switch state.
    scShowCurrentWeather.setOnCheckedChangeListener((buttonView, isChecked) -> {
        if (mPreviewWidgetType == null) {
            return;
        }
        if (isChecked) {
            mPreviewWidgetType.clear();
            mPreviewWidgetType.add(8);
            mPreviewWidgetType.add(9);
        } else {
            mPreviewWidgetType.clear();
            mPreviewWidgetType.add(0);
            mPreviewWidgetType.add(1);
        }

        updatePreviewList(mWidgetForecast);
    });
    scShowCurrentWeather.setChecked(widgetPreference.isShowCurrentWeather());
    llShowCurrentWeather.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        scShowCurrentWeather.setChecked(!scShowCurrentWeather.isChecked());
      }
    });


    // WidgetProviderInfo returns its initialLayout, resize mode, etc.
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
    // With no provider info for this id the fragment returns no view, and onResume then skips its
    // restore.
    AppWidgetProviderInfo advAppWidget = widgetManager.getAppWidgetInfo(mWidgetID);
    if (advAppWidget == null) {
      return null;
    }

    // Each known provider class gets two type codes, and their order is the page order; a provider
    // not matched here leaves the list empty and the pager with no pages.
    mPreviewWidgetType = new ArrayList<>();
    String providerName = advAppWidget.provider.getClassName();

    if (providerName.equals(PrivaraWidget1x1.class.getName())) {
      // 1x1 widget previews
      mPreviewWidgetType.add(2);
      mPreviewWidgetType.add(3);
    } else if (providerName.equals(PrivaraWidget4x3.class.getName())
            || providerName.equals(PrivaraWidget4x3Resizable.class.getName())
            || providerName.equals(PrivaraWidget4x3Ext.class.getName())
            || providerName.equals(PrivaraWidget4x3ExtResizable.class.getName())) {
      // 4x3 widget previews
      if (scShowCurrentWeather.isChecked()) {
        // С фактическими данными
        mPreviewWidgetType.add(8);
        mPreviewWidgetType.add(9);
      } else {
        mPreviewWidgetType.add(0);
        mPreviewWidgetType.add(1);
      }
    } else if (providerName.equals(PrivaraWidget4x2.class.getName())
            || providerName.equals(PrivaraWidget4x2Resizable.class.getName())) {
      // 4x2 widget previews
      mPreviewWidgetType.add(0);
      mPreviewWidgetType.add(1);
    } else if (providerName.equals(PrivaraWidget4x1_FactAndForecast.class.getName())) {
      mPreviewWidgetType.add(4);
      mPreviewWidgetType.add(5);
    } else if (providerName.equals(PrivaraWidget2x1.class.getName())) {
      mPreviewWidgetType.add(6);
      mPreviewWidgetType.add(7);
    }

    // The current-weather row is shown only for the two providers checked here.
    if (providerName.equals(PrivaraWidget4x3.class.getName())
            || providerName.equals(PrivaraWidget4x3Resizable.class.getName())) {
      llShowCurrentWeather.setVisibility(View.VISIBLE);
    } else {
      llShowCurrentWeather.setVisibility(View.GONE);
    }

    vpWidgetPreview = (ViewPager) view.findViewById(R.id.vpWidgetPreview);

    // The background list and the adapter must exist before updatePreviewList, which fills both.
    mBackgroundViews = new ArrayList<>();
    mPagerAdapter = new WidgetPreviewPagerAdapter();
    vpWidgetPreview.setAdapter(mPagerAdapter);

    updatePreviewList(mWidgetForecast);
    // update viewpager after create widget - set current tab
    vpWidgetPreview.setCurrentItem(0);

    //  ---------------- TAB LAYOUT ----------------------
    TabLayout tabWidgetType = (TabLayout) view.findViewById(R.id.tabTypeWidgets);
    tabWidgetType.setupWithViewPager(vpWidgetPreview);
    CommonUtils.setupTabsInTabLayout(tabWidgetType);

    return view;
  }

  /**
   * Each resume selects the page whose type code matches the saved view type, through the order of
   * mPreviewWidgetType.
   */
  @Override
  public void onResume() {
    super.onResume();
    // Without provider info onCreateView made no view, so there is nothing to restore.
    if (vpWidgetPreview == null) return;
    // Restore the selected widget view type
    vpWidgetPreview.setCurrentItem(mPreviewWidgetType.indexOf(widgetPreference.getWidgetViewType()));
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // If the host does not implement the interface, the listener stays null; every caller checks
      // for null before using it.
      mWidgetSettingsClickListener = (OnMainWidgetSettingsClickListener) context;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }

    switch (requestCode) {
      case REQUEST_PERMISSION_LOCATION:
        // The switch is turned off only when both permissions are denied; turning it off runs its
        // listener, which reopens the manual location row.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          scUserCurrentLocation.setChecked(false);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Rebuilds every preview page from the given weather data and the current colors, clock flag and
   * type list. It replaces the pager's pages in place, collects the background views for the
   * slider and resizes the pager to fit.
   */
  final void updatePreviewList(GMWeatherData forecast) {
    // Очищаем список background views
    mBackgroundViews.clear();

    // pi starts as the measured widget size; its height seeds the wide previews, and each switch
    // branch below replaces pi.
    Point pi = CommonUtils.getWidgetSize(getActivity(), mWidgetID);

    DisplayMetrics d = getResources().getDisplayMetrics();
    // Wide previews fill the screen width minus a margin on each side; with a clock on API 16+,
    // the height becomes 90% of the width, so 1080 - 2*16 = 1048 wide gives 943 high.
    Point lpWidget = new Point((d.widthPixels - getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2), pi.y);
    if (mIsShowClock && android.os.Build.VERSION.SDK_INT >= 16) {
      // Изменяем FractionalHeight для часов
      lpWidget.set(lpWidget.x, (int) (lpWidget.x * 0.9f));
    }

    // The fields set below give the previews a fixed date and time, but the seconds and
    // milliseconds still come from the current moment.
    Calendar calFakeDate = Calendar.getInstance();

    calFakeDate.set(Calendar.YEAR, 2015);
    calFakeDate.set(Calendar.MONTH, Calendar.MAY);
    calFakeDate.set(Calendar.DAY_OF_MONTH, 11);
    calFakeDate.set(Calendar.HOUR_OF_DAY, 10);
    calFakeDate.set(Calendar.MINUTE, 9);

    // Идентификаторы фоновых View (их alpha меняется в SeekBar)
    ArrayList<Integer> bgIds = new ArrayList<>();
    // The slider fades only views that have this id.
    bgIds.add(R.id.imvBackground);
    int vpHeight = 0;
    // vpHeight keeps the value from the last page; each provider's pair of type codes falls in one
    // group, so both pages agree.
    for (int i = 0; i < mPreviewWidgetType.size(); i++) {
      switch (mPreviewWidgetType.get(i)) {
        // 4x3 and 4x2 widgets
        case 0:
        case 1:
        case 8:
        case 9:
          pi = lpWidget;
          vpHeight = lpWidget.y;
          break;
        // 1x1 widgets
        case 2:
        case 3:
          // Example on a 1080x1920 screen: a 270 x 349 preview inside a pager 698 high.
          pi = new Point(d.widthPixels / 4, (int) (d.heightPixels / 5.5f));
          vpHeight = (int) (pi.y * 2);
          break;
        // 4x1 widgets
        case 4:
        case 5:
          pi = new Point((int) (d.widthPixels * 0.9f), (int) (d.heightPixels / 5.5f));
          vpHeight = (int) (pi.y * 2);
          break;
        // 2x1 widgets
        case 6:
        case 7:
          pi = new Point((int) (d.widthPixels / 2.2f), (int) (d.heightPixels / 5.5f));
          vpHeight = (int) (pi.y * 2);
          break;
      }

      // Each page gets a new builder with the shared colors, the sample weather, a placeholder
      // location name, the fixed date and a fixed alarm text.
      WidgetBuilder builder = new WidgetBuilder(getActivity());
      builder.setWidgetSize(pi.x, pi.y).setWeatherData(forecast).setWidgetType(mPreviewWidgetType.get(i));
      builder.setBackgroundColor(mBackgroundColor).setTextColor(mTextColor);
      builder.setManualLocationName(getResources().getString(R.string.widget_settings_location)).setFakeDate(calFakeDate).setManualAlarm("7:00");
      builder.tryShowClock(mIsShowClock);
      View widgetView = builder.buildView();

      // The widget is centered in a full-width wrapper, so the page fills the pager while the
      // widget keeps its computed size.
      LinearLayout l = new LinearLayout(getActivity());
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.WRAP_CONTENT);
      l.setGravity(Gravity.CENTER);
      l.setLayoutParams(lp);
      l.addView(widgetView, new LinearLayout.LayoutParams(pi.x, pi.y));
      // updateView replaces the page at i or appends one; because the adapter reports
      // POSITION_NONE, the pager recreates every page when notified.
      mPagerAdapter.updateView(l, i);

      for (Integer id : bgIds) {
        View v = l.findViewById(id);
        if (v != null) {
          mBackgroundViews.add(v);
        }
      }
    }
    lpWidget = new Point((d.widthPixels), vpHeight);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lpWidget.y);
    // The pager's height follows the previews of the current type; with no type codes vpHeight
    // stays 0.
    vpWidgetPreview.setLayoutParams(lp);
  }

  /**
   * The previews use sample data with a placeholder location name, so they never depend on live
   * weather.
   */
  private GMWeatherData getWidgetForecast() {
    // Фиктивные данные для примера пользователю
    GMWeatherData weather = generateFakeWeather();
    weather.setLocationName(getResources().getString(R.string.widget_settings_location));

    return weather;
  }

  /**
   * Returns false and shows a prompt when manual location is chosen but no location has been
   * picked; otherwise it saves every setting and returns true.
   */
  public boolean applyWidget() {
    if (!scUserCurrentLocation.isChecked() && mLocationID == -1) {
      // Look message no location selected
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setMessage(R.string.settings_dialog_message_no_location)
              .setPositiveButton(R.string.settings_dialog_select, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  if (mWidgetSettingsClickListener != null) {
                    mWidgetSettingsClickListener.onFindLocationClick();
                  }
                }
              })
              .setNegativeButton(R.string.settings_dialog_use_autolocate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                  // Checking the switch runs its listener, which asks for any missing permission;
                  // the host is told to use autolocation only when both permissions are already
                  // granted.
                  scUserCurrentLocation.setChecked(true);

                  // for SDK is 23 and high call requestPermissions(), so check permission
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                      return;
                    }
                  }
                  if (mWidgetSettingsClickListener != null) {
                    mWidgetSettingsClickListener.onSelectInDialogUseAutolocation();
                  }
                }
              });

      AlertDialog dialog = builder.create();
      dialog.show();

      return false;
    }

    // The current page index selects the type code to save, so the page order must match
    // mPreviewWidgetType.
    widgetPreference.setWidgetViewType(mPreviewWidgetType.get(vpWidgetPreview.getCurrentItem()));
    widgetPreference.setWidgetLocationID(mLocationID);
    widgetPreference.setTextColor(mTextColor);
    widgetPreference.setBackgrounColor(mBackgroundColor);
    widgetPreference.setIsShowClock(mIsShowClock);
    widgetPreference.setClockApplication(mClockApp);
    widgetPreference.setIsShowCurrentWeather(scShowCurrentWeather.isChecked());

    // Reports to analytics only when the clock app differs from the stored one, which includes a
    // new widget that got the default clock app.
    if (!mOldClockApp.equals(mClockApp)) {
      GMLog.send_i(LOG_TAG, "Send google Analytics: %s", mClockApp);
      GMGoogleAnalytics.getInstance().sendGAUserAction(getString(R.string.Category_Widget),
              getString(R.string.Action_ClockApplication), mClockApp);
    }

    return true;
  }

  /**
   * Builds fixed sample weather: current conditions, six hourly entries three hours apart and six
   * daily entries one day apart, all with hardcoded values.
   */
  private GMWeatherData generateFakeWeather() {
    GMWeatherData forecast = new GMWeatherData();

    // A -1 id and a blank name mark this as no real location; getWidgetForecast then sets the
    // display name.
    forecast.setLocationID(-1);
    forecast.setLocationName("");

    // Текущая погода
    GMHourlyForecast fact = new GMHourlyForecast();
    fact.setIcon("d.c2.r3.st");
    // The current conditions take the present moment, while the hourly and daily times come from
    // fixed calendar fields.
    fact.setValid(new Date());

    fact.setTemp(23);
    fact.setFeelsLike("21");

    fact.setWindSpeed(3);
    fact.setWindDirection(2);
    fact.setHumidity(70);
    fact.setPressure(755);
    fact.setDayDuration(1440);

    forecast.setFact(fact);

    // Погода следующих трех часов
    GMHourlyForecast hourlyForecast1 = new GMHourlyForecast();
    // Hourly times use GMT, while the previews' fixed date uses the default time zone.
    Calendar calFakeHour = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    calFakeHour.set(Calendar.YEAR, 2015);
    calFakeHour.set(Calendar.MONTH, Calendar.MAY);
    calFakeHour.set(Calendar.DAY_OF_MONTH, 11);
    calFakeHour.set(Calendar.HOUR_OF_DAY, 10);
    calFakeHour.set(Calendar.MINUTE, 0);
    hourlyForecast1.setValid(calFakeHour.getTime());
    hourlyForecast1.setIcon("c4.r2");

    hourlyForecast1.setTemp(17);
    hourlyForecast1.setFeelsLike("22");

    hourlyForecast1.setWindSpeed(1);
    hourlyForecast1.setWindDirection(4);
    hourlyForecast1.setHumidity(50);
    hourlyForecast1.setPressure(745);
    hourlyForecast1.setTod(1);

    forecast.addHourlyForecast(hourlyForecast1);

    // Добавляем три часа к предыдущим 10:00
    calFakeHour.add(Calendar.HOUR, 3);

    GMHourlyForecast hourlyForecast2 = new GMHourlyForecast();
    hourlyForecast2.setValid(calFakeHour.getTime());
    hourlyForecast2.setIcon("d.c3.r1");

    hourlyForecast2.setTemp(20);
    hourlyForecast2.setFeelsLike("22");

    hourlyForecast2.setWindSpeed(2);
    hourlyForecast2.setWindDirection(5);
    hourlyForecast2.setHumidity(60);
    hourlyForecast2.setPressure(750);
    hourlyForecast2.setTod(2);

    forecast.addHourlyForecast(hourlyForecast2);

    // Добавляем три часа
    calFakeHour.add(Calendar.HOUR, 3);

    GMHourlyForecast hourlyForecast3 = new GMHourlyForecast();
    hourlyForecast3.setValid(calFakeHour.getTime());
    hourlyForecast3.setIcon("d.c2");

    hourlyForecast3.setTemp(23);
    hourlyForecast3.setFeelsLike("22");

    hourlyForecast3.setWindSpeed(2);
    hourlyForecast3.setWindDirection(5);
    hourlyForecast3.setHumidity(60);
    hourlyForecast3.setPressure(750);
    hourlyForecast3.setTod(3);

    forecast.addHourlyForecast(hourlyForecast3);

    // Добавляем три часа
    calFakeHour.add(Calendar.HOUR, 3);

    GMHourlyForecast hourlyForecast4 = new GMHourlyForecast();
    hourlyForecast4.setValid(calFakeHour.getTime());
    hourlyForecast4.setIcon("d");

    hourlyForecast4.setTemp(25);
    hourlyForecast4.setFeelsLike("15");

    hourlyForecast4.setWindSpeed(2);
    hourlyForecast4.setWindDirection(5);
    hourlyForecast4.setHumidity(60);
    hourlyForecast4.setPressure(750);
    hourlyForecast4.setTod(0);

    forecast.addHourlyForecast(hourlyForecast4);

    // Добавляем три часа
    calFakeHour.add(Calendar.HOUR, 3);

    GMHourlyForecast hourlyForecast5 = new GMHourlyForecast();
    hourlyForecast5.setValid(calFakeHour.getTime());
    hourlyForecast5.setIcon("n");

    hourlyForecast5.setTemp(21);
    hourlyForecast5.setFeelsLike("21");

    hourlyForecast5.setWindSpeed(2);
    hourlyForecast5.setWindDirection(5);
    hourlyForecast5.setHumidity(60);
    hourlyForecast5.setPressure(750);
    hourlyForecast5.setTod(1);

    forecast.addHourlyForecast(hourlyForecast5);

    // Добавляем три часа
    calFakeHour.add(Calendar.HOUR, 3);

    GMHourlyForecast hourlyForecast6 = new GMHourlyForecast();
    hourlyForecast6.setValid(calFakeHour.getTime());
    hourlyForecast6.setIcon("n.c2");

    hourlyForecast6.setTemp(19);
    hourlyForecast6.setFeelsLike("22");

    hourlyForecast6.setWindSpeed(2);
    hourlyForecast6.setWindDirection(5);
    hourlyForecast6.setHumidity(60);
    hourlyForecast6.setPressure(750);
    hourlyForecast6.setTod(2);

    forecast.addHourlyForecast(hourlyForecast6);

    // Ежедневный прогноз
    GMDailyForecast dailyForecast1 = new GMDailyForecast();
    Calendar calFakeDayForecast = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    calFakeDayForecast.set(Calendar.YEAR, 2015);
    calFakeDayForecast.set(Calendar.MONTH, Calendar.MAY);
    calFakeDayForecast.set(Calendar.DAY_OF_MONTH, 11);
    calFakeDayForecast.set(Calendar.HOUR_OF_DAY, 10);
    calFakeDayForecast.set(Calendar.MINUTE, 9);

    dailyForecast1.setDate(calFakeDayForecast.getTime());
    dailyForecast1.setTempMin(12);
    dailyForecast1.setTempMax(23);
    dailyForecast1.setIcon("d.c2");

    forecast.addDailyForecast(dailyForecast1);

    // Each later daily entry moves the date forward one day from the entry before it.
    calFakeDayForecast.add(Calendar.DATE, 1);

    GMDailyForecast dailyForecast2 = new GMDailyForecast();
    dailyForecast2.setDate(calFakeDayForecast.getTime());
    dailyForecast2.setTempMin(13);
    dailyForecast2.setTempMax(24);
    dailyForecast2.setIcon("d");

    forecast.addDailyForecast(dailyForecast2);

    calFakeDayForecast.add(Calendar.DATE, 1);

    GMDailyForecast dailyForecast3 = new GMDailyForecast();
    dailyForecast3.setDate(calFakeDayForecast.getTime());
    dailyForecast3.setTempMin(9);
    dailyForecast3.setTempMax(21);
    dailyForecast3.setIcon("d.c3.r2");

    forecast.addDailyForecast(dailyForecast3);

    calFakeDayForecast.add(Calendar.DATE, 1);

    GMDailyForecast dailyForecast4 = new GMDailyForecast();
    dailyForecast4.setDate(calFakeDayForecast.getTime());
    dailyForecast4.setTempMin(7);
    dailyForecast4.setTempMax(19);
    dailyForecast4.setIcon("c4.r3.st");

    forecast.addDailyForecast(dailyForecast4);

    calFakeDayForecast.add(Calendar.DATE, 1);

    GMDailyForecast dailyForecast5 = new GMDailyForecast();
    dailyForecast5.setDate(calFakeDayForecast.getTime());
    dailyForecast5.setTempMin(10);
    dailyForecast5.setTempMax(22);
    dailyForecast5.setIcon("d.c3");

    forecast.addDailyForecast(dailyForecast5);

    calFakeDayForecast.add(Calendar.DATE, 1);

    GMDailyForecast dailyForecast6 = new GMDailyForecast();
    dailyForecast6.setDate(calFakeDayForecast.getTime());
    dailyForecast6.setTempMin(12);
    dailyForecast6.setTempMax(23);
    dailyForecast6.setIcon("d.c2");

    forecast.addDailyForecast(dailyForecast6);

    return forecast;
  }

  /**
   * Method to verify whether location fetch is allow (by hardware or permission).
   */
  private boolean isActiveGeolocation() {
    // Location counts as usable when the GPS or network provider is enabled and the permission
    // flag from onCreate is true.
    LocationManager locmanager = (LocationManager) getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    boolean bLocationAccess = (locmanager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            && isGrantedPermission;

    return bLocationAccess;
  }

  /**
   * The host calls this after a location is picked; the id becomes the manual location that
   * applyWidget saves.
   */
  public void setSelectedLocation(GMWeatherData gmWeatherData) {
    tvSummaryLocation.setText(gmWeatherData.getLocationName());
    mLocationID = gmWeatherData.getLocationID();

  }

  /**
   * The first call loads launcher apps in the background behind a cancellable progress dialog;
   * later calls reuse the filled map and show the chooser right away.
   */
  private void selectClockApplication() {
    if (mAppsMap.size() == 0) {
      // If mapApps is empty, create task load exists application
      mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.settings_dialog_progress_message), true, true, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Backing out of the progress dialog cancels the load, and the task's onCancelled then
          // empties the shared map, so the next tap loads again.
          mLoadApplicationTask.cancel(true);
          GMLog.send_i(LOG_TAG, "onChooseClockApplicationClick cancel");
        }
      });

      // The task writes into mAppsMap itself, so the fragment sees the result without a copy.
      mLoadApplicationTask = new LoadApplication(mAppsMap);
      mLoadApplicationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else {
      showChooseClockApplicationDialog();
    }
  }

  @Override
  public void onStop() {
    // Dismisses the dialogs and cancels any running load, so none of them outlives the visible
    // screen.
    GMLog.send_i(LOG_TAG, "onStop");
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
    if (mLoadApplicationTask != null) {
      mLoadApplicationTask.cancel(true);
    }

    if (mDialog != null && mDialog.isShowing()) {
      mDialog.dismiss();
    }

    super.onStop();
  }

  private void showChooseClockApplicationDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.PrivaraPrefernceSingleChooseDialog);
    // Labels and packages are read in the same LinkedHashMap order, so the tapped index maps
    // straight back to a package.
    String[] tmpCharSequence = new String[mAppsMap.values().size()];
    mAppsMap.values().toArray(tmpCharSequence);

    // If the current clock app is not in the map, indexOf gives -1 and no item starts out checked.
    builder.setSingleChoiceItems(tmpCharSequence, new ArrayList<>(mAppsMap.keySet()).indexOf(mClockApp), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        mClockApp = (String) mAppsMap.keySet().toArray()[which];
        tvClockAppSummary.setText(mAppsMap.get(mClockApp));
        dialog.dismiss();
      }
    });

    mDialog = builder.create();
    mDialog.show();
  }


  /**
   * Callbacks the host activity implements: one opens the location search, and the other answers
   * the autolocation choice in the missing-location prompt.
   */
  public interface OnMainWidgetSettingsClickListener {
    void onFindLocationClick();

    void onSelectInDialogUseAutolocation();
  }

  private class LoadApplication extends AsyncTask<Void, Void, LinkedHashMap<String, String>> {
    private final LinkedHashMap<String, String> mapApplication;
    private PackageManager pm;

    LoadApplication(LinkedHashMap<String, String> mapApplication) {
      this.mapApplication = mapApplication;
    }

    @Override
    protected void onPreExecute() {
      // The PackageManager is fetched on the main thread before the background work starts.
      pm = getActivity().getPackageManager();
      super.onPreExecute();
    }

    @Override
    protected LinkedHashMap<String, String> doInBackground(Void... voids) {
      Intent i = new Intent(Intent.ACTION_MAIN, null);
      i.addCategory(Intent.CATEGORY_LAUNCHER);

      // Lists launcher activities; keying by package keeps one label per package, the last one
      // seen.
      List<ResolveInfo> availableActivities = pm.queryIntentActivities(i, PackageManager.GET_META_DATA);

      Map<String, String> appNames = new HashMap<>();

      for (ResolveInfo ri : availableActivities) {
        if (isCancelled()) {
          GMLog.send_i(LOG_TAG, "Cancel from task.");
          return null;
        }
        appNames.put(ri.activityInfo.packageName, ri.loadLabel(pm).toString());
      }

      // Sort HashMaps ny value
      List<Map.Entry<String, String>> list = new LinkedList<>(appNames.entrySet());
      // Sorting uses String.compareTo on the labels, so the order is case-sensitive.
      Collections.sort(list, (lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue()));

      // The shared map is cleared and refilled in sorted order, which the LinkedHashMap keeps.
      mapApplication.clear();

      for (Map.Entry<String, String> entry : list) {
        mapApplication.put(entry.getKey(), entry.getValue());
      }

      return mapApplication;
    }

    @Override
    protected void onPostExecute(LinkedHashMap<String, String> appNamesSort) {
      GMLog.send_i(LOG_TAG, "onPostExecute");

      mProgressDialog.dismiss();
      showChooseClockApplicationDialog();
    }

    @Override
    protected void onCancelled() {
      GMLog.send_i(LOG_TAG, "onCancelled");

      // clear LinkedHashMap after cancel loading app event
      mapApplication.clear();
    }
  }

  /**
   * Pager adapter with widget previews of the selectable widget types
   */
  public class WidgetPreviewPagerAdapter extends PagerAdapter {
    /**
     * Page views by position; updateView only replaces or appends entries and never removes them.
     */
    private List<View> pages = null;

    private WidgetPreviewPagerAdapter() {
      super();
      pages = new ArrayList<View>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View page = pages.get(position);
      container.addView(page);

      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      View view = (View) object;
      container.removeView(view);
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view.equals(object);
    }

    void updateView(View view, int position) {
      if (position < getCount()) {
        pages.set(position, view);
      } else {
        pages.add(view);
      }

      notifyDataSetChanged();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Titles come from the string array by page position, not by type code, so the array order
      // must match the pages.
      return getResources().getStringArray(R.array.widget_settings_widget_types)[position];
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so the
      // replaced preview views appear.
      return POSITION_NONE;
    }
  }
}
