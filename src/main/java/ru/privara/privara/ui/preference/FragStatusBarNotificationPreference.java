/*
 * Builds the settings screen for the weather notification in the status bar. It puts a custom
 * layout under the standard preference list. Three setup methods wire the screen: one switches the
 * notification on and off, one chooses between auto-location and a picked location, and one picks
 * the dark or light style. The field mNotificationLocationID holds the picked location, and -1
 * means none is picked. Each user change is saved through PreferencesManager and then
 * GMScreenStateService.refreshNotification is called. The host activity implements the click
 * listener to pick a location. It should call applyNotificationSettings before leaving, because
 * that method returns false and opens a dialog when no location can be used.
 */
package ru.privara.privara.ui.preference;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import ru.privara.privara.service.GMScreenStateService;
import ru.privara.privara.ui.anim.AnimationCollapse;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

/**
 * Настройки уведомлений в шторке
 */
public class FragStatusBarNotificationPreference extends PreferenceFragment {

    private static final String LOG_TAG = "FragStatusBarNotificationPreference";

    /** REQUEST-константы разрешений **/
    private final int REQUEST_PERMISSION_LOCATION = 0;

    /** CONST-константа типа оформления **/
    private final int    DECOR_BLACK      = 0;
    /**
     * These values are the item positions in R.array.settings_types_decor and in the style dialog.
     * DECOR_BLACK's value 0 is also compared against the green channel of the saved background
     * color.
     */
    private final int    DECOR_LIGHT      = 1;

    // Интерфейс событий выбора местоположения
    interface OnStatusBarNotificationPreferenceClickListener {
        /**
         * Called from the location row and from the positive button of the dialog in
         * applyNotificationSettings.
         */
        void onStatusBarNotificationFindLocationClick();
        /**
         * Receives the isApplyAction flag passed to applyNotificationSettings.
         */
        void onStatusBarNotificationSelectAutolocationInDialog(boolean fromDialog);
    }

    /**
     * Stays null when the host activity does not implement the interface, so every call site
     * checks for null first.
     */
    private OnStatusBarNotificationPreferenceClickListener   mListener;

    // Switch автоопределения местоположения
    private SwitchCompat swUserCurrentLocation;
    // Switch включения уведомлений
    private SwitchCompat swEnableSBNotification;

    // SummaryLocation (Текущая локация, Город не определен)
    private TextView tvSummaryLocation;
    // SummaryLocation (Местоположение текущее\Местоположение выбранное)
    private TextView tvSummary;
    // SummaryTypeDecor (Темная, светлая)
    private TextView tvSummaryTypeDecor;

    // LinearLayout Местоположение
    private LinearLayout llLocation;
    // Linearlayout Автоопределения местоположения
    private LinearLayout llEnableLocation;

    // LinearLayout Тип оформления
    private LinearLayout llTypeDecor;

    // Идентификатор выбранного пользователем местоположения
    private int mNotificationLocationID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.statusbar_notification_preference);

        // The result is set to OK as soon as the screen opens, whether or not anything is changed.
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());

        AppCompatActivity activity = ((AppCompatActivity)getActivity());
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null)
            ab.setTitle(R.string.pref_statusbar_notification_settings);

        // Read here because setupUsedLocation, called from onCreateView, decides the auto-location
        // switch from this value.
        mNotificationLocationID = PreferencesManager.getInstance().getStatusBarNotificationLocationID();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface throws ClassCastException here; it is
            // only logged, and location clicks then do nothing.
            mListener = (OnStatusBarNotificationPreferenceClickListener) activity;
        } catch (Exception e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) return null;

        // Убираем полосу прокрутки, отступы и разделители списка
        ListView lst = (ListView) rootView.findViewById(android.R.id.list);
        lst.setVerticalScrollBarEnabled(false);

        lst.setPadding( 0, 0, 0, 0);
        lst.setDivider(null);

        // The layout is inflated without a parent, so it gets the default layout params of
        // rootView when it is added below.
        View view = inflater.inflate(R.layout.frag_statusbar_notification_settings, null);

        setupUsedLocation(view);

        setupTypeDecor(view);

        // This must run after setupUsedLocation and setupTypeDecor. Its setChecked call can fire
        // the listener, which uses llEnableLocation, llLocation, llTypeDecor, tvSummary and
        // swUserCurrentLocation.
        setupEnabledNotification(view);

        ViewGroup vg =(ViewGroup)rootView;
        // The custom settings view is appended after the list inside the fragment's root.
        vg.addView(view);

        ViewGroup.LayoutParams layoutParams = null;

        try {
            // Если параметры разметки не LinearLayout.LayoutParams (ClassCastException),
            // список сворачивается до нулевой высоты

            // список получает высоту по содержимому
            if (lst.getParent() == rootView) {
                // Height WRAP_CONTENT with weight 0 stops the list from taking all the free space,
                // so the appended view stays visible. When the list is wrapped in another
                // container, that container is resized instead.
                layoutParams = (LinearLayout.LayoutParams) lst.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((LinearLayout.LayoutParams) layoutParams).weight = 0;
                lst.setLayoutParams(layoutParams);
            } else {
                ViewGroup parent = ((ViewGroup)lst.getParent());
                layoutParams = (LinearLayout.LayoutParams) parent.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ((LinearLayout.LayoutParams) layoutParams).weight = 0;
                ((ViewGroup) lst.getParent()).setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // The fallback uses whatever params the list has, because any cast above may have
            // failed.
            layoutParams = lst.getLayoutParams();
            layoutParams.height = 0;
            lst.setLayoutParams(layoutParams);
        }

        return rootView;
    }

    /**
     * Настроить параметры включения уведомлений
     * @param rootView
     */
    private void setupEnabledNotification(View rootView){
        LinearLayout llEnableSBNotification = rootView.findViewById(R.id.llEnableSBNotification);

        swEnableSBNotification = rootView.findViewById(R.id.swEnableSBNotification);

        swEnableSBNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the notification off disables all three dependent rows.
                CommonUtils.setEnabledView(llEnableLocation,isChecked);
                CommonUtils.setEnabledView(llLocation,isChecked);
                CommonUtils.setEnabledView(llTypeDecor,isChecked);

                // The summary is dimmed both when auto-location is off and when its switch is
                // disabled.
                tvSummary.setEnabled(swUserCurrentLocation.isChecked() && swUserCurrentLocation.isEnabled());

                PreferencesManager.getInstance().setEnabledStatusBarNotification(isChecked);

                //refresh screen statusbar notification view
                GMScreenStateService.refreshNotification(getActivity());
            }
        });
        // setChecked fires the listener only when the saved value differs from the switch's
        // current state. With a saved true, the state is saved again and the notification
        // refreshed during setup.
        swEnableSBNotification.setChecked(PreferencesManager.getInstance().isEnableStatusBarNotification());

        llEnableSBNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which runs the listener above.
                swEnableSBNotification.setChecked(!swEnableSBNotification.isChecked());
            }
        });
    }

    /**
     * Настроить параметры использования местоположения
     * @param rootView
     */
    private void setupUsedLocation(View rootView) {
        // LinearLayout Автоопределения местоположения
        llEnableLocation = rootView.findViewById(R.id.llEnableLocation);

        // LinearLayout Местоположение
        llLocation = rootView.findViewById(R.id.llLocation);
        // Picking a location is handed to the host; mNotificationLocationID only changes when
        // setSelectedLocationInfo is called.
        llLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStatusBarNotificationFindLocationClick();
                }
            }
        });

        // TextView (Новая локация)
        tvSummaryLocation = rootView.findViewById(R.id.tvSummaryLocation);

        // TextView (Автоматическое определение местоположения)
        tvSummary = rootView.findViewById(R.id.tvSummary);

        // Switch автоматическое определение местоположения
        swUserCurrentLocation = rootView.findViewById(R.id.swCurrentLocation);
        // Auto-location shows as on only when no location is picked and CommonUtils reports
        // geolocation as active. For example, a saved ID of 5 leaves it off even with geolocation
        // active.
        swUserCurrentLocation.setChecked((mNotificationLocationID == -1) && CommonUtils.isActiveGeolocation(getActivity()));
        tvSummary.setEnabled(swUserCurrentLocation.isChecked());

        // With auto-location off, the location row gets an explicit visible height.
        // AnimationCollapse later collapses and expands this height.
        if (!swUserCurrentLocation.isChecked()) {
            // Задание высоты локации
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llLocation.getLayoutParams();
            // View.getMinimumHeight needs API 16, so older devices use the theme's
            // listPreferredItemHeight.
            if (Build.VERSION.SDK_INT < 16) {
                TypedArray a = getActivity().obtainStyledAttributes(new int[] { R.attr.listPreferredItemHeight });
                int dimension = a.getDimensionPixelSize( 0, 0 );
                params.height = dimension;
            } else {
                params.height = llLocation.getMinimumHeight();
            }
            llLocation.setLayoutParams(params);

            // Если не включено автоматическое определение местоположения
            //  - Получить информаци по местоположению
            GMWeatherData wd;
            // If the saved ID has no stored location info, the ID is reset only in memory, not
            // saved. applyNotificationSettings then sees -1 and prompts.
            if ((wd = PreferencesManager.getInstance().getLocationInfo(mNotificationLocationID))!= null) {
                tvSummaryLocation.setText(wd.getLocationName());
            } else {
                // иначе сброс в автоматический режим
                mNotificationLocationID = -1;
            }
        }

        // Обнаружение модификации Switch (автоматическое определение местоположения)
        swUserCurrentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // If either location permission is missing, both are requested.
                    // onRequestPermissionsResult unchecks the switch again if they are not
                    // granted, and the row collapse below still happens first.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                                (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION);
                        }
                    }
                    AnimationCollapse.collapse(llLocation, 0, 300L);

                    // Switching to auto-location drops the picked location and saves -1 in its
                    // place.
                    mNotificationLocationID = -1;
                    PreferencesManager.getInstance().setStatusbarNotificationLocationID(mNotificationLocationID);

                    //refresh screen statusbar notification view
                    GMScreenStateService.refreshNotification(getActivity());
                } else  {
                    // Turning auto-location off does not save anything. The ID stays -1 until
                    // setSelectedLocationInfo runs, so applyNotificationSettings will ask for a
                    // location.
                    AnimationCollapse.expand(llLocation, 300L);

                    tvSummaryLocation.setText(getResources().getString(R.string.settings_location_no_define));
                }
                tvSummary.setEnabled(isChecked);
            }
        });

        // This finds the same view as llEnableLocation, so tapping the row toggles the
        // auto-location switch.
        rootView.findViewById(R.id.llEnableLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swUserCurrentLocation.setChecked(!swUserCurrentLocation.isChecked());
            }
        });
    }

    /**
     * Настроить параметры оформления уведомлений
     * @param rootView
     */
    private void setupTypeDecor(View rootView){
        llTypeDecor = rootView.findViewById(R.id.llTypeDecor);

        tvSummaryTypeDecor = rootView.findViewById(R.id.tvSummaryTypeDecor);

        int alpha = PreferencesManager.getInstance().getStatusbarNotificationBackgroundColor();

        // The style is worked out from the saved background color: a green channel of 0 means
        // dark, anything else light. For example, 0xFF000000 has green 0 and gives index 0;
        // 0xFFFFFFFF has green 255 and gives index 1.
        int typeDecor = Color.green(alpha) == DECOR_BLACK ? DECOR_BLACK:DECOR_LIGHT;

        // typeDecor is 0 or 1, so it can index the style label array.
        tvSummaryTypeDecor.setText(getResources().getStringArray(R.array.settings_types_decor)[typeDecor]);


        llTypeDecor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int alpha = PreferencesManager.getInstance().getStatusbarNotificationBackgroundColor();

                // The style is read again on each click, so the dialog preselects the style chosen
                // most recently.
                int typeDecor = Color.green(alpha) == DECOR_BLACK ? DECOR_BLACK:DECOR_LIGHT;

                // Создание диалога выбора типа оформления
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(),R.style.PrivaraPrefernceSingleChooseDialog);
                adb.setSingleChoiceItems(R.array.settings_types_decor, typeDecor, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int alpha) {
                        int backroundColor;
                        int textColor;

                        switch (alpha) {
                            case DECOR_BLACK:
                                backroundColor = ContextCompat.getColor(getActivity(), R.color.background_dark);
                                textColor      = ContextCompat.getColor(getActivity(), R.color.dark_text);
                                break;
                            case DECOR_LIGHT:
                                backroundColor = ContextCompat.getColor(getActivity(), R.color.background_light);
                                textColor      = ContextCompat.getColor(getActivity(), R.color.light_text);
                                break;
                            // Any index other than the two styles falls back to a black background
                            // with white text.
                            default:
                                backroundColor = Color.BLACK;
                                textColor      = Color.WHITE;
                        }

                        // Background and text colors are saved as a pair. Only the background
                        // color's green channel is read back to decide which style is shown as
                        // selected.
                        PreferencesManager.getInstance().setStatusbarNotificationBackgroundColor(backroundColor);
                        PreferencesManager.getInstance().setStatusbarNotificationTextColor(textColor);

                        tvSummaryTypeDecor.setText(getResources().getStringArray(R.array.settings_types_decor)[alpha]);

                        //refresh screen statusbar notification view
                        GMScreenStateService.refreshNotification(getActivity());

                        dialog.dismiss();
                    }
                });

                AlertDialog alertdialog = adb.create();
                alertdialog.show();

            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Before Android M, permissions are granted at install, so there is nothing to handle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        switch (requestCode) {
            case REQUEST_PERMISSION_LOCATION: {
                // The current permission state is checked instead of grantResults. If either
                // permission is missing, unchecking the switch runs its listener, which expands
                // the location row again.
                if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                        (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    swUserCurrentLocation.setChecked(false);
                }
            }
        }
    }

    /** Установить выбранное местоположение для уведомления */
    public void setSelectedLocationInfo(GMWeatherData wd) {
        // The ID is saved together with the name shown, so the notification uses the location the
        // user picked.
        mNotificationLocationID = wd.getLocationID();

        tvSummaryLocation.setText(wd.getLocationName());

        PreferencesManager.getInstance().setStatusbarNotificationLocationID(mNotificationLocationID);

        //  Если местоположения нет в базе локаций, то добавить его
        if (!PreferencesManager.getInstance().getIDLocationsBase().contains(wd.getLocationID()))
            PreferencesManager.getInstance().addLocationInfo(wd);

        //refresh screen statusbar notification view
        GMScreenStateService.refreshNotification(getActivity());
    }

    /**
     * Получить информацию по проверке настроек уведомлений
     * @param isApplyAction
     * @return если все ок то true, иначе false
     */
    public boolean applyNotificationSettings(final boolean isApplyAction) {
        // Returns true when the settings can be used as they are. It returns false, after showing
        // a dialog, only when the notification is on, auto-location is off and no location is
        // picked.
        GMLog.send_i(LOG_TAG, "applyNotificationSettings");

        // Уведомления включены
        if (swEnableSBNotification.isChecked()) {
            // Если автоопределение выключено и местоположение не выбрано
            //  - показать диалог выбора местоположения

            if (!swUserCurrentLocation.isChecked() && (mNotificationLocationID == -1)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.settings_dialog_message_no_location)
                        .setPositiveButton(R.string.settings_dialog_select, new DialogInterface.OnClickListener() {
                            // The dialog choice goes to the host, which is expected to start
                            // picking a location.
                            public void onClick(DialogInterface dialog, int id) {
                                if (mListener != null)
                                    mListener.onStatusBarNotificationFindLocationClick();
                            }
                        })
                        .setNegativeButton(R.string.settings_dialog_use_autolocate, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Checking the switch runs its listener, which saves -1, collapses
                                // the row and may request permissions.
                                swUserCurrentLocation.setChecked(true);

                                // A permission request made by the switch listener is answered
                                // later. If permissions are not already granted, the host is not
                                // notified from here.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Без разрешений на геолокацию не продолжаем
                                    if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                                            (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                                        return;
                                    }
                                }

                                // The host gets isApplyAction back, so it can tell whether this
                                // check came from an apply action.
                                if (mListener != null)
                                    mListener.onStatusBarNotificationSelectAutolocationInDialog(isApplyAction);
                            }
                        });

                builder.create().show();

                // false tells the caller to wait, since the user still has to answer the dialog.
                return false;
            }
        }

        return true;
    }

}
