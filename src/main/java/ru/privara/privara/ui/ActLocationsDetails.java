/*
 * Shows detailed weather for one or more stored locations: on top, a pager of per-location header
 * fragments; below it, a two-tab hourly/daily panel whose pages hold horizontally scrolling chart
 * rows picked in preferences. onCreate builds the chart rows, the tabs, the location pager and a
 * broadcast receiver, and onResume registers that receiver, requests a weather update and fills
 * every chart through loadDetailInfo. Touches on the outer vertical scroll view are routed to the
 * location pager, the nested chart list or the outer scroll itself, and when a scroll ends it
 * snaps to offsets built by calcScrollPoint. While the location pager is dragged, background
 * layers and panel colors crossfade between the two locations involved. mLocationsList holds
 * location IDs in pager order, with -1 for the current location, and pager positions index it
 * everywhere.
 */
package ru.privara.privara.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.privara.PrivaraApplication;
import ru.privara.privara.GMBackgroundManager;
import ru.privara.privara.GMFontUtil;
import ru.privara.privara.GMGoogleAnalytics;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.service.GMIntentService;
import ru.privara.privara.service.GMService;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.custom_view.GMHorizontalScrollView;
import ru.privara.privara.ui.custom_view.GMScrollView;
import ru.privara.privara.ui.custom_view.GMViewPager;
import ru.privara.privara.ui.custom_view.IconPageIndicator;
import ru.privara.privara.ui.custom_view.IconPagerAdapter;
import ru.privara.privara.ui.custom_view.OnGMScrollListener;
import ru.privara.privara.ui.dialogs.GMInfoDialog;
import ru.privara.privara.ui.preference.ActPreference;
import ru.privara.gmgraphics.ui.GMGeomagnetic;
import ru.privara.gmgraphics.ui.GMHistogram;
import ru.privara.gmgraphics.ui.GMIndicatorList;
import ru.privara.gmgraphics.ui.GMPrecipitation;
import ru.privara.gmgraphics.ui.GMTimeList;
import ru.privara.gmgraphics.ui.GMWeatherBitmapView;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDailyForecast;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMHttpRequest;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmutils.RedirectAPI;

/**
 * Acts as the touch listener for svDetailsInfo and both horizontal chart scrolls, and as the
 * OnGMScrollListener that receives onScrollChanged and onScrollFinished from the custom scroll
 * views, so one set of handlers serves every scroll container on the screen.
 */
public class ActLocationsDetails extends AppCompatActivity implements View.OnTouchListener, OnGMScrollListener
{
    /**
     * Returned to the caller in goBack's result under INTENT_RESULT_ADD_TO_FAVORITE; it is only
     * changed in custom-location mode, set true by actionAddToFavorites and false by
     * deleteFromFavorites.
     */
    private boolean mIsAddToFavorite = false;

    private static final String LOG_TAG = ActLocationsDetails.class.getSimpleName();

    /**
     * Intent actions that select the mode in onCreate: the favorites action pages through the
     * current location and all stored favorites, the custom action shows only the passed location
     * and requests a weather update at once.
     */
    public static final String ACTION_SHOW_CUSTOM_LOCATION = "ShowCustomLocation";
    public static final String ACTION_SHOW_FAVORITES_LOCATION = "ShowFavoritesLocation";

    /**
     * Duration in milliseconds of the snap, expand/collapse and header-restore animations built by
     * generateVerticalScrollAnimation, generateHorizontalScrollAnimation and
     * getExpandButtonAnimationRotate.
     */
    private static final int SMOOTH_DURATION = 300;
    /**
     * Duration in milliseconds of the bottom banner slide-in and slide-out translations.
     */
    private static final int BOTTOM_BUNNER_ANIMATION_DURATION = 400;

    /**
     * Tab tags for the TabHost; onTabChanged only compares against TAB_TAG_DAILY, so any other tag
     * is treated as the hourly tab.
     */
    private static final String TAB_TAG_HOURLY = "hourly";
    private static final String TAB_TAG_DAILY = "daily";

    /**
     * Result extras written by goBack: how the user left (toolbar home or back button) and whether
     * a custom location was added to favorites.
     */
    public static final String INTENT_RESULT_PARAM_TYPE_BACK = "type_back";
    public static final String INTENT_RESULT_ADD_TO_FAVORITE = "add_to_favorite";

    public static final int TYPE_BACK_TOOLBAR = 0;
    public static final int TYPE_BACK_BACK_BUTTON = 1;

    /**
     * Set by scrollEffectViewPager when it picks the location pair for a drag: true when moving
     * from the current page toward position + 1, false when moving back. The delete animation also
     * reads it when it finishes.
     */
    private boolean isForwardScroll = false;

    /**
     * Request codes for startActivityForResult; onActivityResult only acts on them when the result
     * is RESULT_OK.
     */
    private static final int REQUEST_RENAME_LOCATION = 1;
    private static final int REQUEST_SETTINGS = 2;

    private FrameLayout flDetailInfoContainer;
    private FrameLayout flMainBackGround;
    private FrameLayout flNextBackGround;

    private GMBackgroundManager bmManager;

    /**
     * Mark that the other view received the previous move events in handleTouchScrollView, so the
     * next view to take over first gets a synthetic ACTION_DOWN and starts its own gesture
     * cleanly.
     */
    private boolean isFirstDownMainScroll;
    private boolean isFirstDownWidgetScroll;

    /**
     * isLoadData is true while a custom location's first update is pending; during that time
     * loadDetailInfo does not show the "no data" texts for empty forecasts, and it clears the flag
     * at the end of every non-null load.
     */
    private boolean isShowBottomBunner = false;
    private boolean isLoadData = false;

    private Space space;
    private Toolbar tbLocationsDetailsAction;
    private ViewPager vpFavoritesDetailsPager;
    /**
     * Touch-routing state shared by the handlers: isScrollPageView means the current gesture goes
     * to the location pager, isSelectedScrollDirection means the slop was passed and a direction
     * was fixed, and isActionDownDetected means a DOWN was seen by handleTouchScrollView.
     */
    private FavoriteLocations mLocationsAdapter;
    private boolean isScrollPageView = false;
    private boolean isSelectedScrollDirection = false;
    private boolean isActionDownDetected = false;
    private int prevScrollYPosition = 0;
    /**
     * Touch slop in pixels, read from a dimension resource; a gesture keeps no direction until it
     * moves at least this far on either axis.
     */
    private int min_scroll = 0;
    private float startY;
    private float startX;
    /**
     * Intent action of this launch; compared with the two ACTION_ constants everywhere that
     * behavior differs between favorites and custom modes.
     */
    private String modeShowAction = "";

    /**
     * Ascending vertical snap offsets for the combined scroll of svDetailsInfo plus the current
     * tab's chart list; the first is the header height, and calcScrollPoint rebuilds the list
     * after layout.
     */
    private final ArrayList<Integer> scrollPoints = new ArrayList<>();

    private GMScrollView svDetailsInfo;
    private GMScrollView svMainDetails;
    private GMHorizontalScrollView scrollDaily;
    private GMHorizontalScrollView scrollHourly;
    private GMScrollView scrollDailyWidget;
    private GMScrollView scrollHourlyWidget;

    private View dailyShadow;
    private View hourlyShadow;

    private GMTimeList timeListDaily;
    private GMTimeList timeListHourly;
    private GMWeatherBitmapView weatherBitmapViewDaily;
    private GMWeatherBitmapView weatherBitmapViewHourly;
    private GMIndicatorList indWindSpeedDaily;
    private GMIndicatorList indWindSpeedHourly;
    private GMHistogram gistTemperatureDaily;
    private GMHistogram gistTemperatureHourly;
    private GMHistogram gistPressureDaily;
    private GMHistogram gistPressureHourly;
    private GMIndicatorList indHumidityDaily;
    private GMIndicatorList indHumidityHourly;
    private GMGeomagnetic indDailyGeomagnetic;
    private GMGeomagnetic indHourlyGeomagnetic;
    private GMPrecipitation indDailyPrecipitation;
    private GMPrecipitation indHourlyPrecipitation;

    private TextView textNoDataDaily;
    private TextView textNoDataHourly;

    /**
     * Location IDs in pager order, with -1 for the current location. The same list instance is
     * handed to FavoriteLocations, so every add or remove here must be followed by
     * notifyDataSetChanged on the adapter and the indicator.
     */
    private final ArrayList<Integer> mLocationsList = new ArrayList<>();

    private MenuItem actionMessage;
    private TextView textUpdatedTime;

    private TextView textLabelWindSpeedDaily;
    private TextView textLabelHumidityDaily;
    private TextView textLabelPressureDaily;
    private TextView textLabelGeomagneticDaily;
    private TextView textLabelPrecipitationDaily;

    private TextView textLabelWindSpeedHourly;
    private TextView textLabelHumidityHourly;
    private TextView textLabelPressureHourly;
    private TextView textLabelGeomagneticHourly;
    private TextView textLabelPrecipitationHourly;

    private LinearLayout llDailyWidgetDetails;
    private LinearLayout llHourlyWidgetDetails;

    private IconPageIndicator iconScreenIndicator;

    /**
     * The two locations blended while the location pager is dragged: the page being left and the
     * page being approached.
     */
    private GMWeatherData mFirstLocationInfo;
    private GMWeatherData mNextLocationInfo;

    /**
     * Label containers of the chart rows, filled in addUsedWidgets; they stay null for chart types
     * that are not in use, which is why scrollLabel checks each one.
     */
    private LinearLayout llDailyLabelWindSpeed;
    private LinearLayout llDailyLabelHumidity;
    private LinearLayout llDailyLabelPressure;
    private LinearLayout llDailyLabelGeomagnetic;
    private LinearLayout llDailyLabelPrecipitation;

    private LinearLayout llHourlyLabelWindSpeed;
    private LinearLayout llHourlyLabelHumidity;
    private LinearLayout llHourlyLabelPressure;
    private LinearLayout llHourlyLabelGeomagnetic;
    private LinearLayout llHourlyLabelPrecipitation;

    /**
     * Index of the page being removed and the page that will be shown after it; both are set by
     * deleteFromFavorites and read by its animation listeners.
     */
    private int deleteItem = -1;
    private int newCurrentItem = -1;

    /**
     * Height of the current header fragment, read on first layout and used by calcScrollPoint to
     * find how much screen is free below it.
     */
    private int fragHeight = 0;

    private FrameLayout flBottomBanner;
    private ProgressBar mLoadBannerProgressBar;

    private FrameLayout flTabDaily;
    private FrameLayout flTabHourly;

    private ImageView imgExpandTab;

    private Space spaceFakeStatusbar;

    private TabHost thDetailsInfo;
    private GMViewPager vpContent;
    /**
     * Screen height in pixels; it sets the location pager height, gates touches on the chart lists
     * and feeds the snap-point calculation.
     */
    private int mScreenHeight;
    /**
     * Set only in favorites mode when favorites were loaded; onActivityResult removes the
     * current-location page after settings only while it is true.
     */
    private boolean needExitAfterDelCurrentLocation = false;

    /**
     * Ordered chart type codes 0..6 from preferences; the order fixes the row order in both tabs
     * and the list is compared after settings to decide whether to recreate.
     */
    private ArrayList<Integer> mUsedWidgets;

    /**
     * Flags derived from mUsedWidgets in onCreate; every lookup and value push for a chart type is
     * skipped when its flag is false, since its views were never inflated.
     */
    private boolean useTemperatureWidget;
    private boolean usePressureWidget;
    private boolean useWindSpeedWidget;
    private boolean useHumidityWidget;
    private boolean useGeomagneticWidget;
    private boolean usePrecipitationWidget;
    private boolean useBitmapWidget;

    /**
     * Running animators are kept so that a new finger-down can cancel them before the user takes
     * over the scroll.
     */
    private ObjectAnimator smoothHorizontalScroll;
    private ObjectAnimator smoothMainInfoScroll;

    private boolean isShowFullScreenBanner = false;

    private long hourlyTimeSpent = 0;
    private long dailyTimeSpent = 0;
    private Calendar startTime = Calendar.getInstance();

    private static final int ANGLE_COLLAPSE = 180;
    private static final int ANGLE_EXPAND = 360;
    private ObjectAnimator smoothVerticalScrollMain;
    private ObjectAnimator smoothVerticalScrollChild;
    /**
     * Set when a finger-down cancels a running vertical snap; the next UP then calls
     * onScrollFinished directly instead of waiting for scroll-end detection.
     */
    private boolean isCancelAnimation = false;
    /**
     * Shared end listener for horizontal snap animations of both tabs, built in onCreate.
     */
    private Animator.AnimatorListener horizontalAnimationListener = null;

    /**
     * Whether the user reached the last column or the last chart row; sendGAinfo reports both and
     * resets them.
     */
    private boolean isScrollToEndHorizontal = false;
    private boolean isScrollToEndVertical = false;
    /**
     * Cleared when leaving through rename, settings or goBack, so onPause reports a home exit only
     * for other ways of leaving; onActivityResult sets it back to true.
     */
    private boolean isSendGAActionExit = true;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mReceiver;
    /**
     * True while a finger drives the scroll; onScrollChanged only mirrors svDetailsInfo movement
     * onto svMainDetails while it is set.
     */
    private boolean isHandScroll = false;
    /**
     * Latched once a drag has picked its location pair and next background; cleared when the
     * offset falls below 0.01 or the pager goes idle.
     */
    private boolean isSelectNextLocation = false;

    // Избранные местоположения. Здесь идет смена фоновых изображений при скроле
    private void scrollEffectViewPager( int position, float positionOffset )
    {
        // The pair is chosen once per drag, and only after the offset passes 0.1 so the direction
        // is known. ViewPager reports the left-hand page as position: if it equals the current
        // item the drag goes toward position + 1, otherwise the current page is position + 1 and
        // the drag goes back. Example: current page 2 dragged backward reports position 1, so
        // first is page 2 and next is page 1.
        if( !isSelectNextLocation )
        {
            if( positionOffset > 0.1f )
            {
                if( position == vpFavoritesDetailsPager.getCurrentItem() )
                {
                    // Листаем от текущей страницы к следующей
                    mFirstLocationInfo = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( position ) );
                    mNextLocationInfo = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( position + 1 ) );
                    bmManager.setupBackgroundLocation( flNextBackGround, bmManager.getLayerNamesFromIconName( mNextLocationInfo ) );
                    isForwardScroll = true;
                }
                else
                {
                    // Листаем от текущей страницы к предыдущей
                    mFirstLocationInfo = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( position + 1 ) );
                    mNextLocationInfo = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( position ) );
                    bmManager.setupBackgroundLocation( flNextBackGround, bmManager.getLayerNamesFromIconName( mNextLocationInfo ) );
                    isForwardScroll = false;
                }
                isSelectNextLocation = true;
                // The next layer is made fully opaque while the main layer's alpha drops below, so
                // fading the main layer reveals the next location's background.
                flNextBackGround.setAlpha(1);
            }
        }
        // Blending starts once the offset passes 5%. Forward, the offset grows from 0, so the main
        // layer's alpha and the color weight are 1 - offset; backward, the offset starts near 1
        // and shrinks, so it is used directly. Example: forward at 0.3 gives alpha 0.7, backward
        // at 0.7 also gives 0.7.
        if( Math.abs( positionOffset ) > (float) 5 / 100 && isSelectNextLocation )
        {
            if( isForwardScroll )
            {
                flMainBackGround.setAlpha( 1 - positionOffset );
                int newBackgroundColor = CommonUtils.getRatioColorByWeather( mFirstLocationInfo, mNextLocationInfo, 1 - positionOffset, getApplicationContext() );
                flDetailInfoContainer.setBackgroundColor( newBackgroundColor );

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                {
                    getWindow().setNavigationBarColor( newBackgroundColor );
                }
            }
            else
            {
                flMainBackGround.setAlpha( positionOffset );
                int newBackgroundColor = CommonUtils.getRatioColorByWeather( mFirstLocationInfo, mNextLocationInfo, positionOffset, getApplicationContext() );

                flDetailInfoContainer.setBackgroundColor( newBackgroundColor );

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                {
                    getWindow().setNavigationBarColor( newBackgroundColor );
                }
            }

        }

        // изменение альфы  у шапки действие в зависимости от величины скорллирования
        float alphaValue;
        // Toolbar alpha dips toward mid-drag: 1 - 3 * offset in the first half, mirrored in the
        // second. Example: 0.2 gives 0.4, 0.5 gives -0.5 clamped to 0.1, and 0.9 gives 0.7; the
        // tab host uses the same value but never drops below 0.3.
        if( positionOffset < 0.5f )
        {
            alphaValue = 1 - 3 * positionOffset;
        }
        else
        {
            alphaValue = 1 - 3 * ( 1 - positionOffset );
        }
        alphaValue = alphaValue <= 0.1f ? 0.1f : alphaValue;
        tbLocationsDetailsAction.setAlpha( alphaValue );

        // изменение альфы шапки скороллинга детального вида в зависимости от величины скорллирования
        alphaValue = alphaValue <= 0.3f ? 0.3f : alphaValue;
        thDetailsInfo.setAlpha( alphaValue );

        // An offset below 0.01 counts as back at rest, so the next drag picks its location pair
        // again.
        if( positionOffset < 0.01 )
        {
            isSelectNextLocation = false;
        }
        // Once settled on the current page, the panel color is reset to that location's own color
        // instead of the last blended one.
        if( position == vpFavoritesDetailsPager.getCurrentItem() && positionOffset == 0 )
        {
            updateBackgroundWeatherInfoPanel( PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( position ) ) );
        }
    }

    /**
     * Gets the color for the location's current hourly icon and day/night state at the
     * NTP-corrected time, and paints the detail container and, on API 21 and up, the navigation
     * bar. A null location or a missing current forecast falls back to the color for an empty icon
     * name with the day flag false.
     */
    private void updateBackgroundWeatherInfoPanel( GMWeatherData locationInfo )
    {
        int colorBackground;
        long timeNTP = PreferencesManager.getInstance().getNTPOffset();
        if( locationInfo != null )
        {
            GMHourlyForecast hourlyForecast = locationInfo.getCurrentWeather( timeNTP );
            if( hourlyForecast != null )
            {
                colorBackground = bmManager.getColorByWeatherIcon( hourlyForecast.getIcon(), locationInfo.isNowDay( timeNTP ) );
            }
            else
            {
                colorBackground = bmManager.getColorByWeatherIcon( "", false );
            }
        }
        else
        {
            colorBackground = bmManager.getColorByWeatherIcon( "", false );
        }

        flDetailInfoContainer.setBackgroundColor( colorBackground );

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            getWindow().setNavigationBarColor( colorBackground );
        }
    }

    /**
     * Preloads the backgrounds of every listed location into the manager's cache, sets this
     * location's layers on the given frame, then repaints the panel color; used on create, resume,
     * weather broadcasts and timer ticks.
     */
    private void updateBackgroundImage( GMWeatherData locationInfo, FrameLayout backgroundMainLayer )
    {
        loadBackgroundToCache();
        bmManager.setupBackgroundLocation( backgroundMainLayer, bmManager.getLayerNamesFromIconName( locationInfo ) );
        updateBackgroundWeatherInfoPanel( locationInfo );
    }

    /**
     * Builds the screen in a fixed order: chart rows are inflated into the tab layouts by
     * addUsedWidgets before their views are looked up, and the label fields it fills must exist
     * before setupTextLabel runs. The location list is built from the intent before the adapter is
     * created, because the adapter keeps that same list.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_locations_details );

        // Used as the location pager height, as the threshold that enables chart-list scrolling,
        // and as the base of the snap-point calculation.
        mScreenHeight = CommonUtils.getScreenHeight( this );

        // Records this screen as the last one shown.
        PreferencesManager.getInstance().writeLastScreen( getClass().getCanonicalName() );

        List<Integer> listUsedDetailWidgets = PreferencesManager.getInstance().getUsedDetailWidgets();
        if( listUsedDetailWidgets != null )
        {
            mUsedWidgets = new ArrayList<>( listUsedDetailWidgets );
        }
        else
        {
            // По умолчанию используются все виджеты (типы 0..6)
            mUsedWidgets = new ArrayList<>();
            // With no stored choice, all seven types are used in code order; both the sorted and
            // the used lists are persisted, so the comparison after settings sees the same list.
            mUsedWidgets.add( 0 );
            mUsedWidgets.add( 1 );
            mUsedWidgets.add( 2 );
            mUsedWidgets.add( 3 );
            mUsedWidgets.add( 4 );
            mUsedWidgets.add( 5 );
            mUsedWidgets.add( 6 );
            PreferencesManager.getInstance().setSortedDetailWidgets( mUsedWidgets );
            PreferencesManager.getInstance().setUsedDetailWidgets( mUsedWidgets );
        }

        // Type code mapping, matching the switch in addUsedWidgets: 0 picture weather, 1
        // temperature, 2 wind speed, 3 humidity, 4 pressure, 5 geomagnetic, 6 precipitation.
        useBitmapWidget = mUsedWidgets.contains( 0 );
        useTemperatureWidget = mUsedWidgets.contains( 1 );
        usePressureWidget = mUsedWidgets.contains( 4 );
        useWindSpeedWidget = mUsedWidgets.contains( 2 );
        useHumidityWidget = mUsedWidgets.contains( 3 );
        useGeomagneticWidget = mUsedWidgets.contains( 5 );
        usePrecipitationWidget = mUsedWidgets.contains( 6 );

        bmManager = GMBackgroundManager.getInstance( getApplicationContext() );


        final Typeface font = GMFontUtil.getFontByName( getApplicationContext(), getResources().getString( R.string.font_roboto_light ) );

        min_scroll = getResources().getDimensionPixelSize( R.dimen.min_scroll_for_detect );

        int fakeStatusBarHeight = CommonUtils.getStatusBarHeight( getApplicationContext() );

        // Tab pages are inflated detached, with full width and wrapped height; ContentAdapter adds
        // them to vpContent later.
        flTabHourly = (FrameLayout) View.inflate( this, R.layout.tab_hourly, null );
        flTabHourly.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        flTabDaily = (FrameLayout) View.inflate( this, R.layout.tab_daily, null );
        flTabDaily.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );

        hourlyShadow = flTabHourly.findViewById( R.id.shadow );
        dailyShadow = flTabDaily.findViewById( R.id.shadow );

        llHourlyWidgetDetails = (LinearLayout) flTabHourly.findViewById( R.id.llHourlyWidgetDetails );
        llDailyWidgetDetails = (LinearLayout) flTabDaily.findViewById( R.id.llDailyWidgetDetails );
        // Must run before the chart lookups below, because views such as weatherBitmapViewHourly
        // live in layouts this inflates; for unused types those lookups return null and the use
        // flags keep them untouched.
        addUsedWidgets( mUsedWidgets );

        thDetailsInfo = (TabHost) findViewById( R.id.thDetailsInfo );

        svDetailsInfo = (GMScrollView) findViewById( R.id.svDetailsInfo );

        svMainDetails = (GMScrollView) findViewById( R.id.svMainDetails );

        space = (Space) findViewById( R.id.space );
        // Returning false leaves touches on the spacer unconsumed, so they continue to the views
        // that handle them.
        space.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent )
            {
                return false;
            }
        } );
        imgExpandTab = (ImageView) findViewById( R.id.imgTabExpand );

        spaceFakeStatusbar = (Space) findViewById( R.id.space_fake_statusbar );
        // If the layout has no fake status bar spacer, the exception is printed and creation goes
        // on without the extra height.
        try
        {
            spaceFakeStatusbar.setMinimumHeight( fakeStatusBarHeight );
        }
        catch( NullPointerException e )
        {
            e.printStackTrace();
        }
        textUpdatedTime = (TextView) findViewById( R.id.text_updated_time );
        flDetailInfoContainer = (FrameLayout) findViewById( R.id.flDetailInfoContainer );
        flMainBackGround = (FrameLayout) findViewById( R.id.flMainBackground );
        flNextBackGround = (FrameLayout) findViewById( R.id.flNextBackground );

        // Настройка виджета прогноз по часам
        weatherBitmapViewHourly = (GMWeatherBitmapView) flTabHourly.findViewById( R.id.weatherBitmapViewHourly );
        indWindSpeedHourly = (GMIndicatorList) flTabHourly.findViewById( R.id.indWindSpeedHourly );
        gistTemperatureHourly = (GMHistogram) flTabHourly.findViewById( R.id.gistTemperatureHourly );
        gistPressureHourly = (GMHistogram) flTabHourly.findViewById( R.id.gistPressureHourly );
        indHumidityHourly = (GMIndicatorList) flTabHourly.findViewById( R.id.indHumidityHourly );

        scrollHourly = (GMHorizontalScrollView) flTabHourly.findViewById( R.id.scrollHourly );
        // The hourly scroll is null-checked before its listeners are attached; the daily one below
        // is not.
        if( scrollHourly != null )
        {
            scrollHourly.setOnGMScrollListener( this );
            scrollHourly.setOnTouchListener( this );
        }

        timeListHourly = (GMTimeList) flTabHourly.findViewById( R.id.timeListHourly );
        textNoDataHourly = (TextView) flTabHourly.findViewById( R.id.tvNoDataHourly );

        scrollHourlyWidget = (GMScrollView) flTabHourly.findViewById( R.id.scrollHourlyWidget );
        if( scrollHourlyWidget != null )
        {
            scrollHourlyWidget.setOnScrollListener( this );
            scrollHourlyWidget.setOnTouchListener( new View.OnTouchListener()
            {
                @Override
                public boolean onTouch( View v, MotionEvent event )
                {
                    // Until the tab host is at least as tall as the screen minus the toolbar,
                    // returning true consumes the touch and skips the list's own scrolling; after
                    // that, handleTouchDetailsWidgetScroll decides who scrolls.
                    if( thDetailsInfo.getHeight() < mScreenHeight - tbLocationsDetailsAction.getHeight() )
                    {
                        //Если меньше скрол не обрабатывает
                        return true;
                    }
                    else
                    {
                        return handleTouchDetailsWidgetScroll( event, scrollHourlyWidget );
                    }
                }
            } );
        }


        indHourlyGeomagnetic = (GMGeomagnetic) flTabHourly.findViewById( R.id.indGeomagneticHourly );
        indHourlyPrecipitation = (GMPrecipitation) flTabHourly.findViewById( R.id.indPrecipitationHourly );
        // Настройка виджета прогноз по дням
        weatherBitmapViewDaily = (GMWeatherBitmapView) flTabDaily.findViewById( R.id.weatherBitmapViewDaily );
        indWindSpeedDaily = (GMIndicatorList) flTabDaily.findViewById( R.id.indWindSpeedDaily );
        gistTemperatureDaily = (GMHistogram) flTabDaily.findViewById( R.id.gistTemperatureDaily );
        gistPressureDaily = (GMHistogram) flTabDaily.findViewById( R.id.gistPressureDaily );
        indHumidityDaily = (GMIndicatorList) flTabDaily.findViewById( R.id.indHumidityDaily );

        scrollDaily = (GMHorizontalScrollView) flTabDaily.findViewById( R.id.scrollDaily );
        scrollDaily.setOnGMScrollListener( this );
        scrollDaily.setOnTouchListener( this );


        timeListDaily = (GMTimeList) flTabDaily.findViewById( R.id.timeListDaily );
        textNoDataDaily = (TextView) flTabDaily.findViewById( R.id.tvNoDataDaily );
        scrollDailyWidget = (GMScrollView) flTabDaily.findViewById( R.id.scrollDailyWidget );
        scrollDailyWidget.setOnScrollListener( this );

        scrollDailyWidget.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                if( thDetailsInfo.getHeight() < mScreenHeight - tbLocationsDetailsAction.getHeight() )
                {
                    //Если меньше скрол не обрабатывает
                    return true;
                }
                else
                {
                    return handleTouchDetailsWidgetScroll( event, scrollDailyWidget );
                }
            }
        } );
        indDailyGeomagnetic = (GMGeomagnetic) flTabDaily.findViewById( R.id.indGeomagneticDaily );
        indDailyPrecipitation = (GMPrecipitation) flTabDaily.findViewById( R.id.indPrecipitationDaily );

        // One params object with a top margin of the application's image width is applied to both
        // "no data" texts, so they sit below the picture row.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) textNoDataHourly.getLayoutParams();
        lp.setMargins( 0, ( (PrivaraApplication) getApplication() ).imageWidth, 0, 0 );
        textNoDataHourly.setLayoutParams( lp );
        textNoDataDaily.setLayoutParams( lp );

        setupTextLabel();

        // Every enabled chart, and both time lists, get the screen width as a minimum, so a row
        // fills the screen even with few columns.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        timeListDaily.setMinWidth( width );
        timeListHourly.setMinWidth( width );

        if( useBitmapWidget )
        {
            weatherBitmapViewHourly.setMinimumWidth( width );
            weatherBitmapViewDaily.setMinimumWidth( width );
        }

        if( useTemperatureWidget )
        {
            gistTemperatureHourly.setMinimumWidth( width );
            gistTemperatureDaily.setMinimumWidth( width );
        }

        if( useWindSpeedWidget )
        {
            indWindSpeedDaily.setMinWidth( width );
            indWindSpeedHourly.setMinWidth( width );
        }

        if( useHumidityWidget )
        {
            indHumidityDaily.setMinWidth( width );
            indHumidityHourly.setMinWidth( width );
        }

        if( usePressureWidget )
        {
            gistPressureDaily.setMinWidth( width );
            gistPressureHourly.setMinWidth( width );
        }

        if( useGeomagneticWidget )
        {
            indHourlyGeomagnetic.setMinWidth( width );
            indDailyGeomagnetic.setMinWidth( width );
        }

        if( usePrecipitationWidget )
        {
            indHourlyPrecipitation.setMinWidth( width );
            indDailyPrecipitation.setMinWidth( width );
        }

        // The tabs get empty content from TabFactory; the real pages are in vpContent, kept in
        // step both ways: a tab change sets the vpContent page and a vpContent page selection sets
        // the tab.
        TabFactory tabFactory = new TabFactory();
        thDetailsInfo.setup();
        TabHost.TabSpec tab = thDetailsInfo.newTabSpec( TAB_TAG_HOURLY );
        tab.setIndicator( getLayoutInflater().inflate( R.layout.tab_details_header_hourly, null ) );
        tab.setContent( tabFactory );
        thDetailsInfo.addTab( tab );
        tab = thDetailsInfo.newTabSpec( TAB_TAG_DAILY );
        tab.setIndicator( getLayoutInflater().inflate( R.layout.tab_details_header_daily, null ) );
        tab.setContent( tabFactory );
        thDetailsInfo.addTab( tab );
        thDetailsInfo.setOnTabChangedListener( new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged( String tabId )
            {
                // On switching, the time since startTime is added to the tab being left, and that
                // tab's scroll flags are reported (sendGAinfo(true) when going to daily means
                // hourly was left). The new tab starts at column 0, and if its chart list has no
                // height yet it copies the other tab's vertical offset once after its first
                // layout.
                if( tabId.equals( TAB_TAG_DAILY ) )
                {
                    vpContent.setCurrentItem( 1 );
                    hourlyTimeSpent = hourlyTimeSpent + ( Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis() );
                    sendGAinfo( true );
                    scrollDaily.setScrollX( 0 );
                    if( scrollDailyWidget.getHeight() == 0 )
                    {
                        scrollDailyWidget.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                scrollDailyWidget.setScrollY( scrollHourlyWidget.getScrollY() );
                                // removeOnGlobalLayoutListener exists from API 16; older releases
                                // only have the removeGlobalOnLayoutListener name.
                                if( Build.VERSION.SDK_INT >= 16 )
                                {
                                    scrollDailyWidget.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                                }
                                else
                                {
                                    scrollDailyWidget.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                                }

                            }
                        } );
                    }
                }
                else
                {
                    vpContent.setCurrentItem( 0 );
                    dailyTimeSpent = dailyTimeSpent + ( Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis() );

                    sendGAinfo( false );
                    scrollHourly.setScrollX( 0 );
                    if( scrollHourlyWidget.getHeight() == 0 )
                    {
                        scrollHourlyWidget.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                scrollHourlyWidget.setScrollY( scrollDailyWidget.getScrollY() );
                                if( Build.VERSION.SDK_INT >= 16 )
                                {
                                    scrollHourlyWidget.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                                }
                                else
                                {
                                    scrollHourlyWidget.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                                }

                            }
                        } );
                    }

                }
                // Stores the tab index for the next launch, where vpContent restores it, and
                // restarts the time count for the new tab.
                PreferencesManager.getInstance().writeLastDetailsTabIndex( thDetailsInfo.getCurrentTab() );
                startTime = Calendar.getInstance();
            }
        } );

        tbLocationsDetailsAction = (Toolbar) findViewById( R.id.tbLocationsDetailsAction );
        setSupportActionBar( tbLocationsDetailsAction );
        ActionBar actionBar = getSupportActionBar();
        if( actionBar != null )
        {
            actionBar.setDisplayShowTitleEnabled( false );
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
        }

        // A tap on the toolbar only does something on the current-location page (ID -1), where the
        // fragment is asked to show the real location name.
        tbLocationsDetailsAction.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if( mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem() ) == -1 )
                {
                    ( (FragDetailsLocation) mLocationsAdapter.getFragment( vpFavoritesDetailsPager.getCurrentItem(), vpFavoritesDetailsPager ) ).showRealLocationName();
                }
            }
        } );

        svDetailsInfo.setOnTouchListener( this );
        svDetailsInfo.setOnScrollListener( this );

        GMFontUtil.setFontForViewGroup( svDetailsInfo, font );

        textUpdatedTime.setTypeface( font );

        // The action picks the mode and the parcelled weather data names the page to open; both
        // are read straight from the launching intent.
        modeShowAction = getIntent().getAction();
        GMWeatherData locationData;
        locationData = getIntent().getParcelableExtra( GMWeatherData.class.getCanonicalName() );
        // Favorites mode: the current-location page comes first when the feature is enabled or the
        // passed page is the current location, and only if stored data exists for it. Favorites
        // follow when the passed ID is not -1 or the feature is enabled, skipping IDs without
        // stored data, so opening the current location with the feature off shows that single
        // page.
        if( modeShowAction.equals( ACTION_SHOW_FAVORITES_LOCATION ) )
        {
            // -1 - текущее местоположение
            if( PreferencesManager.getInstance().isEnableCurrentLocation() || locationData.getLocationID() == -1 )
            {
                if( PreferencesManager.getInstance().getLocationInfo( -1 ) != null )
                {
                    mLocationsList.add( -1 );
                }
            }
            if( locationData.getLocationID() != -1 || PreferencesManager.getInstance().isEnableCurrentLocation() )
            {
                for( int locationID : PreferencesManager.getInstance().getFavoritesList() )
                {
                    if( PreferencesManager.getInstance().getLocationInfo( locationID ) != null )
                    {
                        mLocationsList.add( locationID );
                    }
                }
                needExitAfterDelCurrentLocation = true;
            }
        }
        else if( modeShowAction.equals( ACTION_SHOW_CUSTOM_LOCATION ) )
        {
            // Custom mode shows one page, hides the "no data" texts until the first load through
            // isLoadData, and requests an update at once.
            isLoadData = true;
            mLocationsList.add( locationData.getLocationID() );
            GMIntentService.startUpdateWeatherInfo( getApplicationContext() );
        }

        // finish only schedules closing; the rest of onCreate still runs, with an empty list.
        if( mLocationsList.size() == 0 )
        {
            finish();
        }

        vpFavoritesDetailsPager = (ViewPager) findViewById( R.id.vpFavoritesDetailsPager );
        // The adapter keeps this same list, so later changes to mLocationsList change the pages
        // once notifyDataSetChanged is called.
        mLocationsAdapter = new FavoriteLocations( getSupportFragmentManager(), mLocationsList );
        vpFavoritesDetailsPager.setAdapter( mLocationsAdapter );

        iconScreenIndicator = (IconPageIndicator) findViewById( R.id.iconsScreenIndicator );
        // The two icon sizes come from one dimension, one of them scaled by 1.5.
        iconScreenIndicator.setIconSize(
                (int) ( (float) getResources().getDimensionPixelSize( R.dimen.screen_indicator_size ) * 1.5f ),
                getResources().getDimensionPixelSize( R.dimen.screen_indicator_size ) );
        iconScreenIndicator.setViewPager( vpFavoritesDetailsPager );
        // Pager callbacks are received through the indicator's listener.
        iconScreenIndicator.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
            {
                scrollEffectViewPager( position, positionOffset );
            }

            @Override
            public void onPageSelected( int position )
            {
                // When a page settles: full opacity is restored, the charts reload for that
                // location, and the main background layer is switched to it.
                tbLocationsDetailsAction.setAlpha( 1 );
                thDetailsInfo.setAlpha( 1 );
                GMWeatherData locationInfo = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( position ) );
                loadDetailInfo( locationInfo );
                bmManager.setupBackgroundLocation( flMainBackGround, bmManager.getLayerNamesFromIconName( locationInfo ) );
            }

            @Override
            public void onPageScrollStateChanged( int state )
            {
                // State 0 is idle: the next layer is hidden and the main one shown, and the next
                // drag picks its location pair again.
                if( state == 0 )
                {
                    isSelectNextLocation = false;

                    flNextBackGround.setAlpha( 0 );
                    flMainBackGround.setAlpha( 1 );
                }
            }
        } );

        // Открываем страницу переданного местоположения
        vpFavoritesDetailsPager.setCurrentItem( mLocationsList.indexOf( locationData.getLocationID() ) );

        // The pager was just set to the index of the passed ID; when the ID is not listed, indexOf
        // gives -1 and ViewPager clamps that to page 0. The background is still taken from the
        // passed ID.
        updateBackgroundImage( PreferencesManager.getInstance().getLocationInfo( locationData.getLocationID() ), flMainBackGround );


        // The location pager takes the whole screen height, so its header fragment fills the first
        // screen and the tabs start below it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, mScreenHeight );
        vpFavoritesDetailsPager.setLayoutParams( params );


        svMainDetails.setOnScrollListener( this );
        // The result stays RESULT_CANCELED unless goBack replaces it with RESULT_OK and its
        // extras.
        setResult( RESULT_CANCELED );

        // Weather-updated, timer-tick and new-version actions are always received;
        // current-location weather updates are added only in favorites mode, the only mode that
        // adds the -1 page.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction( "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED" );
        mIntentFilter.addAction( "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET" );
        mIntentFilter.addAction( "ru.privara.privara.action.TIMER_TICK" );
        mIntentFilter.addAction( "ru.privara.privara.action.new_version" );
        if( modeShowAction.equals( ACTION_SHOW_FAVORITES_LOCATION ) )
        {
            mIntentFilter.addAction( "ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER" );
        }

        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( Context context, Intent intent )
            {
                String action = intent.getAction();
                // Data for the page shown now is read first; every branch below uses it.
                GMWeatherData data = PreferencesManager.getInstance().getLocationInfo(mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem()));

                if( action.equals( "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED" ) ||
                        action.equals( "ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET" ) )
                {
                    // Обновляем отображаемую информацию, только если обновилось показываемое сейчас местоположение
                    if( data == null )
                    {
                        return;
                    }
                    // Only a broadcast for the shown location reloads the charts, background and
                    // header fragment; a missing extra reads as -1.
                    int id = intent.getIntExtra( "locationID", -1 );
                    if( id == data.getLocationID() )
                    {
                        GMWeatherData locationInfo = PreferencesManager.getInstance().getLocationInfo( data.getLocationID() );
                        loadDetailInfo( locationInfo );

                        updateBackgroundImage( locationInfo, flMainBackGround );

                        ( (FragDetailsLocation) mLocationsAdapter.getFragment( vpFavoritesDetailsPager.getCurrentItem(), vpFavoritesDetailsPager ) ).refreshInfo( locationInfo );

                    }
                }
                else if( action.equals( "ru.privara.privara.action.TIMER_TICK" ) )
                {
                    GMLog.send_i( LOG_TAG, "BROADCAST_ACTION_TIMER_TICK" );

                    // A tick refreshes the "updated N ago" text and reapplies background and panel
                    // color for the shown page.
                    setUpdateRefreshedTime();
                    updateBackgroundImage( data, flMainBackGround );
                }
                else if( action.equals( "ru.privara.privara.action.new_version" ) )
                {
                    // A version result marks the check as done and compares the installed
                    // versionName with the received one. If it is newer, the flag and message are
                    // stored, the menu item and fragment badge are shown, and the dialog appears.
                    // Otherwise, or if the string is empty, the last request date is reset to time
                    // 0.
                    PreferencesManager.getInstance().setVersionCheked( true );
                    String strNewVersion = intent.getStringExtra( "new_version" );

                    Calendar calendarThisCheck = Calendar.getInstance();

                    String strCurrentVersion = "";
                    try
                    {
                        PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
                        strCurrentVersion = pInfo.versionName;
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }

                    if( strNewVersion != null && strCurrentVersion != null && !strNewVersion.isEmpty() )
                    {
                        if( CommonUtils.isNewVersion( strCurrentVersion, strNewVersion ) )
                        {
                            PreferencesManager.getInstance().setHasNewVerion( true );
                            PreferencesManager.getInstance().setReceiveMessage( strNewVersion );
                            if( actionMessage != null )
                            {
                                actionMessage.setVisible( true );
                            }
                            if( mLocationsAdapter.getCount() > 0 )
                            {
                                ( (FragDetailsLocation) mLocationsAdapter.getFragment( vpFavoritesDetailsPager.getCurrentItem(), vpFavoritesDetailsPager ) ).hasNewVersion( true );
                            }

                            // The dialog shows when the last request date is in another year or
                            // differs by at least 7 days of the year. Example: last request on day
                            // 100, now day 108 of the same year gives 8, so the dialog is shown.
                            Calendar calendarOld = Calendar.getInstance();
                            calendarOld.setTime( PreferencesManager.getInstance().getLastRequestUpdateDate() );
                            if( calendarThisCheck.get( Calendar.YEAR ) != calendarOld.get( Calendar.YEAR ) ||
                                    Math.abs( calendarThisCheck.get( Calendar.DAY_OF_YEAR ) - calendarOld.get( Calendar.DAY_OF_YEAR ) ) >= 7 )
                            {
                                CommonUtils.showVersionMessage( context );
                            }
                        }
                        else
                        {
                            calendarThisCheck.setTimeInMillis( 0 );
                            PreferencesManager.getInstance().writeLastRequestUpdateDate( calendarThisCheck.getTime() );
                        }
                    }
                    else
                    {
                        calendarThisCheck.setTimeInMillis( 0 );
                        PreferencesManager.getInstance().writeLastRequestUpdateDate( calendarThisCheck.getTime() );
                    }
                }
                else if( action.equals( "ru.privara.privara.action.UPDATED_CURRENT_LOCATION_WEATHER" ) )
                {
                    // The branch below refreshes the first page's header when it is the current
                    // location and reloads the charts and background only while that page is
                    // shown.
                    GMLog.send_i( LOG_TAG, "Обновление информации по текущему местоположению в детальнм виде." );

                    // Page 0 is where -1 is inserted. Only that page is refreshed with the last
                    // current point, and the widgets reload only while it is shown.
                    Fragment firstFrag = mLocationsAdapter.getFragment( 0, vpFavoritesDetailsPager );
                    if( firstFrag != null && mLocationsList.get( 0 ) == -1 )
                    {
                        ( (FragDetailsLocation) firstFrag ).refreshInfo( PreferencesManager.getInstance().getLastCurrentPoint() );
                    }

                    if( mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem()) == -1 )
                    {
                        GMLog.send_i( LOG_TAG, "Начало обновления информациип о текущему местоположению в детальном виде." );
                        GMWeatherData info = PreferencesManager.getInstance().getLastCurrentPoint();
                        loadDetailInfo( info );
                        updateBackgroundImage( info, flMainBackGround );
                    }
                }
            }
        };

        // Runs once after the first layout. It reads the header height, limits vpContent to the
        // screen minus toolbar and tab strip, builds the snap points, and pads the expand arrow to
        // centre it in the first histogram column.
        svDetailsInfo.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Fragment fr = mLocationsAdapter.getFragment( vpFavoritesDetailsPager.getCurrentItem(), vpFavoritesDetailsPager );
                fragHeight = ( (FragDetailsLocation) fr ).getHeightView();
                vpContent.setMaxHeigth( mScreenHeight - tbLocationsDetailsAction.getHeight() - thDetailsInfo.getTabWidget().getHeight() );
                calcScrollPoint( fragHeight );
                // Width / (count * 2) is half a histogram column, less half the arrow width.
                // Example: 1080 px and 6 columns give 90, and a 48 px arrow gives a padding of 66
                // on each side.
                int add_dir = getResources().getDisplayMetrics().widthPixels / ( getResources().getInteger( R.integer.count_item_in_histogram ) * 2 ) - imgExpandTab.getWidth() / 2;
                imgExpandTab.setPadding( add_dir, imgExpandTab.getPaddingTop(), add_dir, imgExpandTab.getPaddingBottom() );

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    thDetailsInfo.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
                else
                {
                    thDetailsInfo.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                // Runs after the spacer has taken its new minimum height, so saved offsets can be
                // reached.
                space.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        int mScreenHeight = ActLocationsDetails.this.mScreenHeight;
                        int fragHeight = ActLocationsDetails.this.fragHeight;

                        // Восстановление сохраненной позиции
                        int lastMainScroll = PreferencesManager.getInstance().getLastMainScroll();
                        // A saved main scroll at or past the first point is snapped, the saved
                        // child offset goes to both tabs, and the arrow points up when their sum
                        // equals the last point. Otherwise the panel opens at the first point with
                        // the header hidden.
                        if( lastMainScroll >= scrollPoints.get( 0 ) )
                        {
                            svDetailsInfo.scrollTo( 0, getNeededVerticalScrollPosition( lastMainScroll ) );
                            int lastChildScroll = PreferencesManager.getInstance().getLastChildScroll();
                            if( lastChildScroll > 0 )
                            {
                                scrollHourlyWidget.scrollTo( 0, lastChildScroll );
                                scrollDailyWidget.scrollTo( 0, lastChildScroll );
                            }
                            if( lastMainScroll + lastChildScroll == scrollPoints.get( scrollPoints.size() - 1 ) )
                            {
                                imgExpandTab.setRotation( 180 );
                            }
                        }
                        else
                        {
                            svDetailsInfo.setScrollY( scrollPoints.get( 0 ) );
                        }

                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                        {
                            space.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                        }
                        else
                        {
                            space.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                        }

                    }
                } );
            }
        } );

        // When a horizontal snap ends, the current tab's time list is told the scroll finished,
        // and the end flag is set when the viewport's right edge meets the content width. Example:
        // width 1080 plus scrollX 920 equals a 2000 px child, so the last column was reached.
        horizontalAnimationListener = new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart( Animator animation )
            {

            }

            @Override
            public void onAnimationEnd( Animator animation )
            {
                switch( thDetailsInfo.getCurrentTab() )
                {
                    case 0:
                        timeListHourly.finishScroll();
                        if( scrollHourly.getWidth() + scrollHourly.getScrollX() == scrollHourly.getChildAt( 0 ).getWidth() )
                        {
                            isScrollToEndHorizontal = true;
                        }

                        break;
                    case 1:
                        timeListDaily.finishScroll();
                        if( scrollDaily.getWidth() + scrollDaily.getScrollX() == scrollDaily.getChildAt( 0 ).getWidth() )
                        {
                            isScrollToEndHorizontal = true;
                        }
                        break;
                }
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {

            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {

            }
        };

        // The content pager shows the two tab pages pre-inflated above; selecting a page moves the
        // tab, and the last tab index is restored.
        vpContent = (GMViewPager) findViewById( R.id.vpContent );
        vpContent.setPageMargin( getResources().getDimensionPixelSize( R.dimen.page_margin ) );
        vpContent.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
            {

            }

            @Override
            public void onPageSelected( int position )
            {
                thDetailsInfo.setCurrentTab( position );
            }

            @Override
            public void onPageScrollStateChanged( int state )
            {

            }
        } );
        vpContent.setAdapter( new ContentAdapter() );
        vpContent.setCurrentItem( PreferencesManager.getInstance().getLastDetailsTabIndex() );

        flBottomBanner = (FrameLayout) findViewById( R.id.flBottomBanner );
        PreferencesManager.getInstance().getLanguageCode().equals( "en" );
        // The close button slides the bottom banner out with hideBottomBannerWithAnimate.
        findViewById( R.id.imvCloseBanner ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                hideBottomBannerWithAnimate();
            }
        } );

        // Reports that the weather-details screen was opened.
        GMGoogleAnalytics.getInstance().sendGAScreen( getString( R.string.Screen_WeatherDetails ) );

    }

    /**
     * Delegates only when the stored language code is "ru"; any other language leaves the banner
     * alone.
     */
    private void setupBottomBanner()
    {
        if( PreferencesManager.getInstance().getLanguageCode().equals( "ru" ) )
        {
            setupBottomBannerYan();
        }
    }

    /**
     * Same language gate as setupBottomBanner, for the 300x250 banner.
     */
    private void setupBanner300x250()
    {
        if( PreferencesManager.getInstance().getLanguageCode().equals( "ru" ) )
        {
            setupBanner300x250Yan();
        }
    }

    private void setupBanner300x250Yan()
    {

    }

    /**
     * Slides the banner from height pixels below to its own place in 400 ms; fillAfter keeps the
     * final position once the animation ends.
     */
    private void showBottomBannerWithAnimate( int height )
    {
        TranslateAnimation ta = new TranslateAnimation( 0, 0, height, 0 );
        ta.setDuration( BOTTOM_BUNNER_ANIMATION_DURATION );
        ta.setFillAfter( true );
        ta.setInterpolator( new LinearInterpolator() );
        flBottomBanner.setVisibility( View.VISIBLE );
        flBottomBanner.startAnimation( ta );
    }

    /**
     * Slides the banner down by its own height and sets it GONE when the animation ends, so it no
     * longer takes space or touches.
     */
    private void hideBottomBannerWithAnimate()
    {
        TranslateAnimation ta = new TranslateAnimation( 0, 0, 0, flBottomBanner.getHeight() );
        ta.setDuration( BOTTOM_BUNNER_ANIMATION_DURATION );
        ta.setFillAfter( true );
        ta.setInterpolator( new LinearInterpolator() );
        ta.setAnimationListener( new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart( Animation animation )
            {

            }

            @Override
            public void onAnimationEnd( Animation animation )
            {
                flBottomBanner.setVisibility( View.GONE );
            }

            @Override
            public void onAnimationRepeat( Animation animation )
            {

            }
        } );
        flBottomBanner.setVisibility( View.VISIBLE );
        flBottomBanner.startAnimation( ta );
    }

    private void setupBottomBannerAd()
    {

    }

    private void setupBottomBannerYan()
    {

    }

    private void loadBottomBanner()
    {
        if( isShowBottomBunner )
        {
        }
    }

    /**
     * Вставка новых виджетов details в нужные вкладки
     */
    private void addUsedWidgets( ArrayList<Integer> usedWidgets )
    {
        // Each code adds one hourly and one daily view, in list order, so the order in preferences
        // is the row order. Unknown codes are skipped; a duplicate code adds its rows twice and
        // the label fields keep the last pair. Only types 2 to 6 record label views for
        // scrollLabel and setupTextLabel.
        if( usedWidgets != null )
        {
            for( int widgetType : usedWidgets )
            {
                switch( widgetType )
                {
                    case 0: // погода картинками
                        llHourlyWidgetDetails.addView( View.inflate( this, R.layout.hourly_bitmapview, null ) );
                        llDailyWidgetDetails.addView( View.inflate( this, R.layout.daily_bitmapview, null ) );
                        break;

                    case 1: // температура
                        llHourlyWidgetDetails.addView( View.inflate( this, R.layout.hourly_temperature_histogram, null ) );
                        llDailyWidgetDetails.addView( View.inflate( this, R.layout.daily_temperature_histogram, null ) );
                        break;

                    case 2: // скорость ветра
                        View windSpeedHourlyView = View.inflate( this, R.layout.hourly_windspeed, null );
                        llHourlyLabelWindSpeed = (LinearLayout) windSpeedHourlyView.findViewById( R.id.llLabelContainer );
                        textLabelWindSpeedHourly = (TextView) windSpeedHourlyView.findViewById( R.id.tvLabel );

                        View windSpeedDailyView = View.inflate( this, R.layout.daily_windspeed, null );
                        llDailyLabelWindSpeed = (LinearLayout) windSpeedDailyView.findViewById( R.id.llLabelContainer );
                        textLabelWindSpeedDaily = (TextView) windSpeedDailyView.findViewById( R.id.tvLabel );

                        llHourlyWidgetDetails.addView( windSpeedHourlyView );
                        llDailyWidgetDetails.addView( windSpeedDailyView );
                        break;

                    case 3: // влажность
                        View humidityHourlyView = View.inflate( this, R.layout.hourly_humidity, null );
                        llHourlyLabelHumidity = (LinearLayout) humidityHourlyView.findViewById( R.id.llLabelContainer );
                        textLabelHumidityHourly = (TextView) humidityHourlyView.findViewById( R.id.tvLabel );

                        View humidityDailyView = View.inflate( this, R.layout.daily_humidity, null );
                        llDailyLabelHumidity = (LinearLayout) humidityDailyView.findViewById( R.id.llLabelContainer );
                        textLabelHumidityDaily = (TextView) humidityDailyView.findViewById( R.id.tvLabel );

                        llHourlyWidgetDetails.addView( humidityHourlyView );
                        llDailyWidgetDetails.addView( humidityDailyView );
                        break;

                    case 4: // давление
                        View pressureHourlyView = View.inflate( this, R.layout.hourly_pressure, null );
                        llHourlyLabelPressure = (LinearLayout) pressureHourlyView.findViewById( R.id.llLabelContainer );
                        textLabelPressureHourly = (TextView) pressureHourlyView.findViewById( R.id.tvLabel );

                        View pressureDailyView = View.inflate( this, R.layout.daily_pressure, null );
                        llDailyLabelPressure = (LinearLayout) pressureDailyView.findViewById( R.id.llLabelContainer );
                        textLabelPressureDaily = (TextView) pressureDailyView.findViewById( R.id.tvLabel );

                        llHourlyWidgetDetails.addView( pressureHourlyView );
                        llDailyWidgetDetails.addView( pressureDailyView );
                        break;

                    case 5: // геомагнитная активность
                        View geomagneticHourlyView = View.inflate( this, R.layout.hourly_geomagnetic, null );
                        llHourlyLabelGeomagnetic = (LinearLayout) geomagneticHourlyView.findViewById( R.id.llLabelContainer );
                        textLabelGeomagneticHourly = (TextView) geomagneticHourlyView.findViewById( R.id.tvLabel );

                        View geomagneticDailyView = View.inflate( this, R.layout.daily_geomagnetic, null );
                        llDailyLabelGeomagnetic = (LinearLayout) geomagneticDailyView.findViewById( R.id.llLabelContainer );
                        textLabelGeomagneticDaily = (TextView) geomagneticDailyView.findViewById( R.id.tvLabel );

                        llHourlyWidgetDetails.addView( geomagneticHourlyView );
                        llDailyWidgetDetails.addView( geomagneticDailyView );
                        break;

                    case 6: // осадки
                        View precipitationHourlyView = View.inflate( this, R.layout.hourly_precipitation, null );
                        llHourlyLabelPrecipitation = (LinearLayout) precipitationHourlyView.findViewById( R.id.llLabelContainer );
                        textLabelPrecipitationHourly = (TextView) precipitationHourlyView.findViewById( R.id.tvLabel );

                        View precipitationDailyView = View.inflate( this, R.layout.daily_precipitation, null );
                        llDailyLabelPrecipitation = (LinearLayout) precipitationDailyView.findViewById( R.id.llLabelContainer );
                        textLabelPrecipitationDaily = (TextView) precipitationDailyView.findViewById( R.id.tvLabel );

                        llHourlyWidgetDetails.addView( precipitationHourlyView );
                        llDailyWidgetDetails.addView( precipitationDailyView );
                        break;
                }
            }
        }
    }

    // Обработка кнопки НАЗАД
    @Override
    public void onBackPressed()
    {
        // goBack stores the result before super finishes the activity; the background cache is
        // then freed if it holds anything.
        goBack( TYPE_BACK_BACK_BUTTON );

        if( bmManager.getCasheSize() > 0 )
        {
            bmManager.clearCashe();
        }
        super.onBackPressed();
    }

    /**
     * In custom mode, a location that preferences do not use for weather updates is removed from
     * the stored base when the screen is left; favorites mode keeps everything.
     */
    private void checkLocationForDelete( int id_location )
    {
        if( modeShowAction.equals( ACTION_SHOW_CUSTOM_LOCATION ) )
        {
            if( !PreferencesManager.getInstance().isUseLocationForWeatherUpdate( id_location ) )
            {
                PreferencesManager.getInstance().deleteLocationFromBase( id_location );
            }
        }
    }


    /**
     * The new-version item starts visible only if a newer version was already stored; the version
     * broadcast and onResume update it later.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.menu_locations_details, menu );
        actionMessage = menu.findItem( R.id.action_message );
        actionMessage.setVisible( PreferencesManager.getInstance().isHasNewVersion() );
        return true;
    }

    /**
     * Turns the forecasts into unit-converted lists for each enabled chart and pushes them to both
     * tabs. A null location hides both chart scrolls and shows both "no data" texts, even while
     * isLoadData is set.
     */
    private void loadDetailInfo( final GMWeatherData data )
    {
        if( data == null )
        {
            scrollDaily.setVisibility( View.INVISIBLE );
            scrollHourly.setVisibility( View.INVISIBLE );
            textNoDataDaily.setVisibility( View.VISIBLE );
            textNoDataHourly.setVisibility( View.VISIBLE );
            return;
        }
        // The last shown location is stored as -1 on the current-location page, even though that
        // page's data carries a real ID, and as the data's ID elsewhere.
        if( mLocationsList.get(vpFavoritesDetailsPager.getCurrentItem()) == -1 )
        {
            PreferencesManager.getInstance().writeLastShowLocation( -1 );
        }
        else
        {
            PreferencesManager.getInstance().writeLastShowLocation( data.getLocationID() );
        }
        long timeOffsetNTP = PreferencesManager.getInstance().getNTPOffset();

        setUpdateRefreshedTime();
        Calendar currentDate = data.getCurrentTime( timeOffsetNTP );

        // The temperature histograms get a scale factor of 2 when the stored temperature unit is
        // 1, and 1 otherwise.
        int scaleFactorTemperature = 1;

        int temperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
        if( temperatureUnit == 1 )
        {
            scaleFactorTemperature = 2;
        }

        // Прогноз по часам
        if( data.getHourlyForecast() != null && data.getHourlyForecast().size() > 0 )
        {
            // Hourly lists are built in parallel, one entry per kept forecast, so each chart's
            // values line up with timeHourly.
            textNoDataHourly.setVisibility( View.INVISIBLE );
            ArrayList<String> iconHourly = new ArrayList<>();
            ArrayList<Float> temperatureHourly = new ArrayList<>();
            ArrayList<GMIndicatorList.IndicatorValue> windSpeedHourly = new ArrayList<>();
            ArrayList<GMIndicatorList.IndicatorValue> humidityHourly = new ArrayList<>();
            ArrayList<Float> preasureHourly = new ArrayList<>();
            ArrayList<Date> timeHourly = new ArrayList<>();
            ArrayList<Integer> geomagneticHourly = new ArrayList<>();
            ArrayList<Double> precipitationHourly = new ArrayList<>();

            // добавляем маргин в 90 минут
            Calendar timeHourlyDec = data.getCurrentTime( timeOffsetNTP );
            // Keeps forecasts from 90 minutes before now. Example: now 14:00 keeps slots from
            // 12:30 on, so the 13:00 slot still shows.
            timeHourlyDec.add( Calendar.MINUTE, -90 );

            for( GMHourlyForecast hourlyForecast : data.getHourlyForecast() )
            {
                // берем только прогнозы не раньше чем за 90 минут до текущего времени
                if( hourlyForecast.getValid().getTime() >= timeHourlyDec.getTime().getTime() )
                {
                    timeHourly.add( hourlyForecast.getValid() );
                    if( useBitmapWidget )
                    {
                        iconHourly.add( hourlyForecast.getIcon() );
                    }
                    if( useTemperatureWidget )
                    {
                        // перерасчет температуры
                        temperatureHourly.add( (float) UnitUtils.getTemperature( hourlyForecast.getTemp(), PreferencesManager.getInstance().getTemperatureUnit() ) );
                    }
                    if( usePressureWidget )
                    {
                        // перерасчет давления
                        preasureHourly.add( UnitUtils.getPressure( hourlyForecast.getPressure(), PreferencesManager.getInstance().getPressureUnit() ) );
                    }
                    if( useWindSpeedWidget )
                    {
                        // Параметры ветра
                        int windSpeed;
                        // A wind direction of 0 forces a speed of 0, and the text index falls back
                        // to 0 when speed or direction is 0; the direction is used as an index
                        // into both arrays, so it must stay within their length.
                        if( hourlyForecast.getWindDirection() == 0 )
                        {
                            windSpeed = 0;
                        }
                        else
                        {
                            windSpeed = hourlyForecast.getWindSpeed();
                        }
                        int windDirectionImage = getResources().getIntArray( R.array.wind_direction_degree )[hourlyForecast.getWindDirection()];
                        String windDirectionText = getResources().getStringArray( R.array.wind_direction )[hourlyForecast.getWindSpeed() == 0 || hourlyForecast.getWindDirection() == 0 ? 0 : hourlyForecast.getWindDirection()];
                        float windSpeedFactor = UnitUtils.getWindSpeedKoef( PreferencesManager.getInstance().getWindSpeedUnit() );
                        windSpeedHourly.add( new GMIndicatorList.IndicatorValue( windSpeed, windDirectionImage, windDirectionText, windSpeedFactor ) );
                    }
                    if( useHumidityWidget )
                    {
                        // параметры влажности
                        int humidity = hourlyForecast.getHumidity();
                        humidityHourly.add( new GMIndicatorList.IndicatorValue( humidity ) );
                    }
                    if( useGeomagneticWidget )
                    {
                        geomagneticHourly.add( hourlyForecast.getGrade() );
                    }
                    if( usePrecipitationWidget )
                    {
                        precipitationHourly.add( UnitUtils.getPrecipitation( hourlyForecast.getPrecipitation(), PreferencesManager.getInstance().getPrecipitationUnit() ) );
                    }
                }
            }
            // If every forecast is filtered out, the hourly scroll is hidden, and "no data" is
            // shown unless an update is pending.
            if( timeHourly.size() == 0 )
            {
                scrollHourly.setVisibility( View.INVISIBLE );
                if( !isLoadData )
                {
                    textNoDataHourly.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                timeListHourly.setValues( timeHourly, PreferencesManager.getInstance().is24HourFormat() );
                if( useBitmapWidget )
                {
                    weatherBitmapViewHourly.setValues( iconHourly );
                }
                if( useWindSpeedWidget )
                {
                    indWindSpeedHourly.setValues( windSpeedHourly );
                }
                if( useTemperatureWidget )
                {
                    gistTemperatureHourly.setValues( temperatureHourly, scaleFactorTemperature );
                }
                if( usePressureWidget )
                {
                    gistPressureHourly.setValues( preasureHourly );
                }
                if( useHumidityWidget )
                {
                    indHumidityHourly.setValues( humidityHourly );
                }
                if( useGeomagneticWidget )
                {
                    indHourlyGeomagnetic.setValues( geomagneticHourly );
                }
                if( usePrecipitationWidget )
                {
                    int precipitationUnit = PreferencesManager.getInstance().getPrecipitationUnit();
                    // Precipitation unit 1 is passed as 1 and any other unit as 0.
                    indHourlyPrecipitation.setValues( precipitationHourly, precipitationUnit == 1 ? 1 : 0 );
                }
                scrollHourly.setVisibility( View.VISIBLE );
            }
        }
        else
        {
            scrollHourly.setVisibility( View.INVISIBLE );
            if( !isLoadData )
            {
                textNoDataHourly.setVisibility( View.VISIBLE );
            }
        }
        // Прогноз по дням
        if( data.getDailyForecast() != null && data.getDailyForecast().size() > 0 )
        {
            textNoDataDaily.setVisibility( View.INVISIBLE );
            ArrayList<String> iconDaily = new ArrayList<>();
            ArrayList<Float> tempMinDaily = new ArrayList<>();
            ArrayList<Float> tempMaxDaily = new ArrayList<>();
            ArrayList<GMIndicatorList.IndicatorValue> windSpeedDaily = new ArrayList<>();
            ArrayList<GMIndicatorList.IndicatorValue> humidityDaily = new ArrayList<>();
            ArrayList<Float> pressureMinDaily = new ArrayList<>();
            ArrayList<Float> pressureMaxDaily = new ArrayList<>();
            ArrayList<Date> timeDaily = new ArrayList<>();
            ArrayList<Integer> geomagneticDaily = new ArrayList<>();
            ArrayList<Double> precipitationDaily = new ArrayList<>();

            // Daily entries are kept from midnight of the location's current day, so today's entry
            // stays; this changes currentDate, which is not used after this.
            currentDate.set( Calendar.HOUR_OF_DAY, 0 );
            currentDate.set( Calendar.MINUTE, 0 );
            currentDate.set( Calendar.SECOND, 0 );
            currentDate.set( Calendar.MILLISECOND, 0 );
            for( GMDailyForecast dailyForecast : data.getDailyForecast() )
            {
                if( dailyForecast.getDate().getTime() >= currentDate.getTime().getTime() )
                {
                    timeDaily.add( dailyForecast.getDate() );
                    if( useBitmapWidget )
                    {
                        iconDaily.add( dailyForecast.getIcon() );
                    }
                    if( useTemperatureWidget )
                    {
                        // перерасчет температур
                        temperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
                        // The daily temperature histogram gets both maximum and minimum lists,
                        // converted with the unit read once per entry.
                        tempMinDaily.add( (float) UnitUtils.getTemperature( dailyForecast.getTempMin(), temperatureUnit ) );
                        tempMaxDaily.add( (float) UnitUtils.getTemperature( dailyForecast.getTempMax(), temperatureUnit ) );
                    }
                    if( usePressureWidget )
                    {
                        //перерасчет давлений
                        int pressureUnit = PreferencesManager.getInstance().getPressureUnit();
                        pressureMinDaily.add( UnitUtils.getPressure( dailyForecast.getPressureMin(), pressureUnit ) );
                        pressureMaxDaily.add( UnitUtils.getPressure( dailyForecast.getPressureMax(), pressureUnit ) );
                    }
                    if( useWindSpeedWidget )
                    {
                        // Параметры ветра
                        int windSpeedMax;
                        // Daily wind shows the maximum speed, but its text index tests the plain
                        // speed and the direction, like the hourly branch.
                        if( dailyForecast.getWindDirection() == 0 )
                        {
                            windSpeedMax = 0;
                        }
                        else
                        {
                            windSpeedMax = dailyForecast.getWindSpeedMax();
                        }
                        int windDirectionImage = getResources().getIntArray( R.array.wind_direction_degree )[dailyForecast.getWindDirection()];
                        String windDirectionText = getResources().getStringArray( R.array.wind_direction )[dailyForecast.getWindSpeed() == 0 || dailyForecast.getWindDirection() == 0 ? 0 : dailyForecast.getWindDirection()];
                        float windSpeedFactor = UnitUtils.getWindSpeedKoef( PreferencesManager.getInstance().getWindSpeedUnit() );
                        windSpeedDaily.add( new GMIndicatorList.IndicatorValue( windSpeedMax, windDirectionImage, windDirectionText, windSpeedFactor ) );
                    }
                    if( useHumidityWidget )
                    {
                        // Параметры влажности
                        int humidity = dailyForecast.getHumidity();
                        humidityDaily.add( new GMIndicatorList.IndicatorValue( humidity ) );
                    }
                    if( useGeomagneticWidget )
                    {
                        // The daily geomagnetic row shows each day's maximum grade.
                        geomagneticDaily.add( dailyForecast.getGradeMax() );
                    }
                    if( usePrecipitationWidget )
                    {
                        precipitationDaily.add( UnitUtils.getPrecipitation( dailyForecast.getPrecipitation(), PreferencesManager.getInstance().getPrecipitationUnit() ) );
                    }
                }
            }


            if( timeDaily.size() == 0 )
            {
                scrollDaily.setVisibility( View.INVISIBLE );
                if( !isLoadData )
                {
                    textNoDataDaily.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                timeListDaily.setValues( timeDaily );
                if( useBitmapWidget )
                {
                    weatherBitmapViewDaily.setValues( iconDaily );
                }
                if( useWindSpeedWidget )
                {
                    indWindSpeedDaily.setValues( windSpeedDaily );
                }
                if( useTemperatureWidget )
                {
                    gistTemperatureDaily.setValues( tempMaxDaily, tempMinDaily, scaleFactorTemperature );
                }
                if( usePressureWidget )
                {
                    gistPressureDaily.setValues( pressureMaxDaily, pressureMinDaily );
                }
                if( useHumidityWidget )
                {
                    indHumidityDaily.setValues( humidityDaily );
                }
                if( useGeomagneticWidget )
                {
                    indDailyGeomagnetic.setValues( geomagneticDaily );
                }
                if( usePrecipitationWidget )
                {
                    int precipitationUnit = PreferencesManager.getInstance().getPrecipitationUnit();
                    indDailyPrecipitation.setValues( precipitationDaily, precipitationUnit == 1 ? 1 : 0 );
                }
                scrollDaily.setVisibility( View.VISIBLE );
            }
        }
        else
        {
            scrollDaily.setVisibility( View.INVISIBLE );
            if( !isLoadData )
            {
                textNoDataDaily.setVisibility( View.VISIBLE );
            }
        }
        // After the first load the flag is cleared, so later empty results show "no data"; labels
        // are then moved to match the current horizontal scroll.
        isLoadData = false;
        scrollLabel( scrollHourly );
        scrollLabel( scrollDaily );
    }

    private void setupTextLabel()
    {
        // Подписи виджетов ветра, влажности, давления, геомагнитной активности и осадков с единицами измерения
        Resources resources = getResources();
        // Each label reads "name, unit", with the unit taken from resource arrays by the stored
        // unit code. It runs in onCreate and again after settings, so unit changes reach the
        // labels without recreating.
        if( useWindSpeedWidget )
        {
            int windSpeedUnit = PreferencesManager.getInstance().getWindSpeedUnit();
            String windSpeedLabel = resources.getString( R.string.wind_speed ) + ", " + resources.getStringArray( R.array.wind_units )[windSpeedUnit];
            textLabelWindSpeedDaily.setText( windSpeedLabel );
            textLabelWindSpeedHourly.setText( windSpeedLabel );
        }
        if( useHumidityWidget )
        {
            String humidityLabel = resources.getString( R.string.humidity ) + ", %";
            textLabelHumidityDaily.setText( humidityLabel );
            textLabelHumidityHourly.setText( humidityLabel );
        }
        if( usePressureWidget )
        {
            int pressureUnit = PreferencesManager.getInstance().getPressureUnit();
            String pressureLabel = resources.getString( R.string.pressure ) + ", " + resources.getStringArray( R.array.pressure_units )[pressureUnit];
            textLabelPressureDaily.setText( pressureLabel );
            textLabelPressureHourly.setText( pressureLabel );
        }
        if( useGeomagneticWidget )
        {
            String geomagneticLabel = resources.getString( R.string.geomagnetic ) + ", " + getString( R.string.geomagnetic_unit );
            textLabelGeomagneticHourly.setText( geomagneticLabel );
            textLabelGeomagneticDaily.setText( geomagneticLabel );
        }
        if( usePrecipitationWidget )
        {
            int precipitationUnit = PreferencesManager.getInstance().getPrecipitationUnit();
            String precipitationLabel = resources.getString( R.string.precipitation ) + ", " + resources.getStringArray( R.array.precipitation_units )[precipitationUnit];
            textLabelPrecipitationHourly.setText( precipitationLabel );
            textLabelPrecipitationDaily.setText( precipitationLabel );
        }
    }

    /**
     * Keeps the row labels pinned to the visible left edge by moving them right by the scroll
     * offset, with negative overscroll clamped to 0. Example: scrollX 300 moves every label 300 px
     * right.
     */
    private void scrollLabel( GMHorizontalScrollView scrollView )
    {
        if( scrollView == scrollHourly )
        {
            int x = scrollHourly.getScrollX();
            x = ( x >= 0 ) ? x : 0;
            if( llHourlyLabelHumidity != null )
            {
                llHourlyLabelHumidity.setTranslationX( x );
            }
            if( llHourlyLabelWindSpeed != null )
            {
                llHourlyLabelWindSpeed.setTranslationX( x );
            }
            if( llHourlyLabelPressure != null )
            {
                llHourlyLabelPressure.setTranslationX( x );
            }
            if( llHourlyLabelGeomagnetic != null )
            {
                llHourlyLabelGeomagnetic.setTranslationX( x );
            }
            if( llHourlyLabelPrecipitation != null )
            {
                llHourlyLabelPrecipitation.setTranslationX( x );
            }
        }
        else if( scrollView == scrollDaily )
        {
            int x = scrollDaily.getScrollX();
            x = ( x >= 0 ) ? x : 0;
            if( llDailyLabelWindSpeed != null )
            {
                llDailyLabelWindSpeed.setTranslationX( x );
            }
            if( llDailyLabelPressure != null )
            {
                llDailyLabelPressure.setTranslationX( x );
            }
            if( llDailyLabelHumidity != null )
            {
                llDailyLabelHumidity.setTranslationX( x );
            }
            if( llDailyLabelGeomagnetic != null )
            {
                llDailyLabelGeomagnetic.setTranslationX( x );
            }
            if( llDailyLabelPrecipitation != null )
            {
                llDailyLabelPrecipitation.setTranslationX( x );
            }
        }
    }

    /**
     * Counterpart of onPause: it resets time and scroll flags, registers the receiver, requests an
     * update, reloads the shown page and starts a version check if none has been done.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        startTime = Calendar.getInstance();
        isScrollToEndHorizontal = false;
        isScrollToEndVertical = false;
        hourlyTimeSpent = 0;
        dailyTimeSpent = 0;

        if( actionMessage != null )
        {
            actionMessage.setVisible( PreferencesManager.getInstance().isHasNewVersion() );
        }

        registerReceiver( mReceiver, mIntentFilter );

        // Posted so it runs after layout: svMainDetails scrolls past the fake status bar and the
        // update text, which through onScrollChanged turns on full screen and a fully opaque
        // toolbar.
        svMainDetails.post( new Runnable()
        {
            @Override
            public void run()
            {
                svMainDetails.scrollTo( 0, spaceFakeStatusbar.getHeight() + textUpdatedTime.getHeight() );
            }
        } );

        GMIntentService.startUpdateWeatherInfo( getApplicationContext() );

        GMWeatherData locationInfo = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem() ) );
        loadDetailInfo( locationInfo );

        updateBackgroundImage( locationInfo, flMainBackGround );

        if( !PreferencesManager.getInstance().isVersionChecked() )
        {
            // From API 26 the check service has to be started as a foreground service; earlier
            // releases use startService.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                startForegroundService(new Intent("action_check_version", null, this, GMService.class));
            } else {
                startService(new Intent("action_check_version", null, this, GMService.class));
            }
        }
        showFullScreenBanner();
        loadBottomBanner();
    }

    /**
     * Adds the current tab's time and reports it; hourly time is always sent and daily time only
     * when above 0. It sends the exit event unless cleared, saves the main and child scroll
     * offsets for the next first layout, and unregisters the receiver registered in onResume.
     */
    @Override
    protected void onPause()
    {
        switch( thDetailsInfo.getCurrentTab() )
        {
            case 0:
                hourlyTimeSpent = hourlyTimeSpent + ( Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis() );
                break;
            case 1:
                dailyTimeSpent = dailyTimeSpent + ( Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis() );
                break;
        }

        GMGoogleAnalytics.getInstance().sendGAUserTime( getResources().getString( R.string.Category_WeatherDetail ), getResources().getString( R.string.Action_TimeSpentInHourlyMode ),
                getResources().getString( R.string.Label_WeatherDetailMode ), hourlyTimeSpent );



        if( dailyTimeSpent > 0 )
        {
            GMGoogleAnalytics.getInstance().sendGAUserTime( getResources().getString( R.string.Category_WeatherDetail ), getResources().getString( R.string.Action_TimeSpentInDailyMode ), getResources().getString( R.string.Label_WeatherDetailMode ),
                    dailyTimeSpent );
        }

        if( isSendGAActionExit )
        {
            GMGoogleAnalytics.getInstance().sendGAUserAction( getResources().getString( R.string.Category_UserAction ), getResources().getString( R.string.Action_ExitMethod ), getResources().getString( R.string.Label_Home ) );
        }


        int scrollY = svDetailsInfo.getScrollY();
        PreferencesManager.getInstance().writeLastMainScroll( scrollY );

        switch( thDetailsInfo.getCurrentTab() )
        {
            case 0:
                PreferencesManager.getInstance().writeLastChildScroll( scrollHourlyWidget.getScrollY() );
                break;
            case 1:
                PreferencesManager.getInstance().writeLastChildScroll( scrollDailyWidget.getScrollY() );
                break;
        }

        super.onPause();

        unregisterReceiver( mReceiver );
    }

    /**
     * The custom group shows in custom mode for a location not in favorites, or for any location
     * marked for deletion. The favorites group shows otherwise, except on the current-location
     * page; the browser item is always hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Список местоположений может быть пустым
        if( mLocationsList.size() == 0 )
        {
            return super.onPrepareOptionsMenu( menu );
        }

        boolean actionWithCustomLocation = false;
        int id_location = mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem() );

        GMWeatherData locationData = PreferencesManager.getInstance().getLocationInfo( id_location );
        if( locationData != null )
        {
            boolean isFavorite = PreferencesManager.getInstance().getFavoritesList().contains( locationData.getLocationID() );
            if( ( modeShowAction.equals( ACTION_SHOW_CUSTOM_LOCATION ) && !isFavorite ) || locationData.isDelete() )
            {
                actionWithCustomLocation = true;
            }
        }
        menu.setGroupVisible( R.id.groupCustom, actionWithCustomLocation );
        menu.setGroupVisible( R.id.groupFavorites, !actionWithCustomLocation && id_location != -1 );

        MenuItem menuItem = menu.findItem( R.id.action_show_data_in_browser );
        menuItem.setVisible( false );
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Every branch works on the page shown now, read from the pager before the item ID is checked.
     */
    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        int idLocation = mLocationsList.get(vpFavoritesDetailsPager.getCurrentItem());
        GMWeatherData info = PreferencesManager.getInstance().getLocationInfo( idLocation );

        int itemID = item.getItemId();
        if( itemID == android.R.id.home )
        {
            // goBack writes the result before finish closes the screen.
            goBack( TYPE_BACK_TOOLBAR );
            finish();
            return true;
        }

        else if( itemID == R.id.action_add_to_favorites ) // Добавить в избранное
        {

            // Adding is limited by an integer resource; at the limit an info dialog with that
            // number is shown instead.
            if( PreferencesManager.getInstance().getFavoritesList().size() < getResources().getInteger( R.integer.limit_locations ) )
            {
                actionAddToFavorites( info.getLocationID() );
                GMGoogleAnalytics.getInstance().sendGAUserAction( getResources().getString( R.string.Category_Favorites ), getResources().getString( R.string.Action_FavoritesAdd ), getResources().getString( R.string.Label_Star ), 1 );
            }
            else
            {
                GMInfoDialog dialog = GMInfoDialog.newInstance( getString( R.string.message_limit, getResources().getInteger( R.integer.limit_locations ) ) );
                dialog.show( getSupportFragmentManager(), null );
            }
            return true;
        }

        else if( itemID == R.id.action_delete_from_favorite ) // Удаление из избранного
        {
            // Removal flow and page animation are in deleteFromFavorites.
            deleteFromFavorites( info.getLocationID() );
            return true;
        }

        else if( itemID == R.id.action_show_data_in_browser ) // Открыть в браузере.
        {
            // Builds the location's data URL with the stored language code and opens it in a
            // viewer app.
            startActivity(
                    new Intent( Intent.ACTION_VIEW, Uri.parse( GMHttpRequest
                            .getWeatherDataForLocationsURL( info.getLocationID(),
                                    PreferencesManager.getInstance().getLanguageCode() )
                    )
                    ) );
            return true;
        }

        else if( itemID == R.id.action_open_in_web ) // Открыть в веб страничке
        {
            // The web page opens on the current tab, see actionOpenInWeb.
            actionOpenInWeb( info.getLocationID() );
            return true;
        }
        else if( itemID == R.id.action_rename ) // Переименовать
        {
            // Opens the rename screen for this ID without reporting an exit;
            // REQUEST_RENAME_LOCATION brings the header refresh in onActivityResult.
            Intent intentRename = new Intent( this, ActRenameLocation.class );
            intentRename.putExtra( "locationID", info.getLocationID() );
            isSendGAActionExit = false;
            startActivityForResult( intentRename, REQUEST_RENAME_LOCATION );
            return true;
        }

        else if( itemID == R.id.action_settings ) // Настройки
        {
            // Settings open full screen from details, without reporting an exit; their result can
            // recreate the screen.
            isSendGAActionExit = false;
            Intent intent = new Intent( this, ActPreference.class );
            intent.putExtra( "full_screen", true );
            intent.putExtra( "from_details", true );
            startActivityForResult( intent, REQUEST_SETTINGS );
            return true;
        }

        else if( itemID == R.id.action_message ) // Сообщение о новой версии
        {
            // Shows the new-version message directly.
            CommonUtils.showVersionMessage( this );
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    // Удаление из избранного
    private void deleteFromFavorites( int id_location )
    {
        // Custom mode removes the favorite, shows a toast, refreshes the menu and keeps the page.
        // Favorites mode deletes and leaves if this was the only page; otherwise the pager scrolls
        // one screen to a neighbor before the page is dropped. Example: with 3 pages, deleting
        // index 2 goes left to 1, and deleting index 0 goes right.
        tbLocationsDetailsAction.getMenu().close();
        if( modeShowAction.equals( ACTION_SHOW_CUSTOM_LOCATION ) )
        {
            PreferencesManager.getInstance().deleteLocationFromFavorite( id_location, false );
            mIsAddToFavorite = false;
            Toast.makeText( this, R.string.remove_from_favorite, Toast.LENGTH_SHORT ).show();
            onPrepareOptionsMenu( tbLocationsDetailsAction.getMenu() );
        }
        else
        {
            PreferencesManager.getInstance().deleteLocationFromFavorite( id_location );
        }

        // Удалили последнее местоположение из избранного - выходим
        if( mLocationsList.size() == 1 && modeShowAction.equalsIgnoreCase( ACTION_SHOW_FAVORITES_LOCATION ) )
        {
            onBackPressed();
            return;
        }

        // Если открыли не из избранных местоположений, список страниц не меняем
        if( modeShowAction.equalsIgnoreCase( ACTION_SHOW_CUSTOM_LOCATION ) )
        {
            return;
        }

        // Анимированно переходим на соседнюю страницу, после чего удаляем страницу из списка.
        // Если удаляется последняя страница - переходим на предыдущую, иначе на следующую.
        deleteItem = vpFavoritesDetailsPager.getCurrentItem();
        // Clamps the index to the last list entry so the removal below stays in range.
        if( deleteItem >= mLocationsList.size() )
        {
            deleteItem = mLocationsList.size() - 1;
        }
        newCurrentItem = deleteItem;
        // When the last page is removed, the previous page becomes current; otherwise the
        // following page slides into the same index.
        if( deleteItem == mLocationsAdapter.getCount() - 1 )
        {
            newCurrentItem--;
        }
        else
        {
            newCurrentItem = deleteItem;
        }

        int scrollX;
        if( deleteItem == mLocationsList.size() - 1 )
        {
            scrollX = vpFavoritesDetailsPager.getScrollX() - getResources().getDisplayMetrics().widthPixels;
        }
        else
        {
            scrollX = vpFavoritesDetailsPager.getScrollX() + getResources().getDisplayMetrics().widthPixels;
        }
        // Scrolls the pager one screen width in 300 ms, leftward when removing the last page and
        // rightward otherwise.
        ObjectAnimator animator = ObjectAnimator.ofInt( vpFavoritesDetailsPager, "scrollX", scrollX );
        animator.setDuration( 300 );

        animator.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart( Animator animation )
            {
            }

            @Override
            public void onAnimationEnd( Animator animation )
            {
                // The page is removed only after the slide; POSITION_NONE in the adapter makes
                // every page rebuild from the shortened list.
                mLocationsList.remove( deleteItem );
                deleteItem = -1;
                mLocationsAdapter.notifyDataSetChanged();
                iconScreenIndicator.notifyDataSetChanged();

                // The indicator is moved to the new page only when the last drag logic left
                // isForwardScroll true; the idle call then resets its state.
                if( isForwardScroll )
                {
                    iconScreenIndicator.onPageSelected( newCurrentItem );
                }
                iconScreenIndicator.onPageScrollStateChanged( 0 );
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {
            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {
            }
        } );

        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                // При переходе к предыдущей странице смещение идет в обратную сторону
                float transform;
                // Feeds the animation progress to scrollEffectViewPager as a page offset. Example:
                // deleting page 2 of 3 gives newCurrentItem 1 < 2, so the offset goes from 1 to 0,
                // the same as dragging back from page 2.
                if( newCurrentItem < deleteItem )
                {
                    transform = 1 - animation.getAnimatedFraction();
                }
                else
                {
                    transform = animation.getAnimatedFraction();
                }
                scrollEffectViewPager( newCurrentItem, transform );
            }
        } );

        animator.start();
    }


    private void actionOpenInWeb( int id_location )
    {
        // The web page opens on the hourly or weekly view to match the current tab; the site
        // language comes from preferences and the referrer language from the system locale.
        String weatherTabTag = thDetailsInfo.getCurrentTab() == 0 ? "weather_hourly" : "weather_weekly";
        String siteLangCode = PreferencesManager.getInstance().getLanguageCode();
        String referrerLangCode = Resources.getSystem().getConfiguration().locale.getLanguage();
        String urlAfterRedirect = RedirectAPI.getCityURL( id_location, weatherTabTag, siteLangCode, referrerLangCode );

        GMLog.send_i( LOG_TAG, urlAfterRedirect );

        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( urlAfterRedirect ) ) );

    }

    // Действие добавления в избранное
    private void actionAddToFavorites( int id_location )
    {
        // In custom mode the location is added to favorites and the menu refreshed. In favorites
        // mode the location's delete mark is cleared instead and the weather base is saved.
        tbLocationsDetailsAction.getMenu().close();

        if( modeShowAction.equals( ACTION_SHOW_CUSTOM_LOCATION ) )
        {
            PreferencesManager.getInstance().addFavoritesLocation( id_location );
            mIsAddToFavorite = true;
            Toast.makeText( this, R.string.added_to_favorite, Toast.LENGTH_SHORT ).show();
            onPrepareOptionsMenu( tbLocationsDetailsAction.getMenu() );
        }
        else
        {
            PreferencesManager.getInstance().getLocationInfo( id_location ).setToDelete( false );
            PreferencesManager.getInstance().writeBaseWeatherData();
        }
    }


    // Пустое содержимое вкладок: сами вкладки показываются во vpContent
    private class TabFactory implements TabHost.TabContentFactory
    {

        /**
         * Returns an empty zero-size view, because TabHost needs content for each tab while the
         * real pages live in vpContent.
         */
        @Override
        public View createTabContent( String tag )
        {
            View v = new View( ActLocationsDetails.this );
            v.setMinimumWidth( 0 );
            v.setMinimumHeight( 0 );
            return v;
        }
    }

    // Адаптер страниц местоположений
    private class FavoriteLocations extends FragmentStatePagerAdapter implements IconPagerAdapter
    {
        /**
         * The activity's own mLocationsList, kept by reference, so the page count follows its
         * changes.
         */
        private final ArrayList<Integer> mLocations;

        private FavoriteLocations( FragmentManager fm, ArrayList<Integer> locationID )
        {
            super( fm );
            mLocations = locationID;
        }

        @Override
        public Fragment getItem( int position )
        {
            // An empty list yields no fragment; a position past the end falls back to the last
            // location.
            if( mLocations.size() == 0 )
            {
                return null;
            }
            if( mLocations.size() > position )
            {
                return FragDetailsLocation.getInstance( PreferencesManager.getInstance().getLocationInfo( mLocations.get( position ) ) );
            }
            else
            {
                return FragDetailsLocation.getInstance( PreferencesManager.getInstance().getLocationInfo( mLocations.get( mLocations.size() - 1 ) ) );
            }

        }

        /**
         * instantiateItem returns the fragment already held for that position or creates one,
         * which lets the activity reach the shown page's header fragment.
         */
        Fragment getFragment( int position, ViewGroup container )
        {
            return (FragDetailsLocation) super.instantiateItem( container, position );
        }

        @Override
        public int getCount()
        {
            return mLocations.size();
        }

        @Override
        public int getItemPosition( Object object )
        {
            // POSITION_NONE makes every page rebuild on notifyDataSetChanged, which is needed
            // because inserting -1 at the front or removing a page shifts every position.
            return POSITION_NONE;
        }

        @Override
        public int getIconResId( int index )
        {
            // The current-location page gets its own indicator icon; every other page uses the
            // common one.
            if( mLocations.get( index ) == -1 )
            {
                return R.drawable.current_location_selector;
            }
            else
            {
                return R.drawable.screen_selector;
            }

        }

    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // выставляем флаг что работает аниматор на ручной скролинг, чтобы не делать двойной вызов метода скролинг оконачен
        if( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            // A finger-down cancels running vertical snaps and the header restore;
            // isCancelAnimation makes the following UP snap at once through onScrollFinished.
            if( smoothVerticalScrollMain != null && smoothVerticalScrollMain.isRunning() )
            {
                smoothVerticalScrollMain.cancel();
                isCancelAnimation = true;
            }
            if( smoothVerticalScrollChild != null && smoothVerticalScrollChild.isRunning() )
            {
                smoothVerticalScrollChild.cancel();
                isCancelAnimation = true;
            }
            if( smoothMainInfoScroll != null && smoothMainInfoScroll.isRunning() )
            {
                smoothMainInfoScroll.cancel();
            }
            isHandScroll = true;
        }
        else if( ( ( event.getAction() == MotionEvent.ACTION_UP ) || ( event.getAction() == MotionEvent.ACTION_POINTER_UP ) ) && isCancelAnimation )
        {
            onScrollFinished( svDetailsInfo );
            isHandScroll = false;
            startY = startX = 0;
        }
        else
        {
            // UP and CANCEL end the hand scroll and clear the start point; MOVE marks a hand
            // scroll; in all these cases the cancel flag is cleared.
            if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL )
            {
                isHandScroll = false;
                startY = startX = 0;
            }
            else if( event.getAction() == MotionEvent.ACTION_MOVE )
            {
                isHandScroll = true;
            }
            isCancelAnimation = false;
        }


        // Exceptions from the main routing are printed and the touch falls through to false, so
        // the view still gets it.
        if( v == svDetailsInfo )
        {
            try
            {
                return handleTouchScrollView( event );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        else if( v == scrollDaily || v == scrollHourly )
        {
            return handleTouchHorizontalScrollView( (GMHorizontalScrollView) v, event );
        }
        return false;
    }

    /**
     * DOWN cancels a running snap and pauses end detection, and UP restarts it so onScrollFinished
     * snaps to a column. It always returns false, so the view still scrolls itself.
     */
    private boolean handleTouchHorizontalScrollView( GMHorizontalScrollView horizontalScrollView, MotionEvent event )
    {
        if( event.getAction() == MotionEvent.ACTION_DOWN )
        {
            if( smoothHorizontalScroll != null && smoothHorizontalScroll.isRunning() )
            {
                smoothHorizontalScroll.cancel();
            }
            horizontalScrollView.stopDetectScrollFinished();

        }
        else if( event.getAction() == MotionEvent.ACTION_UP )
        {
            horizontalScrollView.startDetectScrollFinished();
        }
        return false;
    }

    /**
     * Handles touches on a tab's chart list once it is tall enough. When the list is scrolled down
     * at DOWN, parents may not intercept and the touch is consumed; at the top, DOWN falls through
     * into the MOVE handling.
     */
    private boolean handleTouchDetailsWidgetScroll( MotionEvent event, GMScrollView parentScroll )
    {
        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                if( smoothVerticalScrollMain != null && smoothVerticalScrollMain.isRunning() )
                {
                    smoothVerticalScrollMain.cancel();
                }
                if( smoothVerticalScrollChild != null && smoothVerticalScrollChild.isRunning() )
                {
                    smoothVerticalScrollChild.cancel();
                }
                if( smoothMainInfoScroll != null && smoothMainInfoScroll.isRunning() )
                {
                    smoothMainInfoScroll.cancel();
                }

                prevScrollYPosition = (int) event.getRawY();
                startY = event.getRawY();
                startX = event.getRawX();
                isSelectedScrollDirection = false;
                if( parentScroll.getScrollY() != 0 )
                {
                    parentScroll.getParent().requestDisallowInterceptTouchEvent( true );
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                if( isSelectedScrollDirection == false )
                {
                    int dX = (int) ( startX - event.getRawX() );
                    int dY = (int) ( startY - event.getRawY() );
                    if( Math.abs( dX ) >= min_scroll || Math.abs( dY ) >= min_scroll )
                    {
                        isSelectedScrollDirection = true;

                        // Once the slop is passed, parents stay out only for a vertical gesture
                        // while the outer scroll is at its maximum, so horizontal swipes still
                        // reach the pagers.
                        parentScroll.getParent().requestDisallowInterceptTouchEvent( Math.abs( dX ) < Math.abs( dY ) && svDetailsInfo.getScrollY() == svDetailsInfo.getMaxScroll() );
                    }
                }
                int scrollPosition = prevScrollYPosition - (int) event.getRawY();
                prevScrollYPosition = (int) event.getRawY();
                // A finger moving down (negative difference) at the list's top lets the outer
                // scroll take the gesture back.
                if( parentScroll.getScrollY() == 0 && scrollPosition < 0 )
                {
                    parentScroll.getParent().requestDisallowInterceptTouchEvent( false );
                }
                break;
            case MotionEvent.ACTION_UP:
                // UP lets the parents intercept again and starts end detection, which later snaps
                // the combined scroll.
                parentScroll.getParent().requestDisallowInterceptTouchEvent( false );
                parentScroll.startDetectScrollFinished();
        }
        return false;
    }

    private boolean handleTouchScrollView( MotionEvent ev )
    {
        // Single-finger events are not consumed (the method returns !firstFinger), so
        // svDetailsInfo still scrolls itself; multi-finger events are consumed.
        boolean firstFinger = ev.getPointerId( 0 ) == 0 && ev.getPointerCount() == 1;
        GMScrollView currentWidgetTab = scrollHourlyWidget;
        switch( thDetailsInfo.getCurrentTab() )
        {
            case 0:
                currentWidgetTab = scrollHourlyWidget;
                break;
            case 1:
                currentWidgetTab = scrollDailyWidget;
                break;
        }

        switch( ev.getActionMasked() )
        {
            // при нажатии убираем возможность вклинится в старт скролл
            case MotionEvent.ACTION_DOWN:
                // End detection pauses during the gesture and the start point is recorded for the
                // slop and direction tests.
                svDetailsInfo.stopDetectScrollFinished();
                // запоминаем начальные точки касания
                startY = ev.getRawY();
                startX = ev.getRawX();
                prevScrollYPosition = (int) ev.getRawY();

                isScrollPageView = false;
                isSelectedScrollDirection = false;
                isActionDownDetected = true;

                // A touch below the visible part of the location pager lands in the details area,
                // so the direction is fixed as vertical at once. Example: screen 1920 and scrollY
                // 600 mean touches below raw y 1320.
                if( ev.getRawY() > mScreenHeight - svDetailsInfo.getScrollY() )
                {
                    isScrollPageView = false;
                    isSelectedScrollDirection = true;
                }

                // The pager gets every DOWN, so it can start a page drag if the gesture turns
                // horizontal.
                vpFavoritesDetailsPager.dispatchTouchEvent( ev );
                isFirstDownMainScroll = false;
                isFirstDownWidgetScroll = false;
                // If the chart list is scrolled down, it gets the DOWN as well, and the touch is
                // consumed.
                if( currentWidgetTab.getScrollY() != 0 )
                {
                    currentWidgetTab.getParent().requestDisallowInterceptTouchEvent( true );
                    currentWidgetTab.dispatchTouchEvent( ev );
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                int dirX = (int) ( startX - ev.getRawX() );
                int dirY = (int) ( startY - ev.getRawY() );

                // The direction is fixed once the slop is passed: a horizontal move at least as
                // long as the vertical one drives the location pager. Before that, only
                // multi-finger moves are consumed.
                if( !isSelectedScrollDirection && isActionDownDetected )
                {
                    if( Math.abs( dirX ) >= min_scroll || Math.abs( dirY ) >= min_scroll )
                    {
                        isSelectedScrollDirection = true;
                        isScrollPageView = Math.abs( dirX ) >= Math.abs( dirY );
                    }
                    else
                    {
                        return !firstFinger;
                    }
                }

                if( isScrollPageView )
                {
                    MotionEvent cancelEvent;
                    // Moves with a non-zero first pointer ID are rebuilt as a single-pointer MOVE
                    // at the same place before going to the pager.
                    if( ev.getPointerId( 0 ) != 0 )
                    {
                        cancelEvent = MotionEvent.obtain(
                                ev.getDownTime(),
                                ev.getEventTime(),
                                MotionEvent.ACTION_MOVE,
                                ev.getX(),
                                ev.getY(),
                                0 );
                    }
                    else
                    {
                        cancelEvent = ev;
                    }

                    try
                    {
                        vpFavoritesDetailsPager.dispatchTouchEvent( cancelEvent );
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }

                    return true;
                }
                // Positive when the finger moves up since the last event.
                int direction = prevScrollYPosition - (int) ev.getRawY();
                prevScrollYPosition = (int) ev.getRawY();


                // A finger moving down while the chart list is scrolled goes to the list first,
                // and the list gets a synthetic DOWN if the outer view had the previous moves.
                if( currentWidgetTab.getScrollY() != 0 && direction < 0 )
                {
                    currentWidgetTab.getParent().requestDisallowInterceptTouchEvent( true );

                    if( isFirstDownWidgetScroll )
                    {
                        MotionEvent eventDown = MotionEvent.obtain( ev );
                        eventDown.setAction( MotionEvent.ACTION_DOWN );
                        currentWidgetTab.dispatchTouchEvent( eventDown );
                    }
                    currentWidgetTab.dispatchTouchEvent( ev );

                    isFirstDownWidgetScroll = false;
                    isFirstDownMainScroll = true;
                    return true;
                }
                else if( svDetailsInfo.getScrollY() == svDetailsInfo.getMaxScroll() && direction > 0 )
                {
                    // A finger moving up with the outer scroll at its maximum goes on into the
                    // chart list, with the same DOWN handover.
                    currentWidgetTab.getParent().requestDisallowInterceptTouchEvent( true );
                    if( isFirstDownWidgetScroll )
                    {
                        MotionEvent eventDown = MotionEvent.obtain( ev );
                        eventDown.setAction( MotionEvent.ACTION_DOWN );
                        currentWidgetTab.dispatchTouchEvent( eventDown );
                    }
                    currentWidgetTab.dispatchTouchEvent( ev );
                    isFirstDownWidgetScroll = false;
                    isFirstDownMainScroll = true;
                    return true;
                }
                else
                {
                    // Otherwise the outer scroll moves, getting a synthetic DOWN if the chart list
                    // had the previous moves.
                    currentWidgetTab.getParent().requestDisallowInterceptTouchEvent( false );
                    if( isFirstDownMainScroll )
                    {
                        MotionEvent eventDown = MotionEvent.obtain( ev );
                        eventDown.setAction( MotionEvent.ACTION_DOWN );
                        svDetailsInfo.dispatchTouchEvent( eventDown );
                    }
                    isFirstDownWidgetScroll = true;
                    isFirstDownMainScroll = false;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:

                break;
            default:
                // UP, CANCEL and other actions end the gesture. A touch that never passed the slop
                // is replayed as a tap on the header, the end goes to the location pager, the
                // state resets, and end detection restarts for snapping.
                if( !isSelectedScrollDirection )
                {
                    sendTouchClick( svMainDetails, ev.getRawX(), ev.getRawY() );
                }
                if( ev.getPointerId( 0 ) != 0 )
                {
                    ev = MotionEvent.obtain(
                            ev.getDownTime(),
                            ev.getEventTime(),
                            ev.getAction() & MotionEvent.ACTION_MASK,
                            ev.getX(),
                            ev.getY(),
                            0
                    );
                }
                vpFavoritesDetailsPager.dispatchTouchEvent( ev );
                isScrollPageView = false;
                isSelectedScrollDirection = false;
                isActionDownDetected = false;
                svDetailsInfo.startDetectScrollFinished();
                break;
        }
        return !firstFinger;
    }

    /**
     * Replays a tap as DOWN plus UP on the header scroll, but only above the tab strip; its scroll
     * listener is removed meanwhile so onScrollChanged does not react to the replay.
     */
    private void sendTouchClick( GMScrollView v, float x, float y )
    {
        int[] posTabHost = new int[2];
        thDetailsInfo.getLocationInWindow( posTabHost );
        if( y >= posTabHost[1] )
        {
            return;
        }
        v.setOnScrollListener( null );

        v.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0 ) );
        v.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0 ) );

        v.setOnScrollListener( this );
    }


    /**
     * isSendGAActionExit is set back to true for every result, even a canceled one.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        if( resultCode == RESULT_OK )
        {
            switch( requestCode )
            {
                case REQUEST_RENAME_LOCATION: // Переименование местоположения в диалоге
                {
                    // After a rename, the shown page's header fragment is refreshed from stored
                    // data.
                    GMWeatherData info = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get(vpFavoritesDetailsPager.getCurrentItem()) );
                    ((FragDetailsLocation) mLocationsAdapter.getFragment( vpFavoritesDetailsPager.getCurrentItem(), vpFavoritesDetailsPager )).refreshInfo( info );
                }
                break;

                case REQUEST_SETTINGS:
                {
                    // Settings are reloaded, labels redrawn, home screen widgets updated, and
                    // location names refreshed when the language changed.
                    PreferencesManager.initialize( getApplicationContext() );
                    setupTextLabel();
                    GMWidgetService.updateAllWidgets( this, true );
                    if( data != null && data.getBooleanExtra( "isLanguageChanged", false ) )
                    {
                        GMIntentService.updateLocationsLanguageName( getApplicationContext(), true );
                    }

                    // Набор виджетов изменился - пересоздаем экран
                    if( !mUsedWidgets.equals( PreferencesManager.getInstance().getUsedDetailWidgets() ) )
                    {
                        // When the chart set changed, the screen is recreated, posted with no
                        // delay so it runs after this callback returns.
                        new Handler().postDelayed( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ActLocationsDetails.this.recreate();
                            }
                        }, 0 );
                    }
                    else
                    {
                        GMWeatherData info = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem() ) );
                        loadDetailInfo( info );

                        // In favorites mode, enabling the current location inserts -1 as page 0.
                        // Disabling it removes that page if it was loaded; if nothing is left, the
                        // last screen is cleared and the activity closes. The indicator hides with
                        // one page or fewer.
                        if( modeShowAction.equals( ACTION_SHOW_FAVORITES_LOCATION ) )
                        {
                            if( PreferencesManager.getInstance().isEnableCurrentLocation() )
                            {
                                if( !mLocationsList.contains( -1 ) )
                                {
                                    mLocationsList.add( 0, -1 );
                                    iconScreenIndicator.notifyDataSetChanged();
                                    mLocationsAdapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                if( mLocationsList.contains( -1 ) && needExitAfterDelCurrentLocation )
                                {
                                    mLocationsList.remove( Integer.valueOf( -1 ) );
                                    // Текущее местоположение было единственным - выходим
                                    if( mLocationsList.size() == 0 )
                                    {
                                        PreferencesManager.getInstance().writeLastScreen( "" );
                                        finish();
                                    }
                                    else
                                    {
                                        iconScreenIndicator.notifyDataSetChanged();
                                        mLocationsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            iconScreenIndicator.setVisibility( mLocationsList.size() <= 1 ? View.INVISIBLE : View.VISIBLE );
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
        isSendGAActionExit = true;
    }

    /**
     * Builds the snap list, starting with the header height. Blocks below the header (tab strip
     * and margin, time list, chart rows) are added up; blocks that fit in the free space only add
     * to lastScroll, and each block past it adds a point at the running total. Example: free 680,
     * strip 120, time 80, rows 250: points header, +250, +500.
     */
    private void calcScrollPoint( int fragHeight )
    {
        scrollPoints.clear();

        int page_indicator = ( iconScreenIndicator.getVisibility() == View.VISIBLE ) ? iconScreenIndicator.getHeight() : 0;
        // Screen area left below the header fragment and the page indicator.
        int emtyHeight = mScreenHeight - fragHeight - page_indicator;

        int timeListHeight;
        LinearLayout targetViewHost = null;
        GMHorizontalScrollView horizontal = null;
        if( thDetailsInfo.getCurrentTab() == 1 )
        {
            targetViewHost = llDailyWidgetDetails;
            horizontal = scrollDaily;
            timeListHeight = ( (LinearLayout.LayoutParams) timeListDaily.getLayoutParams() ).topMargin + ( (LinearLayout.LayoutParams) timeListDaily.getLayoutParams() ).bottomMargin + timeListDaily.getHeight();
        }
        else
        {
            targetViewHost = llHourlyWidgetDetails;
            horizontal = scrollHourly;
            timeListHeight = ( (LinearLayout.LayoutParams) timeListHourly.getLayoutParams() ).topMargin + ( (LinearLayout.LayoutParams) timeListHourly.getLayoutParams() ).bottomMargin + timeListHourly.getHeight();
        }


        int lastScroll = thDetailsInfo.getTabWidget().getHeight() + ( (FrameLayout.LayoutParams) horizontal.getLayoutParams() ).topMargin;

        int fullScrollHeight = spaceFakeStatusbar.getHeight() + textUpdatedTime.getHeight();

        scrollPoints.add( fullScrollHeight );
        // если шкала времени не помещается на свободном месте, добавляем для нее отдельную точку прокрутки
        int sizeDailyHourly = lastScroll + timeListHeight;

        // The time list gets its own point only when strip plus twice its height goes past the
        // free space; otherwise it joins the part that fits.
        if( sizeDailyHourly + timeListHeight > emtyHeight )
        {
            fullScrollHeight += timeListHeight;
            scrollPoints.add( fullScrollHeight );
        }
        else
        {
            lastScroll = sizeDailyHourly;
        }
        for( int i = 0; i < targetViewHost.getChildCount(); i++ )
        {
            View v = targetViewHost.getChildAt( i );
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            // A fixed layout height is preferred to the measured one, and margins are added, so
            // rows not yet measured still count.
            int scrollIn = ( params.height > 0 ) ? params.height : v.getHeight();
            scrollIn += params.topMargin + params.bottomMargin;

            sizeDailyHourly += scrollIn;
            if( sizeDailyHourly > emtyHeight )
            {
                fullScrollHeight += scrollIn;
                scrollPoints.add( fullScrollHeight );
            }
            else
            {
                lastScroll += scrollIn;
            }
        }

        // The spacer's minimum height lets the outer scroll reach the last point. Example: screen
        // 1920 with 450 px fitting gives 1470 plus the header height.
        space.setMinimumHeight( mScreenHeight - lastScroll + spaceFakeStatusbar.getHeight() + textUpdatedTime.getHeight() );
    }

    /**
     * Wraps the base context with the stored language code, so resources follow the app's language
     * setting.
     */
    @Override
    protected void attachBaseContext( Context newBase )
    {
        super.attachBaseContext( CustomLocalContextWrapper.wrap( newBase, PreferencesManager.getInstance().getLanguageCode() ) );
    }

    /**
     * Horizontal chart scrolls move their labels and time list. The header scroll sets full screen
     * and toolbar alpha. The details scroll drags the header along. Each chart list keeps the
     * other tab at its own offset and toggles the shadows.
     */
    @Override
    public void onScrollChanged( View v, int l, int scrollY, int oldl, int oldScrollY )
    {
        if( v == scrollDaily || v == scrollHourly )
        {
            // сдвиг подписей виджетов вслед за прокруткой
            scrollLabel( (GMHorizontalScrollView) v );
            // синхронизация шкалы времени с прокруткой
            if( v == scrollDaily )
            {
                // The time list is drawn separately and follows the horizontal offset of its row
                // scroll.
                timeListDaily.setScroll( scrollDaily.getScrollX() );
            }
            else if( v == scrollHourly )
            {
                timeListHourly.setScroll( scrollHourly.getScrollX() );
            }
            return;
        }
        else if( v == svMainDetails )
        {
            // Full screen is on once the fake status bar is scrolled away; toolbar alpha then
            // grows over the update text height. Example: bar 60, text 90, scrollY 105 gives 0.5.
            // Top padding keeps the toolbar aligned with the pager.
            int statusbarHeight = spaceFakeStatusbar.getHeight();
            setFullScreenMode( svMainDetails.getScrollY() >= statusbarHeight );

            float alpha = svMainDetails.getScrollY() - statusbarHeight <= 0 ? 0 : (float) ( svMainDetails.getScrollY() - statusbarHeight ) / textUpdatedTime.getHeight();
            tbLocationsDetailsAction.setAlpha( alpha );
            tbLocationsDetailsAction.setPadding( 0, vpFavoritesDetailsPager.getTop() - svMainDetails.getScrollY(), 0, 0 );
            return;

        }
        else if( v == svDetailsInfo )
        {
            int offsetMain = scrollY - oldScrollY;

            // During a hand scroll, details movement is copied to the header while at or above the
            // first point or moving up, and only until the header is fully hidden.
            if( isHandScroll && ( scrollY <= scrollPoints.get( 0 ) || oldScrollY < scrollY ) && svMainDetails.getScrollY() + offsetMain <= spaceFakeStatusbar.getHeight() + textUpdatedTime.getHeight() )
            {
                svMainDetails.scrollBy( 0, offsetMain );
            }
        }
        else if( v == scrollHourlyWidget || v == scrollDailyWidget )
        {
            // The other tab's chart list is kept at the same vertical offset, so switching tabs
            // keeps the position.
            if( thDetailsInfo.getCurrentTab() == 0 )
            {
                scrollDailyWidget.setScrollY( v.getScrollY() );
            }
            else
            {
                scrollHourlyWidget.setScrollY( v.getScrollY() );
            }
            // Shadows show once the list is scrolled and the time list has no background of its
            // own, and hide at the top.
            if( scrollY != 0 )
            {
                if( timeListHourly.getBackground() == null )
                {
                    hourlyShadow.setVisibility( View.VISIBLE );
                    dailyShadow.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if( hourlyShadow.getVisibility() != View.GONE )
                {
                    hourlyShadow.setVisibility( View.GONE );
                    dailyShadow.setVisibility( View.GONE );
                }
            }
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the window from API 19 up; older releases are left
     * unchanged.
     */
    private void setFullScreenMode( boolean toFullScreen )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            if( toFullScreen )
            {
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }
            else
            {
                attributes.flags &= ( ~WindowManager.LayoutParams.FLAG_FULLSCREEN );
            }
            window.setAttributes( attributes );
        }
    }

    private void loadBanner300x250()
    {

    }

    /**
     * Vertical stops snap the combined offset: below the outer maximum the outer view takes it all
     * and the child goes to 0; otherwise the outer view stops at its maximum and the child takes
     * the rest. Example: maximum 900 and target 1100 give outer 900 and child 200. A displaced
     * header is animated back.
     */
    @Override
    public void onScrollFinished( View v )
    {
        if( v == svDetailsInfo || v == scrollDailyWidget || v == scrollHourlyWidget )
        {
            int endScrollSize = svDetailsInfo.getMaxScroll();
            int neededPosition = getNeededVerticalScrollPosition( svDetailsInfo.getScrollY() );
            int angle = ANGLE_EXPAND;
            if( svDetailsInfo.getScrollY() == endScrollSize || neededPosition > endScrollSize )
            {
                // The arrow points to collapse once the outer scroll is at, or the target past,
                // its maximum.
                angle = ANGLE_COLLAPSE;
            }
            if( neededPosition < endScrollSize )
            {
                scrollViewAndRotateImage( neededPosition, 0, angle );
            }
            else
            {
                scrollViewAndRotateImage( endScrollSize, neededPosition - endScrollSize, angle );
            }
            if( svMainDetails.getScrollY() != spaceFakeStatusbar.getHeight() + textUpdatedTime.getHeight() )
            {
                smoothMainInfoScroll = generateVerticalScrollAnimation( svMainDetails, vpFavoritesDetailsPager.getTop() );
                smoothMainInfoScroll.start();
            }
        }
        else if( v == scrollHourly )
        {
            // Horizontal stops snap to the nearest column, and the shared end listener then checks
            // whether the last column is showing.
            smoothHorizontalScroll = generateHorizontalScrollAnimation( scrollHourly, getNeededHorizontalScrollPosition( scrollHourly.getScrollX() ), horizontalAnimationListener );
            smoothHorizontalScroll.start();
        }
        else if( v == scrollDaily )
        {
            smoothHorizontalScroll = generateHorizontalScrollAnimation( scrollDaily, getNeededHorizontalScrollPosition( scrollDaily.getScrollX() ), horizontalAnimationListener );
            smoothHorizontalScroll.start();
        }
        isCancelAnimation = false;
    }

    /**
     * Animates through the view's scrollY property, so onScrollChanged runs on every frame as for
     * a hand scroll.
     */
    private static ObjectAnimator generateVerticalScrollAnimation( ScrollView v, int position )
    {
        ObjectAnimator animator = ObjectAnimator.ofInt( v, "scrollY", position ).setDuration( SMOOTH_DURATION );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        return animator;
    }

    /**
     * Same as the vertical case for scrollX, with an optional end listener.
     */
    private static ObjectAnimator generateHorizontalScrollAnimation( HorizontalScrollView v, int position, Animator.AnimatorListener listener )
    {
        ObjectAnimator animator = ObjectAnimator.ofInt( v, "scrollX", position ).setDuration( SMOOTH_DURATION );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        if( listener != null )
        {
            animator.addListener( listener );
        }
        return animator;
    }

    /**
     * Snaps the combined scroll of outer view plus current chart list to the nearest point, with
     * ties going to the lower one. Beyond the last point, or rounding to it, sets the vertical end
     * flag. Example: points 150, 400, 650: 520 goes to 400 and 530 to 650.
     */
    private int getNeededVerticalScrollPosition( int scrollY )
    {
        // Учитываем прокрутку вложенного списка виджетов текущей вкладки
        scrollY += ( thDetailsInfo.getCurrentTab() == 0 ) ? scrollHourlyWidget.getScrollY() : scrollDailyWidget.getScrollY();

        // With no points yet, the offset is returned unchanged.
        if( scrollPoints.size() == 0 )
        {
            return scrollY;
        }

        if( scrollY >= scrollPoints.get( scrollPoints.size() - 1 ) + 0 )
        {
            isScrollToEndVertical = true;
            return scrollPoints.get( scrollPoints.size() - 1 ) + 0;
        }
        else
        {
            int buffer = scrollY + 0;
            if( buffer < scrollPoints.get( 0 ) )
            {
                return scrollPoints.get( 0 );
            }
            for( int i = 0; i <= scrollPoints.size() - 2; i++ )
            {
                if( scrollY == scrollPoints.get( i ) + 0 )
                {
                    return scrollY;
                }
                else
                {
                    if( ( buffer > scrollPoints.get( i ) ) && buffer < scrollPoints.get( i + 1 ) )
                    {
                        if( ( buffer - scrollPoints.get( i ) ) > ( scrollPoints.get( i + 1 ) - buffer ) )
                        {
                            if( i + 1 == scrollPoints.size() - 1 )
                            {
                                isScrollToEndVertical = true;
                            }
                            return scrollPoints.get( i + 1 ) + 0;
                        }
                        else
                        {
                            return scrollPoints.get( i ) + 0;
                        }
                    }
                }
            }
            // Reached only when no pair encloses the offset.
            return scrollPoints.get( scrollPoints.size() - 1 ) + 0;
        }
    }

    /**
     * Rounds the offset to the nearest column, rounding half up, using the hourly item width for
     * both tabs. Example: width 120: 50 gives 0, 60 gives 120, 250 gives 240 and 310 gives 360.
     * The width must be positive, since the offset is divided by it.
     */
    private int getNeededHorizontalScrollPosition( int scrollX )
    {
        int pointWidth = timeListHourly.getItemWidth();
        if( scrollX <= pointWidth )
        {
            if( scrollX < pointWidth / 2 )
            {
                return 0;
            }
            else
            {
                return pointWidth;
            }
        }
        else
        {
            int buffer = ( scrollX / pointWidth ) * pointWidth;
            if( ( scrollX - buffer ) < pointWidth / 2 )
            {
                return buffer;
            }
            else
            {
                return buffer + pointWidth;
            }
        }
    }

    /**
     * 180 degrees marks the expanded panel, so a tap returns it to the first point; any other
     * angle expands to the outer maximum.
     */
    public void onImgTabExpandClick( View v )
    {
        if( imgExpandTab.getRotation() == ANGLE_COLLAPSE )
        {
            scrollViewAndRotateImage( scrollPoints.get( 0 ), 0, ANGLE_EXPAND );
        }
        else
        {
            scrollViewAndRotateImage( svDetailsInfo.getMaxScroll(), 0, ANGLE_COLLAPSE );
        }
    }

    /**
     * Animates the outer view and the current chart list together, and rotates the arrow only when
     * it is exactly 180 degrees from the target, so 0 and 360 both count as the expand pose.
     */
    private void scrollViewAndRotateImage( int mainScrollPosition, int childScrollPosition, int endAngle )
    {
        smoothVerticalScrollMain = generateVerticalScrollAnimation( svDetailsInfo, mainScrollPosition );
        smoothVerticalScrollChild = generateVerticalScrollAnimation( ( thDetailsInfo.getCurrentTab() == 0 ) ? scrollHourlyWidget : scrollDailyWidget, childScrollPosition );
        if( Math.abs( imgExpandTab.getRotation() - endAngle ) == 180 )
        {
            getExpandButtonAnimationRotate( endAngle ).start();
        }
        smoothVerticalScrollMain.start();
        smoothVerticalScrollChild.start();
    }

    /**
     * Rotates the arrow to the target angle; reaching 360 resets it to 0, so the next collapse
     * turns from 0 to 180 in the same direction.
     */
    private ObjectAnimator getExpandButtonAnimationRotate( int endAngle )
    {
        ObjectAnimator animator = ObjectAnimator.ofFloat( imgExpandTab, "rotation", endAngle );
        animator.setInterpolator( new AccelerateDecelerateInterpolator() );
        animator.setDuration( SMOOTH_DURATION );
        animator.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart( Animator animation )
            {

            }

            @Override
            public void onAnimationEnd( Animator animation )
            {
                if( imgExpandTab.getRotation() >= ANGLE_EXPAND )
                {
                    imgExpandTab.setRotation( 0 );
                }
            }

            @Override
            public void onAnimationCancel( Animator animation )
            {

            }

            @Override
            public void onAnimationRepeat( Animator animation )
            {

            }
        } );
        return animator;
    }

    /**
     * Reports the scroll flags of the tab shown at exit and sets the full-screen banner flag.
     */
    @Override
    protected void onDestroy()
    {
        sendGAinfo( thDetailsInfo.getCurrentTab() == 0 );
        isShowFullScreenBanner = true;
        super.onDestroy();
    }

    /**
     * Loads the background layers of every listed location into the manager's cache, so crossfades
     * during drags use cached images.
     */
    private void loadBackgroundToCache()
    {
        for( int i = 0; i < mLocationsList.size(); i++ )
        {
            GMWeatherData locationData = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( i ) );
            bmManager.loadImageBackgroundToCashe( bmManager.getLayerNamesFromIconName( locationData ) );
        }

    }

    /**
     * Serves the two pre-inflated tab pages, hourly at 0 and daily at 1, adding each to the
     * container on demand.
     */
    private class ContentAdapter extends PagerAdapter
    {

        @Override
        public boolean isViewFromObject( View view, Object object )
        {
            // Pages are the views themselves, so identity is enough.
            return view == object;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Object instantiateItem( ViewGroup container, int position )
        {
            // Positions other than 0 and 1 go to the base PagerAdapter.
            switch( position )
            {
                case 0:
                    container.addView( flTabHourly );
                    return flTabHourly;

                case 1:
                    container.addView( flTabDaily );
                    return flTabDaily;
            }
            return super.instantiateItem( container, position );
        }
    }

    /**
     * Sets the "updated N ago" text for the shown page from its load date; without data the text
     * is empty. A missing load date counts as time 0, and a year more than two years back hides
     * the text.
     */
    private void setUpdateRefreshedTime()
    {
        Calendar currentDate = Calendar.getInstance();
        Calendar previousDate = Calendar.getInstance();
        String result = "";
        GMWeatherData data = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem() ) );
        if( data != null )
        {
            previousDate.setTime( data.getLoadDate() == null ? new Date( 0 ) : data.getLoadDate() );
            if( previousDate.get( Calendar.YEAR ) < currentDate.get( Calendar.YEAR ) - 2 )
            {
                textUpdatedTime.setVisibility( View.INVISIBLE );
            }
            else
            {
                textUpdatedTime.setVisibility( View.VISIBLE );
            }

            // Differences are whole days, hours and minutes elapsed since the load, and the first
            // one above 0 wins, days before hours before minutes. Example: loaded 10:20, now 13:05
            // gives 2 hours. 5 minutes or less reads as now.
            long elapsedMinutes = ( currentDate.getTimeInMillis() - previousDate.getTimeInMillis() ) / 60000;
            int dayDiff = (int) ( elapsedMinutes / ( 24 * 60 ) );
            int hoursDiff = (int) ( elapsedMinutes / 60 );
            int minutesDiff = (int) elapsedMinutes;

            if( dayDiff > 0 )
            {
                result = getResources().getString( R.string.updated_time ).replace( "@value@", String.valueOf( dayDiff ) )
                        .replace( "@unit@", getResources().getStringArray( R.array.days_plural )[CommonUtils.getIndexForDigitPlural( dayDiff )] );
            }
            else if( hoursDiff > 0 )
            {
                result = getResources().getString( R.string.updated_time ).replace( "@value@", String.valueOf( hoursDiff ) )
                        .replace( "@unit@", getResources().getStringArray( R.array.hours_plural )[CommonUtils.getIndexForDigitPlural( hoursDiff )] );
            }
            else if( minutesDiff > 5 )
            {
                result = getResources().getString( R.string.updated_time ).replace( "@value@", String.valueOf( minutesDiff ) )
                        .replace( "@unit@", getResources().getStringArray( R.array.minutes_plural )[CommonUtils.getIndexForDigitPlural( minutesDiff )] );
            }
            else
            {
                result = getString( R.string.updated_time_now );
            }

        }
        textUpdatedTime.setText( result );
    }

    private void showFullScreenBanner()
    {

    }

    private void setupFullScreenBanner()
    {

    }


    /**
     * Sends two yes/no events for the tab being left, about reaching its last column and last
     * chart row, then clears both flags for the next tab.
     */
    private void sendGAinfo( boolean isHourly )
    {
        if( isHourly )
        {
            GMGoogleAnalytics.getInstance().sendGAUserAction( getResources().getString( R.string.Category_HourlyModeScrolls ), getResources().getString( R.string.Action_DidScrollToLastColumn ),
                    isScrollToEndHorizontal ? getResources().getString( R.string.Label_Yes ) : getResources().getString( R.string.Label_No ), 1 );

            GMGoogleAnalytics.getInstance().sendGAUserAction( getResources().getString( R.string.Category_HourlyModeScrolls ), getResources().getString( R.string.Action_DidScrollToLastWidget ),
                    isScrollToEndVertical ? getResources().getString( R.string.Label_Yes ) : getResources().getString( R.string.Label_No ), 1 );

        }
        else
        {
            GMGoogleAnalytics.getInstance().sendGAUserAction( getResources().getString( R.string.Category_DailyModeScrolls ), getResources().getString( R.string.Action_DidScrollToLastColumn ),
                    isScrollToEndHorizontal ? getResources().getString( R.string.Label_Yes ) : getResources().getString( R.string.Label_No ), 1 );

            GMGoogleAnalytics.getInstance().sendGAUserAction( getResources().getString( R.string.Category_DailyModeScrolls ), getResources().getString( R.string.Action_DidScrollToLastWidget ),
                    isScrollToEndVertical ? getResources().getString( R.string.Label_Yes ) : getResources().getString( R.string.Label_No ), 1 );
        }

        isScrollToEndHorizontal = false;
        isScrollToEndVertical = false;

    }

    private void goBack( int type )
    {
        PreferencesManager.getInstance().writeLastShowLocation( -2 );//нет отображаемых местоположений

        // In custom mode the shown location may be dropped from the base here; the result then
        // carries how the user left and whether a favorite was added.
        GMWeatherData data = PreferencesManager.getInstance().getLocationInfo( mLocationsList.get( vpFavoritesDetailsPager.getCurrentItem() ) );
        if( data != null )
        {
            checkLocationForDelete( data.getLocationID() );
        }

        isSendGAActionExit = false;

        Intent intent = new Intent();
        intent.putExtra( INTENT_RESULT_PARAM_TYPE_BACK, type );
        intent.putExtra( INTENT_RESULT_ADD_TO_FAVORITE, mIsAddToFavorite );
        setResult( RESULT_OK, intent );
    }
}
