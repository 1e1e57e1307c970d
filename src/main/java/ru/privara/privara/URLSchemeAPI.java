/*
 * Turns the data URI of an incoming Android Intent into saved preferences that decide which screen
 * and tab the app opens next. The constructor keeps the URI and sets the mode to hourly.
 * parseURLScheme must run next: it checks the scheme, takes the host as the path and copies the
 * mode and id query values. applyURLParam then picks a branch by path and writes the screen, tab
 * and location through PreferencesManager.
 */
package ru.privara.privara;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;

import ru.privara.privara.ui.ActLocationsDetails;
import ru.privara.privara.ui.ActMain;
import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMWeatherData;

public class URLSchemeAPI
{
   // Constants
   private static final String LOG_TAG = URLSchemeAPI.class.getSimpleName();

   private final String URL_SCHEME = "gismeteopro";
   private final String URL_PATH_CURRENT = "current";
   private final String URL_PATH_NEARBY = "nearby";
   private final String URL_PATH_FAVORITES = "favorites";
   private final String URL_PATH_CITY = "city";

   private final String URL_PARAM_ID = "id";
   private final String URL_PARAM_MODE = "mode";
   private final String URL_MODE_VALUE_HOURLY = "hourly";
   private final String URL_MODE_VALUE_DAILY = "daily";

   // Members

   // Private
   private Uri mScheme = null;
   /**
    * Stays "favorites" when parseURLScheme returns false or never runs, so applyURLParam then
    * opens the favorites tab.
    */
   private String mPath = "favorites";
   private final HashMap<String, String> mParams;

   /**
    * The main constructor.
    *
    * @param intent Intent for parse URL Scheme parameters
    */
   public URLSchemeAPI(Intent intent)
   {
      mParams = new HashMap<>();
      if (intent != null) {
         mScheme = intent.getData();
         // Sets a default so the apply methods can read a mode when the link has none.
         mParams.put(URL_PARAM_MODE, URL_MODE_VALUE_HOURLY);
      }
   }

   /**
    * The method parses and preprocesses the parameters of URL Scheme
    */
   public boolean parseURLScheme()
   {
      if (mScheme == null)
         return false;

      GMLog.send_i(LOG_TAG, mScheme.toString());

      // A link without a host, such as an opaque one, names no screen.
      if (!mScheme.getScheme().equalsIgnoreCase(URL_SCHEME) || mScheme.getHost() == null)
         return false;

      // The switch in applyURLParam matches this value case-sensitively, so a host such as "CITY"
      // falls through to favorites.
      mPath = mScheme.getHost();

      // Query values replace the defaults. Only mode and id are kept, and any other parameter is
      // ignored.
      if (mScheme.getQueryParameterNames().contains(URL_PARAM_MODE))
         mParams.put(URL_PARAM_MODE, mScheme.getQueryParameter(URL_PARAM_MODE));

      if (mScheme.getQueryParameterNames().contains(URL_PARAM_ID))
         mParams.put(URL_PARAM_ID, mScheme.getQueryParameter(URL_PARAM_ID));

      return true;
   }

   /**
    * The method applies the URL Scheme parameters to use in the application
    */
   public void applyURLParam()
   {
      // Unknown paths use the same branch as "favorites".
      switch (mPath) {
         case URL_PATH_CURRENT:
            applyCurrent();
            break;
         case URL_PATH_FAVORITES:
            applyFavorites();
            break;
         case URL_PATH_NEARBY:
            applyNearby();
            break;
         case URL_PATH_CITY:
            applyCity();
            break;
         default:
            applyFavorites();
      }
   }

   // Private
   private void applyCurrent()
   {
      // The current path stores -1 here instead of a city id.
      PreferencesManager.getInstance().writeLastShowLocation(-1);
      PreferencesManager.getInstance().writeLastScreen(ActLocationsDetails.class.getCanonicalName());
      // Only "daily" selects details tab 1. Hourly, empty or unknown modes select tab 0.
      PreferencesManager.getInstance().writeLastDetailsTabIndex(mParams.get(URL_PARAM_MODE).equals(URL_MODE_VALUE_DAILY) ? 1 : 0);
   }

   private void applyFavorites()
   {
      PreferencesManager.getInstance().writeLastScreen(ActMain.class.getCanonicalName());
      // Favorites is main tab 1, and nearby uses tab 0.
      PreferencesManager.getInstance().writeLastMainTabIndex(1);
   }

   private void applyNearby()
   {
      PreferencesManager.getInstance().writeLastScreen(ActMain.class.getCanonicalName());
      PreferencesManager.getInstance().writeLastMainTabIndex(0);
   }

   private void applyCity()
   {
      int cityID;
      String strCityID = mParams.get(URL_PARAM_ID);
      // The empty check is needed because isDigitsOnly accepts "". Signs are rejected, so "-5"
      // opens favorites.
      if (strCityID == null || strCityID.isEmpty() || !TextUtils.isDigitsOnly(strCityID)) {
         applyFavorites();
         return;
      } else {
         try {
            // Digit strings too large for an int, such as "99999999999", throw here and also fall
            // back to favorites.
            cityID = Integer.parseInt(strCityID);
         } catch (NumberFormatException nfe) {
            applyFavorites();
            return;
         }
      }
      // A city id not yet stored is added with a load date of epoch zero before it is shown.
      if (!PreferencesManager.getInstance().getIDLocationsBase().contains(cityID)) {
         // Add new city to the list
         GMWeatherData wd = new GMWeatherData();
         wd.setLocationID(cityID);
         wd.setLoadDate(new Date(0));
         // Put values to preferences
         PreferencesManager.getInstance().addLocationInfo(wd);
      }
      // After this, the details screen opens on the linked city.
      PreferencesManager.getInstance().writeLastShowLocation(cityID);
      PreferencesManager.getInstance().writeLastScreen(ActLocationsDetails.class.getCanonicalName());
      PreferencesManager.getInstance().writeLastDetailsTabIndex(mParams.get(URL_PARAM_MODE).equals(URL_MODE_VALUE_DAILY) ? 1 : 0);
   }
}
