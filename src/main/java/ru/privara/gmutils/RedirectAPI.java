package ru.privara.gmutils;

/**
 * Addresses of the weather pages on the app's web site.
 */
public class RedirectAPI {

    private static final String SITE_URL = "https://www.weather-app.example/";

    /** A place's page on the given tab ("weather_hourly" or "weather_weekly"). */
    public static String getCityURL(int cityId, String tab, String siteLanguage, String referrerLanguage) {
        return SITE_URL + siteLanguage + "/city/" + cityId + "/" + tab + "?ref_lang=" + referrerLanguage;
    }

    public static String getHomeUrl(String siteLanguage, String referrerLanguage) {
        return SITE_URL + siteLanguage + "/?ref_lang=" + referrerLanguage;
    }
}
