package ru.privara.privara.ui.preference;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import ru.privara.privara.PreferencesManager;
import ru.privara.privara.R;
import ru.privara.privara.common.CommonUtils;
import ru.privara.privara.ui.anim.AnimationCollapse;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

/**
 * Фрагмент настройки параметров "Samsung Gear Watch"
 *
 */

public class FragSamsungGearWatchPreference extends PreferenceFragment {

	/** Список событий данного класс для его реализации в классах, связывающих из с классом */
	public interface OnSamsungGearWatchPreferenceClickListener {
		/** Событие на нажатие по пункту, требует выполнение выбора места */
		public void onSamsungFindLocationClick();

		/** Событие на нажатие по пункту, требует выполнение автоопределения места */
		public void onSamsungSelectAutolocationInDialog(boolean isSearchLocation);
	}

	/** Слушатель событий */
	private OnSamsungGearWatchPreferenceClickListener	mListener;

	/** Контрол текстового описания личного района для Samsung Gear Watch */
	private TextView									tvSummaryLocation;

	/** Контрол текстового описания "Личный район" */
	private TextView									tvSummary;
	
	/** Контрол линейной диаграммы для секции "Личный район" */
	private LinearLayout								llLocation;

	/** Контрол пареключения автоматического определения местоположения */
	private SwitchCompat								scUserCurrentLocation;
	
	/** Идентификатор выбранного местоположения */
	private int											mWatchLocation						= -1;
	
	/** Идентификатор запроса на разрешение пользователем для определения местоположения */
	private final int                               REQUEST_PERMISSION_LOCATION         = 0;

	private final String LOG_TAG = "FragSamsungGearWatchPreference";

	/**
	 * Событие формирования экрана<br>
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GMLog.send_i(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// The result is OK as soon as the screen is created, whatever the user changes afterwards.
		getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());

		// заголовок экрана
		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			// заголовок окна
			actionBar.setTitle(R.string.pref_samsung_gear_settings);
		}
		
		// -1 means no fixed location, so automatic location is used for the watch.
		mWatchLocation = PreferencesManager.getInstance().getWatchSamsungGearLocationID();
	}


	/**
	 * Событие на связку фрагмента и активности<br>
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Any failure leaves mListener null, and location-selection clicks are then ignored.
			mListener = (OnSamsungGearWatchPreferenceClickListener) activity;
		} catch (Exception e) {
			e.printStackTrace();
			
			GMLog.send_e(LOG_TAG, e.getMessage());
		}
	}

	/**
	 * Событие формирования секции настроек<br>
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		if (v != null) {
			ListView lv = (ListView) v.findViewById(android.R.id.list);
			lv.setVerticalScrollBarEnabled(false);
			lv.setPadding(0, 0, 0, 0);
			lv.setDivider(null);

			// Inflated without a parent and appended to the fragment root below the list at the
			// end of onCreateView.
			View rootContainer = inflater.inflate(R.layout.frag_samsung_gear_watch_preference, null);

			llLocation = (LinearLayout) rootContainer.findViewById(R.id.llLocation);
		
			llLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onSamsungFindLocationClick();
					}
				}
			});
			
			tvSummaryLocation = (TextView) rootContainer.findViewById(R.id.tvSummaryLocation);
			tvSummary= (TextView) rootContainer.findViewById(R.id.tvSummary);
			
			scUserCurrentLocation = (SwitchCompat) rootContainer.findViewById(R.id.switchCurrentLocation);
			// The switch is on only when no fixed location is saved and geolocation is active.
			scUserCurrentLocation.setChecked((mWatchLocation == -1) && CommonUtils.isActiveGeolocation(getActivity()));
			
			tvSummary.setEnabled(scUserCurrentLocation.isChecked());
			
			// With the switch off, the location row is given list-item height.
			// View.getMinimumHeight exists only from API 16, so older versions read
			// listPreferredItemHeight from the theme.
			if (!scUserCurrentLocation.isChecked()) {
				// от секции "Личное местоположение" берем размер секции циклограммы для анимирования
				//  свертывания элементов
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llLocation.getLayoutParams();
				// получим от активити информацию о высоте элемента ListView
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					int[] attrs = {R.attr.listPreferredItemHeight};
					TypedArray a = getActivity().obtainStyledAttributes(attrs);
					params.height = a.getDimensionPixelSize(0, 0);
					a.recycle();
				} else {
					params.height = llLocation.getMinimumHeight();
				}
				llLocation.setLayoutParams(params);
			
				// If the saved location is no longer stored, fall back to -1. applyWatchSettings
				// will then ask the user what to do.
				GMWeatherData data = PreferencesManager.getInstance().getLocationInfo(mWatchLocation);
			
				if(data != null)
					tvSummaryLocation.setText(data.getLocationName());
				else
					mWatchLocation = -1;
			}
		
			scUserCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					// Checking collapses the location row and clears the chosen location before
					// any permission answer. A denial unchecks the switch again in
					// onRequestPermissionsResult. Unchecking expands the row but leaves
					// mWatchLocation at -1 until a location is picked.
					if(isChecked) {
						// запрос разрешения на использование сервисов геолокации
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
									!= PackageManager.PERMISSION_GRANTED ||
									ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
											!= PackageManager.PERMISSION_GRANTED) {

								requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
							}
						}

						AnimationCollapse.collapse(llLocation, 0, 300L);
						mWatchLocation = -1;
					} else {
						AnimationCollapse.expand(llLocation, 300L);
						tvSummaryLocation.setText(getResources().getString(R.string.settings_location_no_define));
					}

					tvSummary.setEnabled(isChecked);
				}
			});
		
			
			View v1 = rootContainer.findViewById(R.id.llEnableLocation);
			v1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggling here fires the checked-change listener above, just as a direct tap
					// on the switch would.
					scUserCurrentLocation.setChecked(!scUserCurrentLocation.isChecked());
				}
			});

			ViewGroup container1 = (ViewGroup) v;
			container1.addView(rootContainer);
		
			// изменим размер ListView по его содержимому
			try {
				// The ListView may be a direct child of the root or nested one level down. Its
				// parent's height is set to wrap content with zero weight, so the appended
				// container below stays visible.
				if ( lv.getParent() == v ) {

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lv.getLayoutParams();
					params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					params.weight = 0;

					lv.setLayoutParams(params);
					
				} else {
					LinearLayout.LayoutParams lv_params = (LinearLayout.LayoutParams) ((ViewGroup) lv.getParent()).getLayoutParams();
					lv_params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					lv_params.weight = 0;
					((ViewGroup) lv.getParent()).setLayoutParams(lv_params);
					
				}
			} catch (Exception e) {
				e.printStackTrace();

				// If those layout params are not LinearLayout params, the list is collapsed to
				// zero height instead.
				ViewGroup.LayoutParams paramsV = lv.getLayoutParams();
				paramsV.height = 0;
				
				lv.setLayoutParams(paramsV);
			}


		}
		return v;
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
		// Runtime permission results only exist from API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

		// Reads the actual permission state rather than grantResults. Unchecking also fires the
		// switch listener, which expands the location row.
		if (requestCode == REQUEST_PERMISSION_LOCATION &&
				(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED)) {
			// разрешение не получено, отключаем автоопределение
			scUserCurrentLocation.setChecked(false);
		}
	}

	/**
	 * Событие на подтверждение выбора района
	 * 
	 * @param data данных погоды для выбранного района
	 */
	public void setSelectedLocationInfo(GMWeatherData data) {
		// data must not be null. The location is added to the stored base only if its ID is not
		// already there.
		mWatchLocation = data.getLocationID();
		
		tvSummaryLocation.setText(data.getLocationName());
		
		if(!PreferencesManager.getInstance().getIDLocationsBase().contains(data.getLocationID())) {
			PreferencesManager.getInstance().addLocationInfo(data);	
		}
	}
	
	/**
	 * Применить все настройки для Samsung Gear Watch
	 * 	(если былии сделаны изменения и пользователь согласился на все)
	 * 
	 * @param isSearchLocation true если все необходимо применить и запустить поиск места.<br>
	 * 			В иных случаях - false.
	 * @return true если изменения были применены, в иных случаях - false. 
	 */
	public boolean applyWatchSettings(boolean isSearchLocation) {
		// With the switch off and no location chosen, nothing is saved. A dialog is shown and
		// false is returned, and the dialog buttons then continue through the listener. Otherwise
		// mWatchLocation is saved, where -1 means automatic location.
		GMLog.send_i(LOG_TAG, "applyWatchSettings");
		
		boolean isAllowApply = true;
		
		if (!scUserCurrentLocation.isChecked() && (mWatchLocation == -1)) {
			// если не согласились на автоматическое определение местоположения, 
			//  а также, не выбрали местоположение => спросим пользователя, что делать дальше
			isAllowApply = false;

			// формируем диалог
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setMessage(R.string.settings_dialog_message_no_location)
				.setPositiveButton(R.string.settings_dialog_select, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // действие на нажатие кнопки выбрать местоположение
	            	   if (mListener != null) {
	            		   mListener.onSamsungFindLocationClick();
	            	   }
	               }
	            });
			
	        builder.setNegativeButton(R.string.settings_dialog_use_autolocate, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
					   // setChecked(true) fires the switch listener, which requests any missing
					   // permission. Without permission the listener is not told, so the user has
					   // to apply again.
					   scUserCurrentLocation.setChecked(true);

					   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
							   (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
									   != PackageManager.PERMISSION_GRANTED ||
									   ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
											   != PackageManager.PERMISSION_GRANTED)) {
						   // если пользователь не дал разрешение по использованию сервисов геолокации,
						   //  выходим
						   return;
					   }

					   if (mListener != null) {
	            		   mListener.onSamsungSelectAutolocationInDialog(isSearchLocation);
	            	   }
	               }
	        });
	        
	        // создаем и показываем диалог
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
		
		if (isAllowApply) {
			PreferencesManager.getInstance().setWatchSamsungGearLocationID(mWatchLocation);
		}

		return isAllowApply;
	}
}
