/*
 * Turns a station's current weather into an ordered list of layer names, decodes the bitmaps those
 * names need into a cache keyed by drawable id, and fills a fixed stack of seven ImageViews from
 * that cache. The same list has to go through loadImageBackgroundToCashe before
 * setupBackgroundLocation, because setup only reads the cache, and SparseArray.get returns null
 * for an id that was never loaded, which leaves that view empty. getColorByWeatherIcon reuses the
 * layer rules to pick one solid colour for an icon. One shared instance keeps the Context from its
 * first creation and the cache for the life of the process.
 */
package ru.privara.privara;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;

import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;

/**
 * Process-wide singleton. The bitmap cache is the only state shared between the load, setup and
 * clear calls.
 */
public class GMBackgroundManager {
    private static final String LOG_TAG = "Privara.GMBackgroundManager";

    /**
     * Created on the first getInstance call and never replaced, so its mContext is whatever
     * context that first caller passed.
     */
    private static GMBackgroundManager bmManager = null;
    private final Context mContext;
    /**
     * Maps a drawable resource id to its decoded bitmap. addToCashe fills it and clearCashe
     * empties it. Several layer names share one id, so the map holds one bitmap per drawable, not
     * one per name.
     */
    private final SparseArray<Bitmap> imageBackgroundCashe;

    private GMBackgroundManager(Context context) {
        mContext = context;
        imageBackgroundCashe = new SparseArray<>();
    }

    /**
     * Only the context from the first call is stored. Later calls ignore their argument and return
     * the existing instance.
     */
    public static GMBackgroundManager getInstance(Context context) {
        if (bmManager == null) {
            bmManager = new GMBackgroundManager(context);
        }

        return bmManager;
    }

    /**
     * Builds the icon string from the forecast hour current at the NTP-corrected time. If the
     * station object or its current hour is null, it passes an empty icon with night and "no sky"
     * both false, which produces a night background with a clear tint.
     */
    public ArrayList<String> getLayerNamesFromIconName(GMWeatherData oneStationWeatherObject) {
        String iconNameString = "";
        GMHourlyForecast weatherHourObject;
        boolean isNowDay = false;
        boolean isNoSky = false;
        long ntpOffset = PreferencesManager.getInstance().getNTPOffset();

        if (oneStationWeatherObject != null) {
            if ((weatherHourObject = oneStationWeatherObject.getCurrentWeather(ntpOffset)) != null) {
                iconNameString = weatherHourObject.getIcon(false, oneStationWeatherObject.isNowDay(ntpOffset));
                // Mist is appended as its own dot-separated part, so the split in the private
                // overload yields a separate "mist" element that the main loop maps to mist_day or
                // mist_night.
                if (weatherHourObject.isMist()) iconNameString = iconNameString.concat(".mist");
                isNowDay = oneStationWeatherObject.isNowDay(ntpOffset);
                isNoSky = weatherHourObject.isNoSky();
            }
        }
        return getLayerNamesFromIconName(iconNameString, isNowDay, isNoSky);
    }

    /**
     * Every 'n' in the icon is turned into 'd' by day, and every 'd' into 'n' by night, so the
     * time marker always matches isNowDay. The string is then split on dots. Worked example
     * "d.c2.r1" by day, not noSky: parts [d, c2, r1]; no background step because "d" is present;
     * no clear tint because c2 comes with r1; the loop gives [d, dc2, cloudy_day_30, dr1]. "n.c3"
     * by night gives [n, nc3, cloudy_night_50].
     */
    private ArrayList<String> getLayerNamesFromIconName(String iconNameString, boolean isNowDay, boolean isNoSky) {
        ArrayList<String> listOfImageLayers = new ArrayList<>();
        // Имеем строку, принемаем её по следующему принципу:
        // по умолчанию все слои относятся к текущему времени суток дню или ночи тоесть данные о времени суток нужно отбросить
        // время суток мы получаем отдельно
        String tempString = (isNowDay) ? iconNameString.replace('n', 'd') : iconNameString.replace('d','n');
        // сплитим
        ArrayList<String> listOfIconParts = new ArrayList<String>(Arrays.asList(tempString.split("\\.")));
        // Сопоставляем параметры и заносим нужные слои

        String dayMarker = ((isNowDay)?"d":"n");

        // Background цикл
        if (!listOfIconParts.contains("d") && !listOfIconParts.contains("n")) {
            // Only runs when the icon had no marker part. Otherwise the marker reaches the list
            // through the default branch of the loop, so either way the result holds "d" exactly
            // when isNowDay is true and "n" otherwise.
            listOfImageLayers.add(dayMarker);
        }

        // Clear цикл
        if (!(listOfIconParts.contains("c2") || listOfIconParts.contains("c3") || listOfIconParts.contains("c4")) ||
                ((listOfIconParts.contains("c2")) && !(listOfIconParts.contains("r1") || listOfIconParts.contains("r2") || listOfIconParts.contains("r3") ||
                        listOfIconParts.contains("s1") || listOfIconParts.contains("s2") || listOfIconParts.contains("s3") ||
                        listOfIconParts.contains("rs1") || listOfIconParts.contains("rs2") || listOfIconParts.contains("rs3")))) {
            // The clear tint is added when there is no c2/c3/c4 cloud part, or when there is c2
            // with no rain, snow or mixed part. So "c3" alone gets no clear tint, while "c2" alone
            // does.
            listOfImageLayers.add((isNowDay) ? "clear_day" : "clear_night");
        }

        // CloudyPart цикл
        if (isNoSky){
            // A no-sky hour forces the full overcast tint up front. The c4 branch below checks the
            // same flag, so that tint is not added twice and no c4 cloud bitmap is layered on top.
            listOfImageLayers.add((isNowDay) ? "cloudy_day_100" : "cloudy_night_100");
        }
        // Основной цикл по всем элементам
        for (String layerName : listOfIconParts) {
            // Each part is handled in icon order. Cloud parts become the marker-prefixed name plus
            // a tint name whose suffix is the alpha percentage that setup applies. Precipitation
            // parts only get the marker prefix.
            switch (layerName) {
                case "c2":
                    listOfImageLayers.add(dayMarker.concat(layerName));
                    listOfImageLayers.add(isNowDay ? "cloudy_day_30" : "cloudy_night_30");
                    break;
                case "c3":
                    listOfImageLayers.add(dayMarker.concat(layerName));
                    listOfImageLayers.add(isNowDay ? "cloudy_day_50" : "cloudy_night_50");
                    break;
                case "c4":
                    // Skipped when isNoSky is set, because the 100% tint was already added before
                    // the loop.
                    if (!isNoSky) {
                        listOfImageLayers.add(dayMarker.concat(layerName));
                        listOfImageLayers.add(isNowDay ? "cloudy_day_100" : "cloudy_night_100");
                    }
                    break;
                case "r1":
                case "r2":
                case "r3":
                    listOfImageLayers.add(dayMarker.concat(layerName));
                    break;
                case "s1":
                case "s2":
                case "s3":
                    listOfImageLayers.add(dayMarker.concat(layerName));
                    break;
                case "rs1":
                case "rs2":
                case "rs3":
                    listOfImageLayers.add(dayMarker.concat(layerName));
                    break;

                // The generic "mist" part becomes a day or night variant so that setup and
                // getColorByWeatherIcon can choose the matching image or colour.
                case "mist":
                    listOfImageLayers.add(isNowDay ? "mist_day" : "mist_night");
                    break;
                // Unknown parts pass through unchanged, for example the marker itself or "st",
                // which setup maps to the lightning view.
                default:
                    listOfImageLayers.add(layerName);
            }
        }
        return listOfImageLayers;
    }

    /**
     * Requires at least seven children, all ImageViews, in this order: background, clear tint,
     * cloudy tint, cloud shapes, precipitation, lightning, mist. A child that is not an ImageView
     * makes the cast throw. Bitmaps are taken only from the cache.
     */
    public void setupBackgroundLocation(ViewGroup layout, ArrayList<String> listOFLayers) {
        // Resets every child first so that images and alpha from the previous weather do not carry
        // over. The 100% cloudy cases rely on this reset to get alpha 1.
        for (int i = 0; i < layout.getChildCount(); i++) {
            ImageView view = (ImageView) layout.getChildAt(i);
            view.setImageBitmap(null);
            view.setAlpha(1.0f);
        }

        ImageView background = (ImageView) layout.getChildAt(0);
        ImageView clearImageView = (ImageView) layout.getChildAt(1);
        ImageView cloudyImageView = (ImageView) layout.getChildAt(2);
        ImageView cloudsImageView = (ImageView) layout.getChildAt(3);
        ImageView rainImageView = (ImageView) layout.getChildAt(4);
        ImageView lightningImageView = (ImageView) layout.getChildAt(5);
        ImageView mistImageView = (ImageView) layout.getChildAt(6);

        // An empty list shows the night cloudy tint, but only if an earlier load already cached
        // that drawable, because an empty list caches nothing.
        if (listOFLayers.size() == 0) {
            cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_night_cloudy));
        }
        // Names that target the same view overwrite each other, and the last one in the list wins.
        // Rain, snow and mixed all draw into the precipitation view.
        for (int i = 0; i < listOFLayers.size(); i++) {
            switch (listOFLayers.get(i)) {
                case "d":
                    background.setImageBitmap(imageBackgroundCashe.get(R.drawable.bg_day));
                    break;
                case "n":
                    background.setImageBitmap(imageBackgroundCashe.get(R.drawable.bg_night));
                    break;

                case "clear_day":
                    clearImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_day_clear));
                    break;
                case "clear_night":
                    clearImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_night_clear));
                    break;

                case "cloudy_day_30":
                    cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_day_cloudy));
                    // The cloudy tint's opacity follows the cloud part: c2 gives 0.3 and c3 gives
                    // 0.5, while c4 or no-sky keep the 1.0 set by the reset loop.
                    cloudyImageView.setAlpha(0.3f);
                    break;
                case "cloudy_day_50":
                    cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_day_cloudy));
                    cloudyImageView.setAlpha(0.5f);
                    break;
                case "cloudy_day_100":
                    cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_day_cloudy));
                    break;
                case "cloudy_night_30":
                    cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_night_cloudy));
                    cloudyImageView.setAlpha(0.3f);
                    break;
                case "cloudy_night_50":
                    cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_night_cloudy));
                    cloudyImageView.setAlpha(0.5f);
                    break;
                case "cloudy_night_100":
                    cloudyImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.tint_night_cloudy));
                    break;



                case "dc2":
                    cloudsImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.cloud_day_1));
                    break;
                case "dc3":
                    cloudsImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.cloud_day_2));
                    break;
                case "dc4":
                    cloudsImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.cloud_day_3));
                    break;
                case "nc2":
                    cloudsImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.cloud_night_1));
                    break;
                case "nc3":
                    cloudsImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.cloud_night_2));
                    break;
                case "nc4":
                    cloudsImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.cloud_night_3));
                    break;

                case "dr1":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.rain_1));
                    break;
                case "dr2":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.rain_2));
                    break;
                case "dr3":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.rain_3));
                    break;
                case "nr1":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.rain_1));
                    // Night rain reuses the day rain bitmaps at 0.8 opacity instead of using
                    // separate night images.
                    rainImageView.setAlpha(0.8f);
                    break;
                case "nr2":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.rain_2));
                    rainImageView.setAlpha(0.8f);
                    break;
                case "nr3":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.rain_3));
                    rainImageView.setAlpha(0.8f);
                    break;
                case "ds1":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_1));
                    break;
                case "ds2":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_2));
                    break;
                case "ds3":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_3));
                    break;
                case "ns1":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_1));
                    // Night snow, and below it night mixed precipitation, reuse the day bitmaps at
                    // 0.5 opacity.
                    rainImageView.setAlpha(0.5f);
                    break;
                case "ns2":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_2));
                    rainImageView.setAlpha(0.5f);
                    break;
                case "ns3":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_3));
                    rainImageView.setAlpha(0.5f);
                    break;
                case "drs1":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_rain_1));
                    break;
                case "drs2":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_rain_2));
                    break;
                case "drs3":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_rain_3));
                    break;
                case "nrs1":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_rain_1));
                    rainImageView.setAlpha(0.5f);
                    break;
                case "nrs2":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_rain_2));
                    rainImageView.setAlpha(0.5f);
                    break;
                case "nrs3":
                    rainImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.snow_rain_3));
                    rainImageView.setAlpha(0.5f);
                    break;
                // "st" is never produced by a switch case in the overload; it reaches this view
                // only when the icon string itself contains an "st" part.
                case "st":
                    lightningImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.lightning));
                    break;

                case "mist_day":
                    mistImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.ph_mist_day));
                    break;
                case "mist_night":
                    mistImageView.setImageBitmap(imageBackgroundCashe.get(R.drawable.ph_mist_night));
                    break;
            }
        }
    }

    /**
     * Drops the cached bitmaps. Until the next load, setup finds nothing and leaves the affected
     * views empty.
     */
    public void clearCashe() {
        imageBackgroundCashe.clear();
    }

    /**
     * Must cover every name that setupBackgroundLocation reads, with the same drawable for each. A
     * name missing here leaves its view empty even when setup handles it. Names that share a
     * drawable, such as cloudy_day_30/50/100 or dr1 and nr1, hit the same key and are decoded
     * once.
     */
    public void loadImageBackgroundToCashe(ArrayList<String> listOFLayers) {
        for (int i = 0; i < listOFLayers.size(); i++) {
            switch (listOFLayers.get(i)) {
                case "d":
                    addToCashe(R.drawable.bg_day);
                    break;
                case "n":
                    addToCashe(R.drawable.bg_night);
                    break;
                case "clear_day":
                    addToCashe(R.drawable.tint_day_clear);
                    break;
                case "clear_night":
                    addToCashe(R.drawable.tint_night_clear);
                    break;
                case "cloudy_day_30":
                    addToCashe(R.drawable.tint_day_cloudy);
                    break;
                case "cloudy_day_50":
                    addToCashe(R.drawable.tint_day_cloudy);
                    break;
                case "cloudy_day_100":
                    addToCashe(R.drawable.tint_day_cloudy);
                    break;
                case "cloudy_night_30":
                    addToCashe(R.drawable.tint_night_cloudy);
                    break;
                case "cloudy_night_50":
                    addToCashe(R.drawable.tint_night_cloudy);
                    break;
                case "cloudy_night_100":
                    addToCashe(R.drawable.tint_night_cloudy);
                    break;

                case "dc2":
                    addToCashe(R.drawable.cloud_day_1);
                    break;
                case "dc3":
                    addToCashe(R.drawable.cloud_day_2);
                    break;
                case "dc4":
                    addToCashe(R.drawable.cloud_day_3);
                    break;
                case "nc2":
                    addToCashe(R.drawable.cloud_night_1);
                    break;
                case "nc3":
                    addToCashe(R.drawable.cloud_night_2);
                    break;
                case "nc4":
                    addToCashe(R.drawable.cloud_night_3);
                    break;
                case "dr1":
                    addToCashe(R.drawable.rain_1);
                    break;
                case "dr2":
                    addToCashe(R.drawable.rain_2);
                    break;
                case "dr3":
                    addToCashe(R.drawable.rain_3);
                    break;
                case "nr1":
                    addToCashe(R.drawable.rain_1);
                    break;
                case "nr2":
                    addToCashe(R.drawable.rain_2);
                    break;
                case "nr3":
                    addToCashe(R.drawable.rain_3);
                    break;
                case "ds1":
                    addToCashe(R.drawable.snow_1);
                    break;
                case "ds2":
                    addToCashe(R.drawable.snow_2);
                    break;
                case "ds3":
                    addToCashe(R.drawable.snow_3);
                    break;
                case "ns1":
                    addToCashe(R.drawable.snow_1);
                    break;
                case "ns2":
                    addToCashe(R.drawable.snow_2);
                    break;
                case "ns3":
                    addToCashe(R.drawable.snow_3);
                    break;
                case "drs1":
                    addToCashe(R.drawable.snow_rain_1);
                    break;
                case "drs2":
                    addToCashe(R.drawable.snow_rain_2);
                    break;
                case "drs3":
                    addToCashe(R.drawable.snow_rain_3);
                    break;
                case "nrs1":
                    addToCashe(R.drawable.snow_rain_1);
                    break;
                case "nrs2":
                    addToCashe(R.drawable.snow_rain_2);
                    break;
                case "nrs3":
                    addToCashe(R.drawable.snow_rain_3);
                    break;
                case "st":
                    addToCashe(R.drawable.lightning);
                    break;

                case "mist_day":
                    addToCashe(R.drawable.ph_mist_day);
                    break;
                case "mist_night":
                    addToCashe(R.drawable.ph_mist_night);
                    break;
            }
        }
    }

    /**
     * Decodes only ids not yet in the map. RGB_565 uses two bytes per pixel and has no alpha
     * channel, which halves memory compared with ARGB_8888. If decodeResource returns null, that
     * null is stored under the id, so the id counts as present and is not decoded again until
     * clearCashe.
     */
    private void addToCashe(int id) {
        Bitmap cN;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        if (imageBackgroundCashe.indexOfKey(id) < 0) {
            cN = BitmapFactory.decodeResource(mContext.getResources(), id, opt);
            imageBackgroundCashe.put(id, cN);
        }
    }

    /**
     * Returns a solid color for a raw icon string. It starts from the day or night base chosen by
     * the "d" marker, and the last matching layer in the list overrides it. The layers are built
     * as if isNoSky were false, so an overcast c4 part gives its own layer and colour.
     */
    public int getColorByWeatherIcon(String iconNameString, boolean isNowDay) {
        int resultColor;
        final int colorDay = Color.argb(255, 7, 49, 67);
        int colorNight = Color.argb(255,19,18,27);
        final int colorDC4 = Color.argb(255,31,52,65);
        final int colorMistDay = Color.argb(255,36,56,69);
        final int colorNC4 = Color.argb(255,15,17,23);
        final int colorMistNight = Color.argb(255,21,25,30);

        // The layers are built without the no-sky flag. "d" is in the list exactly when isNowDay
        // is true, so the base colour follows isNowDay, and later matches override it in list
        // order. For example, "d.c4.mist" by day goes from colorDay to colorDC4 and ends at
        // colorMistDay, because mist comes last.
        ArrayList<String> listOFLayers = getLayerNamesFromIconName(iconNameString, isNowDay, false);

        if (listOFLayers.contains("d")) resultColor = colorDay;
        else resultColor = colorNight;

        for (String layerName : listOFLayers) {
            switch (layerName) {
                case "dc4":
                    resultColor = colorDC4;
                    break;

                case "nc4":
                    resultColor = colorNC4;
                    break;

                case "mist_day":
                    resultColor = colorMistDay;
                    break;
                case "mist_night":
                    resultColor = colorMistNight;
                    break;
            }
        }

        return resultColor;
    }

    /**
     * Counts distinct drawable ids in the cache, including any stored null decode results.
     */
    public int getCasheSize() {
        return (imageBackgroundCashe == null) ? 0 : imageBackgroundCashe.size();
    }
}
