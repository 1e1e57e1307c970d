/*
 * Answers requests from a Samsung Accessory peer socket. A location-list request gets a JSON array
 * of the stored locations' weather data. A current-location request gets a key=value query built
 * from the current point and AppState's unit settings. Each reply goes to a SendTask on a new
 * thread, and a lost connection is passed to the listener if one is set.
 */
package ru.privara.privara.samsung;

import com.samsung.android.sdk.accessory.SASocket;

import org.json.JSONArray;
import org.json.JSONException;

import ru.privara.privara.AppState;
import ru.privara.gmnetworking.GMWeatherData;

public class ServiceConnection extends SASocket {

    public final String tag = "ServiceConnection";

    private final String locationListCommand = "get_location_list";
    private final String currentLocationCommand = "get_current_location";
    private final String queryFormat = "currentPointID=%s;languageCode=%s;speed_unit=%s;temp_unit=%s;distance_unit=%s;pressure_unit=%s;time_format=%s";

    public ServiceConnection() {
        super(ServiceConnection.class.getName());
    }

    ConnectionListener listener;

    @Override
    public void onError(int channelId, String errorString, int error) {

    }

    @Override
    public void onReceive(int channelId, byte[] data) {
        // Decodes with the platform default charset; commands match case-insensitively and any
        // other message is ignored.
        String str = new String(data);

        if (str.equalsIgnoreCase(locationListCommand)) {

            String json_data = "";

            JSONArray array = new JSONArray();
            try {
                for (Integer pid : AppState.instance.getLocationList()) {
                    GMWeatherData wd = AppState.instance.getLocation(pid);
                    // Ids with no stored data are skipped, so the array may be shorter than the id
                    // list.
                    if (wd != null) {
                        array.put(wd.toJson());
                    }
                }

                // If toJson throws, the loop stops and json_data keeps its initial empty value,
                // which is still sent.
                json_data = array.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new Thread(new SendTask(channelId, json_data, this)).start();

        } else if (str.equalsIgnoreCase(currentLocationCommand)) {
            this.sendCurrentLocation(channelId);
        }

    }

    public final void sendCurrentLocation(int channelId) {

        int pid = AppState.instance.getCurrentPointId();
        if (pid == -1) {
            // No point selected: use the current location, or point 4368 if there is none
            GMWeatherData wd = AppState.instance.getCurrentLocation();
            pid = wd == null ? 4368 : wd.pointId;
        }

        String languageCode = AppState.instance.languageCode;
        int speedUnit = AppState.instance.speedUnit;
        int tempUnit = AppState.instance.tempUnit;
        int distanceUnit = AppState.instance.distanceUnit;
        int pressureUnit = AppState.instance.pressureUnit;
        // A true timeFormat is sent as 0 and a false one as 1.
        int format24h = AppState.instance.timeFormat ? 0 : 1;

        String query = String.format(queryFormat, pid, languageCode, speedUnit, tempUnit, distanceUnit, pressureUnit, format24h);

        new Thread(new SendTask(channelId, query, this)).start();
    }

    @Override
    protected void onServiceConnectionLost(int channelId) {
        if (listener != null) {
            listener.onConnectionLost();
        }
    }
}
