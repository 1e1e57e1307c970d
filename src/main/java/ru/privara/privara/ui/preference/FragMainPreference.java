/*
 * Builds the main settings screen from an XML resource and reports to the host activity, through
 * its result intent, whether anything changed and whether the interface language differs from the
 * one read at creation. Taps on sections that open sub-screens (units, weather parameters, watch,
 * status-bar notifications) are passed to the attached activity through the OnMainPreferenceClick
 * callbacks, and only if the activity implements that interface. The view gets a logo-and-version
 * header above the list. Each onResume rebuilds the units and language summaries from the default
 * shared preferences, so values changed on sub-screens show up on return.
 */
package ru.privara.privara.ui.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.common.CustomLocalContextWrapper;
import ru.privara.privara.common.UnitStringUtils;
import ru.privara.privara.common.UnitUtils;
import ru.privara.privara.service.GMLocationService;
import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmlog.GMLog;
import ru.privara.gmutils.RedirectAPI;

public class FragMainPreference extends PreferenceFragment {

	private static final String LOG_TAG = "Privara.FragMainPreference";

	/**
	 * Key of the boolean extra put on the activity's own intent, which is then returned as the
	 * activity result.
	 */
	public static final String TAG_IS_LANGUAGE_CHANGED = "isLanguageChanged";
	
	/**
	 * Language code read in onCreate. Each later language pick is compared against it, so choosing
	 * "en" when it is "ru" sets the flag true, and switching back to "ru" sets it false again.
	 */
	private String lastLanguage;
	
	/** Интерфейс события на нажатие пунктов меню в настройках */
	public interface OnMainPreferenceClick{
		/** Событие на клик "Единицы измерения" */
		public void onUnitsClick();
		/** Событие на клик "Прогнозируемые паремтры" */
		public void onWeatherParametersClick();
		/** Событие на клик "Samsung Gear Watch" */
		public void onSamsungGearWatchSettingsClick();
		/** Событие на клик "Уведомления в строке состояния" */
		public void onStatusbarNotificationSettingsClick();
	};
	
	/** Слушатель действий для данного фрагмента */
	private OnMainPreferenceClick	mClickListener;
	
	/** Идентификатор запроса на открытие второго экрана предпочтений "Единицы измерения" */
	private final int 				REQUEST_SECOND_SCREEN_UNITS = 1;
	
	/**
	 * Событие формирования экрана<br>
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // Load the main preferences from an XML resource        	
        addPreferencesFromResource(R.xml.main_preference);

        final Resources resources = getResources();
        
        // предопределяем слушатель, вызываемый для изменения общих настроек
        final Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
            	final String strPrefKey = preference.getKey();
            	        	
                if (preference instanceof ListPreference) {
                    final ListPreference listPreference = (ListPreference) preference;
                    // The new value is looked up among the list's entry values. The summary shows
                    // the entry at that same position.
                    int index = listPreference.findIndexOfValue((String)value);                    
                    
                    // A value missing from the entry values falls back to the first entry, so the
                    // summary is never left unset.
                    if(index < 0) index = 0;
                    
                    preference.setSummary((listPreference.getEntries())[index]);
                    
                    if (strPrefKey.equals(getString(R.string.pref_key_language))) {
                    	// Rewrites the extra on every change, so only the last chosen language
                    	// counts against lastLanguage.
                    	getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent().putExtra(TAG_IS_LANGUAGE_CHANGED, !lastLanguage.equals(value)));
                    }
                } else {
                	// Any non-list change marks the result OK so the caller knows settings
                	// changed.
                	getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                	
        	    	// The cast unboxes the new switch state, so this runs only when GPS is turned
        	    	// off, and then ends the running location searches.
        	    	if (strPrefKey.equals(resources.getString(R.string.pref_key_enable_gps)) &&
        	    		(Boolean) value == false) {
        	    		// завершение всех активных поисков по GPS-службам
        	    		GMLocationService.stopSearchingLocation(getActivity());
        	    	}
                }
                
                // Returning true lets the framework persist the new value.
                return true;
            }
        };
        
        // предопределяем слушатель, вызываемый при нажатии на общих настройках
        final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final String strPrefKey = preference.getKey();

				// Keys are compared against string resources, so each key must match the one used
				// in main_preference.xml.
				if (strPrefKey.equals(getResources().getString(R.string.pref_key_send_feedback))) {
					// отправка отзыва о приложении
					if (!CommonUtils.showUserEcho(getActivity(), getString(R.string.userecho_url))) {
						// Runs only when showUserEcho returns false, giving a fallback feedback
						// path.
						CommonUtils.sendFeedback(getActivity());
					}

				} else if (strPrefKey.equals(getResources().getString(R.string.pref_key_units))) {
					//  нажатие на заголовке единицы измерения
					if (mClickListener != null) {
						mClickListener.onUnitsClick();
					}
				} else if (strPrefKey.equals(getString(R.string.pref_key_weather_parameters))) {
					//  нажатие на заголовке параметры погоды					
					if (mClickListener != null) {
						mClickListener.onWeatherParametersClick();
					}
				} else if (strPrefKey.equals(getString(R.string.pref_key_samsung_gear_settings))){
					// нажатие на пункте часы Samsung Gear
					if (mClickListener != null)
						mClickListener.onSamsungGearWatchSettingsClick();
				} else if (strPrefKey.equals(getString(R.string.pref_key_statusbar_notification))) {
					// нажатие на пункте уведомлений о погоде
					if (mClickListener != null) {
						mClickListener.onStatusbarNotificationSettingsClick();
					}
				}
				
				// Every click routed here is reported as handled, including keys that match no
				// branch.
				return true;
			}
		};

        // слушаем изменение языка интерфейса
        findPreference(resources.getString(R.string.pref_key_language))
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The language list uses its own listener, which shows the English name instead of
                // the list entry.
                setLanguageSummary(preference, newValue);
                return true;
            }
        });

        // инициализируем старый язык
        lastLanguage = PreferencesManager.getInstance().getLanguageCode();
                
        // слушаем действие над "Период обновления данных"
        findPreference(getString(R.string.pref_key_update_period)).setOnPreferenceChangeListener(preferenceChangeListener);
        
        // слушаем действие над "Отправить разработчику отзыв"
        findPreference(getResources().getString(R.string.pref_key_send_feedback)).setOnPreferenceClickListener(preferenceClickListener);
        
        // слушаем нажатие на секцию "Единицы измерения"
        findPreference(resources.getString(R.string.pref_key_units)).setOnPreferenceClickListener(preferenceClickListener);
        
        // слушаем нажатие на секцию "Параметры погоды"
        findPreference(resources.getString(R.string.pref_key_weather_parameters)).setOnPreferenceClickListener(preferenceClickListener);
        
        // слушаем действие над "Только сильный ветер"
        findPreference(resources.getString(R.string.pref_key_only_strong_wind)).setOnPreferenceChangeListener(preferenceChangeListener);
        
        // слушаем действие над "Формат времени"
        findPreference(resources.getString(R.string.pref_key_hourformat)).setOnPreferenceChangeListener(preferenceChangeListener);
        
        // слушаем действие над "Включить GPS"
        findPreference(resources.getString(R.string.pref_key_enable_gps)).setOnPreferenceChangeListener(preferenceChangeListener);
        
        // слушаем действие над "Открыть Privara", запускаем браузер на главной странице выбранного сайта
        findPreference(resources.getString(R.string.pref_key_open_privara)).setOnPreferenceClickListener(preference -> {
                // создаем объект для данных
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The home address depends on both the app's chosen language code and the language
                // of the current system locale configuration.
                String baseUrl = RedirectAPI.getHomeUrl(PreferencesManager.getInstance().getLanguageCode(),
                        CustomLocalContextWrapper.getLocal(getResources().getConfiguration()).getLanguage());
                GMLog.send_i(LOG_TAG, baseUrl);
                i.setData(Uri.parse(baseUrl));
                // переходим по ссылке
                startActivity(i);
				
				// Returning false leaves the click unconsumed after the browser activity has been
				// started.
				return false;
			});
        
        // слушаем действие над "Уведомления в строке состояния"
        findPreference(getString(R.string.pref_key_statusbar_notification)).setOnPreferenceClickListener(preferenceClickListener);
        

        // The watch section stays only when the watch-manager package is installed. Otherwise both
        // the item and its category are removed from the screen.
        if (CommonUtils.isPackageInstalled("com.samsung.android.app.watchmanager", getActivity())) {
    		// если Samsung Gear Watch есть в системе, 
    		//    покажем соответствующую секцию в экране настроек
            // слушаем событие на нажатие по Samsung Gear Watch
            findPreference(getString(R.string.pref_key_samsung_gear_settings)).setOnPreferenceClickListener(preferenceClickListener);

   		} else {
    		// если Samsung Gear Watch нет в системе, 
    		//    скрываем соответствующую секцию в экране настроек
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_key_samsung_gear_settings)));
            getPreferenceScreen().removePreference(findPreference(getString(R.string.pref_key_samsung_gear_settings_category)));
    	}
	}

	/**
	 * Shared by the change listener and onResume, so the summary and the language flag follow both
	 * user picks and the stored value.
	 */
	private void setLanguageSummary(Preference preference, Object value) {
		final ListPreference listPreference = (ListPreference) preference;
		// The position found among entry values indexes pref_language_code_english_name, so that
		// array must list names in the same order as the entry values.
		int index = listPreference.findIndexOfValue((String)value);

		// An unknown code shows the first English name rather than going out of bounds.
		if(index < 0) index = 0;

		preference.setSummary((getResources().getStringArray(R.array.pref_language_code_english_name))[index]);

		// Also runs from onResume, so the result extra is set even when the user changes nothing;
		// it is false when the stored code equals lastLanguage.
		getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent().putExtra(TAG_IS_LANGUAGE_CHANGED, !lastLanguage.equals(value)));
    }
	
	
	
	/**
	 * Событие на возврат из второго экрана параметров<br>
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return for REQUEST_SECOND_SCREEN_UNITS marks this activity's result
		// OK. This call carries no intent, so it has no language extra.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_SECOND_SCREEN_UNITS)) {
			getActivity().setResult(Activity.RESULT_OK);
		}
	}
	
	/**
	 * Событие формирования предпочтений<br>
	 * Добавление заголовка с логотипом и версией<br>
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The header is added only when the framework created a view that contains the standard
		// android.R.id.list.
		View v = super.onCreateView(inflater, container, savedInstanceState);
	        

		if (v != null) {
			ListView lv  = (ListView) v.findViewById(android.R.id.list);
			lv.setDrawSelectorOnTop(true);
			lv.setVerticalScrollBarEnabled(false);
			lv.setDivider(null);
			lv.setPadding(0, 0, 0, 0);

			View view = View.inflate(getActivity(), R.layout.preference_logo, null);
			
			// The version label is the resource text followed by a fixed version literal.
			String strVersion = getResources().getString(R.string.label_version) + " 1.1.12";
			
			TextView tvVersion = (TextView) view.findViewById(R.id.tvVersion);
			tvVersion.setText(strVersion);
			
			Context context = getActivity().getApplicationContext();
			
			// The logo is requested at half the screen width in pixels, e.g. 540 on a
			// 1080-pixel-wide display.
			final int widthImage = getResources().getDisplayMetrics().widthPixels / 2;
			
			final String iconsDirectory = context.getResources().getString(R.string.icons_directory);
			
			final Bitmap bitmap = GMImageCache.getInstance(context).getBitmap(iconsDirectory, "logo", widthImage, 0);
			
			ImageView ivLOGO = (ImageView) view.findViewById(R.id.imgLogo);
			ivLOGO.setImageBitmap(bitmap);
			
			// A clickable header takes its own taps, so touching the logo is not treated as a list
			// item click.
			view.setClickable(true);
			
			// The header goes above the preference rows.
			lv.addHeaderView(view);
		}

		return v;
	}
	
	/**
	 * Событие на связку фрагмента и активности<br>
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// проверим, действительно ли, использующая фрагмент активность, обрабатывает события 
    	//		из этого фрагмента
    	try {
    		// If the activity does not implement the interface, the cast fails, the listener stays
    		// null, and the click branches skip their callbacks.
    		mClickListener = (OnMainPreferenceClick) activity;
    	} catch (ClassCastException e) {
    		//не обрабатывает, пишем в лог
    		GMLog.send_e(LOG_TAG, "Интерфейс OnFragLocationListAction не реализован.");
    	}
	}

	@Override
	public void onResume() {
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// заголовок окна
			actionBar.setTitle(R.string.title_activity_act_preference);
		}
		
		// обновим настройки главного экрана
		updateUnitsSummary();

		final Resources rs = getResources();

		// Reads the stored language directly, defaulting to "ru" when none is saved.
		final String valueLanguange = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext())
				.getString(rs.getString(R.string.pref_key_language), "ru");

		setLanguageSummary(findPreference(rs.getString(R.string.pref_key_language)), valueLanguange);
		
		// The superclass onResume runs only after both summaries are filled.
		super.onResume();
	}
	
	/**
	 * Заполнение значений в секции "Единицы измерения"
	 */
	private void updateUnitsSummary() {
		
		final Resources rs = getResources();
		final StringBuilder sbUnitsResult = new StringBuilder();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// Unit choices are stored as numeric strings, index "0" when missing. The stored text must
		// parse as an integer, or parseInt throws.
		int ivalueWindSpeed		= Integer.parseInt(prefs.getString(rs.getString(R.string.pref_key_wind_speed), String.valueOf(0)));
		int ivalueTemperature	= Integer.parseInt(prefs.getString(rs.getString(R.string.pref_key_temperature), String.valueOf(0)));
		int ivalueDistance		= Integer.parseInt(prefs.getString(rs.getString(R.string.pref_key_distance), String.valueOf(0)));
		int ivaluePressure		= Integer.parseInt(prefs.getString(rs.getString(R.string.pref_key_pressure), String.valueOf(0)));
		int ivaluePrecipitation	= Integer.parseInt(prefs.getString(rs.getString(R.string.pref_key_precipitation), String.valueOf(0)));
		
		// A stored -1 is mapped to index 0 for each unit, so "-1" for wind shows the first wind
		// unit.
		if (ivalueWindSpeed == -1) {
			ivalueWindSpeed = 0;
		}
		if (ivalueTemperature == -1) {
			ivalueTemperature = 0; 
		}
		if (ivalueDistance == -1) {
			ivalueDistance = 0;
		}
		if (ivaluePressure == -1) {
			ivaluePressure = 0;
		}
		if (ivaluePrecipitation == -1) {
			ivaluePrecipitation = 0;
		}
		
        // Each index picks a name from its unit array and must be within that array's length. The
        // summary order is temperature, wind, distance, pressure, precipitation.
        sbUnitsResult.append(rs.getStringArray(R.array.temperature_units)[ivalueTemperature]).append(", ")
        			.append(rs.getStringArray(R.array.wind_units)[ivalueWindSpeed]).append(", ")
        			.append(rs.getStringArray(R.array.distance_units)[ivalueDistance]).append(", ")
        			.append(rs.getStringArray(R.array.pressure_units)[ivaluePressure]).append(", ")
        			.append(rs.getStringArray(R.array.precipitation_units)[ivaluePrecipitation]);
                			
		findPreference(getResources().getString(R.string.pref_key_units)).setSummary(sbUnitsResult.toString());
		
		// The strong-wind threshold comes from an integer resource and is converted into the
		// chosen wind unit for display.
		int newWindSpeed = rs.getInteger(R.integer.strong_speed_wind);
		int valueConvert = UnitUtils.getWindSpeed(newWindSpeed, ivalueWindSpeed);
		// The unit name is taken in the word form that matches the threshold value for the chosen
		// unit.
		String strNewUnit = String.valueOf(UnitStringUtils.getWindSpeedUnitNameDeclinByValue(getActivity(), newWindSpeed, ivalueWindSpeed));
		// Fills the "@windspeed" and "@windunit" placeholders in the summary template with the
		// converted value and the unit name.
		String strSummary= rs.getString(R.string.pref_only_strong_wind_summary).replace("@windspeed", String.valueOf(valueConvert)).replace("@windunit", strNewUnit);
		
		findPreference(rs.getString(R.string.pref_key_only_strong_wind)).setSummary(strSummary);
	}
	
}
