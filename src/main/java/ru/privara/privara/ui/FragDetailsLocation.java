/*
 * Shows one location's details: its name, which can swap briefly from the custom name to the real
 * one, the date, sunrise and sunset times, a sun progress widget with the temperature, and a
 * weather and wind line. The GMWeatherData comes from the fragment arguments, refreshInfo or a
 * weather-updated broadcast, and every path ends in prepareAllViews, which fills the name and date
 * and hands off to setSunProgress and the wind formatter. onCreate must run before onCreateView,
 * because the formatters and the data it sets up are used there. The receiver is registered only
 * between onResume and onPause, so ticks redraw only a resumed fragment.
 */
package ru.privara.privara.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.privara.privara.GMFontUtil;
import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.UnitStringUtils;
import ru.privara.privara.common.UnitUtils;
import ru.privara.gmgraphics.ui.GMSunProgress;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDailyForecast;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

public class FragDetailsLocation extends Fragment {

	/**
	 * Broadcast action that triggers a full redraw through updateTickInfo, so the date, time and
	 * sun progress stay current.
	 */
	private static final String BROADCAST_ACTION_TIMER_TICK = "ru.privara.privara.action.TIMER_TICK";

	private static final String ARG_LOCATION_INFO = "LOCATION_INFO";

	private final String LOG_TAG = "Privara.FragDetailsLocation";
	/**
	 * Delay in milliseconds before the real location name, shown by showRealLocationName, switches
	 * back to the custom name.
	 */
	private final int TIME_FOR_SHOW_REAL_NAME_LOCATION = 2000;
	/**
	 * Pixel sizes computed by setupLocationNameTextSize before the switcher's factory builds its
	 * two TextViews; the first child gets the custom-name size and the second the real-name size.
	 */
	private int mLocationCustomNameTextSize = 0;
	private int mLocationNameTextSize = 0;
	private GMWeatherData mLocationWeather;

	private BroadcastReceiver mBroadcast;
	private IntentFilter mIntentFilter;
	/**
	 * Pending switch back to the custom name; it is kept so that every redraw, a new tap and
	 * onDestroyView can cancel it.
	 */
	private ShowCustomLocationNameRunnable mShowCustomLocationName;
	private Handler mHandler;

	private TextSwitcher textLocationName;
	private TextView textDate;
	private TextView textSunriseStart;
	private TextView textSunsetStart;
	private TextView textSunriseEnd;
	private TextView textSunsetEnd;
	private TextView textWeatherAndWindDescr;
	private GMSunProgress sunProgress;
	private LinearLayout llMainInfo;
	private LinearLayout llDayStart;
	private LinearLayout llNightStart;
	private LinearLayout llDayEnd;
	private LinearLayout llNightEnd;
	private SimpleDateFormat mTimeFormat24;
	private SimpleDateFormat mTimeFormat12;
	private Typeface mLocationNameFont;

	/**
	 * Posted with a delay; setText on the TextSwitcher moves to the other child, which brings back
	 * the custom name.
	 */
	private class ShowCustomLocationNameRunnable implements Runnable {
		@Override
		public void run() {
			textLocationName.setText(mLocationWeather.getLocationCustomName());
		}
	}

	/**
	 * The data travels as a Parcelable argument, so onCreate can read it again when the fragment
	 * is recreated.
	 */
	static public FragDetailsLocation getInstance(GMWeatherData lInfo) {
		FragDetailsLocation instance = new FragDetailsLocation();
		Bundle args = new Bundle();
		args.putParcelable(ARG_LOCATION_INFO, lInfo);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops a pending name switch so it cannot run against the destroyed view's switcher.
		if (mShowCustomLocationName != null) mHandler.removeCallbacks(mShowCustomLocationName);
	}

	public FragDetailsLocation() {
		super();
	}

	/**
	 * Returns 0 until onCreateView has run, and also while the layout has not been measured yet.
	 */
	public int getHeightView() {
		if (llMainInfo != null) {
			return llMainInfo.getHeight();
		}

		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mLocationWeather = getArguments().getParcelable(ARG_LOCATION_INFO);
		}

		mTimeFormat24 = new SimpleDateFormat(getResources().getString(R.string.format_24_hour), Locale.getDefault());
		mTimeFormat12 = new SimpleDateFormat(getResources().getString(R.string.format_12_hour), Locale.getDefault());
		// The 12-hour format takes its date symbols, such as the AM/PM markers, from the Locale
		// built from "us" rather than the default locale; both formats use GMT, so they print the
		// calendar's fields as GMT without shifting them to the device zone.
		mTimeFormat12.setDateFormatSymbols(DateFormatSymbols.getInstance(new Locale("us")));
		mTimeFormat12.setTimeZone(TimeZone.getTimeZone("GMT"));
		mTimeFormat24.setTimeZone(TimeZone.getTimeZone("GMT"));

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BROADCAST_ACTION_TIMER_TICK);
		mIntentFilter.addAction("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED");
		mIntentFilter.addAction("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET");

		// A timer tick redraws everything, while a weather update is handled only when its
		// "locationID" extra matches this fragment's location.
		mBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				GMLog.send_i(LOG_TAG, action);

				if (action.equals(BROADCAST_ACTION_TIMER_TICK)) {
					GMLog.send_i(LOG_TAG, "BROADCAST_ACTION_TIMER_TICK");
					updateTickInfo();
				} else if (action.equals("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED")
						|| action.equals("ru.privara.privara.action.BROADCAST_ACTION_WEATHER_INFO_UPDATED_IN_WIDGET")) {
					if (mLocationWeather == null) return;

					// -1 is used when the extra is missing, and it is then compared with the
					// location ID like any other value.
					int locationId = intent.getIntExtra("locationID", -1);

					if (locationId != mLocationWeather.getLocationID()) return;

					// Reloads the stored data for this location instead of using data from the
					// intent, then redraws.
					mLocationWeather = PreferencesManager.getInstance().getLocationInfo(mLocationWeather.getLocationID());
					prepareAllViews();
				}
			}
		};

		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		GMLog.send_i(LOG_TAG, "onResume()");
		super.onResume();
		// Redraws at once, because ticks that arrived while paused were never received.
		updateTickInfo();
		// Registered here and unregistered in onPause, so registration and unregistration stay
		// paired for each resume.
		getActivity().registerReceiver(mBroadcast, mIntentFilter);
		PreferencesManager prefsManager = PreferencesManager.getInstance();
		hasNewVersion(prefsManager.isHasNewVersion());
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mBroadcast);
	}

	/**
	 * Doubles the name's left and right padding when a new version is flagged; for example, a 16
	 * px base padding becomes 32 px on both sides. The top and bottom padding stay unchanged.
	 */
	public void hasNewVersion(boolean newVersion) {
		final int paddingWithWarning = getResources().getDimensionPixelSize(R.dimen.details_location_frag_padding_name) * 2;
		final int paddingWithNoWarning = getResources().getDimensionPixelSize(R.dimen.details_location_frag_padding_name);
		int padding = newVersion ? paddingWithWarning : paddingWithNoWarning;
		textLocationName.setPadding(padding, textLocationName.getPaddingTop(), padding, textLocationName.getPaddingBottom());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.frag_details_location, container, false);

		mLocationNameFont = GMFontUtil.getFontByName(getActivity().getApplicationContext(),
				getResources().getString(R.string.font_roboto_regular));

		textLocationName = (TextSwitcher) view.findViewById(R.id.text_location_name);
		final Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		final Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		String locationName = (mLocationWeather != null ? mLocationWeather.getLocationName() : "");
		String locationNameCustom = (mLocationWeather != null ? mLocationWeather.getLocationCustomName() : "");
		// Must run before setFactory, because makeView reads the sizes this computes.
		setupLocationNameTextSize(locationName, locationNameCustom);
		textLocationName.setInAnimation(in);
		textLocationName.setOutAnimation(out);
		// TextSwitcher calls the factory for each of its two children; getChildCount is 0 on the
		// first call, so child 0 is sized for the custom name and child 1 for the real name.
		textLocationName.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView t = new TextView(getActivity());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				t.setLayoutParams(params);
				t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				t.setSingleLine(true);
				t.setEllipsize(TextUtils.TruncateAt.END);
				t.setShadowLayer(8, 0, 1, Color.argb(0x33, 0x00, 0x00, 0x00));
				t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLocationName.getChildCount() == 0 ? mLocationCustomNameTextSize : mLocationNameTextSize);
				t.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
				t.setTypeface(mLocationNameFont);
				return t;
			}
		});
		textDate = (TextView) view.findViewById(R.id.text_date);
		textSunriseStart = (TextView) view.findViewById(R.id.text_sunrise_start);
		textSunsetStart = (TextView) view.findViewById(R.id.text_sunset_start);
		textSunriseEnd = (TextView) view.findViewById(R.id.text_sunrise_end);
		textSunsetEnd = (TextView) view.findViewById(R.id.text_sunset_end);
		textWeatherAndWindDescr = (TextView) view.findViewById(R.id.text_weather_and_wind_descr);
		sunProgress = (GMSunProgress) view.findViewById(R.id.sunProgress);
		llMainInfo = (LinearLayout) view.findViewById(R.id.llMainInfo);
		llDayStart = (LinearLayout) view.findViewById(R.id.llDayStart);
		llNightStart = (LinearLayout) view.findViewById(R.id.llNightStart);
		llDayEnd = (LinearLayout) view.findViewById(R.id.llDayEnd);
		llNightEnd = (LinearLayout) view.findViewById(R.id.llNightEnd);

		Typeface font = GMFontUtil.getFontByName(getActivity().getApplicationContext(),
				getResources().getString(R.string.font_roboto_light)
		);
		// Applies the light font to the whole layout; the name TextViews use the regular font set
		// in makeView.
		GMFontUtil.setFontForViewGroup((ViewGroup) view, font);

		// Fills the views right away, so the fragment does not show an empty layout before the
		// first tick.
		prepareAllViews();

		return view;
	}

	/**
	 * Each call first cancels any pending switch back, so rapid calls never leave two switches
	 * queued.
	 */
	public void showRealLocationName() {
		if (mShowCustomLocationName != null) mHandler.removeCallbacks(mShowCustomLocationName);

		// Child 0 is the custom-name view, so the real name is shown on child 1 for
		// TIME_FOR_SHOW_REAL_NAME_LOCATION ms before switching back; if child 1 is already
		// showing, the custom name returns at once.
		if (textLocationName.getCurrentView() == textLocationName.getChildAt(0)) {
			textLocationName.setText(mLocationWeather.getLocationName());
			mShowCustomLocationName = new ShowCustomLocationNameRunnable();
			mHandler.postDelayed(mShowCustomLocationName, TIME_FOR_SHOW_REAL_NAME_LOCATION);
		} else {
			textLocationName.setText(mLocationWeather.getLocationCustomName());
		}
	}

	private void updateTickInfo() {
		prepareAllViews();
	}

	/**
	 * Replaces the data and redraws; the name text size is not recomputed here.
	 */
	public void refreshInfo(GMWeatherData lInfo) {
		mLocationWeather = lInfo;
		prepareAllViews();
	}

	private void hideViews() {
		llDayStart.setVisibility(View.GONE);
		llNightStart.setVisibility(View.GONE);
		llDayEnd.setVisibility(View.GONE);
		llNightEnd.setVisibility(View.GONE);
		// A progress of -1 with status 0 and an empty unit clears the sun widget.
		sunProgress.setInfo(-1.0f, 0, 0, "");
		textWeatherAndWindDescr.setText("");
	}

	/**
	 * Works out the sun status and progress. Status 1 is day, 2 is night with progress, 3 is a day
	 * length of 0, and 4 is a day length of 1440, that is 24 h. Only statuses 1 and 2 show the day
	 * or night rows.
	 */
	private void setSunProgress() {

		if (mLocationWeather == null) {
			hideViews();
			return;
		}

		// The same offset is passed to every current-time and current-weather lookup, so the hour
		// and the clock agree.
		long timeDiff = PreferencesManager.getInstance().getNTPOffset();
		// Получение текущего часа прогноза
		GMHourlyForecast forecast = mLocationWeather.getCurrentWeather(timeDiff);

		if (forecast == null) {
			hideViews();
			return;
		}

		int durationOfDay = forecast.getDayDuration();

		float sunProgressValue = 0f;
		int sunStatus = 0;
		Calendar calendar;
		Calendar sunrise;
		Calendar sunset;
		Calendar nowDate = mLocationWeather.getCurrentTime(timeDiff);
		Calendar nowDateCopy;

		// Sunrise and sunset exist only when the day length is neither 0 nor 24 h; otherwise the
		// else branch only sets status 3 or 4, and the time labels keep their old text.
		if (durationOfDay != 0 && durationOfDay != 1440) {

			// Время восхода
			sunrise = forecast.getSunriseDate();

			// Время заката
			sunset = forecast.getSunsetDate();
			// If either date has a year before 2000, both are rebuilt as today's GMT midnight plus
			// getRiseMinutes and getSetMinutes; for example, 360 and 1080 give 06:00 and 18:00.
			if (sunrise.get(Calendar.YEAR) < 2000 || sunset.get(Calendar.YEAR) < 2000) {
				calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				sunset = calendar;
				calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				calendar.set(Calendar.MILLISECOND, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				sunrise = calendar;
				sunset.add(Calendar.MINUTE, forecast.getSetMinutes());
				sunrise.add(Calendar.MINUTE, forecast.getRiseMinutes());
			}

			// Если сейчас день - расчитываем прогресс
			if (nowDate.getTimeInMillis() >= sunrise.getTimeInMillis() && nowDate.getTimeInMillis() < sunset.getTimeInMillis()) {
				// The fraction of daylight that has passed; for sunrise 06:00, sunset 18:00 and
				// now 09:00 it is 3 h / 12 h = 0.25.
				sunProgressValue = (float) (nowDate.getTimeInMillis() - sunrise.getTimeInMillis()) / (float) (sunset.getTimeInMillis() - sunrise.getTimeInMillis());
				sunStatus = 1;
			} else {
				// Если сейчас ночь до восхода (предыдущий день, текущая ночь)
				if (nowDate.getTimeInMillis() < sunrise.getTimeInMillis()) {
					// Получение времени заката накануне
					nowDateCopy = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					nowDateCopy.setTimeInMillis(nowDate.getTimeInMillis());
					nowDateCopy.setTimeInMillis(sunrise.getTimeInMillis());
					// Steps one day back from sunrise to look up the previous day's forecast,
					// whose sunset began the current night.
					nowDateCopy.add(Calendar.DAY_OF_YEAR, -1);
					GMDailyForecast foreBefore = mLocationWeather.getDailyForecastOnDate(nowDateCopy);

					// Если сутки, до текущих, имеют продолжительность не 0 или 24ч -> расчитываем длительность текущей ночи
					if (foreBefore == null) {
						sunStatus = 2;
						sunProgressValue = -1f;
					} else {
						// If the previous day had no sunset, because its length is 0 or 24 h, the
						// status comes from that day and progress stays 0.
						durationOfDay = foreBefore.getDayDuration();
						if (durationOfDay == 0 || durationOfDay == 1440) {
							if (durationOfDay == 0) {
								sunStatus = 3;
							} else {
								sunStatus = 4;
							}
						} else {
							sunStatus = 2;

							// Время заката
							sunset = foreBefore.getSunsetDate();
							// The share of the night that has passed; with yesterday's sunset at
							// 20:00, sunrise at 06:00 and now 02:00 it is 6 h / 10 h = 0.6. The
							// sunset shown then becomes yesterday's.
							sunProgressValue = (float) (nowDate.getTimeInMillis() - sunset.getTimeInMillis()) / (float) (sunrise.getTimeInMillis() - sunset.getTimeInMillis());
						}

					}
				} else {
					// Если сейчас ночь после заката (текущий день, следующая ночь)
					// Получение времени восхода завтра
					nowDateCopy = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
					nowDateCopy.setTimeInMillis(nowDate.getTimeInMillis());
					// Starts from today's sunset and moves one day forward to find tomorrow's
					// forecast and the sunrise that ends this night.
					nowDateCopy.setTimeInMillis(sunset.getTimeInMillis());
					nowDateCopy.add(Calendar.DAY_OF_YEAR, +1);
					GMDailyForecast foreAfter = mLocationWeather.getDailyForecastOnDate(nowDateCopy);

					// Если сутки, после текущих, имеют продолжительность не 0 или 24ч -> расчитываем длительность текущей ночи
					if (foreAfter == null) {
						sunStatus = 2;
						sunProgressValue = -1f;
					} else {
						durationOfDay = foreAfter.getDayDuration();
						if (durationOfDay == 0 || durationOfDay == 1440) {
							if (durationOfDay == 0) {
								sunStatus = 3;
							} else {
								sunStatus = 4;
							}
						} else {
							sunStatus = 2;

							// Время восхода
							sunrise = foreAfter.getSunriseDate();
							// Same night fraction, measured from today's sunset to tomorrow's
							// sunrise; the sunrise shown then becomes tomorrow's.
							sunProgressValue = (float) (nowDate.getTimeInMillis() - sunset.getTimeInMillis()) / (float) (sunrise.getTimeInMillis() - sunset.getTimeInMillis());
						}

					}
				}
			}

			// Отображение времени
			if (PreferencesManager.getInstance().is24HourFormat()) {
				// The start and end labels get the same pair of times; only the visibility below
				// decides which pair of rows is shown.
				textSunriseStart.setText(mTimeFormat24.format(sunrise.getTime()));
				textSunsetStart.setText(mTimeFormat24.format(sunset.getTime()));
				textSunriseEnd.setText(mTimeFormat24.format(sunrise.getTime()));
				textSunsetEnd.setText(mTimeFormat24.format(sunset.getTime()));
			} else {
				textSunriseStart.setText(mTimeFormat12.format(sunrise.getTime()));
				textSunsetStart.setText(mTimeFormat12.format(sunset.getTime()));
				textSunriseEnd.setText(mTimeFormat12.format(sunrise.getTime()));
				textSunsetEnd.setText(mTimeFormat12.format(sunset.getTime()));
			}

		} else {
			if (durationOfDay == 0) {
				sunStatus = 3;
			} else {
				sunStatus = 4;
			}
		}

		// The current hour is fetched again with the same offset to get the temperature shown in
		// the sun widget.
		int temperature = mLocationWeather.getCurrentWeather(timeDiff).getTemp();

		// A night with no neighbouring forecast leaves progress at -1; it becomes status 3 with
		// progress 0, so no day or night rows are shown.
		if (sunProgressValue == -1f) {
			sunProgressValue = 0f;
			sunStatus = 3;
		}

		// Скрытие/показ полосы день/ночь
		llDayStart.setVisibility(sunStatus == 1 ? View.VISIBLE : View.GONE);
		llDayEnd.setVisibility(sunStatus == 1 ? View.VISIBLE : View.GONE);
		llNightStart.setVisibility(sunStatus == 2 ? View.VISIBLE : View.GONE);
		llNightEnd.setVisibility(sunStatus == 2 ? View.VISIBLE : View.GONE);

		int tLimit = PreferencesManager.getInstance().getTemperatureUnit();
		// The temperature-unit preference selects both the conversion and the unit label from the
		// temperature_units array.
		sunProgress.setInfo(sunProgressValue, sunStatus, UnitUtils.getTemperature(temperature, tLimit), getActivity().getResources().getStringArray(R.array.temperature_units)[tLimit]);
	}

	/**
	 * Shared redraw path for creation, ticks, broadcasts and refreshInfo.
	 */
	private void prepareAllViews() {

		if (mLocationWeather == null) {
			hideViews();
			return;
		}

		long timeDiff = PreferencesManager.getInstance().getNTPOffset();
		GMHourlyForecast currentHour = mLocationWeather.getCurrentWeather(timeDiff);

		// refreshInfo may run before onCreateView; then only the data is stored, and onCreateView
		// draws it later.
		if (textLocationName == null) return;

		// Cancels a pending name switch, because the name is reset below.
		if (mShowCustomLocationName != null) mHandler.removeCallbacks(mShowCustomLocationName);
		// setCurrentText changes the visible child without animation; an empty or null custom name
		// falls back to the real name.
		if (mLocationWeather.getLocationCustomName() != null && !mLocationWeather.getLocationCustomName().isEmpty()) {
			textLocationName.setCurrentText(mLocationWeather.getLocationCustomName());
		} else {
			textLocationName.setCurrentText(mLocationWeather.getLocationName());
		}

		textDate.setText(getFormattedDate());

		// The name and date are still set when there is no current hour; only the sun and weather
		// parts are cleared.
		if (currentHour == null) {
			hideViews();
			return;
		}

		setSunProgress();
		textWeatherAndWindDescr.setText(
				currentHour.getWeatherDescription() + "\n" +
						getFormattedWindDescr(currentHour.getWindSpeed(), currentHour.getWindDirection()));
	}

	/**
	 * Fills the placeholders of the date template from the location's current time, choosing the
	 * 24- or 12-hour time format from preferences.
	 */
	private String getFormattedDate() {
		if (mLocationWeather == null) return "";

		String template = getResources().getString(R.string.format_title_date_detail_fragment);

		long timeDiff = PreferencesManager.getInstance().getNTPOffset();
		Calendar calendar = mLocationWeather.getCurrentTime(timeDiff);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives indexes 0 to 6 for
		// day_of_week_short; MONTH is already 0-based.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);

		template = template
				.replace("@shortday@", getResources().getStringArray(R.array.day_of_week_short)[dayOfWeek])
				.replace("@daynumber@", String.valueOf(day))
				.replace("@monthnameR@", getResources().getStringArray(R.array.months_R)[month])
				.replace("@monthname@", getResources().getStringArray(R.array.months)[month]);

		return PreferencesManager.getInstance().is24HourFormat()
				? template.replace("@time@", mTimeFormat24.format(calendar.getTime()))
				: template.replace("@time@", mTimeFormat12.format(calendar.getTime()));

	}

	private String getFormattedWindDescr(int windSpeed, int windDirection) {
		String templateWind;

		// A speed of 0 uses only the first wind_direction entry and skips every placeholder.
		if (windSpeed == 0) {
			templateWind = getResources().getStringArray(R.array.wind_direction)[0];
		} else {
			// With a nonzero speed but direction 0, the calm template is used instead.
			if (windDirection == 0) {
				templateWind = getResources().getString(R.string.format_wind_descr_detail_fragment_calm);
			} else {
				templateWind = getResources().getString(R.string.format_wind_descr_detail_fragment);
			}
			int unit = PreferencesManager.getInstance().getWindSpeedUnit();
			templateWind = templateWind.replace("@speed@", String.valueOf(UnitUtils.getWindSpeed(windSpeed, unit)));
			// The unit name is chosen from the raw windSpeed, while the number shown is the
			// converted one.
			templateWind = templateWind.replace("@speedunit@", UnitStringUtils.getWindSpeedUnitNameDeclinByValue(getActivity(), windSpeed, unit));
			templateWind = templateWind.replace("@direction@", getResources().getStringArray(R.array.wind_direction)[windDirection]);
		}

		return templateWind;
	}

	/**
	 * Chooses pixel text sizes so that each name fits on one line across the screen width,
	 * shrinking from the location_name_text_size dimension toward the frag_text_date_size
	 * dimension.
	 */
	private void setupLocationNameTextSize(String locationName, String locationNameCustom) {

		GMLog.send_i(LOG_TAG, "Настройка размера текста %s / %s", locationName, locationNameCustom);

		int topLimit = getResources().getDimensionPixelSize(R.dimen.location_name_text_size);
		int bottomLimit = getResources().getDimensionPixelSize(R.dimen.frag_text_date_size);
		float delta = getResources().getDisplayMetrics().density;
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(mLocationNameFont);
		mLocationCustomNameTextSize = topLimit;
		mLocationNameTextSize = topLimit;
		// Uses the full screen width minus the switcher's current side padding, which is the
		// padding before onResume applies hasNewVersion.
		int availableWidth = getResources().getDisplayMetrics().widthPixels - textLocationName.getPaddingLeft() - textLocationName.getPaddingRight();

		textPaint.setTextSize(mLocationNameTextSize);
		if (locationName != null && textPaint.measureText(locationName) > availableWidth) {
			// Each step shrinks the size by the display density; the compound assignment on an int
			// truncates, so with density 2.75 a size of 60 drops to 57.
			mLocationNameTextSize -= delta;
			while (textPaint.measureText(locationName) > availableWidth && mLocationNameTextSize >= bottomLimit) {
				textPaint.setTextSize(mLocationNameTextSize -= delta);
			}
			// Clamps to the lower bound when the loop stopped without the text fitting.
			if (mLocationNameTextSize < bottomLimit) mLocationNameTextSize = bottomLimit;
		}

		// The custom name gets its own size only when it is present and differs from the real
		// name.
		if (locationNameCustom != null && !locationNameCustom.equals("") && !locationNameCustom.equals(locationName)) {
			textPaint.setTextSize(mLocationCustomNameTextSize);
			if (textPaint.measureText(locationNameCustom) > availableWidth) {
				mLocationCustomNameTextSize -= delta;
				while (textPaint.measureText(locationNameCustom) > availableWidth && mLocationCustomNameTextSize >= bottomLimit) {
					textPaint.setTextSize(mLocationCustomNameTextSize -= delta);
				}
				if (mLocationCustomNameTextSize < bottomLimit) mLocationCustomNameTextSize = bottomLimit;
			}
		} else {
			// Without a distinct custom name, child 0 shows the real name, so it uses the real
			// name's size.
			mLocationCustomNameTextSize = mLocationNameTextSize;
		}
	}
}
