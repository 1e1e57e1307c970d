package ru.privara.gmnetworking;

import java.util.ArrayList;

import ru.privara.gmnetworking.error.GMError;
import ru.privara.gmnetworking.xml.GMXMLParser;

/**
 * Server API data manager
 * 
 * Sends requests through GMHttpRequest and parses the answers with GMXMLParser.
 * This class is singleton, the creation of objects from outside is prohibited
 * 
 * @see GMHttpRequest
 * @see GMXMLParser
 * @see GMError
 */
public class GMDataManager {
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static GMDataManager mDatamanager;
    
    private static final String LOG_TAG = "Privara.GMDataManager";

    /**
     * Get instance of data manager.
     * 
     * @return Instance of data manager, created on first call
     */
    public static GMDataManager getInstance() {
        // The manager has no instance fields, so every call behaves the same whichever instance
        // runs it.
        if (mDatamanager == null) {
            mDatamanager = new GMDataManager();
        }

        return mDatamanager;
    }

    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private GMDataManager() {
    }
        
    /**
     * Get list of possible locations with given search string
     * 
     * @param searchString
     * String to search
     * @param limit
     * Maximum count of locations to return.
     * @param requestMode
     * Type of request - synchronous or asynchronous.
     * @param languageCode
     * Language code
     * @param exact
     * false - partial match for names matching.
     * true - exact match for names matching.
     * @param listener
     * Listener for asynchronous request type only.
     * @return Array of locations
     * @throws GMError
     * http request error or error invoked during server data parsing
     * 
     * @see GMHttpRequest#getLocationsByName(String, int, String, boolean)
     * @see GMXMLParser#parse(String)
     * @see GMWeatherData
     * @see GMHttpRequest.GMHttpRequestListener
     * @see GMError
     */
    public ArrayList<GMWeatherData> getLocationsByName(String searchString, int limit,
            int requestMode, String languageCode,
            boolean exact,
            GMHttpRequest.GMHttpRequestListener listener)
            throws GMError {
        // A new request per call, so separate calls share no request state here. requestMode and
        // listener are handed to the request unchanged.
        GMHttpRequest request = new GMHttpRequest(requestMode, listener);

        // languageCode must not be null, because checkLanguageCode calls equalsIgnoreCase on it.
        String xmlAnswer = request.getLocationsByName(searchString, limit, checkLanguageCode(languageCode), exact);

        GMXMLParser parser = new GMXMLParser();

        // A GMError from the request or from parsing is not caught here and reaches the caller as
        // thrown.
        return parser.parse(xmlAnswer);
    }
    
    /**
     * Obtain locations and weather data for given geographic coordinates.
     * 
     * @param latitude
     * @param longitude
     * Geographic coordinates of location.
     * @param radius
     * Search radius.
     * @param languageCode
     * Language code.
     * @param includeDetails
     * Whether location details are requested.
     * @param requestMode
     * Type of request - synchronous or asynchronous.
     * @param includeForecast
     * Whether forecast data is requested.
     * @param listener
     * Listener for asynchronous request type only.
     * @return Array of locations
     * @throws GMError
     * http request error or error invoked during server data parsing
     * 
     * @see GMHttpRequest#getLocationsByCoordinates(double, double, int, String, boolean, boolean)
     * @see GMXMLParser#parse(String)
     * @see GMWeatherData
     * @see GMHttpRequest.GMHttpRequestListener
     * @see GMError
     */
    public ArrayList<GMWeatherData> getLocationsByCoordinates(double latitude, double longitude,
            int radius, String languageCode,
            boolean includeDetails, int requestMode,
            boolean includeForecast,
            GMHttpRequest.GMHttpRequestListener listener)
            throws GMError {
        GMHttpRequest request = new GMHttpRequest(requestMode, listener);

        // Same build, normalize and parse sequence as getLocationsByName. The language code is
        // normalized before it reaches the request.
        String xmlAnswer = request.getLocationsByCoordinates(latitude, longitude, radius, checkLanguageCode(languageCode), includeDetails, includeForecast);

        GMXMLParser parser = new GMXMLParser();

        return parser.parse(xmlAnswer);
    }
    
    /**
     * Obtain locations and weather data depending on cellular network info.
     * 
     * @param mcc
     * Mobile country code.
     * @param mnc
     * Mobile network code.
     * @param lac
     * Local area code.
     * @param cid
     * Cell area code.
     * @param signal
     * Signal strength.
     * @param languageCode
     * Language code.
     * @param includeDetails
     * Whether location details are requested.
     * @param requestMode
     * Type of request - synchronous or asynchronous.
     * @param includeForecast
     * Whether forecast data is requested.
     * @param listener
     * Listener for asynchronous request type only.
     * @return Array of locations
     * @throws GMError
     * http request error or error invoked during server data parsing
     * 
     * @see GMHttpRequest#getLocationsByCellInfo(int, int, int, int, int, String, boolean, boolean)
     * @see GMXMLParser#parse(String)
     * @see GMWeatherData
     * @see GMHttpRequest.GMHttpRequestListener
     * @see GMError
     */
    public ArrayList<GMWeatherData> getLocationsByCellInfo(int mcc, int mnc, int lac, int cid,
            int signal, String languageCode,
            boolean includeDetails, int requestMode,
            boolean includeForecast,
            GMHttpRequest.GMHttpRequestListener listener)
            throws GMError {
        GMHttpRequest request = new GMHttpRequest(requestMode, listener);

        // The cell identifiers and signal strength are passed to the request as given, without
        // range checks here.
        String xmlAnswer = request.getLocationsByCellInfo(mcc, mnc, lac, cid, signal, checkLanguageCode(languageCode), includeDetails, includeForecast);

        GMXMLParser parser = new GMXMLParser();

        return parser.parse(xmlAnswer);
    }
    
    /**
     * Obtain locations and weather data depending on IP.
     * 
     * @param languageCode
     * Language code.
     * @param includeDetails
     * Whether location details are requested.
     * @param count
     * Count value passed to the request.
     * @param requestMode
     * Type of request - synchronous or asynchronous.
     * @param listener
     * Listener for asynchronous request type only.
     * @return Array of locations
     * @throws GMError
     * http request error or error invoked during server data parsing
     * 
     * @see GMHttpRequest#getLocationsByIP(String, boolean, int)
     * @see GMXMLParser#parse(String)
     * @see GMWeatherData
     * @see GMHttpRequest.GMHttpRequestListener
     * @see GMError
     */
    public ArrayList<GMWeatherData> getLocationsByIP(String languageCode,
            boolean includeDetails, int count,
            int requestMode,
            GMHttpRequest.GMHttpRequestListener listener)
            throws GMError {
        GMHttpRequest request = new GMHttpRequest(requestMode, listener);

        // count is passed to the request as given, and only the language code is normalized.
        String xmlAnswer = request.getLocationsByIP(checkLanguageCode(languageCode), includeDetails, count);

        GMXMLParser parser = new GMXMLParser();

        return parser.parse(xmlAnswer);
    }
    
    /**
     * Get localized names for given location IDs in selected language.
     * 
     * @param locationId
     * Array of location IDs.
     * @param languageCode
     * Language code.
     * @param requestMode
     * Type of request - synchronous or asynchronous.
     * @param listener
     * Listener for asynchronous request type only.
     * @throws GMError
     * http request error or error invoked during server data parsing
     * 
     * @see GMHttpRequest#getLocalizedNamesForLocarions(int[], String)
     * @see GMXMLParser#parse(String)
     * @see GMWeatherData
     * @see GMHttpRequest.GMHttpRequestListener
     * @see GMError
     */
    public ArrayList<GMWeatherData> getLocalizedNamesForLocations(int[] locationId, String languageCode,
            int requestMode,
            GMHttpRequest.GMHttpRequestListener listener)
            throws GMError {
        GMHttpRequest request = new GMHttpRequest(requestMode, listener);

        // The location ID array is passed to the request as given, without checks for empty or
        // duplicate entries here.
        String xmlAnswer = request.getLocalizedNamesForLocarions(locationId, checkLanguageCode(languageCode));

        GMXMLParser parser = new GMXMLParser();

        return parser.parse(xmlAnswer);
    }
    
    /**
     * Obtain weather data for given location ID.
     * 
     * @param locationId
     * Location ID.
     * @param languageCode
     * Language code.
     * @param requestMode
     * Type of request - synchronous or asynchronous.
     * @param listener
     * Listener for asynchronous request type only.
     * @throws GMError
     * http request error or error invoked during server data parsing
     * 
     * @see GMHttpRequest#getWeatherDataForLocations(int, String)
     * @see GMXMLParser#parse(String)
     * @see GMWeatherData
     * @see GMHttpRequest.GMHttpRequestListener
     * @see GMError
     */
    public ArrayList<GMWeatherData> getWeatherDataForLocations(int locationId, String languageCode,
            int requestMode,
            GMHttpRequest.GMHttpRequestListener listener)
            throws GMError {
        GMHttpRequest request = new GMHttpRequest(requestMode, listener);

        // Same build, normalize and parse sequence as the other request methods, for a single
        // location ID.
        String xmlAnswer = request.getWeatherDataForLocations(locationId, checkLanguageCode(languageCode));

        GMXMLParser parser = new GMXMLParser();

        return parser.parse(xmlAnswer);
    }
    
    /**
     * Maps language code "uk" to "ua", other codes are returned unchanged
     */
    private String checkLanguageCode(String languageCode) {
    	// Matches ignoring case, so "UK" and "uk" both become "ua". Every other code, for example
    	// "ru" or "Ru", passes through exactly as given. A null argument throws
    	// NullPointerException.
    	if (languageCode.equalsIgnoreCase("uk"))
    		return "ua";
    	return languageCode;
    }
}
