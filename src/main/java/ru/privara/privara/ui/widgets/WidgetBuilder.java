package ru.privara.privara.ui.widgets;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.UnitStringUtils;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.receiver.StartJobIntentServiceReceiver;
import ru.privara.privara.service.GMWidgetService;
import ru.privara.privara.ui.ActMain;
import ru.privara.privara.ui.widgets.preference.ActWidgetSettings;
import ru.privara.privara.ui.widgets.preference.WidgetPreferenceManager;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmgraphics.ui.GMHistogram;
import ru.privara.gmgraphics.ui.GMTimeList;
import ru.privara.gmgraphics.ui.GMWeatherBitmapView;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDailyForecast;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

/**
 * Построение виджетов разных типов в виде View и RemoteViews
 */
public class WidgetBuilder
{
    /**
     * Tag passed to GMLog for the error messages logged while measuring bitmap sizes and for the
     * info message written when the clock view is set up.
     */
    private final String LOG_TAG = "WidgetBuilder";

    /**
     * Различные состояния виджета в процессе работы
     * 1) ожидание ручного обновления виджета
     * 2) процесс ручного обновления виджета
     * 3) завершение процесса ручного обновления виджета
     */
    public final static int WIDGET_STATE_DEFAULT = 0;
    /**
     * START_UPDATE is also the state put into the manual refresh intent, and it is the only state
     * that hides the refresh icon and shows the progress bar in the icon, 4x1 and 2x1 views.
     */
    public final static int WIDGET_STATE_START_UPDATE = 1;
    /**
     * In every layout, END_UPDATE and START_UPDATE replace the location name with a status string,
     * and DEFAULT or any unknown value shows the location name.
     */
    public final static int WIDGET_STATE_END_UPDATE = 2;

    /**
     * Типы виджета
     */
    public final static int TYPE_TEMPERATURE_HISTOGRAM_HOURLY = 0;
    /**
     * Daily types select forecasts by calendar day instead of by hour; buildView and
     * buildRemoteView turn that into the isDaily flag of each create method.
     */
    public final static int TYPE_TEMPERATURE_HISTOGRAM_DAILY = 1;
    /**
     * The WITH_CURRENT variants share the histogram layouts of their plain counterparts; the only
     * difference is that setupTemperatureHistogramView reveals and fills the current-weather block
     * for them.
     */
    public final static int TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT = 8;
    /**
     * Values 8 and 9 are checked explicitly in checkImageSize and in the current-weather branch,
     * so a new histogram variant must be added to those checks as well as to the two dispatch
     * switches.
     */
    public final static int TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT = 9;

    //1x1
    public final static int TYPE_ICON_HOURLY = 2;
    /**
     * Icon types get no branch of their own in checkImageSize, so when no image size is given they
     * fall through to a quarter of the widget width.
     */
    public final static int TYPE_ICON_DAILY = 3;

    //4x1
    public final static int TYPE_FACT_AND_FORECAST_HOURLY = 4;
    /**
     * Fact-and-forecast types show the current conditions plus exactly three forecast slots,
     * filled from the next three hourly or daily entries.
     */
    public final static int TYPE_FACT_AND_FORECAST_DAILY = 5;

    //2x1
    public final static int TYPE_2x1_HOURLY = 6;
    /**
     * For the 2x1 types an unset image size becomes half of the widget width in checkImageSize.
     */
    public final static int TYPE_2x1_DAILY = 7;

    /**
     * Контекст
     */
    private final Context mContext;

    //---Для внутреннего использования
    private final int INVALID_SIZE = -1;

    /**
     * Параметры, определяющие базовые размеры виджета
     */
    private int mWidgetWidth = 0;
    /**
     * Width and height are pixels; they feed measure specs, the clock and data bitmaps, the font
     * fitting in setMaxTextSize and the item count of the histogram, so setWidgetSize must come
     * before building any histogram widget.
     */
    private int mWidgetHeight = 0;

    /**
     * Параметр, определяющий размер изображения
     */
    private int mImageSize = INVALID_SIZE;

    /**
     * Тип виджета
     */
    private int mWidgetType;

    /**
     * ИД виджета
     */
    private int mWidgetID = 0;

    /**
     * Цвет текста
     */
    private int mTextColor = Color.WHITE;

    /**
     * Цвет фона
     */
    private int mBackgroundColor = Color.BLACK;

    /**
     * True, если попытаться отрисовать часы в зависимости от размеров виджета
     */
    private boolean mTryShowClock = true;

    /**
     * Распарсеные данные погоды
     */
    private GMWeatherData mWidgetWeather = null;

    /**
     * Подменная дата вместо текущей
     */
    private Calendar mFakeDate = null;

    /**
     * Текущее состояние виджета
     */
    private int mWidgetState = WIDGET_STATE_DEFAULT;

    /**
     * Будильник, заданный вручную
     */
    private String mManualAlarm = "";

    /**
     * Имя локации
     */
    private String mManualLocationName = "";

    /**
     * Конструктор
     */
    public WidgetBuilder(Context context)
    {
        // The context is kept for inflating layouts, reading resources, checking permissions and
        // creating every PendingIntent.
        mContext = context;
    }

    /**
     * Установку погоды
     */
    public WidgetBuilder setWeatherData(GMWeatherData data)
    {
        mWidgetWeather = data;
        // Each setter returns this, so a widget is configured in one chain ending with buildView
        // or buildRemoteView; setters only store values and nothing is computed until a build
        // call.
        return this;
    }

    /**
     * Установка размеров виджета
     */
    public WidgetBuilder setWidgetSize(int width, int height)
    {
        // Both values are stored as given; the histogram RemoteViews path may later overwrite
        // mWidgetWidth when the content is taller than the widget.
        mWidgetWidth = width;
        mWidgetHeight = height;
        return this;
    }

    /**
     * Установка размеров изображений
     */
    public WidgetBuilder setImageSize(int imageSize)
    {
        // A size of -1 or 0 lets checkImageSize derive one from the widget type; for histogram
        // types only -1 triggers the screen-based formula, while 0 falls through to one sixth of
        // the screen width.
        mImageSize = imageSize;
        return this;
    }

    /**
     * Установка типа виджета
     */
    public WidgetBuilder setWidgetType(int type)
    {
        mWidgetType = type;
        return this;
    }

    /**
     * Установка значения попытки отрисовать часы
     */
    public WidgetBuilder tryShowClock(boolean tryShowClockOrNot)
    {
        // Only the histogram types read this flag; when it is false no clock is added however much
        // height remains free.
        mTryShowClock = tryShowClockOrNot;
        return this;
    }

    /**
     * Установка времени будильника, отображаемого на виджете
     */
    public WidgetBuilder setManualAlarm(String alarmTime)
    {
        // An empty string means setupTimeView asks CommonUtils.getNextAlarm for the alarm text
        // instead.
        mManualAlarm = alarmTime;
        return this;
    }

    /**
     * Установка ручного имени локации для отображения
     */
    public WidgetBuilder setManualLocationName(String locationName)
    {
        // A non-empty manual name wins over the name in the weather data, and it also suppresses
        // the missing-location-permission message in the histogram widget.
        mManualLocationName = locationName;
        return this;
    }

    /**
     * Установка цвета текста
     */
    public WidgetBuilder setTextColor(int textColor)
    {
        // Besides colouring text, a non-zero red channel in this colour selects the white logo in
        // the histogram widget, and a 50 percent transparent version of it colours secondary
        // labels.
        mTextColor = textColor;
        return this;
    }

    /**
     * Установка цвета фона
     */
    public WidgetBuilder setBackgroundColor(int backgroundColor)
    {
        // A red channel of exactly 255 picks the light background and the dark settings and
        // refresh icons; the alpha channel becomes the opacity of the background image.
        mBackgroundColor = backgroundColor;
        return this;
    }

    /**
     * Установка подменной даты
     */
    public WidgetBuilder setFakeDate(Calendar fakeDate)
    {
        // The fake date replaces the current time when forecasts are selected by date and when the
        // clock text is formatted, but the current-conditions lookups through getCurrentWeather
        // still use the NTP offset.
        mFakeDate = fakeDate;
        return this;
    }

    /**
     * Установка идентификатора виджета
     */
    public WidgetBuilder setWidgetID(int widgetID)
    {
        // The ID is put into every PendingIntent and is used to read the per-widget clock
        // application from WidgetPreferenceManager.
        mWidgetID = widgetID;
        return this;
    }

    /**
     * Установка состояния виджета
     */
    public WidgetBuilder setWidgetState(int state)
    {
        // The state decides between the location name and an update status text, and whether the
        // refresh icon or the progress bar is visible.
        mWidgetState = state;
        return this;
    }

    /**
     * Создание view-шного вида виджета
     */
    public View buildView()
    {
        // Each WITH_CURRENT type maps to the same daily or hourly builder as its plain type; an
        // unknown type yields null rather than an exception.
        switch(mWidgetType){
            case TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT:
            case TYPE_TEMPERATURE_HISTOGRAM_DAILY:
                return createTemperatureHistogramWidgetView(true);
            case TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT:
            case TYPE_TEMPERATURE_HISTOGRAM_HOURLY:
                return createTemperatureHistogramWidgetView(false);
            case TYPE_ICON_HOURLY:
                return createIconWidgetView(false);
            case TYPE_ICON_DAILY:
                return createIconWidgetView(true);
            case TYPE_FACT_AND_FORECAST_HOURLY:
                return createFactAndForecastWidgetView(false);
            case TYPE_FACT_AND_FORECAST_DAILY:
                return createFactAndForecastWidgetView(true);
            case TYPE_2x1_HOURLY:
                return createWidget2x1View(false);
            case TYPE_2x1_DAILY:
                return createWidget2x1View(true);
            default:
                return null;
        }
    }

    /**
     * Создание виджета
     */
    public RemoteViews buildRemoteView()
    {
        // Mirrors buildView type for type, but each branch produces RemoteViews; callers must
        // handle null for an unknown type.
        switch(mWidgetType){
            case TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT:
            case TYPE_TEMPERATURE_HISTOGRAM_DAILY:
                return createTemperatureHistogramWidget(true);
            case TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT:
            case TYPE_TEMPERATURE_HISTOGRAM_HOURLY:
                return createTemperatureHistogramWidget(false);
            case TYPE_ICON_HOURLY:
                return createIconWidget(false);
            case TYPE_ICON_DAILY:
                return createIconWidget(true);
            case TYPE_FACT_AND_FORECAST_HOURLY:
                return createFactAndForecastWidget(false);
            case TYPE_FACT_AND_FORECAST_DAILY:
                return createFactAndForecastWidget(true);
            case TYPE_2x1_HOURLY:
                return createWidget2x1(false);
            case TYPE_2x1_DAILY:
                return createWidget2x1(true);
            default:
                return null;
        }
    }

    /**
     * Создание view-шного вида виджета
     */
    private View createTemperatureHistogramWidgetView(boolean isDailyWidget)
    {
        // The image size has to be resolved before any layout math uses it;
        // setupTemperatureHistogramView calls checkImageSize again, which has no further effect
        // once a positive size is stored.
        checkImageSize();

        //Создаем корневую вью (основную view-ху виджета)
        LinearLayout rootView = new LinearLayout(mContext);
        // The root is a vertical LinearLayout with the exact widget size, so a clock can later be
        // inserted above the histogram content and take the leftover height.
        rootView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mWidgetWidth, mWidgetHeight);
        rootView.setLayoutParams(layoutParams);

        //Поехали занимать пространство в корневой вью
        ViewGroup mainViewContent = (ViewGroup) View.inflate(mContext,
                                                            isDailyWidget
                                                                ? R.layout.widget_temperature_gistorgam_daily
                                                                : R.layout.widget_temperature_gistorgam_hourly,
                                                            null);
        // The histogram layout goes in first; if a clock is added below, it is inserted at index 0
        // so it appears above this content.
        rootView.addView(mainViewContent);

        //Дополняем основную вью
        setupTemperatureHistogramView(mainViewContent, isDailyWidget);

        //Проверяем размер вью и если нам надо попытаться показать часы, то попытаемся это сделать
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mWidgetWidth, View.MeasureSpec.EXACTLY);
        // Width is fixed exactly while height is UNSPECIFIED, so the measured height is the
        // natural height of the content, which is then compared with the widget height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mWidgetHeight, View.MeasureSpec.UNSPECIFIED);
        mainViewContent.measure(widthSpec, heightSpec);
        // Calling layout gives the view real bounds, because getHeight in the following check
        // reads the laid-out height, not the measured one.
        mainViewContent.layout(0, 0, mainViewContent.getMeasuredWidth(), mainViewContent.getMeasuredHeight());
        // Example with a widget height of 400: content of 330 is below 340 (85 percent), so a
        // clock is added; 330 is not below 300 (75 percent), so the extended clock layout is used
        // with needMargin true; content of 280 gets the plain clock layout.
        if(mainViewContent.getHeight() < mWidgetHeight * 0.85F  && mTryShowClock){
            boolean needMargin = true;
            if(mainViewContent.getHeight() < mWidgetHeight * 0.75F){
                // With less than 75 percent of the height used, the plain clock layout is inflated
                // and needMargin becomes false, which setupTimeView receives as needDate.
                mainViewContent = (ViewGroup) View.inflate(mContext, R.layout.widget_clock, null);
                needMargin = false;
            }
            else{
                mainViewContent = (ViewGroup) View.inflate(mContext, R.layout.widget_clock_ext, null);
            }
            // MATCH_PARENT with weight 1 lets the clock absorb all height the histogram content
            // leaves inside the fixed-height root.
            LinearLayout.LayoutParams clockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                    ViewGroup.LayoutParams.MATCH_PARENT);
            clockParams.weight = 1.0f;
            rootView.addView(mainViewContent, 0);
            mainViewContent.setLayoutParams(clockParams);
            // setupTimeView must run after the clock has been added to the root, because it
            // measures through view.getParent(), which is the root at this point.
            setupTimeView(mainViewContent, needMargin);
        }

        //Настраиваем цвет иконки настроек
        int settingsIcon = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ImageView imvSettingsIcon = (ImageView)rootView.findViewById(R.id.imvSettingsIcon);
        imvSettingsIcon.setImageResource(settingsIcon);

        //Настраиваем цвет иконки обновления
        int refreshIcon = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        ImageView imvUpdateIcon = (ImageView)rootView.findViewById(R.id.imvUpdateWidget);
        imvUpdateIcon.setImageResource(refreshIcon);

        // The returned root is both the preview View and the source that
        // createTemperatureHistogramWidget rasterizes.
        return rootView;
    }

    /**
     * Создание виджета с гистограммой температуры
     */
    private RemoteViews createTemperatureHistogramWidget(boolean isDailyWidget)
    {
        // The whole View tree is built first; the RemoteViews then receive bitmaps of its parts,
        // because RemoteViews cannot host the custom histogram, time list and icon views.
        View rootView = createTemperatureHistogramWidgetView(isDailyWidget);
        if(rootView == null){
            return null;
        }

        //Пробуем создать RemoteViews-шный вид
        Point bitmapSize = new Point(mWidgetWidth, mWidgetHeight);
        // The base layout is chosen later: widget_base_with_clock when a clock area exists,
        // otherwise widget_base.
        RemoteViews rootRemoteView;
        // Byte size of the clock bitmap; it stays 0 without a clock or when the size query fails,
        // so only the data bitmap counts toward the cap.
        int timeBegSize = 0;

        //Создание RemoteView с виджетом с часами
        if(rootView.findViewById(R.id.llTimeArea) != null){
            // The clock area is turned into a bitmap of the widget size by
            // CommonUtils.getBitmapByView and shown through the imvClock image of the with-clock
            // layout.
            rootRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.widget_base_with_clock);

            //Сначала делаем Bitmap для часов
            Bitmap timeBmp = CommonUtils.getBitmapByView(rootView, R.id.llTimeArea, bitmapSize);

            //Определеям объем данных для часов
            try{
                // getAllocationByteCount exists from KITKAT on; older versions use getByteCount,
                // and any exception is only logged, leaving the size at 0.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    timeBegSize = timeBmp.getAllocationByteCount();
                }
                else{
                    timeBegSize = timeBmp.getByteCount();
                }
            }
            catch (Exception e){
                GMLog.send_e(LOG_TAG, e.getMessage());
            }
            // The clock bitmap goes into the RemoteViews before the click intent is attached, so
            // the image appears even when no clock app can be launched.
            rootRemoteView.setImageViewBitmap(R.id.imvClock, timeBmp);

            //Определяем пакет приложения часов
            String clockApplication = new WidgetPreferenceManager(mContext, mWidgetID).getClockApplication();
            // An empty per-widget clock setting falls back to the default installed clock package
            // found by CommonUtils.
            if(clockApplication.isEmpty()){
                clockApplication = CommonUtils.getDefaultInstalledClockPackage(mContext);
            }

            //Создаем PI для приложения часов
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(clockApplication);
            // When the package has no launch intent, the clock image simply gets no click action.
            if(intent != null){
                // Request code 0 and no flags are passed, so PendingIntent matching for this
                // intent depends on the package launch intent alone.
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
                rootRemoteView.setOnClickPendingIntent(R.id.imvClock, pendingIntent);
            }
        }
        else{
            //Создаем RemoteView с основным видом (без часов)
            rootRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.widget_base);

            //Проверяем, что полученное изображение помещается в экран
            rootView.findViewById(R.id.tvLocationName).setVisibility(View.GONE);
            // The location label is hidden only while the data container is measured, so its
            // height does not count, and it is made visible again right after.
            Point mainSize = CommonUtils.getViewSize(rootView, R.id.flDataContainer);
            rootView.findViewById(R.id.tvLocationName).setVisibility(View.VISIBLE);
            // Example: width 800, height 300, measured content height 360 gives a ratio of 1.2, so
            // the width becomes 960 and the View is rebuilt at that width; the field keeps the new
            // width for later builds.
            if(mainSize.y > mWidgetHeight){
                mWidgetWidth = (int)(mWidgetWidth * ((float)mainSize.y / mWidgetHeight));
                bitmapSize = new Point(mWidgetWidth, mWidgetHeight);
                rootView = createTemperatureHistogramWidgetView(isDailyWidget);
            }
        }

        //Делаем Bitmap для основного вида
        Bitmap dataBmp = CommonUtils.getBitmapByView(rootView, R.id.flDataContainer, bitmapSize);

        //Определеям объем данных для основного вида
        int dataSize = 0;
        // The same version-dependent byte count as for the clock bitmap; on failure dataSize stays
        // 0 and the cap check may pass without scaling.
        try{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                dataSize = dataBmp.getAllocationByteCount();
            }
            else{
                dataSize = dataBmp.getByteCount();
            }
        }
        catch (Exception e){
            GMLog.send_e(LOG_TAG, e.getMessage());
        }

        //Ограничиваем объем изображений по размеру экрана
        int widthPixels = mContext.getResources().getDisplayMetrics().widthPixels;
        // The cap is 1.5 times a full-screen ARGB_8888 bitmap: for 1080 by 1920 pixels that is
        // 1080*1920*4*1.5 = 12,441,600 bytes.
        int heightPixels = mContext.getResources().getDisplayMetrics().heightPixels;
        float screenSize = (heightPixels * widthPixels * 4) * 1.5F;
        float totalSize = timeBegSize + dataSize;
        // Example: clock 3,000,000 plus data 11,000,000 bytes reaches the cap above, so coeff is
        // about 0.889; both sides of the data bitmap shrink by it, cutting its bytes to about 79
        // percent, while the clock bitmap is left as is.
        if(totalSize >= screenSize){
            float coeff = screenSize / totalSize;
            dataBmp = Bitmap.createScaledBitmap(dataBmp,
                                                (int) (dataBmp.getWidth() * coeff),
                                                (int) (dataBmp.getHeight() * coeff),
                                                false);
        }

        // imvData exists in both base layouts, so the data bitmap goes into the same view id with
        // or without a clock.
        rootRemoteView.setImageViewBitmap(R.id.imvData, dataBmp);

        //Иконка настроек
        Bitmap bmp = ((BitmapDrawable)((ImageView)rootView.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap();
        // The cast to BitmapDrawable relies on the settings icon resources set in
        // createTemperatureHistogramWidgetView decoding to plain bitmaps.
        rootRemoteView.setImageViewBitmap(R.id.imvSettingsIcon, bmp);

        //Иконка обновления
        bmp = ((BitmapDrawable)((ImageView)rootView.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap();
        // The refresh icon is copied the same way, carrying over the black or white variant chosen
        // from the background colour.
        rootRemoteView.setImageViewBitmap(R.id.imvUpdateWidget, bmp);

        //Создание интентов для старта приложения и настроек
        rootRemoteView.setOnClickPendingIntent(R.id.imvData, getPIForStartApp());
        // The data image opens the app, the settings frame opens widget settings and the update
        // view requests a manual refresh; all three intents carry mWidgetID.
        rootRemoteView.setOnClickPendingIntent(R.id.flShowSettings, getPIForStartSettings());
        rootRemoteView.setOnClickPendingIntent(R.id.vUpdateWidget, getPIForUpdateWidget());

        return rootRemoteView;
    }

    /**
     * Настройка отображения view с гистограммой и прочими атрибутами для виджета с усредненной температурой
     */
    private void setupTemperatureHistogramView(ViewGroup view, boolean isDailyWidget)
    {
        //Расчитываем количество колонок в зависимости от ширины слота, отведенного для изображения
        checkImageSize();

        //Фон
        ImageView imvBackground = (ImageView) view.findViewById(R.id.imvBackground);
        // A null background view is accepted, because setupBackgroundImage returns early on null.
        setupBackgroundImage(imvBackground);

        // Example: width 1000 and image size 140 give 7 items; the count is capped by the
        // count_item_in_histogram resource and raised to 1 when the widget is narrower than one
        // image.
        int itemCount = mWidgetWidth / mImageSize;
        int itemLimit = mContext.getResources().getInteger(R.integer.count_item_in_histogram);
        if(itemCount > itemLimit){
            itemCount = itemLimit;
        }

        if(itemCount == 0){
            itemCount = 1;
        }

        //Подгоняем ширину элемента под ширину виджета
        int itemWidth = mImageSize;
        // Example: width 1000, item 140, 7 items cover 980; the 20 pixels left are not above 98
        // (70 percent of an item), so 7 stay and each widens to 1000/7 = 142; with width 1100 and
        // item 160, 140 left exceeds 112, so 8 items fit only if the limit allows, otherwise the
        // limit count is stretched to fill the width.
        int tmpWidth = mWidgetWidth;
        int calcWidth = itemCount * itemWidth;
        if(tmpWidth - calcWidth > itemWidth * 0.7f){
            itemCount = itemCount + 1;
            if(itemCount > itemLimit){
                itemCount = itemLimit;
            }
            itemWidth = mWidgetWidth / itemCount;
        }
        else if(calcWidth < tmpWidth){
            itemWidth = tmpWidth / itemCount;
        }

        //Имя локации: заданное вручную или из данных погоды
        String locationName = mManualLocationName;
        // Without weather data and without a manual name the label stays empty in the default
        // state.
        if(mWidgetWeather != null && locationName.isEmpty()){
            locationName = mWidgetWeather.getLocationName();
        }

        // The same views appear in both histogram layouts, since both daily and hourly share this
        // setup.
        TextView tvLocation = (TextView) view.findViewById(R.id.tvLocationName);
        ImageView imvLogo = (ImageView)view.findViewById(R.id.imvLogo);
        TextView tvNoData = (TextView) view.findViewById(R.id.tvNoData);
        Resources res = mContext.getResources();

        //Текс из локации
        switch (mWidgetState){
            // Status texts replace the location only in the label; the forecast data below are
            // filled regardless of state.
            case WIDGET_STATE_END_UPDATE:
                tvLocation.setText(R.string.widget_updated);
                break;
            case WIDGET_STATE_START_UPDATE:
                tvLocation.setText(R.string.update_widget);
                break;
            case WIDGET_STATE_DEFAULT:
            default:
                tvLocation.setText(locationName);
                break;
        }

        // The location is drawn at half transparency while the no-data message uses the full text
        // colour.
        tvLocation.setTextColor(CommonUtils.getColorWithTransparency(mTextColor, 0.5F));
        tvNoData.setTextColor(mTextColor);

        //Логотип Privara
        int logoSize = (int) (1.0f * itemWidth);
        // The logo is square with the item width as its side, so it scales with the histogram
        // columns.
        String logoName = "logo";
        if(Color.red(mTextColor) != 0){
            logoName = "logo_white";
        }
        // The icon directory name comes from a string resource, and the cached bitmap is requested
        // at the computed logo size.
        Bitmap bmp = GMImageCache.getInstance(mContext).getBitmap(res.getString(R.string.icons_directory), logoName, logoSize, 0);
        imvLogo.setImageBitmap(bmp);

        //Если нет разрешений и не указано значение вручную
        if(mWidgetWeather == null && !isGrantedPermission() && mManualLocationName.isEmpty()){
            // This message is shown only when there is no weather, no location permission and no
            // manual name; returning here leaves the histogram and the current-weather block
            // unfilled.
            tvNoData.setText(R.string.widget_label_no_location_permission);
            tvNoData.setVisibility(View.VISIBLE);
            view.findViewById(R.id.llForecastData).setVisibility(View.INVISIBLE);
            return;
        }

        //Расчитываем данные
        ArrayList<String> icons = new ArrayList<>();
        // The lists run in parallel by index: daily mode fills icons, times, mins and maxes,
        // hourly mode fills icons, times and temps.
        ArrayList<Date> times = new ArrayList<>();
        ArrayList<Float> mins = new ArrayList<>();
        ArrayList<Float> maxes = new ArrayList<>();
        ArrayList<Float> temps = new ArrayList<>();
        if(mWidgetWeather != null){
            //Текущее время с учетом смещения NTP
            Calendar dateTime;
            // With a fake date a new Calendar copy is used, so the midnight truncation and the
            // 90-minute shift below never change mFakeDate itself.
            if(mFakeDate == null){
                long diff = PreferencesManager.getInstance().getNTPOffset();
                dateTime = mWidgetWeather.getCurrentTime(diff);
            }
            else{
                dateTime = Calendar.getInstance();
                dateTime.setTimeInMillis(mFakeDate.getTimeInMillis());
            }

            // The unit preference converts every forecast temperature before it reaches the
            // histogram, so the histogram only draws already converted numbers.
            int tempUnits = PreferencesManager.getInstance().getTemperatureUnit();
            if(isDailyWidget){
                // Truncating to midnight keeps any daily entry dated at or after the start of
                // today, because the test below uses >=.
                dateTime.set(Calendar.HOUR_OF_DAY, 0);
                dateTime.set(Calendar.MINUTE, 0);
                dateTime.set(Calendar.SECOND, 0);
                dateTime.set(Calendar.MILLISECOND, 0);
                int count = 0;
                if(mWidgetWeather.getDailyForecast() != null){
                    for (GMDailyForecast dailyForecast : mWidgetWeather.getDailyForecast()) {
                        if(dailyForecast.getDate() != null && dailyForecast.getDate().getTime() >= dateTime.getTime().getTime()){
                            icons.add(dailyForecast.getIcon());
                            times.add(dailyForecast.getDate());
                            mins.add((float) UnitUtils.getTemperature(dailyForecast.getTempMin(), tempUnits));
                            maxes.add((float) UnitUtils.getTemperature(dailyForecast.getTempMax(), tempUnits));
                            count++;
                            // The loop stops as soon as one entry per histogram column has been
                            // collected; fewer entries simply leave fewer columns filled.
                            if(count == itemCount){
                                break;
                            }
                        }
                    }
                }
            }
            else{
                // Looking back 90 minutes keeps a recent hour visible: at 14:20 the threshold is
                // 12:50, so an entry valid at 13:00 is still the first column.
                dateTime.add(Calendar.MINUTE, -90);
                if(mWidgetWeather.getHourlyForecast() != null){
                    for (GMHourlyForecast hourlyForecast : mWidgetWeather.getHourlyForecast()) {
                        if(hourlyForecast.getValid() != null && hourlyForecast.getValid().getTime() >= dateTime.getTime().getTime()){
                            icons.add(hourlyForecast.getIcon());
                            times.add(hourlyForecast.getValid());
                            temps.add((float) UnitUtils.getTemperature(hourlyForecast.getTemp(), tempUnits));
                            // The hourly loop counts through temps.size, which grows together with
                            // icons and times, so all three lists stop at itemCount.
                            if(temps.size() == itemCount){
                                break;
                            }
                        }
                    }
                }
            }
        }

        //Время
        GMTimeList timeList = view.findViewById(R.id.timeTime);
        // Times are drawn with the 24-hour preference, and the column width must match the icons
        // and histogram so the three rows line up.
        timeList.setValues(times, PreferencesManager.getInstance().is24HourFormat());
        timeList.setItemWidth(itemWidth);

        //Иконки погоды
        GMWeatherBitmapView weatherBitmapView = view.findViewById(R.id.wbwWeatherIcon);
        // Icons get the column width and the resolved image size as height, which checkImageSize
        // guarantees to be positive.
        weatherBitmapView.setValues(icons);
        weatherBitmapView.setItemWidth(itemWidth);
        weatherBitmapView.setItemHeight(mImageSize);

        //Гистограмма
        int unitType = PreferencesManager.getInstance().getTemperatureUnit() == 1 ? 2 : 1;
        // The unit code passed on maps a temperature preference of 1 to 2 and every other
        // preference to 1.
        GMHistogram histogram = view.findViewById(R.id.gistTemperature);
        if(isDailyWidget){
            // Daily histograms receive a max series and a min series, hourly ones a single series,
            // matching the lists filled above.
            histogram.setValues(maxes, mins, unitType);
        }
        else{
            histogram.setValues(temps, unitType);
        }
        histogram.setItemWidth(itemWidth);

        //Цвета
        timeList.setHourTextColor(mTextColor);
        timeList.setMinuteTextColor(mTextColor);
        timeList.setSecondLineTextColor(mTextColor);
        histogram.setTextColor(mTextColor);

        //Отображение текущего прогноза погоды
        if(mWidgetType == TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT
                || mWidgetType == TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT ){

            // These defaults show a "nodata" icon and empty texts when no weather or no current
            // forecast is available.
            String temp = "";
            String icon = "nodata";
            String weatherDescr = "";
            String windDescr = "";
            if(mWidgetWeather != null){
                //Получаем текущую погоду
                GMHourlyForecast currentForecast = mWidgetWeather.getCurrentWeather(PreferencesManager.getInstance().getNTPOffset());
                // Current conditions come from getCurrentWeather with the NTP offset, independent
                // of any fake date.
                if(currentForecast != null){
                    int tempUnit = PreferencesManager.getInstance().getTemperatureUnit();
                    temp = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(currentForecast.getTemp(), tempUnit), tempUnit);
                    windDescr = getFormattedWindSpeedFull(currentForecast.getWindSpeed(), currentForecast.getWindDirection());
                    weatherDescr = currentForecast.getWeatherDescription();
                    icon = currentForecast.getIcon();
                }
            }

            //Используемые нами вьюхи
            TextView tvCurrentTemperature = (TextView) view.findViewById(R.id.tvCurrentTemperature);
            // Every view of the current-weather block is looked up in both histogram layouts,
            // since WITH_CURRENT exists for daily and hourly.
            TextView tvCurrentTemperatureSign = (TextView) view.findViewById(R.id.tvCurrentTemperatureSign);
            TextView tvCurrentWeatherDescr = (TextView) view.findViewById(R.id.tvCurrentWeatherDescr);
            TextView tvCurrentWind = (TextView) view.findViewById(R.id.tvCurrentWind);
            ImageView imvCurrentIcon = (ImageView) view.findViewById(R.id.imvCurrentIcon);

            //Основная контейнерная вьюха
            view.findViewById(R.id.rlCurrentWeather).setVisibility(View.VISIBLE);

            //Настраиваем внешний вид
            tvCurrentTemperature.setTextColor(mTextColor);
            // The whole current-weather block uses the full text colour, unlike the
            // semi-transparent location label.
            tvCurrentTemperatureSign.setTextColor(mTextColor);
            tvCurrentWeatherDescr.setTextColor(mTextColor);
            tvCurrentWind.setTextColor(mTextColor);

            //Текст
            String sign = "";
            // For unit preference 0 the formatted value is split: digits stay in the large number
            // view and every other character moves to the smaller sign view.
            if(PreferencesManager.getInstance().getTemperatureUnit() == 0){
                sign = temp.replaceAll("[0-9]", "");
                temp = temp.replaceAll("[^0-9]", "");
            }
            tvCurrentTemperature.setText(temp);
            tvCurrentTemperatureSign.setText(sign);
            tvCurrentWeatherDescr.setText(weatherDescr);
            tvCurrentWind.setText(windDescr);

            //Изображение
            float dp = mContext.getResources().getDisplayMetrics().density;
            // The current icon is 4dp smaller than the column image; with density 2.625 the offset
            // is 10.5, truncated to 10, so an image size of 140 gives a 130-pixel icon.
            float offset = dp * 4;
            int size = mImageSize - (int)offset;
            Bitmap bmpIcon = GMImageCache.getInstance(mContext).getSquareWeatherIcon(icon, size, 1);
            imvCurrentIcon.setImageBitmap(bmpIcon);

            //Поправляем размер шрифта
            setMaxTextSize(view, R.id.tvCurrentTemperature, null, true);

            //Уменьшаем размер шрифта на 4dp
            float tempSize = tvCurrentTemperature.getTextSize();
            // setMaxTextSize first grows the temperature text to the largest size that fits, and
            // then this shrinks it by 4dp in pixels.
            dp = mContext.getResources().getDisplayMetrics().density;
            offset = dp * 4;
            tempSize -= offset;
            tvCurrentTemperature.setTextSize(TypedValue.COMPLEX_UNIT_PX, tempSize);

            //Для знака
            float coeff = tempSize * 0.80F;
            // The sign is drawn at 80 percent of the final temperature size, e.g. 96 pixels give
            // 76.8.
            tvCurrentTemperatureSign.setTextSize(TypedValue.COMPLEX_UNIT_PX, coeff);

            //Проверяем, можем ли скрыть лишнее
            if(itemCount <= mContext.getResources().getInteger(R.integer.count_item_in_histogram) - 2){
                int descrPlace;
                // The string with more characters is measured as the width the description column
                // would need.
                if(weatherDescr.length() > windDescr.length()){
                    descrPlace = CommonUtils.getTextMeasure(weatherDescr, tvCurrentWeatherDescr.getTextSize()).width;
                } else{
                    descrPlace = CommonUtils.getTextMeasure(windDescr, tvCurrentWeatherDescr.getTextSize()).width;
                }

                if(weatherDescr.isEmpty()){
                    tvCurrentWeatherDescr.setVisibility(View.GONE);
                }

                // The icon space is the image size plus four padding dimensions, two around the
                // image and two around the block.
                int imagePlace = mImageSize;
                imagePlace += mContext.getResources().getDimensionPixelSize(R.dimen.current_weather_image_padding_left);
                imagePlace += mContext.getResources().getDimensionPixelSize(R.dimen.current_weather_image_padding_right);
                imagePlace += mContext.getResources().getDimensionPixelSize(R.dimen.current_weather_padding_left);
                imagePlace += mContext.getResources().getDimensionPixelSize(R.dimen.current_weather_padding_right);

                int tempPlace = CommonUtils.getTextMeasure(temp, tvCurrentTemperature.getTextSize()).width;
                int signPlace = CommonUtils.getTextMeasure(sign, tvCurrentTemperatureSign.getTextSize()).width;
                // Example: width 700, icon space 200, temperature 150 and sign 40 leave 310; a
                // description needing 400 requires 320, so both description and wind are hidden.
                if(mWidgetWidth - (imagePlace + tempPlace + signPlace) < descrPlace * 0.8F){
                    tvCurrentWeatherDescr.setVisibility(View.GONE);
                    tvCurrentWind.setVisibility(View.GONE);
                }
            }
        }

        //Если данных нет
        if(mWidgetWeather == null || icons.size() == 0){
            // This also covers weather that is present but has no entry at or after the time
            // threshold, since icons is then empty.
            tvNoData.setText(R.string.no_data);
            tvNoData.setVisibility(View.VISIBLE);
            view.findViewById(R.id.llForecastData).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Получение состояния разрешения
     */
    private boolean isGrantedPermission()
    {
        // Before Android M permissions are granted at install, so the result stays true;
        // afterwards it is false only when both coarse and fine location are denied.
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                result = false;
            }
        }
        return result;
    }

    /**
     * Настройка представления с часами
     */
    private void setupTimeView(ViewGroup view, boolean needDate)
    {
        // A null view makes the method a no-op; the caller always passes a freshly inflated clock
        // layout.
        if(view == null){
            return;
        }

        // The info log is written each time a clock view is prepared.
        GMLog.send_i(LOG_TAG, "createTimeView");

        // Both clock layouts must contain the alarm icon, alarm text, date and time views found
        // here.
        ImageView imageView = (ImageView)view.findViewById(R.id.imvAlarmIcon);
        TextView tvNextAlarm = (TextView)view.findViewById(R.id.tvNextAlarm);
        TextView tvDateTime1 = (TextView)view.findViewById(R.id.tvDate);
        TextView tvDateTime2 = (TextView)view.findViewById(R.id.tvTime);
        SimpleDateFormat mDateFormatter;
        // The extended layout gets the date2 format and the later width checks; the plain layout
        // gets the other format and no checks.
        if(needDate){
            mDateFormatter = new SimpleDateFormat(mContext.getResources().getString(R.string.format_widget_clock_date2), Locale.getDefault());
        } else{
            mDateFormatter = new SimpleDateFormat(mContext.getResources().getString(R.string.format_widget_clock_date), Locale.getDefault());
        }
        // The date reflects the fake date when set, otherwise the system clock without the NTP
        // offset.
        String date = mDateFormatter.format(mFakeDate == null ? System.currentTimeMillis() : mFakeDate.getTime());
        tvDateTime1.setText(date);

        SimpleDateFormat timeFormat;
        // Neither pattern adds an AM/PM marker, so the 12-hour clock shows only hours and minutes.
        if(PreferencesManager.getInstance().is24HourFormat()){
            timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
        }
        else{
            timeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
        }

        // The time uses the same source as the date above, so both stay consistent under a fake
        // date.
        if(mFakeDate == null){
            tvDateTime2.setText(timeFormat.format(System.currentTimeMillis()));
        }
        else{
            tvDateTime2.setText(timeFormat.format(mFakeDate.getTime()));
        }

        //Будильник
        String alarmText = mManualAlarm.isEmpty() ? CommonUtils.getNextAlarm(mContext) : mManualAlarm;
        // A null or blank alarm text hides both the alarm icon and its text.
        boolean hasAlarms = alarmText != null && !alarmText.trim().isEmpty();
        imageView.setVisibility(hasAlarms ? View.VISIBLE : View.GONE);
        tvNextAlarm.setVisibility(hasAlarms ? View.VISIBLE : View.GONE);
        if(hasAlarms){
            tvNextAlarm.setText(alarmText);
        }

        //Размер шрифта
        setMaxTextSize((ViewGroup) view.getParent(), R.id.tvTime, null, needDate);

        //Отображение даты
        if(needDate){
            // The free space on each side of the centred time: root width 1000 and time text width
            // 400 give (1000-400)/2 = 300.
            int timePlace = ((ViewGroup) view.getParent()).getWidth();
            int textWidthTime = CommonUtils.getTextMeasure(tvDateTime2.getText().toString(), tvDateTime2.getTextSize()).width;
            timePlace = (timePlace - textWidthTime) / 2;

            //Если есть будильник
            if(hasAlarms){
                // Alarm icon and text are both hidden when together they exceed 95 percent of that
                // side space, 285 pixels in the example.
                ImageView imvAlarmIcon = (ImageView)view.findViewById(R.id.imvAlarmIcon);
                int textWidth = CommonUtils.getTextMeasure(alarmText, tvNextAlarm.getTextSize()).width;
                if((imvAlarmIcon.getWidth() + textWidth) > timePlace * 0.95){
                    imvAlarmIcon.setVisibility(View.GONE);
                    tvNextAlarm.setVisibility(View.GONE);
                }
            }

            // Only the date text after its first line break is measured against the same 95
            // percent limit.
            String strDate = date.substring(date.indexOf("\n"));
            if(CommonUtils.getTextMeasure(strDate, tvDateTime1.getTextSize()).width > timePlace * 0.95){
                tvDateTime1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Поиск максимального размера шрифта
     */
    private void setMaxTextSize(ViewGroup view, int id, Typeface typeFace, boolean hasDate)
    {
        // A missing id or a non-TextView makes the method return before anything is measured,
        // since instanceof is false for null.
        if(!(view.findViewById(id) instanceof TextView)){
            return;
        }

        // The view is measured and laid out at exactly the widget size so the target TextView has
        // real bounds to fit the text into.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mWidgetWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mWidgetHeight, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        //Время
        TextView tvTime = (TextView) view.findViewById(id);

        // The text may grow up to the view height; the width limit is 95 percent of the container
        // when a date is shown, otherwise of the time view.
        int needHeight = tvTime.getHeight();
        int needWidth = (int)(hasDate ? view.getWidth() * 0.95F : tvTime.getWidth() * 0.95F);

        // The search starts at the minimum time text size and grows in steps of one dp in pixels.
        float textSize = mContext.getResources().getDimensionPixelSize(R.dimen.widget_min_time_text_size);
        float density = mContext.getResources().getDisplayMetrics().density;
        float topOffset = 0;
        Rect bounds = new Rect();
        TextPaint textPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        if(typeFace != null){
            textPaint.setTypeface(typeFace);
        }

        // Font metrics describe the current size, so the height test in the loop always checks the
        // size reached in the previous step.
        Paint.FontMetrics metric = textPaint.getFontMetrics();
        while(true){
            // The loop stops when the font's top plus bottom reach the view height.
            if(Math.abs(metric.top) + Math.abs(metric.bottom) >= needHeight){
                break;
            }

            // bounds is empty on the first pass, so the width test only bites after the first
            // growth step measures "99:99".
            if(bounds.width() >= needWidth){
                break;
            }

            textSize += density;
            // The gap between top and ascent is kept from the size before the new one; it becomes
            // a negative top margin that pulls the text up.
            topOffset = Math.abs(metric.top) - Math.abs(metric.ascent);
            textPaint.setTextSize(textSize);
            metric = textPaint.getFontMetrics();
            textPaint.getTextBounds("99:99", 0, 5, bounds);
        }

        // The loop exits at the first size that reached a limit, so one step is taken back:
        // starting at 40 with density 3, growing to 61 before hitting the height gives 58.
        textSize -= density;
        // The size is set in pixels together with the negative top margin, so the text fills the
        // height without the font's empty top space.
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        ((ViewGroup.MarginLayoutParams) tvTime.getLayoutParams()).setMargins(0, (int) -topOffset, 0, 0);
    }

    /**
     * Получение названия виджета
     */
    public static String getWidgetName(int type, boolean hasClock)
    {
        // An unknown type leaves the name empty, so the result is then either "" or just "_CLOCK".
        String result = "";
        switch (type){
            case TYPE_TEMPERATURE_HISTOGRAM_HOURLY:
                result = "TYPE_TEMPERATURE_HISTOGRAM_HOURLY";
                break;
            case TYPE_TEMPERATURE_HISTOGRAM_DAILY:
                result = "TYPE_TEMPERATURE_HISTOGRAM_DAILY";
                break;
            case TYPE_ICON_HOURLY:
                result = "TYPE_ICON_HOURLY";
                break;
            case TYPE_ICON_DAILY:
                result = "TYPE_ICON_DAILY";
                break;
            case TYPE_FACT_AND_FORECAST_HOURLY:
                result = "TYPE_FACT_AND_FORECAST_HOURLY";
                break;
            case TYPE_FACT_AND_FORECAST_DAILY:
                result = "TYPE_FACT_AND_FORECAST_DAILY";
                break;
            case TYPE_2x1_HOURLY:
                result = "TYPE_2x1_HOURLY";
                break;
            case TYPE_2x1_DAILY:
                result = "TYPE_2x1_DAILY";
                break;
            case TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT:
                result = "TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT";
                break;
            case TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT:
                result = "TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT";
                break;
        }

        if(hasClock){
            result += "_CLOCK";
        }

        return result;
    }

    /**
     * Создание виджета-иконки погоды
     */
    private View createIconWidgetView(boolean isDaily)
    {
        // The layout is inflated without a parent; createIconWidget later copies its values into a
        // RemoteViews of the same layout.
        ViewGroup mainView = (ViewGroup)View.inflate(mContext, R.layout.widget_icon_1x1, null);

        TextView tvTemperature = (TextView)mainView.findViewById(R.id.tvTemperature);
        TextView tvTemperatureMin = (TextView)mainView.findViewById(R.id.tvTemperatureMin);
        TextView tvLocation = (TextView)mainView.findViewById(R.id.tvLocationName);
        ImageView imvWeatherIcon = (ImageView)mainView.findViewById(R.id.imvWeatherIcon);
        ImageView imvBackground = (ImageView)mainView.findViewById(R.id.imvBackground);

        //Размер изображения
        checkImageSize();

        //Устанавливаем цвета текстов
        int lightTextColor = CommonUtils.getColorWithTransparency(mTextColor, 0.5F);
        // Location and minimum temperature use the half-transparent text colour, the main
        // temperature the full one.
        tvLocation.setTextColor(lightTextColor);
        tvTemperature.setTextColor(mTextColor);
        tvTemperatureMin.setTextColor(lightTextColor);

        //Фон
        setupBackgroundImage(imvBackground);

        //Заполняем данными
        String locationName = "";
        // Empty strings and the "nodata" icon remain when weather or a matching forecast is
        // missing.
        String temperature = "";
        String temperatureMin = "";
        String icon = "nodata";
        // The unit preference is read once and used both to convert and to format each
        // temperature.
        int tempUnit = PreferencesManager.getInstance().getTemperatureUnit();
        if(mWidgetWeather != null){
            long diff = PreferencesManager.getInstance().getNTPOffset();
            locationName = mManualLocationName;
            if(locationName.isEmpty()){
                locationName = mWidgetWeather.getLocationName();
            }

            // Daily mode looks for the entry whose DAY_OF_YEAR equals today's; the first match
            // wins and the year is not compared.
            if(isDaily){
                GMDailyForecast forecast = null;
                Calendar compareTime = Calendar.getInstance();
                Calendar nowTime;
                if(mFakeDate == null){
                    nowTime = mWidgetWeather.getCurrentTime(diff);
                }
                else{
                    nowTime = Calendar.getInstance();
                    nowTime.setTimeInMillis(mFakeDate.getTimeInMillis());
                }

                if(mWidgetWeather.getDailyForecast() != null){
                    for (GMDailyForecast dailyForecast : mWidgetWeather.getDailyForecast()) {
                        compareTime.setTime(dailyForecast.getDate());
                        if(compareTime.get(Calendar.DAY_OF_YEAR) == nowTime.get(Calendar.DAY_OF_YEAR)){
                            forecast = dailyForecast;
                            break;
                        }
                    }
                }

                // The minimum gets a trailing ellipsis so the two views read as a range from
                // minimum to maximum.
                if(forecast != null){
                    temperatureMin = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTempMin(), tempUnit), tempUnit) + "…";
                    temperature = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTempMax(), tempUnit), tempUnit);
                    icon = forecast.getIcon();
                }
            }
            else{
                // Hourly mode shows the current forecast with a day or night icon chosen by
                // isNowDay for the same offset.
                GMHourlyForecast forecast = mWidgetWeather.getCurrentWeather(diff);
                if(forecast != null){
                    temperature = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTemp(), tempUnit), tempUnit);
                    icon = forecast.getIcon(true, mWidgetWeather.isNowDay(diff));
                    // A mist overlay is drawn only when the forecast has mist and its basic icon
                    // is not already "mist"; otherwise the overlay keeps no drawable, which
                    // createIconWidget tests.
                    if(forecast.isMist() && !forecast.getIcon(true).equals("mist")){
                        ImageView imvMistIcon = (ImageView)mainView.findViewById(R.id.imvMistIcon);
                        imvMistIcon.setImageBitmap(GMImageCache.getInstance(mContext).getWeatherIcon("mist", mImageSize));
                    }
                }
            }
        }

        // The status texts take the place of the location name in the 1x1 widget too.
        switch (mWidgetState){
            case WIDGET_STATE_END_UPDATE:
                tvLocation.setText(R.string.widget_updated);
                break;
            case WIDGET_STATE_START_UPDATE:
                tvLocation.setText(R.string.update_widget);
                break;
            case WIDGET_STATE_DEFAULT:
            default:
                tvLocation.setText(locationName);
                break;
        }
        tvTemperature.setText(temperature);
        tvTemperatureMin.setText(temperatureMin);
        // The weather icon is square at the resolved image size.
        Bitmap bmp = GMImageCache.getInstance(mContext).getSquareWeatherIcon(icon, mImageSize);
        imvWeatherIcon.setImageBitmap(bmp);

        //Иконка обновления виждета
        ImageView mImvUpdateIcon = (ImageView) mainView.findViewById(R.id.imvUpdateWidget);
        // The update icon and the progress bar occupy the same spot; exactly one of them is
        // visible.
        ProgressBar mPbProgressLoad = (ProgressBar) mainView.findViewById(R.id.pbProgressLoad);

        // INVISIBLE rather than GONE keeps the layout from shifting when they swap.
        boolean isChecking = mWidgetState == WIDGET_STATE_START_UPDATE;
        mImvUpdateIcon.setVisibility(isChecking ? View.INVISIBLE : View.VISIBLE);
        mPbProgressLoad.setVisibility(isChecking ? View.VISIBLE : View.INVISIBLE);

        //Настраиваем цвет иконки настроек
        int settingsIcon = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ImageView imvSettingsIcon = (ImageView)mainView.findViewById(R.id.imvSettingsIcon);
        imvSettingsIcon.setImageResource(settingsIcon);

        //Настраиваем цвет иконки обновления
        int refreshIcon = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        ImageView imvUpdateIcon = (ImageView)mainView.findViewById(R.id.imvUpdateWidget);
        imvUpdateIcon.setImageResource(refreshIcon);

        return mainView;
    }

    /**
     * Создание виджета-иконки погоды
     */
    private RemoteViews createIconWidget(boolean isDaily)
    {
        //Создаем обычную вью
        View mainView = createIconWidgetView(isDaily);
        // The null check has no effect for this method, which always returns an inflated view.
        if(mainView == null){
            return null;
        }

        TextView tvTemperature = (TextView)mainView.findViewById(R.id.tvTemperature);
        TextView tvTemperatureMin = (TextView)mainView.findViewById(R.id.tvTemperatureMin);
        TextView tvLocation = (TextView)mainView.findViewById(R.id.tvLocationName);
        ImageView imvWeatherIcon = (ImageView)mainView.findViewById(R.id.imvWeatherIcon);

        // The same layout id is used, so every view id from the View tree exists in the
        // RemoteViews.
        RemoteViews result = new RemoteViews(mContext.getPackageName(), R.layout.widget_icon_1x1);

        //Формируем текы
        result.setTextViewText(R.id.tvTemperature, tvTemperature.getText());
        // Texts and colours are read back from the View tree so the computation lives only in
        // createIconWidgetView.
        result.setTextViewText(R.id.tvTemperatureMin, tvTemperatureMin.getText());
        result.setTextViewText(R.id.tvLocationName, tvLocation.getText());

        //Цвета
        result.setTextColor(R.id.tvLocationName, tvLocation.getCurrentTextColor());
        result.setTextColor(R.id.tvTemperature, tvTemperature.getCurrentTextColor());
        result.setTextColor(R.id.tvTemperatureMin, tvTemperatureMin.getCurrentTextColor());

        //Иконка
        result.setImageViewBitmap(R.id.imvWeatherIcon,
                ((BitmapDrawable)imvWeatherIcon.getDrawable()).getBitmap());

        //Иконка тумана
        if(!isDaily){
            // Only hourly widgets can have a mist overlay; without one, the RemoteViews hides that
            // image.
            ImageView mistIcon = (ImageView)mainView.findViewById(R.id.imvMistIcon);
            Drawable drawable = mistIcon.getDrawable();
            if(drawable != null){
                result.setImageViewBitmap(R.id.imvMistIcon,
                        ((BitmapDrawable)drawable).getBitmap());
            }
            else{
                result.setViewVisibility(R.id.imvMistIcon, View.INVISIBLE);
            }
        }

        //Иконка обновления
        result.setViewVisibility(R.id.imvUpdateWidget, mainView.findViewById(R.id.imvUpdateWidget).getVisibility());
        // Visibility values copied from the View tree keep the update-icon and progress-bar swap
        // identical.
        result.setViewVisibility(R.id.pbProgressLoad, mainView.findViewById(R.id.pbProgressLoad).getVisibility());

        //Фон
        setupBackgroundImageInRemoteView(result, R.id.imvBackground);

        //Иконка настроек
        Bitmap bitmap = ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap();
        // Settings and refresh icons are copied as bitmaps, relying on their resources decoding to
        // BitmapDrawable.
        result.setImageViewBitmap(R.id.imvSettingsIcon, bitmap);

        //Иконка обновления
        bitmap = ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap();
        result.setImageViewBitmap(R.id.imvUpdateWidget, bitmap);

        //Создание интентов для старта приложения и настроек
        result.setOnClickPendingIntent(R.id.rlMainContent, getPIForStartApp());
        // The main content opens the app, the settings frame opens widget settings and the update
        // view triggers a refresh.
        result.setOnClickPendingIntent(R.id.flShowSettings, getPIForStartSettings());
        result.setOnClickPendingIntent(R.id.vUpdateWidget, getPIForUpdateWidget());

        return result;
    }

    /**
     * Установка размера изображения
     */
    private void checkImageSize()
    {
        // 0 and -1 both mean no size was given; afterwards a positive value is kept and reused on
        // later calls.
        if(mImageSize == INVALID_SIZE || mImageSize == 0){
            // Histogram types derive the size from the screen: screen width 1080 and a 16-pixel
            // margin give (1080-32) divided by the histogram item count, e.g. 1048/7 = 149.
            if(mWidgetType == TYPE_TEMPERATURE_HISTOGRAM_DAILY || mWidgetType == TYPE_TEMPERATURE_HISTOGRAM_DAILY_WITH_CURRENT
                || mWidgetType == TYPE_TEMPERATURE_HISTOGRAM_HOURLY || mWidgetType == TYPE_TEMPERATURE_HISTOGRAM_HOURLY_WITH_CURRENT){
                // Only -1 triggers the screen formula here; a histogram size of 0 falls through to
                // the guard at the end.
                if(mImageSize == INVALID_SIZE){
                    int widgetHorizontalMargin = mContext.getResources().getDimensionPixelSize(R.dimen.widget_margin) * 2;
                    mImageSize = (CommonUtils.getScreenWidth(mContext) - widgetHorizontalMargin) / mContext.getResources().getInteger(R.integer.widget_count_histogram_item);
                }
            }
            else if(mWidgetType == TYPE_2x1_DAILY || mWidgetType == TYPE_2x1_HOURLY){
                // 2x1 widgets use half of the widget width, e.g. 180 for a width of 360.
                mImageSize = mWidgetWidth / 2;
            }
            else{
                // All other types use a quarter of the widget width.
                mImageSize = mWidgetWidth / 4;
            }
        }

        // The guard catches 0 or negative results, e.g. an unset widget width; on a 1080-pixel
        // screen the size becomes 180.
        if(mImageSize <= 0){
            mImageSize = CommonUtils.getScreenWidth(mContext) / 6;
        }
    }

    /**
     * Создание виджета-4x1
     */
    private View createFactAndForecastWidgetView(boolean isDaily)
    {
        // Daily and hourly layouts differ in their forecast slots: min and max views for days, a
        // temperature and an AM/PM view for hours.
        ViewGroup mainView = (ViewGroup)View.inflate(mContext,
                isDaily ? R.layout.widget_fact_and_forecast_4x1_daily : R.layout.widget_fact_and_forecast_4x1_hourly, null);

        //Размер изображения
        checkImageSize();

        //Фон
        ImageView imvBackground = (ImageView) mainView.findViewById(R.id.imvBackground);
        // The background is set up before the image size matters, because it depends only on the
        // background colour.
        setupBackgroundImage(imvBackground);
        // The separator uses the text colour at 25 percent opacity so it follows light and dark
        // themes.
        mainView.findViewById(R.id.flSeparator).setBackgroundColor(CommonUtils.getColorWithTransparency(mTextColor, 0.25F));

        //Кэш отрисованных иконок
        GMImageCache imageCache = GMImageCache.getInstance(mContext);

        //Поехали искать и заполнять данными вью
        ImageView factImage = (ImageView) mainView.findViewById(R.id.imvFactImage);
        TextView factTemperature = (TextView) mainView.findViewById(R.id.tvFactTemperature);
        TextView factWindDescription = (TextView) mainView.findViewById(R.id.tvFactWindDescription);
        TextView locationName = (TextView) mainView.findViewById(R.id.tvLocationName);

        //Цвета
        int lightTextColor = CommonUtils.getColorWithTransparency(mTextColor, 0.5F);

        //Заполняем данными
        String temperature = "";
        String description = "";
        String location = "";
        String textIcon = "nodata";
        // The offset is read even without weather data; it is only used when data exist.
        long diff = PreferencesManager.getInstance().getNTPOffset();
        int tempUnit = PreferencesManager.getInstance().getTemperatureUnit();
        if(mWidgetWeather != null){
            location = mManualLocationName;
            if(location.isEmpty()){
                location = mWidgetWeather.getLocationName();
            }

            // The current conditions always come from the hourly current forecast, in both daily
            // and hourly layouts.
            GMHourlyForecast forecast = mWidgetWeather.getCurrentWeather(diff);
            if(forecast != null){
                temperature = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTemp(), tempUnit), tempUnit);
                description = getFormattedWindSpeed(forecast.getWindSpeed(), forecast.getWindDirection());
                textIcon = forecast.getIcon(true, mWidgetWeather.isNowDay(diff));
                // The same mist rule as the icon widget; the overlay image stays without a
                // drawable when it does not apply.
                if(forecast.isMist() && !forecast.getIcon(true).equals("mist")){
                    ImageView imvMistImage = (ImageView)mainView.findViewById(R.id.imvMistImage);
                    imvMistImage.setImageBitmap(imageCache.getWeatherIcon("mist", mImageSize));
                }
            }

        }

        //Цвета
        factTemperature.setText(temperature);
        // Temperature and wind use the full text colour; the location below uses the
        // half-transparent one.
        factTemperature.setTextColor(mTextColor);
        factWindDescription.setText(description);
        factWindDescription.setTextColor(mTextColor);

        switch (mWidgetState){
            case WIDGET_STATE_END_UPDATE:
                locationName.setText(R.string.widget_updated);
                break;
            case WIDGET_STATE_START_UPDATE:
                locationName.setText(R.string.update_widget);
                break;
            case WIDGET_STATE_DEFAULT:
            default:
                locationName.setText(location);
                break;
        }
        // The status texts replace the location name here too.
        locationName.setTextColor(lightTextColor);

        //Иконка погоды
        Bitmap bmpIcon = imageCache.getSquareWeatherIcon(textIcon, mImageSize);
        factImage.setImageBitmap(bmpIcon);

        //Иконка обновления виджета
        ImageView mImvUpdateIcon = (ImageView) mainView.findViewById(R.id.imvUpdateWidget);
        ProgressBar mPbProgressLoad = (ProgressBar) mainView.findViewById(R.id.pbProgressLoad);

        // Refresh icon and progress bar swap on START_UPDATE, as in the other layouts.
        boolean mIsChecking = mWidgetState == WIDGET_STATE_START_UPDATE;
        mImvUpdateIcon.setVisibility(mIsChecking ? View.INVISIBLE : View.VISIBLE);
        mPbProgressLoad.setVisibility(mIsChecking ? View.VISIBLE : View.INVISIBLE);

        //Пробуем заполнить данными
        String[] tempMin = new String[3];
        // Three slots with "nodata" icons and the text colour as defaults; slots left unfilled
        // show those icons with null texts.
        String[] tempMax = new String[3];
        String[] date = new String[3];
        int[] color = new int[3];
        color[0] = color[1] = color[2] = mTextColor;
        String[] icons = new String[3];
        icons[0] = icons[1] = icons[2] = "nodata";

        // 12-hour mode uses "h:mm" and strips ":00" later; 24-hour mode takes its pattern from a
        // string resource.
        String spec = "h:mm";
        if(PreferencesManager.getInstance().is24HourFormat()) {
            spec = mContext.getString(R.string.format_24_hour);
        }
        // The locale used for the pattern is the default one, but its symbols are replaced right
        // after.
        SimpleDateFormat timeFormat = new SimpleDateFormat(spec, java.util.Locale.getDefault());
        // Formatting in GMT means the shown hour is the UTC hour of each Date value, with no
        // device time-zone shift.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        DateFormatSymbols symb = DateFormatSymbols.getInstance(new Locale("us"));
        timeFormat.setDateFormatSymbols(symb);

        // In 24-hour mode the AM/PM pattern is empty, so every marker is an empty string.
        spec = "a";
        if(PreferencesManager.getInstance().is24HourFormat()) {
            spec = "";
        }
        SimpleDateFormat ampmFormat = new SimpleDateFormat(spec, java.util.Locale.getDefault());
        ampmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        symb = DateFormatSymbols.getInstance(new Locale("us"));
        ampmFormat.setDateFormatSymbols(symb);

        // The AM/PM array stays null in daily mode, where the daily layout may lack the AM/PM
        // views.
        String[] ampmTime = new String[3];
        if(mWidgetWeather != null){
            Calendar compareTime;
            if(mFakeDate == null){
                compareTime = mWidgetWeather.getCurrentTime(diff);
            }
            else{
                compareTime = Calendar.getInstance();
                compareTime.setTimeInMillis(mFakeDate.getTimeInMillis());
            }

            // Both branches read at most three entries into slots 0 to 2.
            if(isDaily){
                int count = 0;
                if(mWidgetWeather.getDailyForecast() != null){
                    // Truncation to midnight plus the strict > test excludes an entry dated
                    // exactly at today's midnight, unlike the >= in the histogram.
                    compareTime.set(Calendar.HOUR_OF_DAY, 0);
                    compareTime.set(Calendar.MINUTE, 0);
                    compareTime.set(Calendar.SECOND, 0);
                    compareTime.set(Calendar.MILLISECOND, 0);
                    for (GMDailyForecast dailyForecast : mWidgetWeather.getDailyForecast()) {
                        // Null entries and entries without a date are skipped rather than ending
                        // the search.
                        if(dailyForecast != null && dailyForecast.getDate() != null &&
                                dailyForecast.getDate().getTime() > compareTime.getTime().getTime()){
                            icons[count] = dailyForecast.getIcon();
                            Calendar dateTime = Calendar.getInstance();
                            dateTime.setTimeInMillis(dailyForecast.getDate().getTime());

                            // DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the
                            // short day names from 0.
                            int dayOfWeek = dateTime.get(Calendar.DAY_OF_WEEK);
                            String day = mContext.getResources().getStringArray(R.array.day_of_week_short)[dayOfWeek - 1];

                            int dayOfMonth = dateTime.get(Calendar.DAY_OF_MONTH);
                            date[count] = day + ", " + dayOfMonth;

                            tempMin[count] = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(
                                                                                        dailyForecast.getTempMin(), tempUnit), tempUnit) + "…";
                            tempMax[count] = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(
                                                                                        dailyForecast.getTempMax(), tempUnit), tempUnit);
                            color[count] = mTextColor;
                            // Saturday and Sunday labels get the holiday colour instead of the
                            // text colour.
                            if(dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY){
                                color[count] = ContextCompat.getColor(mContext, R.color.details_holiday_text_color);
                            }

                            count++;
                            if(count == 3){
                                break;
                            }
                        }
                    }
                }
            }
            else{
                int count = 0;
                if(mWidgetWeather.getHourlyForecast() != null){
                    // A 90-minute look-back with a strict > keeps an entry that began up to 90
                    // minutes ago.
                    compareTime.add(Calendar.MINUTE, -90);
                    for (GMHourlyForecast hourlyForecast: mWidgetWeather.getHourlyForecast()) {
                        if(hourlyForecast != null && hourlyForecast.getValid() != null &&
                                hourlyForecast.getValid().getTime() > compareTime.getTime().getTime()){
                            tempMax[count] = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(hourlyForecast.getTemp(), tempUnit), tempUnit);
                            if(!PreferencesManager.getInstance().is24HourFormat()){
                                // In 12-hour mode whole hours lose ":00", so "3:00" becomes "3"
                                // while "3:30" stays.
                                date[count] = timeFormat.format(hourlyForecast.getValid()).replace(":00", "");
                            } else{
                                date[count] = timeFormat.format(hourlyForecast.getValid());
                            }
                            ampmTime[count] = ampmFormat.format(hourlyForecast.getValid());
                            icons[count] = hourlyForecast.getIcon();
                            color[count] = mTextColor;

                            count++;
                            if(count == 3){
                                break;
                            }
                        }
                    }
                }
            }
        }

        //Заполнение справа
        ImageView imvWeatherIcon;
        TextView tvTime;
        TextView tvTimeAmPm;
        TextView tempMIn = null;
        TextView tvTempMax = null;
        TextView temp = null;
        // Each pass binds the view ids of slot i; only the views of the current layout type are
        // looked up.
        for(int i = 0; i < 3; i++){
            if(i == 0){
                if(isDaily){
                    tempMIn = (TextView) mainView.findViewById(R.id.tvTemperatureMin1);
                    tvTempMax = (TextView) mainView.findViewById(R.id.tvTemperatureMax1);
                }
                else{
                    temp = (TextView) mainView.findViewById(R.id.tvTemperature1);
                }
                tvTime = (TextView) mainView.findViewById(R.id.tvTime1);
                tvTimeAmPm = (TextView) mainView.findViewById(R.id.tvTimeAmPm1);
                imvWeatherIcon = (ImageView) mainView.findViewById(R.id.imvWeatherIcon1);
            }
            else if(i == 1){
                if(isDaily){
                    tempMIn = (TextView) mainView.findViewById(R.id.tvTemperatureMin2);
                    tvTempMax = (TextView) mainView.findViewById(R.id.tvTemperatureMax2);
                }
                else{
                    temp = (TextView) mainView.findViewById(R.id.tvTemperature2);
                }
                tvTime = (TextView) mainView.findViewById(R.id.tvTime2);
                tvTimeAmPm = (TextView) mainView.findViewById(R.id.tvTimeAmPm2);
                imvWeatherIcon = (ImageView) mainView.findViewById(R.id.imvWeatherIcon2);
            }
            else{
                if(isDaily){
                    tempMIn = (TextView) mainView.findViewById(R.id.tvTemperatureMin3);
                    tvTempMax = (TextView) mainView.findViewById(R.id.tvTemperatureMax3);
                }
                else{
                    temp = (TextView) mainView.findViewById(R.id.tvTemperature3);
                }
                tvTime = (TextView) mainView.findViewById(R.id.tvTime3);
                tvTimeAmPm = (TextView) mainView.findViewById(R.id.tvTimeAmPm3);
                imvWeatherIcon = (ImageView) mainView.findViewById(R.id.imvWeatherIcon3);
            }

            if(isDaily){
                tempMIn.setText(tempMin[i]);
                tvTempMax.setText(tempMax[i]);
            }
            else{
                temp.setText(tempMax[i]);
            }

            tvTime.setText(date[i]);
            // The null check lets slots without an AM/PM view, such as in the daily layout, be
            // skipped.
            if(tvTimeAmPm != null){
                tvTimeAmPm.setText(ampmTime[i]);
                tvTimeAmPm.setTextColor(mTextColor);
            }
            imvWeatherIcon.setImageBitmap(imageCache.getSquareWeatherIcon(icons[i], mImageSize));

            if(isDaily){
                tempMIn.setTextColor(lightTextColor);
                tvTempMax.setTextColor(mTextColor);
            }
            else{
                temp.setTextColor(mTextColor);
            }
            tvTime.setTextColor(color[i]);
        }

        //Настраиваем цвет иконки настроек
        int imageResId = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        // Settings and refresh icons follow the background red channel like every other widget
        // type.
        ImageView imvSettingsIcon = (ImageView)mainView.findViewById(R.id.imvSettingsIcon);
        imvSettingsIcon.setImageResource(imageResId);

        //Настраиваем цвет иконки обновления
        imageResId = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        imvSettingsIcon = (ImageView)mainView.findViewById(R.id.imvUpdateWidget);
        imvSettingsIcon.setImageResource(imageResId);

        return mainView;
    }

    /**
     * Создание виджета-4x1
     */
    private RemoteViews createFactAndForecastWidget(boolean isDaily)
    {
        //Создаем обычную вью
        RemoteViews result = new RemoteViews(mContext.getPackageName(),
                            isDaily ? R.layout.widget_fact_and_forecast_4x1_daily : R.layout.widget_fact_and_forecast_4x1_hourly);

        //Фон
        setupBackgroundImageInRemoteView(result, R.id.imvBackground);
        // The separator colour is recomputed here because RemoteViews needs it set through a
        // reflected setBackgroundColor call.
        int transparentColor = CommonUtils.getColorWithTransparency(mTextColor, 0.25F);
        // setInt invokes setBackgroundColor on the remote view by name, the RemoteViews way to
        // change a background colour.
        result.setInt(R.id.flSeparator, "setBackgroundColor", transparentColor);

        //Дополнительные данные
        View mainView = createFactAndForecastWidgetView(isDaily);
        // Unlike the other RemoteViews builders, the result is created before the View tree and no
        // null check is made, since the View method always returns a view.
        result.setTextViewText(R.id.tvFactTemperature, ((TextView)mainView.findViewById(R.id.tvFactTemperature)).getText());
        result.setTextViewText(R.id.tvFactWindDescription, ((TextView)mainView.findViewById(R.id.tvFactWindDescription)).getText());
        result.setTextColor(R.id.tvFactTemperature, ((TextView)mainView.findViewById(R.id.tvFactTemperature)).getCurrentTextColor());
        result.setTextColor(R.id.tvFactWindDescription, ((TextView)mainView.findViewById(R.id.tvFactWindDescription)).getCurrentTextColor());

        //Иконка
        result.setImageViewBitmap(R.id.imvFactImage,
                ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvFactImage)).getDrawable()).getBitmap());

        //Иконка тумана
        Drawable mistDrawable = ((ImageView)mainView.findViewById(R.id.imvMistImage)).getDrawable();
        // A missing mist drawable hides the overlay rather than leaving an empty frame.
        if(mistDrawable != null){
            result.setImageViewBitmap(R.id.imvMistImage, ((BitmapDrawable)mistDrawable).getBitmap());
        }
        else{
            result.setViewVisibility(R.id.imvMistImage, View.INVISIBLE);
        }

        // Daily slots copy min and max views; hourly slots copy temperature and AM/PM views; both
        // layouts share the time and icon views.
        if(isDaily){
            //Температура и время прогноза день 1
            TextView tempMin = (TextView)mainView.findViewById(R.id.tvTemperatureMin1);
            result.setTextViewText(R.id.tvTemperatureMin1, tempMin.getText());
            result.setTextColor(R.id.tvTemperatureMin1, tempMin.getCurrentTextColor());
            TextView tempMax = (TextView)mainView.findViewById(R.id.tvTemperatureMax1);
            result.setTextViewText(R.id.tvTemperatureMax1, tempMax.getText());
            result.setTextColor(R.id.tvTemperatureMax1, tempMax.getCurrentTextColor());

            //Температура и время прогноза день 2
            TextView tempMin2 = (TextView)mainView.findViewById(R.id.tvTemperatureMin2);
            result.setTextViewText(R.id.tvTemperatureMin2, tempMin2.getText());
            result.setTextColor(R.id.tvTemperatureMin2, tempMin2.getCurrentTextColor());
            TextView tempMax2 = (TextView)mainView.findViewById(R.id.tvTemperatureMax2);
            result.setTextViewText(R.id.tvTemperatureMax2, tempMax2.getText());
            result.setTextColor(R.id.tvTemperatureMax2, tempMax2.getCurrentTextColor());

            //Температура и время прогноза день 3
            TextView tempMin3 = (TextView)mainView.findViewById(R.id.tvTemperatureMin3);
            result.setTextViewText(R.id.tvTemperatureMin3, tempMin3.getText());
            result.setTextColor(R.id.tvTemperatureMin3, tempMin3.getCurrentTextColor());
            TextView tempMax3 = (TextView)mainView.findViewById(R.id.tvTemperatureMax3);
            result.setTextViewText(R.id.tvTemperatureMax3, tempMax3.getText());
            result.setTextColor(R.id.tvTemperatureMax3, tempMax3.getCurrentTextColor());
        }
        else{
            //Температура и время прогноза день 1
            TextView temp1 = (TextView)mainView.findViewById(R.id.tvTemperature1);
            result.setTextViewText(R.id.tvTemperature1, temp1.getText());
            result.setTextColor(R.id.tvTemperature1, temp1.getCurrentTextColor());
            TextView timeAmPm1 = (TextView)mainView.findViewById(R.id.tvTimeAmPm1);
            result.setTextViewText(R.id.tvTimeAmPm1, timeAmPm1.getText());
            result.setTextColor(R.id.tvTimeAmPm1, timeAmPm1.getCurrentTextColor());

            //Температура и время прогноза день 2
            TextView temp2 = (TextView)mainView.findViewById(R.id.tvTemperature2);
            result.setTextViewText(R.id.tvTemperature2, temp2.getText());
            result.setTextColor(R.id.tvTemperature2, temp2.getCurrentTextColor());
            TextView timeAmPm2 = (TextView)mainView.findViewById(R.id.tvTimeAmPm2);
            result.setTextViewText(R.id.tvTimeAmPm2, timeAmPm2.getText());
            result.setTextColor(R.id.tvTimeAmPm2, timeAmPm2.getCurrentTextColor());

            //Температура и время прогноза день 3
            TextView temp3 = (TextView)mainView.findViewById(R.id.tvTemperature3);
            result.setTextViewText(R.id.tvTemperature3, temp3.getText());
            result.setTextColor(R.id.tvTemperature3, temp3.getCurrentTextColor());
            TextView timeAmPm3 = (TextView)mainView.findViewById(R.id.tvTimeAmPm3);
            result.setTextViewText(R.id.tvTimeAmPm3, timeAmPm3.getText());
            result.setTextColor(R.id.tvTimeAmPm3, timeAmPm3.getCurrentTextColor());
        }

        //Время
        TextView time1 = (TextView)mainView.findViewById(R.id.tvTime1);
        // Time labels carry their per-slot colour, which includes the weekend colour for daily
        // widgets.
        result.setTextViewText(R.id.tvTime1, time1.getText());
        result.setTextColor(R.id.tvTime1, time1.getCurrentTextColor());
        TextView time2 = (TextView)mainView.findViewById(R.id.tvTime2);
        result.setTextViewText(R.id.tvTime2, time2.getText());
        result.setTextColor(R.id.tvTime2, time2.getCurrentTextColor());
        TextView time3 = (TextView)mainView.findViewById(R.id.tvTime3);
        result.setTextViewText(R.id.tvTime3, time3.getText());
        result.setTextColor(R.id.tvTime3, time3.getCurrentTextColor());

        //Иконки погоды
        result.setImageViewBitmap(R.id.imvWeatherIcon1,
                ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvWeatherIcon1)).getDrawable()).getBitmap());
        // Slot icons are copied as bitmaps from the View tree, where every slot got an icon even
        // when it holds "nodata".
        result.setImageViewBitmap(R.id.imvWeatherIcon2,
                ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvWeatherIcon2)).getDrawable()).getBitmap());
        result.setImageViewBitmap(R.id.imvWeatherIcon3,
                ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvWeatherIcon3)).getDrawable()).getBitmap());

        //Локация
        result.setTextViewText(R.id.tvLocationName, ((TextView)mainView.findViewById(R.id.tvLocationName)).getText());
        result.setTextColor(R.id.tvLocationName, ((TextView)mainView.findViewById(R.id.tvLocationName)).getCurrentTextColor());

        //Иконка обновления
        result.setViewVisibility(R.id.imvUpdateWidget, mainView.findViewById(R.id.imvUpdateWidget).getVisibility());
        // Visibility values from the View tree drive the refresh icon and progress bar swap.
        result.setViewVisibility(R.id.pbProgressLoad, mainView.findViewById(R.id.pbProgressLoad).getVisibility());

        //Иконка настроек
        Bitmap bitmap = ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap();
        result.setImageViewBitmap(R.id.imvSettingsIcon, bitmap);

        //Иконка обновления
        bitmap = ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap();
        result.setImageViewBitmap(R.id.imvUpdateWidget, bitmap);

        //Создание интентов для старта приложения и настроек
        result.setOnClickPendingIntent(R.id.llMainContent, getPIForStartApp());
        // The main content, settings frame and update view get the same three intents as the other
        // widget types.
        result.setOnClickPendingIntent(R.id.flShowSettings, getPIForStartSettings());
        result.setOnClickPendingIntent(R.id.vUpdateWidget, getPIForUpdateWidget());

        return result;
    }

    /**
     * Интент для старта приложения
     */
    private PendingIntent getPIForStartApp()
    {
        // The widget ID goes with the app launch as the "widgetID" extra, and
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing ActMain instance.
        Intent startApp = new Intent(mContext, ActMain.class);
        startApp.putExtra("widgetID", mWidgetID);
        startApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntent matching ignores extras but compares data, so putting the intent's own URI
        // in data gives each widget ID its own PendingIntent despite request code 0.
        startApp.setData(Uri.parse(startApp.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getActivity(mContext, 0, startApp, 0);
    }

    /**
     * Интент для старта настроек виджета
     */
    private PendingIntent getPIForStartSettings()
    {
        // Settings get the standard EXTRA_APPWIDGET_ID so the settings screen knows which widget
        // to edit.
        Intent startApp = new Intent(mContext, ActWidgetSettings.class);
        startApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
        // FLAG_ACTIVITY_CLEAR_TASK is set here, as the only flag, while the start-app intent uses
        // CLEAR_TOP.
        startApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startApp.setData(Uri.parse(startApp.toUri(Intent.URI_INTENT_SCHEME)));
        return PendingIntent.getActivity(mContext, 0, startApp, 0);
    }

    /**
     * Интент для обновления виджета вручную
     */
    private PendingIntent getPIForUpdateWidget()
    {
        // The update intent targets GMWidgetService with action "ACTION_UPDATE_WIDGET".
        Intent startApp = new Intent(mContext, GMWidgetService.class);
        startApp.setAction("ACTION_UPDATE_WIDGET");
        startApp.putExtra("widgetID", mWidgetID);
        // The extras request an update without forcing new data and mark the widget as starting an
        // update.
        startApp.putExtra("force_update_data", false);
        startApp.putExtra("widget_state", WIDGET_STATE_START_UPDATE);
        startApp.setData(Uri.parse(startApp.toUri(Intent.URI_INTENT_SCHEME)));
        // From Android O on, the service intent is wrapped by StartJobIntentServiceReceiver and
        // sent as a broadcast with FLAG_UPDATE_CURRENT.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getBroadcast(mContext, 0,
                    StartJobIntentServiceReceiver.getIntent(mContext, startApp, 1010),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Before O the service is started directly by a PendingIntent with no flags.
        return PendingIntent.getService(mContext, 0, startApp, 0);
    }

    /**
     * Получение фона
     */
    private GradientDrawable getBackgroundDrawable()
    {
        // Both gradient colours are the background colour, so the result is a solid fill with
        // rounded corners.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                                                                                    new int[] {mBackgroundColor, mBackgroundColor});
        // The corner radius comes from a dimension resource in pixels.
        int corner = mContext.getResources().getDimensionPixelSize(R.dimen.widget_background_corner);
        gradientDrawable.setCornerRadius(corner);

        return gradientDrawable;
    }

    /**
     * Создание Bitmap для фона
     */
    private Bitmap getBackgroundBitmap()
    {
        // The drawable is bounded to the full widget size before drawing so it covers the whole
        // bitmap.
        GradientDrawable gradientDrawable = getBackgroundDrawable();
        gradientDrawable.setBounds(0, 0, mWidgetWidth, mWidgetHeight);

        // ARGB_4444 stores 16 bits per pixel, half of the ARGB_8888 size for the same dimensions.
        Bitmap bmpBackground = Bitmap.createBitmap(mWidgetWidth, mWidgetHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bmpBackground);
        gradientDrawable.draw(canvas);

        return bmpBackground;
    }

    /**
     * Настройка фона view на основе цвета фона
     */
    private void setupBackgroundImage(ImageView backgroundImage)
    {
        // Layouts without a background image are accepted and left unchanged.
        if(backgroundImage == null){
            return;
        }

        //Настройка фона
        int resId = R.drawable.widget_background_dark;
        // Only a red channel of exactly 255 selects the light drawable; any other value gives the
        // dark one.
        int red = Color.red(mBackgroundColor);
        if(red == 255) {
            resId = R.drawable.widget_background_light;
        }

        //Настройка альфы
        int a = Color.alpha(mBackgroundColor) * 1;
        // The alpha channel 0 to 255 becomes a float opacity, e.g. 204 gives 0.8.
        float alpha = 255f;
        // ImageView.setAlpha(float) takes this 0 to 1 value, while the RemoteViews version below
        // passes the raw integer.
        alpha = a / alpha;

        backgroundImage.setImageResource(resId);
        backgroundImage.setAlpha(alpha);
    }

    /**
     * Установка Drawable на основе цвета фона для RemoteView
     */
    private void setupBackgroundImageInRemoteView(RemoteViews remoteView, int id)
    {
        //Настройка фона
        int resId = R.drawable.widget_background_dark;
        // Same light or dark choice as setupBackgroundImage, so preview and widget look alike.
        int red = Color.red(mBackgroundColor);
        if(red == 255) {
            resId = R.drawable.widget_background_light;
        }
        remoteView.setImageViewResource(id, resId);
        // setInt calls the integer setAlpha on the image, so the raw 0 to 255 channel is passed
        // unchanged.
        remoteView.setInt(id, "setAlpha", Color.alpha(mBackgroundColor));
    }

    /**
     * Отображение направления ветра в месте с множителем
     */
    private String getFormattedWindSpeed(int wind, int windDirection)
    {
        // Zero wind returns the first entry of the wind direction array, which therefore also
        // serves as the calm text.
        if(wind == 0){
            return mContext.getResources().getStringArray(R.array.wind_direction)[0];
        }

        // Direction 0 switches to the calm format string, which may leave out the direction.
        String format = mContext.getResources().getString(R.string.format_widget_wind_descr);
        if(windDirection == 0){
            format = mContext.getResources().getString(R.string.format_widget_wind_descr_calm);
        }

        // Placeholders are replaced in order; the number is converted to the preferred unit first.
        format = format.replace("@speed@", String.valueOf(UnitUtils.getWindSpeed(wind, PreferencesManager.getInstance().getWindSpeedUnit())));
        String wset = UnitStringUtils.getWindSpeedUnitNameDeclinByValue(mContext,
                                                                        wind,
                                                                        PreferencesManager.getInstance().getWindSpeedUnit());
        format = format.replace("@speedunit@", wset);
        // The direction indexes the same array as the zero-wind text, so it must stay within the
        // array length.
        String direction = mContext.getResources().getStringArray(R.array.wind_direction)[windDirection];
        format = format.replace("@direction@", direction);

        return format;
    }

    /**
     * Отображение направления ветра, скорости и ед.изм. в виде строки
     */
    private String getFormattedWindSpeedFull(int wind, int windDirection)
    {
        // Same steps as getFormattedWindSpeed, but with the detail-fragment formats; only the
        // histogram current-weather block uses this variant.
        if(wind == 0){
            return mContext.getResources().getStringArray(R.array.wind_direction)[0];
        }

        // The calm variant is chosen below when the direction is 0.
        String format = mContext.getString(R.string.format_wind_descr_detail_fragment);
        if(windDirection == 0){
            format = mContext.getString(R.string.format_wind_descr_detail_fragment_calm);
        }

        format = format.replace("@speed@", String.valueOf(UnitUtils.getWindSpeed(wind, PreferencesManager.getInstance().getWindSpeedUnit())));
        String wset = UnitStringUtils.getWindSpeedUnitNameDeclinByValue(mContext,
                wind,
                PreferencesManager.getInstance().getWindSpeedUnit());
        format = format.replace("@speedunit@", wset);
        String direction = mContext.getResources().getStringArray(R.array.wind_direction)[windDirection];
        format = format.replace("@direction@", direction);

        return format;
    }

    /**
     * Отображение направления ветра в месте с множителем
     */
    private String getDailyFormattedWindSpeed(int wind, int windDirection)
    {
        // The short daily format has no calm variant, so direction 0 is resolved through the array
        // like any other direction.
        if(wind == 0){
            return mContext.getResources().getStringArray(R.array.wind_direction)[0];
        }

        // The same three placeholders are replaced as in the other wind formatters.
        String format = mContext.getResources().getString(R.string.format_widget_short_wind_descr);
        format = format.replace("@speed@", String.valueOf(UnitUtils.getWindSpeed(wind, PreferencesManager.getInstance().getWindSpeedUnit())));
        String wset = UnitStringUtils.getWindSpeedUnitNameDeclinByValue(mContext,
                wind,
                PreferencesManager.getInstance().getWindSpeedUnit());
        format = format.replace("@speedunit@", wset);
        String direction = mContext.getResources().getStringArray(R.array.wind_direction)[windDirection];
        format = format.replace("@direction@", direction);

        return format;
    }

    /**
     * Builds the 2x1 widget as a View: one forecast, hourly current conditions or today's daily
     * entry, with location, wind, temperature and icon; createWidget2x1 copies it into
     * RemoteViews.
     */
    private View createWidget2x1View(boolean isDaily)
    {
        // Daily and hourly 2x1 layouts differ: the daily one has min, max and date views, the
        // hourly one a single temperature and a mist overlay.
        ViewGroup mainView = (ViewGroup)View.inflate(mContext,
                isDaily ? R.layout.widget_fact_2x1_daily : R.layout.widget_fact_2x1_hourly, null);

        TextView tvLocation = (TextView)mainView.findViewById(R.id.tvLocationName);
        TextView tvWindDescr = (TextView)mainView.findViewById(R.id.tvWindDescription);
        ImageView imvWeatherIcon = (ImageView)mainView.findViewById(R.id.imvWeatherIcon);
        ImageView imvBackground = (ImageView) mainView.findViewById(R.id.imvBackground);
        // The background is set before data are filled because it depends only on the background
        // colour.
        setupBackgroundImage(imvBackground);

        //Цвета
        int lightTextColor = CommonUtils.getColorWithTransparency(mTextColor, 0.5F);
        tvLocation.setTextColor(lightTextColor);
        tvWindDescr.setTextColor(mTextColor);

        //Заполняем данными
        String imageTag = "nodata";

        //Размер изображения
        checkImageSize();

        //Смещение времени NTP
        long diff = PreferencesManager.getInstance().getNTPOffset();

        //Расчитываем данные
        String locationName = "";
        // Empty defaults remain when weather or the matching forecast is missing.
        String temp = "";
        String minTemp = "";
        String maxTemp = "";
        String wind = "";
        String date = "";

        // A manual location name wins over the name in the weather data.
        if(mWidgetWeather != null){
            locationName = mManualLocationName;
            if(locationName.isEmpty()){
                locationName = mWidgetWeather.getLocationName();
            }

            int tempUnit = PreferencesManager.getInstance().getTemperatureUnit();
            // Today's daily entry is found by DAY_OF_YEAR alone, first match first, as in the icon
            // widget.
            if(isDaily){
                Calendar nowTime;
                Calendar compareTime = Calendar.getInstance();
                if(mFakeDate == null){
                    nowTime = mWidgetWeather.getCurrentTime(diff);
                }
                else{
                    nowTime = Calendar.getInstance();
                    nowTime.setTimeInMillis(mFakeDate.getTimeInMillis());
                }

                GMDailyForecast forecast = null;
                // A null daily list leaves forecast null, so the widget shows only defaults.
                if(mWidgetWeather.getDailyForecast() != null){
                    for (GMDailyForecast dailyForecast : mWidgetWeather.getDailyForecast()) {
                        compareTime.setTime(dailyForecast.getDate());
                        if(compareTime.get(Calendar.DAY_OF_YEAR) == nowTime.get(Calendar.DAY_OF_YEAR)){
                            forecast = dailyForecast;
                            break;
                        }
                    }
                }

                // Minimum with a trailing ellipsis and maximum form the day's range across two
                // views.
                if(forecast != null){
                    minTemp = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTempMin(), tempUnit), tempUnit) + "…";
                    maxTemp = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTempMax(), tempUnit), tempUnit);
                    imageTag = forecast.getIcon();
                    wind = getDailyFormattedWindSpeed(forecast.getWindSpeed(), forecast.getWindDirection());
                    // A fresh Calendar turns the forecast date into weekday, day of month and
                    // month.
                    Calendar dateCalendar = Calendar.getInstance();
                    dateCalendar.setTimeInMillis(forecast.getDate().getTime());
                    int dayOfWeek = dateCalendar.get(Calendar.DAY_OF_WEEK);
                    String day = mContext.getResources().getStringArray(R.array.day_of_week_short)[dayOfWeek - 1];
                    int dayOfMonth = dateCalendar.get(Calendar.DAY_OF_MONTH);
                    // Calendar.MONTH starts at 0 and indexes the short month names directly; the
                    // result reads as weekday, day and lowercase month.
                    String month = mContext.getResources().getStringArray(R.array.months_short)[dateCalendar.get(Calendar.MONTH)];
                    date = day + ", " + dayOfMonth + " " + month.toLowerCase();
                }
            }
            else{
                // Hourly mode uses the current forecast with the day or night icon and the longer
                // wind format.
                GMHourlyForecast forecast = mWidgetWeather.getCurrentWeather(diff);
                if(forecast != null){
                    temp = UnitUtils.getFormattedTemperatureValue(UnitUtils.getTemperature(forecast.getTemp(), tempUnit), tempUnit);
                    wind = getFormattedWindSpeed(forecast.getWindSpeed(), forecast.getWindDirection());
                    imageTag = forecast.getIcon(true, mWidgetWeather.isNowDay(diff));
                    if(forecast.isMist() && !forecast.getIcon(true).equals("mist")){
                        ImageView imvMistIcon = (ImageView)mainView.findViewById(R.id.imvMistIcon);
                        imvMistIcon.setImageBitmap(GMImageCache.getInstance(mContext).getWeatherIcon("mist", mImageSize));
                    }
                }
            }
        }

        // Only the views of the inflated layout are looked up, because each layout has its own
        // set.
        if(isDaily){
            TextView tvTime = (TextView)mainView.findViewById(R.id.tvTime);
            tvTime.setTextColor(mTextColor);
            tvTime.setText(date);
            TextView tvMinTemp = (TextView)mainView.findViewById(R.id.tvTempMin);
            TextView tvMaxTemp = (TextView)mainView.findViewById(R.id.tvTempMax);
            tvMinTemp.setTextColor(lightTextColor);
            tvMaxTemp.setTextColor(mTextColor);
            tvMinTemp.setText(minTemp);
            tvMaxTemp.setText(maxTemp);
        }
        else{
            TextView tvTemp = (TextView)mainView.findViewById(R.id.tvTemperature);
            tvTemp.setTextColor(mTextColor);
            tvTemp.setText(temp);
        }

        //Заполнение вьюх
        switch (mWidgetState){
            // Status texts replace the location name during and after a manual update.
            case WIDGET_STATE_END_UPDATE:
                tvLocation.setText(R.string.widget_updated);
                break;
            case WIDGET_STATE_START_UPDATE:
                tvLocation.setText(R.string.update_widget);
                break;
            case WIDGET_STATE_DEFAULT:
            default:
                tvLocation.setText(locationName);
                break;
        }
        tvWindDescr.setText(wind);
        // The icon is requested square at the resolved image size, half of the widget width by
        // default.
        Bitmap bmp = GMImageCache.getInstance(mContext).getSquareWeatherIcon(imageTag, mImageSize);
        imvWeatherIcon.setImageBitmap(bmp);

        //Иконка обновления виджета
        ImageView mImvUpdateIcon = (ImageView) mainView.findViewById(R.id.imvUpdateWidget);
        ProgressBar mPbProgressLoad = (ProgressBar) mainView.findViewById(R.id.pbProgressLoad);

        // Refresh icon and progress bar swap on START_UPDATE.
        boolean isChecking = mWidgetState == WIDGET_STATE_START_UPDATE;
        mImvUpdateIcon.setVisibility(isChecking ? View.INVISIBLE : View.VISIBLE);
        mPbProgressLoad.setVisibility(isChecking ? View.VISIBLE : View.INVISIBLE);

        //Настраиваем цвет иконки настроек
        int imageResId = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_settings_black : R.drawable.ic_settings_white;
        ImageView imvSettingsIcon = (ImageView)mainView.findViewById(R.id.imvSettingsIcon);
        imvSettingsIcon.setImageResource(imageResId);

        //Настраиваем цвет иконки обновления
        imageResId = Color.red(mBackgroundColor) == 255 ? R.drawable.ic_refresh_black : R.drawable.ic_refresh_white;
        imvSettingsIcon = (ImageView)mainView.findViewById(R.id.imvUpdateWidget);
        imvSettingsIcon.setImageResource(imageResId);

        return mainView;
    }

    /**
     * Builds the 2x1 View first and copies its texts, colours, bitmaps and visibilities into a
     * RemoteViews of the same layout, then attaches the three click intents.
     */
    private RemoteViews createWidget2x1(boolean isDaily)
    {
        //Создаем обычную вью
        View mainView = createWidget2x1View(isDaily);
        // The null check has no effect for this method, which always returns an inflated view.
        if(mainView == null){
            return null;
        }

        // These views exist in both 2x1 layouts; the rest depend on isDaily.
        TextView tvLocation = (TextView)mainView.findViewById(R.id.tvLocationName);
        TextView tvWindDescr = (TextView)mainView.findViewById(R.id.tvWindDescription);
        ImageView imvWeatherIcon = (ImageView)mainView.findViewById(R.id.imvWeatherIcon);

        RemoteViews result = new RemoteViews(mContext.getPackageName(),
                                isDaily ? R.layout.widget_fact_2x1_daily : R.layout.widget_fact_2x1_hourly);

        //Заполняем данными
        if(isDaily){
            // Daily widgets copy min and max, hourly ones the single temperature.
            TextView tvMaxTemp = (TextView)mainView.findViewById(R.id.tvTempMax);
            TextView tvMinTemp = (TextView)mainView.findViewById(R.id.tvTempMin);
            result.setTextViewText(R.id.tvTempMin, tvMinTemp.getText());
            result.setTextColor(R.id.tvTempMin, tvMinTemp.getCurrentTextColor());
            result.setTextViewText(R.id.tvTempMax, tvMaxTemp.getText());
            result.setTextColor(R.id.tvTempMax, tvMaxTemp.getCurrentTextColor());
        }
        else{
            TextView tvTemp = (TextView)mainView.findViewById(R.id.tvTemperature);
            result.setTextViewText(R.id.tvTemperature, tvTemp.getText());
            result.setTextColor(R.id.tvTemperature, tvTemp.getCurrentTextColor());
        }
        // Location and wind texts are copied with the colours set in createWidget2x1View.
        result.setTextViewText(R.id.tvLocationName, tvLocation.getText());
        result.setTextViewText(R.id.tvWindDescription, tvWindDescr.getText());
        result.setTextColor(R.id.tvLocationName, tvLocation.getCurrentTextColor());
        result.setTextColor(R.id.tvWindDescription, tvWindDescr.getCurrentTextColor());

        //Иконка
        result.setImageViewBitmap(R.id.imvWeatherIcon,
                                    ((BitmapDrawable)imvWeatherIcon.getDrawable()).getBitmap());

        //Иконка тумана
        if(!isDaily){
            // The hourly layout copies or hides the mist overlay; the daily branch copies the date
            // text instead.
            ImageView imvMistIcon = (ImageView)mainView.findViewById(R.id.imvMistIcon);
            Drawable drawable = imvMistIcon.getDrawable();
            if(drawable != null){
                result.setImageViewBitmap(R.id.imvMistIcon,
                        ((BitmapDrawable)drawable).getBitmap());
            }
            else{
                result.setViewVisibility(R.id.imvMistIcon, View.INVISIBLE);
            }
        }
        else{
            // The daily date text built in createWidget2x1View moves into the tvTime view.
            TextView tvDatetime = (TextView)mainView.findViewById(R.id.tvTime);
            result.setTextViewText(R.id.tvTime, tvDatetime.getText());
            result.setTextColor(R.id.tvTime, tvDatetime.getCurrentTextColor());
        }

        //Иконка обновления
        result.setViewVisibility(R.id.imvUpdateWidget, mainView.findViewById(R.id.imvUpdateWidget).getVisibility());
        // Visibility values carry over the refresh icon and progress bar swap.
        result.setViewVisibility(R.id.pbProgressLoad, mainView.findViewById(R.id.pbProgressLoad).getVisibility());

        //Фон
        setupBackgroundImageInRemoteView(result, R.id.imvBackground);

        //Иконка настроек
        Bitmap bitmap = ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvSettingsIcon)).getDrawable()).getBitmap();
        // Icon bitmaps come from the View tree, relying on the settings and refresh resources
        // decoding to BitmapDrawable.
        result.setImageViewBitmap(R.id.imvSettingsIcon, bitmap);

        //Иконка обновления
        bitmap = ((BitmapDrawable)((ImageView)mainView.findViewById(R.id.imvUpdateWidget)).getDrawable()).getBitmap();
        result.setImageViewBitmap(R.id.imvUpdateWidget, bitmap);


        //Создание интентов для старта приложения и настроек
        result.setOnClickPendingIntent(R.id.rlMainContent, getPIForStartApp());
        // The settings frame opens widget settings and the update view starts a refresh, both for
        // this widget ID.
        result.setOnClickPendingIntent(R.id.flShowSettings, getPIForStartSettings());
        result.setOnClickPendingIntent(R.id.vUpdateWidget, getPIForUpdateWidget());

        return result;
    }
}
