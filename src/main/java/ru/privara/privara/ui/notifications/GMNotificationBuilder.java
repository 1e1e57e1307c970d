/*
 * Builds the ongoing weather notification from a GMWeatherData snapshot using RemoteViews layouts.
 * Fluent setters store the forecast, colours, compact style and extension flag in fields, and
 * build() reads them all at once. build() registers the channel on Android O and later, fills the
 * compact view, and picks a small icon named after the current temperature. It attaches a
 * PendingIntent that opens ActMain and, when enabled, an expanded view with current conditions and
 * three forecast slots. Temperature, wind and clock preferences are read from the
 * PreferencesManager singleton each time a view is filled.
 */
package ru.privara.privara.ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IntDef;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.UnitStringUtils;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.ui.ActMain;
import ru.privara.gmgraphics.GMColorUtils;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmnetworking.GMDailyForecast;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

/**
 * Setters only assign a field and return this so calls can be chained; no value is checked until
 * build() reads the fields.
 */
public final class GMNotificationBuilder {
    /**
     * The only compact style; createContentRemoteView falls back to the empty_view layout for any
     * other value.
     */
    public static final int NOTIFICATION_SMALL_DEFAULT = 0;
    /**
     * Key of the launch-intent extra that carries the status-bar location ID from preferences, so
     * ActMain can read it under this name.
     */
    public static final String PARAM_NOTIFICATION_LOCATION_ID = "notification_location_id";

    public static final String LOG_FILE = "notification.txt";

    /**
     * IntDef with SOURCE retention is checked by lint only, so an out-of-range int still compiles
     * and reaches setSmallStyle at runtime.
     */
    @IntDef({NOTIFICATION_SMALL_DEFAULT})
    @Retention(RetentionPolicy.SOURCE)
    @interface SmallStyleNotification {
    }

    private static final int NOTIFICATION_EXTENDED_FACT_AND_FORECAST_HOURLY = 0;
    private static final int NOTIFICATION_EXTENDED_FACT_AND_FORECAST_DAILY = 1;

    @IntDef({NOTIFICATION_EXTENDED_FACT_AND_FORECAST_HOURLY, NOTIFICATION_EXTENDED_FACT_AND_FORECAST_DAILY})
    @Retention(RetentionPolicy.SOURCE)
    @interface ExtendedStyleNotification {
    }

    private final String LOG_TAG = "NotificationBuilder";

    /**
     * Height in dp; multiplied by screen density to get the compact icon size in pixels.
     */
    private final int DEFAULT_NOTIFICATION_HEIGHT = 64;

    private final float mDensity;
    /**
     * Captured once here and used by build() to choose the small icon, while the view builders
     * re-read the preference. A change between construction and build() can therefore make the
     * icon and the views disagree.
     */
    private final long mNTPOffset;
    /**
     * May be null; each view builder then shows the "nodata" icon and empty strings.
     */
    private GMWeatherData mForecast;

    private final Context mContext;

    private boolean isShowExtended = false;
    private int mSmallStyle = NOTIFICATION_SMALL_DEFAULT;
    /**
     * Final and fixed to the hourly variant, so build() requests the hourly extension layout.
     */
    private final int mExtendedStyle = NOTIFICATION_EXTENDED_FACT_AND_FORECAST_HOURLY;
    private int mBackgroundColor = Color.BLACK;
    private int mTextColor = Color.WHITE;
    private int mExtensionBackgroundColor = Color.BLACK;
    private int mExtensionTextColor = Color.WHITE;

    public GMNotificationBuilder(Context context) {
        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        mNTPOffset = PreferencesManager.getInstance().getNTPOffset();
    }

    public GMNotificationBuilder setForecast(GMWeatherData forecast) {
        mForecast = forecast;
        return this;
    }

    public GMNotificationBuilder setSmallStyle(@SmallStyleNotification int smallStyle) {
        mSmallStyle = smallStyle;
        return this;
    }

    public GMNotificationBuilder isShowExtension(boolean isShowExtension) {
        isShowExtended = isShowExtension;
        return this;
    }

    public GMNotificationBuilder setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public GMNotificationBuilder setTextColor(int textColor) {
        mTextColor = textColor;
        return this;
    }

    public GMNotificationBuilder setExtensionTextColor(int extensionTextColor) {
        mExtensionTextColor = extensionTextColor;
        return this;
    }

    public GMNotificationBuilder setExtensionBackgroundColor(int extensionBackgroundColor) {
        mExtensionBackgroundColor = extensionBackgroundColor;
        return this;
    }

    /**
     * Unknown style values still yield a RemoteViews (empty_view), so build() always has compact
     * content to attach.
     */
    private RemoteViews createContentRemoteView() {
        RemoteViews rv;
        if (mSmallStyle == NOTIFICATION_SMALL_DEFAULT) {
            rv = createSmallDefaultNotificationView();
        } else {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.empty_view);
        }
        return rv;
    }

    private RemoteViews createSmallDefaultNotificationView() {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.notif_small_default);

        // For example, density 2.0 gives 64 * 2.0 = 128 px; the cast truncates fractional results.
        int iconSize = (int) (DEFAULT_NOTIFICATION_HEIGHT * mDensity);
        // Starts as the plain text colour and is replaced by a temperature-based colour only when
        // current weather exists.
        int tempColor = mTextColor;

        String weatherIcon = "nodata";
        String temp = "";
        String weatherInfo = "";
        String location = "";
        if (mForecast != null) {
            long offset = PreferencesManager.getInstance().getNTPOffset();
            // Returns null when no entry matches the current time; everything below depends on it.
            GMHourlyForecast currentForecast = mForecast.getCurrentWeather(offset);
            if (currentForecast != null) {
                // The day/night flag comes from isNowDay with the same offset, so the icon and the
                // selected hour agree.
                weatherIcon = currentForecast.getIcon(true, mForecast.isNowDay(offset));
                location = mForecast.getLocationName();
                int intTemperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
                temp = UnitUtils.getFormattedTemperatureValue(
                        UnitUtils.getTemperature(currentForecast.getTemp(), intTemperatureUnit),
                        intTemperatureUnit);

                // Uses the raw getTemp value, not the unit-converted one, so the colour does not
                // change when the user switches units.
                tempColor = GMColorUtils.getColorByCelsiusTemperature(currentForecast.getTemp());

                // Joins the description and the wind text with a comma; an empty description
                // yields the wind text alone.
                weatherInfo = currentForecast.getWeatherDescription().isEmpty() ? getFormattedWindDescr(currentForecast.getWindSpeed(), currentForecast.getWindDirection()) : currentForecast.getWeatherDescription() + ", " + getFormattedWindDescr(currentForecast.getWindSpeed(), currentForecast.getWindDirection());

                // Mist overlay icon
                if (currentForecast.isMist() && !currentForecast.getIcon(true).equals("mist")) {
                    // The overlay is drawn only when mist is flagged and the base icon is not
                    // already "mist", to avoid drawing the same icon twice.
                    rv.setImageViewBitmap(R.id.imvNotifMist, GMImageCache.getInstance(mContext).getWeatherIcon("mist",
                            iconSize));
                } else {
                    // Hidden with INVISIBLE rather than GONE, so the mist view still takes its
                    // layout space. When forecast or current weather is missing, neither branch
                    // runs and the layout's own visibility stays.
                    rv.setViewVisibility(R.id.imvNotifMist, View.INVISIBLE);
                }
            }
        }

        // Drawn in every case; with no data this is the "nodata" icon at the same size.
        rv.setImageViewBitmap(R.id.imvNotifWeatherIcon, GMImageCache.getInstance(mContext).getWeatherIcon(weatherIcon,
                iconSize));

        rv.setTextViewText(R.id.tvNotifLocationName, location);
        rv.setTextViewText(R.id.tvNotifWeatherDescr, weatherInfo);
        rv.setTextViewText(R.id.tvNotifTemp, temp);

        // setInt calls the named setter by reflection on the remote view; the layout must contain
        // rlMainContent.
        rv.setInt(R.id.rlMainContent, "setBackgroundColor", mBackgroundColor);

        rv.setTextColor(R.id.tvNotifLocationName, mTextColor);
        rv.setTextColor(R.id.tvNotifWeatherDescr, mTextColor);
        rv.setTextColor(R.id.tvNotifTemp, tempColor);

        return rv;
    }

    public Notification build() {
        NotificationManager mNotificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calling createNotificationChannel again with an existing ID does not reset settings the
        // user changed, so it is run on every build.
        String CHANNEL_ID = "privara_notification_widget_channel";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Notification widget",
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            channel.setDescription("Weather info in status bar and notification area");
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID);

        RemoteViews remoteViews = createContentRemoteView();
        int tempIconId = 0;
        if (mForecast != null) {
            GMHourlyForecast currentForecast = mForecast.getCurrentWeather(mNTPOffset);
            if (currentForecast != null) {
                int intTemperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
                // The temperature is converted to the user's unit first, so the icon number
                // matches the displayed value.
                tempIconId = getTempIconResourceId(UnitUtils.getTemperature(currentForecast.getTemp(), intTemperatureUnit));
            }
        }

        int small_icon_resource_id = tempIconId == 0 ? R.mipmap.ic_privara : tempIconId;

        // Ongoing and not auto-cancelled, so the user cannot dismiss it by swiping or tapping.
        builder.setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(small_icon_resource_id)
                .setContent(remoteViews)
                .setContentIntent(getPIForStartApp())
                .setContentTitle("Notification widget");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Priority governs pre-O devices, where channels do not exist; on O and later the
            // channel importance applies.
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        Notification notification = builder.build();

        // Setting contentView and bigContentView directly on the Notification attaches the layouts
        // without a NotificationCompat style.
        notification.contentView = remoteViews;

        // The expanded view is attached only when enabled through isShowExtension; otherwise
        // bigContentView is left as build() produced it.
        if (isShowExtended && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews extensionView = getExtensionView(mExtendedStyle);
            notification.bigContentView = extensionView;
        }

        return notification;
    }

    private int getTempIconResourceId(int temp) {
        String defType = "drawable";
        // The minus sign becomes an underscore, since resource names cannot contain "-". For
        // example, 23 gives "ic_temp23" and -7 gives "ic_temp_7".
        String iconName = "ic_temp" + String.valueOf(temp).replace("-", "_");
        return mContext.getResources().getIdentifier(iconName, defType,
                mContext.getPackageName());
    }

    /**
     * Returns null for values outside the annotated set, which would leave the expanded view
     * empty.
     */
    private RemoteViews getExtensionView(@ExtendedStyleNotification int extendedStyle) {
        switch (extendedStyle) {
            case NOTIFICATION_EXTENDED_FACT_AND_FORECAST_HOURLY:
                return createFactAndForecastNotification(false);
            case NOTIFICATION_EXTENDED_FACT_AND_FORECAST_DAILY:
                return createFactAndForecastNotification(true);
            default:
                return null;
        }
    }

    /**
     * Fills the current-conditions area first, then three forecast slots from hourly or daily data
     * into parallel arrays, then copies the arrays into fixed view IDs.
     */
    private RemoteViews createFactAndForecastNotification(boolean isDaysForecast) {
        RemoteViews rv;
        String pkg = mContext.getPackageName();
        int layout_id = R.layout.notif_fact_and_forecast_4x1_hourly;
        if (isDaysForecast) {
            layout_id = R.layout.notif_fact_and_forecast_4x1_daily;
        }
        rv = new RemoteViews(pkg, layout_id);

        rv.setInt(R.id.llMainContent, "setBackgroundColor", mExtensionBackgroundColor);

        // The separator uses the text colour at 25 percent opacity, so it matches whatever text
        // colour is set.
        rv.setInt(R.id.flSeparator, "setBackgroundColor", CommonUtils.getColorWithTransparency(mExtensionTextColor, 0.25f));

        // Icons are a quarter of the screen width in pixels, not based on density as in the
        // compact view.
        int iconSize = CommonUtils.getScreenWidth(mContext) / 4;
        // Half-transparent text colour, reused later for daily minimum temperatures.
        int locationColor = CommonUtils.getColorWithTransparency(mExtensionTextColor, 0.5f);

        long offset = PreferencesManager.getInstance().getNTPOffset();

        String factWeatherIcon = "nodata";
        String factTemperature = "";
        String factWindDescription = "";
        String city = "";
        if (mForecast != null) {
            city = mForecast.getLocationName();
            GMHourlyForecast currentForecast = mForecast.getCurrentWeather(offset);
            if (currentForecast != null) {
                int intTemperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
                factTemperature = UnitUtils.getFormattedTemperatureValue(
                        UnitUtils.getTemperature(currentForecast.getTemp(), intTemperatureUnit),
                        intTemperatureUnit);
                factWindDescription = getFormattedWindSpeed(currentForecast.getWindSpeed(), currentForecast.getWindDirection());
                factWeatherIcon = currentForecast.getIcon(true, mForecast.isNowDay(offset));

                // There is no else branch here, so imvMistImage keeps its layout-defined state
                // when no mist is reported.
                if (currentForecast.isMist() && !currentForecast.getIcon(true).equals("mist")) {
                    rv.setImageViewBitmap(R.id.imvMistImage, GMImageCache.getInstance(mContext).getWeatherIcon("mist",
                            iconSize));
                }
            }
        }
        rv.setTextViewText(R.id.tvFactTemperature, factTemperature);
        rv.setTextColor(R.id.tvFactTemperature, mExtensionTextColor);
        rv.setTextViewText(R.id.tvFactWindDescription, factWindDescription);
        rv.setTextColor(R.id.tvFactWindDescription, mExtensionTextColor);
        rv.setTextViewText(R.id.tvLocationName, city);
        rv.setTextColor(R.id.tvLocationName, locationColor);

        rv.setImageViewBitmap(R.id.imvFactImage, GMImageCache.getInstance(mContext).getSquareWeatherIcon(factWeatherIcon,
                iconSize, 0));

        // The arrays are sized from this count, but the view-ID mapping below only covers indices
        // 0 to 2.
        int forecastItemCount = 3;

        // Slots that receive no forecast keep null strings, the default text colour and the
        // "nodata" icon.
        String[] temp = new String[forecastItemCount];
        String[] temp_max = new String[forecastItemCount];
        String[] time = new String[forecastItemCount];
        String[] time_am_pm = new String[forecastItemCount];
        int[] dateColors = new int[forecastItemCount];
        dateColors[0] = mExtensionTextColor;
        dateColors[1] = mExtensionTextColor;
        dateColors[2] = mExtensionTextColor;
        String[] iconNames = new String[forecastItemCount];
        iconNames[0] = "nodata";
        iconNames[1] = "nodata";
        iconNames[2] = "nodata";

        String hStr = PreferencesManager.getInstance().is24HourFormat() ? mContext.getString(R.string.format_24_hour) : "h:mm";
        SimpleDateFormat hourFormat = new SimpleDateFormat(hStr, Locale.getDefault());
        // Formatted in GMT rather than the device zone, so the shown hour is the UTC clock value
        // of each Date.
        hourFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The symbols come from a Locale built from "us"; they supply the AM/PM marker text used
        // by the "a" pattern.
        hourFormat.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));

        // In 24-hour mode the pattern is empty and formats to "", which leaves the AM/PM views
        // blank.
        String aStr = PreferencesManager.getInstance().is24HourFormat() ? "" : "a";
        SimpleDateFormat amPmFormat = new SimpleDateFormat(aStr, Locale.getDefault());
        amPmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        amPmFormat.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));

        if (mForecast != null) {
            Calendar date = mForecast.getCurrentTime(offset);
            int intTemperatureUnit = PreferencesManager.getInstance().getTemperatureUnit();
            if (isDaysForecast) {
                List<GMDailyForecast> forecast = mForecast.getDailyForecast();
                if (forecast != null) {
                    int count = 0;
                    // Truncating to 00:00 makes the filter keep only daily entries dated strictly
                    // after the start of today; an entry stamped exactly at today's midnight is
                    // skipped.
                    date.set(Calendar.HOUR_OF_DAY, 0);
                    date.set(Calendar.MINUTE, 0);
                    date.set(Calendar.SECOND, 0);
                    date.set(Calendar.MILLISECOND, 0);
                    for (GMDailyForecast current : forecast) {
                        if (current.getDate().getTime() > date.getTime().getTime()) {
                            // This Calendar uses the device default time zone, unlike the
                            // formatters, which use GMT.
                            Calendar d = Calendar.getInstance();
                            d.setTimeInMillis(current.getDate().getTime());
                            int day = d.get(Calendar.DAY_OF_WEEK);

                            // The minimum gets a trailing ellipsis so that it and the maximum read
                            // as a range, for example "12°…" then "18°".
                            temp[count] = UnitUtils.getFormattedTemperatureValue(
                                    UnitUtils.getTemperature(current.getTempMin(), intTemperatureUnit),
                                    intTemperatureUnit) + "…";
                            temp_max[count] = UnitUtils.getFormattedTemperatureValue(
                                    UnitUtils.getTemperature(current.getTempMax(), intTemperatureUnit),
                                    intTemperatureUnit);
                            iconNames[count] = current.getIcon();

                            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so day - 1 indexes
                            // a seven-entry array that starts with Sunday.
                            time[count] = mContext.getResources().getStringArray(R.array.day_of_week_short)[day - 1] + ", "
                                    + d.get(Calendar.DAY_OF_MONTH);
                            int dateColor = mExtensionTextColor;
                            // Saturday and Sunday labels use the holiday colour; other days keep
                            // the extension text colour.
                            if (day == Calendar.SATURDAY || day == Calendar.SUNDAY) {
                                dateColor = ContextCompat.getColor(mContext, R.color.details_holiday_text_color);
                            }
                            dateColors[count] = dateColor;

                            count++;
                            // Stops after three filled slots; fewer matching entries leave the
                            // remaining slots at their defaults.
                            if (count == forecastItemCount) break;
                        }
                    }
                }
            } else {
                List<GMHourlyForecast> forecast = mForecast.getHourlyForecast();
                if (forecast != null) {
                    int count = 0;
                    // The cutoff is moved back 90 minutes so recent hours still show. For example,
                    // at 14:10 the cutoff is 12:40, so a 13:00 entry is kept and a 12:00 entry is
                    // skipped.
                    date.add(Calendar.MINUTE, -90);
                    for (GMHourlyForecast current : forecast) {
                        if (current.getValid().getTime() > date.getTime().getTime()) {
                            temp[count] = UnitUtils.getFormattedTemperatureValue(
                                    UnitUtils.getTemperature(current.getTemp(), intTemperatureUnit),
                                    intTemperatureUnit);

                            if (!PreferencesManager.getInstance().is24HourFormat()) {
                                // Only whole hours lose the minutes: "3:00" becomes "3", while
                                // "3:30" is left as is.
                                time[count] = hourFormat.format(current.getValid()).replace(":00", "");
                            } else {
                                time[count] = hourFormat.format(current.getValid());
                            }
                            time_am_pm[count] = amPmFormat.format(current.getValid());
                            iconNames[count] = current.getIcon();

                            dateColors[count] = mExtensionTextColor;

                            count++;
                            if (count == forecastItemCount) break;
                        }
                    }

                }
            }
        }

        int temperatureViewId = 0;
        int temperatureMinViewId = 0;
        int temperatureMaxViewId = 0;
        int timeViewId = 0;
        int timeAmPmViewId = 0;
        int weatherIconViewId = 0;
        // Each pass chooses the view IDs for slot i and then writes that slot's values, so the
        // arrays and the IDs stay aligned by index.
        for (int i = 0; i < forecastItemCount; i++) {
            if (i == 0) {
                if (isDaysForecast) {
                    temperatureMinViewId = R.id.tvTemperatureMin1;
                    temperatureMaxViewId = R.id.tvTemperatureMax1;
                } else {
                    temperatureViewId = R.id.tvTemperature1;
                }
                timeViewId = R.id.tvTime1;
                timeAmPmViewId = R.id.tvTimeAmPm1;
                weatherIconViewId = R.id.imvWeatherIcon1;
            } else if (i == 1) {
                if (isDaysForecast) {
                    temperatureMinViewId = R.id.tvTemperatureMin2;
                    temperatureMaxViewId = R.id.tvTemperatureMax2;
                } else {
                    temperatureViewId = R.id.tvTemperature2;
                }
                timeViewId = R.id.tvTime2;
                timeAmPmViewId = R.id.tvTimeAmPm2;
                weatherIconViewId = R.id.imvWeatherIcon2;
            } else if (i == 2) {
                if (isDaysForecast) {
                    temperatureMinViewId = R.id.tvTemperatureMin3;
                    temperatureMaxViewId = R.id.tvTemperatureMax3;
                } else {
                    temperatureViewId = R.id.tvTemperature3;
                }
                timeViewId = R.id.tvTime3;
                timeAmPmViewId = R.id.tvTimeAmPm3;
                weatherIconViewId = R.id.imvWeatherIcon3;
            }

            if (isDaysForecast) {
                rv.setTextViewText(temperatureMinViewId, temp[i]);
                rv.setTextViewText(temperatureMaxViewId, temp_max[i]);
            } else {
                rv.setTextViewText(temperatureViewId, temp[i]);
                rv.setTextViewText(timeAmPmViewId, time_am_pm[i]);
            }
            rv.setTextViewText(timeViewId, time[i]);
            rv.setImageViewBitmap(weatherIconViewId, GMImageCache.getInstance(mContext).getSquareWeatherIcon(iconNames[i], iconSize));

            if (isDaysForecast) {
                // In daily mode the minimum is dimmed with the location colour, while the maximum
                // uses full text colour.
                rv.setTextColor(temperatureMinViewId, locationColor);
                rv.setTextColor(temperatureMaxViewId, mExtensionTextColor);
            } else {
                rv.setTextColor(temperatureViewId, mExtensionTextColor);
                rv.setTextColor(timeAmPmViewId, mExtensionTextColor);
            }
            rv.setTextColor(timeViewId, dateColors[i]);
        }
        return rv;
    }

    /**
     * Zero speed shows entry 0 of wind_direction by itself. Otherwise a template is chosen by
     * direction (0 selects the calm variant) and its placeholders are replaced. The direction must
     * be a valid index into wind_direction.
     */
    private String getFormattedWindSpeed(int speed, int direction) {
        String descr = "";
        if (speed == 0) {
            descr = mContext.getResources().getStringArray(R.array.wind_direction)[0];
        } else {
            if (direction == 0) {
                descr = mContext.getResources().getString(R.string.format_widget_wind_descr_calm);
            } else {
                descr = mContext.getResources().getString(R.string.format_widget_wind_descr);
            }
            int speedUnit = PreferencesManager.getInstance().getWindSpeedUnit();
            descr = descr.replace("@speed@", String.valueOf(UnitUtils.getWindSpeed(speed, speedUnit)));
            // The grammatical form of the unit name is chosen from the raw speed passed in, not
            // from the converted value.
            descr = descr.replace("@speedunit@", UnitStringUtils.getWindSpeedUnitNameDeclinByValue(mContext, speed, speedUnit));
            descr = descr.replace("@direction@", mContext.getResources().getStringArray(R.array.wind_direction)[direction]);
        }
        return descr;
    }

    /**
     * Opens ActMain with the stored location ID, which is embedded in the intent's data URI.
     */
    private PendingIntent getPIForStartApp() {
        Intent intent = new Intent(mContext, ActMain.class);
        intent.putExtra(PARAM_NOTIFICATION_LOCATION_ID, PreferencesManager.getInstance().getStatusBarNotificationLocationID());
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK replaces
        // any existing task for the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Intent equality ignores extras but compares data, so writing the intent's own URI,
        // extras included, into the data makes intents with different location IDs map to separate
        // PendingIntents.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        int requestCode = 0;

        // With flags 0, a matching existing PendingIntent is returned unchanged, and request code
        // 0 is shared by every call.
        return PendingIntent.getActivity(mContext,
                requestCode,
                intent,
                0);
    }

    /**
     * Same as getFormattedWindSpeed but with the detail-screen templates, lowercased so the text
     * reads naturally after a comma in the compact view.
     */
    private String getFormattedWindDescr(int speed, int direction) {
        String descr = "";
        if (speed == 0) {
            descr = mContext.getResources().getStringArray(R.array.wind_direction)[0];
        } else {
            if (direction == 0) {
                descr = mContext.getResources().getString(R.string.format_wind_descr_detail_fragment_calm).toLowerCase();
            } else {
                descr = mContext.getResources().getString(R.string.format_wind_descr_detail_fragment).toLowerCase();
            }
            int speedUnit = PreferencesManager.getInstance().getWindSpeedUnit();
            descr = descr.replace("@speed@", String.valueOf(UnitUtils.getWindSpeed(speed, speedUnit)));
            descr = descr.replace("@speedunit@", UnitStringUtils.getWindSpeedUnitNameDeclinByValue(mContext, speed, speedUnit));
            descr = descr.replace("@direction@", mContext.getResources().getStringArray(R.array.wind_direction)[direction]);
        }
        return descr;
    }
}
