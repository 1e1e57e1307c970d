/*
 * Builds HTTP GET requests to a remote service for location lookups and forecasts, and returns
 * each response body as a raw String. Each public lookup method fills a HashMap of query
 * parameters and adds the domain flag when the system locale matches. It then calls sendRequest,
 * which builds the URL through prepareUrlString and opens an HttpURLConnection using the instance
 * timeout. sendRequest passes any server timestamp header to the listener, reads the body on HTTP
 * 200, and maps failures to GMError codes. Every lookup blocks on network I/O, so callers must
 * keep it off the Android main thread, where the platform rejects network calls.
 */
package ru.privara.gmnetworking;

import android.content.res.Resources;
import android.os.Build;

import androidx.core.os.ConfigurationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.error.GMError;

@SuppressWarnings("unused")
public class GMHttpRequest {

    private static final String LOG_TAG = "Privara.GMHttpRequest";

    /**
     * Base address; prepareUrlString uses the "privara.service.url" system property instead when
     * that property is set.
     */
    private static final String SERVICE_URL = "https://services.weather.example/inform-service/inf_android/";
    private static final String CATEGORY_CITIES = "cities";
    private static final String CATEGORY_FORECAST = "forecast";
    private static final String USER_AGENT = "Weather Android v2";

    /**
     * Response header carrying the server's current UTC time in whole seconds.
     */
    private static final String HEADER_PARAM_UTC_TIMESTAMP = "X-Privara-Timestamp";

    // Query params
    private static final String PARAM_STARTSWITH = "startsWith";
    private static final String PARAM_SEARCH_ALL = "search_all";
    private static final String PARAM_LANG = "lang";
    private static final String PARAM_LAT_LNG = "lat_lng";
    private static final String PARAM_WITH_FACTS = "with_facts";
    private static final String PARAM_WITH_TZONE = "with_tzone";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_CITY = "city";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";
    private static final String PARAM_CELLID = "cellid";
    private static final String PARAM_LAC = "lac";
    private static final String PARAM_LAT = "lat";
    private static final String PARAM_LNG = "lng";
    private static final String PARAM_REAL_DISTANCE = "real_distance";
    private static final String PARAM_ID = "id";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_NOCACHE = "nocache";
    private static final String PARAM_DOMAIN = "domain";

    private static final int DEFAULT_TIMEOUT = 30000;//30s

    /**
     * Used in milliseconds for both the connect and the read timeout, so one request can wait up
     * to about twice this value.
     */
    private final int mTimeout;

    private final GMHttpRequestListener mListener;

    /**
     * Receives the server clock from every response that carries the timestamp header, including
     * non-200 responses.
     */
    public interface GMHttpRequestListener  {
        void onUpdateUTCDate(long dateUtcMillis);
    }

    public  GMHttpRequest(int timeout, GMHttpRequestListener listener) {
        mTimeout = timeout;
        mListener = listener;
    }

    private String getUserAgent() {
        // Appends manufacturer, device name and OS release to the fixed agent string, separated by
        // ", ", so the server can identify the handset.
        return USER_AGENT + ", " + android.os.Build.MANUFACTURER + " " + android.os.Build.DEVICE + ", " + android.os.Build.VERSION.RELEASE;
    }

    public  String getLocationsByName(String name, int count, String lang, boolean withFacts) throws GMError {
        HashMap<String, String> queryParams = new HashMap<>();
        try {
            // Only the search prefix is percent-encoded; if encoding throws, the raw name is sent
            // unchanged.
            queryParams.put(PARAM_STARTSWITH, URLEncoder.encode(name, "UTF-8"));
        } catch(Exception e) {
            queryParams.put(PARAM_STARTSWITH, name);
        }

        queryParams.put(PARAM_SEARCH_ALL, "1");
        queryParams.put(PARAM_LANG, lang);
        queryParams.put(PARAM_WITH_FACTS, withFacts ? "1" : "0");
        queryParams.put(PARAM_LAT_LNG, "1");
        queryParams.put(PARAM_WITH_TZONE, "1");

        queryParams.put(PARAM_COUNT, String.valueOf(count));

        if (checkIsDomainParamRequired()){
            queryParams.put(PARAM_DOMAIN, "ua");
        }

        return sendRequest(queryParams, CATEGORY_CITIES, mTimeout);
    }

    public String getLocationsByCoordinates(double lat, double lng, int count, String lang, boolean withFacts, boolean realDistance)  throws GMError {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(PARAM_LAT, String.valueOf(lat));
        queryParams.put(PARAM_LNG, String.valueOf(lng));
        queryParams.put(PARAM_LAT_LNG, "1");
        queryParams.put(PARAM_COUNT, String.valueOf(count));
        queryParams.put(PARAM_LANG, lang);
        queryParams.put(PARAM_WITH_FACTS, withFacts ? "1" : "0");

        // Omitted entirely when false rather than sent as "0", unlike with_facts.
        if (realDistance) {
            queryParams.put(PARAM_REAL_DISTANCE, "1");
        }

        if (checkIsDomainParamRequired()){
            queryParams.put(PARAM_DOMAIN, "ua");
        }

        return sendRequest(queryParams, CATEGORY_CITIES, mTimeout);
    }

    public  String getLocationsByCellInfo(int mnc, int mcc, int lac, int cellID, int count, String lang, boolean withFacts, boolean realDistance)  throws GMError {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(PARAM_MNC, String.valueOf(mnc));
        queryParams.put(PARAM_MCC, String.valueOf(mcc));
        queryParams.put(PARAM_LAC, String.valueOf(lac));
        queryParams.put(PARAM_CELLID, String.valueOf(cellID));
        queryParams.put(PARAM_COUNT, String.valueOf(count));
        queryParams.put(PARAM_LANG, lang);
        queryParams.put(PARAM_WITH_FACTS, withFacts ? "1" : "0");

        if (realDistance) {
            queryParams.put(PARAM_REAL_DISTANCE, "1");
        }

        if (checkIsDomainParamRequired()){
            queryParams.put(PARAM_DOMAIN, "ua");
        }

        return sendRequest(queryParams, CATEGORY_CITIES, mTimeout);
    }

    public String getLocationsByIP(String lang, boolean withFacts, int count) throws GMError {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(PARAM_MODE, "ip");
        queryParams.put(PARAM_NOCACHE, "1");

        queryParams.put(PARAM_LANG, lang);
        queryParams.put(PARAM_LAT_LNG, "1");
        queryParams.put(PARAM_WITH_FACTS, withFacts ? "1" : "0");
        queryParams.put(PARAM_COUNT, String.valueOf(count));

        if (checkIsDomainParamRequired()){
            queryParams.put(PARAM_DOMAIN, "ua");
        }

        return sendRequest(queryParams, CATEGORY_CITIES, mTimeout);
    }

    /**
     * ids needs at least one element, because the trailing-comma check reads the last character of
     * the joined string.
     */
    public  String getLocalizedNamesForLocarions(int[] ids, String lang) throws GMError {
        HashMap<String, String> queryParams = new HashMap<>();
        String strIds = "";
        // Joins ids with commas, e.g. {12, 34} gives "12,34," and the last comma is removed below
        // to give "12,34".
        for (int id : ids) {
            strIds += String.valueOf(id) + ",";
        }
        if (strIds.charAt(strIds.length() - 1) == ',') {
            strIds = strIds.substring(0, strIds.length() - 1);
        }
        queryParams.put(PARAM_ID, strIds);
        queryParams.put(PARAM_LANG, lang);

        if (checkIsDomainParamRequired()){
            queryParams.put(PARAM_DOMAIN, "ua");
        }

        return sendRequest(queryParams, CATEGORY_CITIES, mTimeout);
    }

    public String getWeatherDataForLocations(int cityId, String lang) throws GMError {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(PARAM_CITY, String.valueOf(cityId));
        queryParams.put(PARAM_LANG, lang);
        if (checkIsDomainParamRequired()){
            queryParams.put(PARAM_DOMAIN, "ua");
        }
        return sendRequest(queryParams, CATEGORY_FORECAST, mTimeout);
    }

    private static String prepareUrlString(HashMap<String, String> queryParams, String category) {
        // The base URL, category and "?" are followed by key=value pairs joined with "&". HashMap
        // iteration order is unspecified, so parameter order in the URL can vary between calls.
        String urlStr = System.getProperty("privara.service.url", SERVICE_URL) + category + "/" + "?";

        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            urlStr += entry.getKey() + "=" + entry.getValue() + "&";
        }

        // Drops the final "&" left by the loop. If the map is empty, the URL ends in "?" instead.
        if (urlStr.charAt(urlStr.length() - 1) == '&') {
            urlStr = urlStr.substring(0, urlStr.length() - 1);
        }
        GMLog.send_i(LOG_TAG, urlStr);
        return urlStr;
    }

    private String sendRequest(HashMap<String, String> queryParams, String category, int timeout)  throws GMError {
        String urlStr = prepareUrlString(queryParams, category);
        try {
            URL url = new URL(urlStr);
            // The connection opens lazily; getResponseCode below performs the actual request.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setUseCaches(false);
            int responseCode = conn.getResponseCode();

            // The server reports its UTC time in seconds
            if (mListener != null && conn.getHeaderFields().containsKey(HEADER_PARAM_UTC_TIMESTAMP)) {
                // A header value that is not an integer yields 0, so the listener then receives 0
                // ms.
                int gmUtcSeconds = conn.getHeaderFieldInt(HEADER_PARAM_UTC_TIMESTAMP, 0);
                // Casts to long before multiplying because any value above 2,147,483 seconds times
                // 1000 would overflow int.
                long timeMs = (long)gmUtcSeconds * 1000;
                mListener.onUpdateUTCDate(timeMs);

            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int b;
                // Reads byte by byte into memory until end of stream, then decodes the whole body
                // at once with the platform default charset.
                while ((b = is.read()) != -1) {
                    bos.write(b);
                }
                String res = new String(bos.toByteArray());
                bos.close();
                is.close();
                conn.disconnect();
                return res;
            } else {
                // Any status other than 200, including redirects and other 2xx codes, is reported
                // as this error.
                throw new GMError(5);
            }
        } catch (MalformedURLException e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
            throw new GMError(9);
        } catch (SocketTimeoutException e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
            throw new GMError(10);
        } catch (UnknownHostException e ){
            GMLog.send_e(LOG_TAG, e.getMessage());
            throw new GMError(8);
        } catch (IOException e) {
            GMLog.send_e(LOG_TAG, e.getMessage());
            throw new GMError(9);
        }
    }

    /**
     * Static and offline: returns the same forecast URL shape that getWeatherDataForLocations
     * requests, but without the locale-dependent domain parameter.
     */
    public static String getWeatherDataForLocationsURL(int cityId, String lang) {
        HashMap<String, String> queryParams = new HashMap<>();
        queryParams.put(PARAM_CITY, String.valueOf(cityId));
        queryParams.put(PARAM_LANG, lang);
        return prepareUrlString(queryParams, CATEGORY_FORECAST);
    }

    private static Boolean checkIsDomainParamRequired(){
        // Matches "ua" anywhere in the lowercased locale list text, e.g. a list containing uk_UA
        // becomes "[uk_ua]" and adds domain=ua to the request.
        if (ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).toString().toLowerCase().contains("ua")){
            return true;
        } else {
            return false;
        }

    }
}
