/*
 * Static helpers used across the app for screen metrics, icons sized to text, version comparison,
 * colours, location, alarms and rendering widget views into bitmaps. Several of them read or write
 * the PreferencesManager singleton: the clock offset from the server, the last update-request date
 * and the 24-hour setting. getColorByWeather combines that offset with the place's data to pick a
 * panel colour. getViewSize and getBitmapByView measure and lay out a detached view hierarchy, so
 * they can render layouts that are never attached to a window.
 */
package ru.privara.privara.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.privara.GMBackgroundManager;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;

/**
 * Holds only static methods and the TextMeasure holder.
 */
public class CommonUtils {

    /** Size of a text line in pixels. */
    public static class TextMeasure {
        /**
         * Advance width rounded up, from measureText.
         */
        public int width;
        public int height;
    }

    /**
     * Only a missing package gives false; other exceptions from the package manager propagate.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The identifier is 0 when the platform has no such dimension, and the height is then
        // reported as 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The screen diagonal in inches. */
    public static double getDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixels over dots per inch give inches per side; a 1080x1920 screen at 420dpi gives about
        // 2.57 and 4.57 inches, so about 5.24 diagonally.
        return Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
    }

    public static void setupTabsInTabLayout(TabLayout tabLayout) {
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    public static void setupSearchItem(Activity activity, MenuItem item, SearchView.OnQueryTextListener queryTextListener,
                                       MenuItemCompat.OnActionExpandListener expandListener) {
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(queryTextListener);
        MenuItemCompat.setOnActionExpandListener(item, expandListener);
    }

    /** A picture from the icons folder as high as the text, ready for setCompoundDrawables. */
    public static Drawable getIconByTextSize(Context context, int textSize, String fileName, String directory) {
        // A width of 0 makes getBitmap keep the picture's proportions at the text height; a
        // missing picture gives null here.
        Bitmap bitmap = GMImageCache.getInstance(context).getBitmap(directory, fileName, 0, textSize);
        if (bitmap == null) {
            return null;
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Bounds must be set, or setCompoundDrawables draws nothing.
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return drawable;
    }

    /**
     * A fresh Paint with the default typeface, so the result can differ from a view using another
     * font.
     */
    public static TextMeasure getTextMeasure(String text, float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        TextMeasure measure = new TextMeasure();
        measure.width = (int) Math.ceil(paint.measureText(text));
        // Height of the glyph bounds of this text, not the line height, so "a" measures shorter
        // than "Ag".
        measure.height = bounds.height();
        return measure;
    }

    /** Plural form index: 0 one, 1 few, 2 many. */
    public static int getIndexForDigitPlural(int value) {
        return UnitUtils.getIndexByValue(value);
    }

    /** Stores how far the device clock is from the server's UTC time. */
    public static void updateUTCOffset(Context context, long utcMillis) {
        // Positive when the server clock is ahead; a server 1000ms ahead of the device stores
        // 1000.
        PreferencesManager.getInstance().writeNTPOffset(utcMillis - System.currentTimeMillis());
    }

    /**
     * A null context gives false.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compared by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static double round(double value, int places) {
        // round(3.14159, 2) gives 314.159 rounded to 314, divided by 100 as 3.14; places may be
        // negative to round to tens and more.
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /** Location is allowed and at least one provider is on. */
    public static boolean isActiveGeolocation(Context context) {
        // Either location permission is enough; false only when both are denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Network or GPS being enabled counts; other providers are not checked.
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Recurses into every nested group so a whole subtree is enabled or disabled.
     */
    public static void setEnabledView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabledView(group.getChildAt(i), enabled);
            }
        }
    }

    /** The colour with its alpha set to the given fraction. */
    public static int getColorWithTransparency(int color, float fraction) {
        // A fraction of 0.5 gives alpha round(127.5) = 128; the RGB parts are kept.
        return Color.argb(Math.round(255 * fraction), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** True when candidate is a newer dotted version than current, compared number by number. */
    public static boolean isNewVersion(String current, String candidate) {
        // The strings are split on dots and compared part by part as numbers, so "1.10" is newer
        // than "1.9".
        String[] a = current.split("\\.");
        String[] b = candidate.split("\\.");
        // A missing part counts as 0, so "2.0" and "2.0.0" are equal and "2.0.1" is newer than
        // "2.0".
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Non-digits are stripped first, so a part like "2-beta" reads as 2.
            int x = i < a.length ? parseNumber(a[i]) : 0;
            int y = i < b.length ? parseNumber(b[i]) : 0;
            if (x != y) {
                return y > x;
            }
        }
        return false;
    }

    /**
     * A part with no digits at all becomes "", which fails to parse and counts as 0.
     */
    private static int parseNumber(String part) {
        try {
            // A part too long for an int also falls back to 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Tells of the newer version and records when the user was last asked to update. */
    public static void showVersionMessage(Context context) {
        // The date is written before the toast, so it is recorded even if showing the message
        // fails.
        PreferencesManager.getInstance().writeLastRequestUpdateDate(new Date());
        Toast.makeText(context, context.getString(R.string.new_version_message,
                PreferencesManager.getInstance().getReceiveMessage()), Toast.LENGTH_LONG).show();
    }

    /** Opens the feedback page; false when nothing can open it. */
    public static boolean showUserEcho(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Checking resolveActivity first avoids an ActivityNotFoundException when no browser
        // handles the link.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens a mail composer with the app name as the subject; without a mail app nothing happens.
     */
    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    /** Blend of the two places' panel colours; ratio is the weight of the first. */
    public static int getRatioColorByWeather(GMWeatherData first, GMWeatherData next, float ratio, Context context) {
        // The second colour falls back to the first when there is no next place, giving the first
        // colour at any ratio.
        int a = getColorByWeather(first, context);
        int b = next == null ? a : getColorByWeather(next, context);
        // Channel by channel: with ratio 0.25, a red of 200 and one of 100 give 50 + 75 = 125.
        return Color.rgb(Math.round(Color.red(a) * ratio + Color.red(b) * (1 - ratio)),
                Math.round(Color.green(a) * ratio + Color.green(b) * (1 - ratio)),
                Math.round(Color.blue(a) * ratio + Color.blue(b) * (1 - ratio)));
    }

    /**
     * Uses the stored server offset so the current hour and day or night follow server time.
     */
    private static int getColorByWeather(GMWeatherData data, Context context) {
        long offset = PreferencesManager.getInstance().getNTPOffset();
        // Null data, or no current forecast, gives an empty icon name.
        GMHourlyForecast weather = data == null ? null : data.getCurrentWeather(offset);
        // Null data counts as night.
        boolean day = data != null && data.isNowDay(offset);
        return GMBackgroundManager.getInstance(context).getColorByWeatherIcon(weather == null ? "" : weather.getIcon(), day);
    }

    public static String getLocationCityName(Context context, Location location) {
        // Without a geocoder backend, or without a location, no lookup is attempted.
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // The first match's locality only, which can itself be null; lookup errors such as
            // network failures also give null.
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getLocality();
        } catch (Exception e) {
            return null;
        }
    }

    /** The time of the next alarm clock, or null when none is set. */
    public static String getNextAlarm(Context context) {
        // Only alarms set through the alarm-clock API are seen.
        AlarmManager.AlarmClockInfo info = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
        if (info == null) {
            return null;
        }
        // The pattern comes from string resources chosen by the app's 24-hour setting, not the
        // system's.
        String pattern = context.getString(PreferencesManager.getInstance().is24HourFormat() ? R.string.format_24_hour : R.string.format_12_hour);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(info.getTriggerTime());
    }

    /** Package of the application that shows the alarms, "" when there is none. */
    public static String getDefaultInstalledClockPackage(Context context) {
        // Resolves the "show alarms" intent to its default handler.
        ResolveInfo info = context.getPackageManager().resolveActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS), 0);
        return info == null || info.activityInfo == null ? "" : info.activityInfo.packageName;
    }

    /** The widget's size in pixels from its options (min width and max height in portrait). */
    public static Point getWidgetSize(Context context, int widgetID) {
        // The widget options hold sizes in dp.
        Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetID);
        // Portrait uses min width and max height, landscape max width and min height.
        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int height = options.getInt(portrait ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        float density = context.getResources().getDisplayMetrics().density;
        // dp to pixels; 180dp at density 2.0 is 360px.
        return new Point(Math.round(width * density), Math.round(height * density));
    }

    /** Measures the root at its set width, the height free, and returns the size of one of its views. */
    public static Point getViewSize(View root, int childId) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        // The width comes from the layout params when positive, else from the last measure; that
        // falls back to 0 for a view never measured.
        int width = params != null && params.width > 0 ? params.width : root.getMeasuredWidth();
        // Exact width with the height left free, so the child's measured height is what its
        // content needs.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The child must exist in the root, or the measured-size calls throw.
        View child = root.findViewById(childId);
        return new Point(child.getMeasuredWidth(), child.getMeasuredHeight());
    }

    /** Lays the root out at the given size and draws one of its views into a bitmap. */
    public static Bitmap getBitmapByView(View root, int childId, Point size) {
        layout(root, size);
        View child = root.findViewById(childId);
        // Sides are at least 1px because Bitmap.createBitmap rejects zero sizes, as with a child
        // laid out as gone.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, child.getWidth()), Math.max(1, child.getHeight()), Bitmap.Config.ARGB_8888);
        // Draws only the child, at its own origin, into the bitmap.
        child.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Measures exactly at the given size and then lays out at the origin, so the children get
     * positions without a window.
     */
    private static void layout(View root, Point size) {
        root.measure(View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, size.x, size.y);
    }
}
