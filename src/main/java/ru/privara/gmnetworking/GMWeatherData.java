/*
 * Holds the weather for one location: its place data, a latest observed record (the fact), and
 * lists of daily and hourly forecasts. Data enters and leaves through JSON (encode and decode,
 * which copy also uses) and through an Android Parcel, and each pair must use the same keys or
 * field order. checkData sorts both lists by time and drops duplicate timestamps.
 * getCurrentWeather returns the fact while it is fresh, and otherwise the first matching hourly
 * record in list order, which is the earliest one once checkData has sorted the list. isNowDay
 * builds on getCurrentWeather and getCurrentTime.
 */
package ru.privara.gmnetworking;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmnetworking.json.CommonJSONUtils;

/** Класс, описывающий данные о погоде в определенной точке
 */
public class GMWeatherData implements Parcelable {

    private final String LOG_TAG = "GMWeatherData";

    public final static int HOURLY_FORECAST_VALID = 180;
    public final static int AUTOLOCATION_ID = -1;
    /**
     * Lifetime of the fact in minutes; getCurrentWeather multiplies it by 60000, so 240 gives
     * 14,400,000 ms, or four hours.
     */
    private final static int FACT_VALID_TIME = 240;

    //тип локации: метеостанция
    public final static String KING_METEOSTATION = "M";

    //тип локации: метеостанция МегаФон
    public final static String KING_METEOSTATION_MEGAFON = "F";

    //тип локации: аэропорт
    public final static String KING_AIROPORT = "A";

    //тип локации: столица
    public final static String KING_CAPITAL = "C";

    //тип локации: другое
    public final static String KING_OTHER = "T";

    /**
     * JSON keys shared by encode and decode; renaming one means decode no longer finds that value
     * in JSON written under the old key.
     */
    private final String GMWEATHER_DATA_LOCATION_ID = "location_id";
    private final String GMWEATHER_DATA_LOCATION_NAME = "location_name";
    private final String GMWEATHER_DATA_LOCATION_NAME_R = "location_name_r";
    private final String GMWEATHER_DATA_TIMR_OFFSET = "time_offset";
    private final String GMWEATHER_DATA_LATITUDE = "latitude";
    private final String GMWEATHER_DATA_LONGITUDE = "longitude";
    private final String GMWEATHER_DATA_DISTANCE = "distance";
    private final String GMWEATHER_DATA_COUNTRY_ID = "country_id";
    private final String GMWEATHER_DATA_COUNTRY_NAME = "country_name";
    private final String GMWEATHER_DATA_DISTRICT_ID = "district_id";
    private final String GMWEATHER_DATA_DISTRICT_NAME = "district_name";
    private final String GMWEATHER_DATA_LOCATION_KIND = "location_kind";
    private final String GMWEATHER_DATA_LOCATION_CUSTOM_NAME = "location_custom_name";
    private final String GMWEATHER_DATA_CURRENT_WEATHER = "current_weather";
    private final String GMWEATHER_DATA_DAILY_FORECAST = "daily_forecast";
    private final String GMWEATHER_DATA_HOURLY_FORECAST = "hourly_forecast";
    private final String GMWEATHER_DATA_LOAD_DATE = "load_date";
    private final String GMWEATHER_TO_DELETE = "to_delete";

    //ИД локации
    private int mLocationID;
    //Имя локации
    private String mLocationName;
    //Имя локации в родительном падеже
    private String mLocationName_R;
    //Смещение местного времени относительно Всемирного координированного (в минутах)
    private int mTimeOffset;
    //Широта локации
    private double mLatitude;
    //Долгота локации
    private double mLongitude;
    //Расстояние до локации
    private float mDistance;
    //ИД страны
    private int mCountryID;
    //Имя страны
    private String mCountryName;
    //ИД района
    private int mDistrictID;
    //Имя района
    private String mDistrictName;
    //Тип локации (см. константы KING_*)
    private String mLocationKind;
    //Кастомное имя локации
    private String mLocationCustomName;
    //Дата загрузки данных
    private Date mLoadDate = new Date();

    //Флаг удаления
    private boolean toDelete;

    //Последнее погодное событие (факт)
    private GMHourlyForecast mFact;

    //Список dailyForecast
    private ArrayList<GMDailyForecast> mDailyForecast = null;

    //Список hourlyForecast
    private ArrayList<GMHourlyForecast> mHourlyForecast = null;

    /**
     * mLoadDate already defaults to the moment of construction, so a fresh object reports a load
     * date even before any data is set.
     */
    public GMWeatherData() {

        this.toDelete = false;

    }

    public Date getLoadDate() {
        return mLoadDate;
    }

    public void setLoadDate(Date mLoadDate) {
        this.mLoadDate = mLoadDate;
    }

    public int getLocationID() {
        return mLocationID;
    }

    public void setLocationID(int locationID) {
        this.mLocationID = locationID;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String locationName) {
        this.mLocationName = locationName;
    }

    public int getTimeOffset() {
        return mTimeOffset;
    }

    public void setTimeOffset(int timeOffset) {
        this.mTimeOffset = timeOffset;
    }

    public String getLocationName_R() {
        return mLocationName_R;
    }

    public void setLocationName_R(String locationName_R) {
        this.mLocationName_R = locationName_R;
    }

    private double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public float getDistance() {
        return mDistance;
    }

    public void setDistance(float distance) {
        this.mDistance = distance;
    }

    private double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    private int getCountryID() {
        return mCountryID;
    }

    public void setCountryID(int countryID) {
        this.mCountryID = countryID;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    private int getDistricyID() {
        return mDistrictID;
    }

    public void setDistricyID(int districyID) {
        this.mDistrictID = districyID;
    }

    public String getDistrictName() {
        return mDistrictName;
    }

    public void setDistrictName(String districtName) {
        this.mDistrictName = districtName;
    }

    public String getLocationKind() {
        return mLocationKind;
    }

    public void setLocationKind(String locationKind) {
        this.mLocationKind = locationKind;
    }

    public String getLocationCustomName() {
        return mLocationCustomName;
    }

    public void setLocationCustomName(String locationCustomName) {
        this.mLocationCustomName = locationCustomName;
    }

    public GMHourlyForecast getFact() {
        return mFact;
    }

    public void setFact(GMHourlyForecast fact) {
        this.mFact = fact;
    }

    /**
     * Creates the list on first use, so adding to an object whose list was never set does not need
     * a separate setter call first.
     */
    public synchronized void addDailyForecast(GMDailyForecast record) {

        if (mDailyForecast == null) {
            mDailyForecast = new ArrayList<GMDailyForecast>();
        }

        mDailyForecast.add(record);
    }

    public synchronized void addHourlyForecast(GMHourlyForecast record) {

        if (mHourlyForecast == null) {
            mHourlyForecast = new ArrayList<GMHourlyForecast>();
        }

        mHourlyForecast.add(record);
    }

    /**
     * The passed list is copied into the internal one, so later changes to the caller's list do
     * not reach this object. Passing null leaves an empty list rather than null, while
     * getDailyForecast returns null only when no list was ever created.
     */
    public synchronized void setDailyForecast(ArrayList<GMDailyForecast> records) {

        if (mDailyForecast == null) {
            mDailyForecast = new ArrayList<GMDailyForecast>();
        }

        mDailyForecast.clear();
        if (records != null) {
            mDailyForecast.addAll(records);
        }
    }

    public synchronized ArrayList<GMDailyForecast> getDailyForecast() {
        // Returns a new list so callers cannot reorder or resize the internal one; the ArrayList
        // copy is shallow, so the forecast objects themselves are still shared.
        return (mDailyForecast == null) ? null : new ArrayList<GMDailyForecast>(mDailyForecast);
    }

    /**
     * Same rules as setDailyForecast: the records are copied in, and null leaves an empty list
     * rather than null.
     */
    public synchronized void setHourlyForecast(ArrayList<GMHourlyForecast> records) {

        if (mHourlyForecast == null) {
            mHourlyForecast = new ArrayList<GMHourlyForecast>();
        }

        mHourlyForecast.clear();
        if (records != null) {
            mHourlyForecast.addAll(records);
        }
    }

    public synchronized ArrayList<GMHourlyForecast> getHourlyForecast() {
        return (mHourlyForecast == null) ? null : new ArrayList<GMHourlyForecast>(mHourlyForecast);
    }

    /**
     * Uses the private getters as well, so latitude, longitude, country ID and district ID appear
     * here even though other classes cannot read them.
     */
    public String toString() {

        String s = "LocationID = " + String.valueOf(getLocationID()) + "\n";
        s += "LocationName = " + getLocationName() + "\n";

        s += "LocationName_R = " + getLocationName_R() + "\n";
        s += "TimeOffset = " + String.valueOf(getTimeOffset()) + "\n";

        s += "Latitude = " + String.valueOf(getLatitude()) + "\n";
        s += "Longitude = " + String.valueOf(getLongitude()) + "\n";
        s += "Distance = " + String.valueOf(getDistance()) + "\n";

        s += "CountryID = " + String.valueOf(getCountryID()) + "\n";
        s += "CountryName = " + getCountryName() + "\n";

        s += "DistricyID = " + String.valueOf(getDistricyID()) + "\n";
        s += "DistrictName = " + getDistrictName() + "\n";

        s += "LocationKind = " + getLocationKind() + "\n";

        s += "LoadDate = " + getLoadDate() + "\n";
        s += "LocationCustomName = " + getLocationCustomName() + "\n";

        s += "-----Fact----\n";

        if (mFact != null) {
            s += mFact.toString() + "\n";
        }
        s += "\n-----HourlyForecast-----\n";

        if (mHourlyForecast != null) {
            for (int i = 0; i < mHourlyForecast.size(); i++) {
                s += String.valueOf(i) + ".\n" + mHourlyForecast.get(i).toString() + "\n";
            }
        }

        s += "\n-----DailyForecast-----\n";

        if (mDailyForecast != null) {
            for (int i = 0; i < mDailyForecast.size(); i++) {
                s += String.valueOf(i) + ".\n" + mDailyForecast.get(i).toString() + "\n";
            }
        }

        return s;
    }

    /**
     * Writes every scalar field under the key constants, with the load date as epoch milliseconds
     * and the delete flag as a boolean. Null list entries are skipped, and a list that ends up
     * empty is left out entirely, so an empty list reads back as null after decode.
     */
    public JSONObject encode() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(GMWEATHER_DATA_LOCATION_ID, mLocationID);
        result.put(GMWEATHER_DATA_LOCATION_NAME, mLocationName);
        result.put(GMWEATHER_DATA_LOCATION_NAME_R, mLocationName_R);
        result.put(GMWEATHER_DATA_TIMR_OFFSET, mTimeOffset);
        result.put(GMWEATHER_DATA_LATITUDE, mLatitude);
        result.put(GMWEATHER_DATA_LONGITUDE, mLongitude);
        result.put(GMWEATHER_DATA_DISTANCE, mDistance);
        result.put(GMWEATHER_DATA_COUNTRY_ID, mCountryID);
        result.put(GMWEATHER_DATA_COUNTRY_NAME, mCountryName);
        result.put(GMWEATHER_DATA_DISTRICT_ID, mDistrictID);
        result.put(GMWEATHER_DATA_DISTRICT_NAME, mDistrictName);
        result.put(GMWEATHER_DATA_LOCATION_KIND, mLocationKind);
        result.put(GMWEATHER_DATA_LOCATION_CUSTOM_NAME, mLocationCustomName);
        result.put(GMWEATHER_DATA_LOAD_DATE, mLoadDate.getTime());
        result.put(GMWEATHER_TO_DELETE, toDelete);

        if (mFact != null) {
            result.put(GMWEATHER_DATA_CURRENT_WEATHER, mFact.encode());
        }

        // The array is built first and added only if it has entries, which keeps empty forecast
        // arrays out of the output.
        if (mDailyForecast != null) {
            JSONArray array = new JSONArray();
            for (GMDailyForecast record : mDailyForecast) {
                if (record != null) {
                    array.put(record.encode());
                }
            }

            if (array.length() > 0) {
                result.put(GMWEATHER_DATA_DAILY_FORECAST, array);
            }
        }

        if (mHourlyForecast != null) {
            JSONArray array = new JSONArray();
            for (GMHourlyForecast record : mHourlyForecast) {
                if (record != null) {
                    array.put(record.encode());
                }
            }

            if (array.length() > 0) {
                result.put(GMWEATHER_DATA_HOURLY_FORECAST, array);
            }
        }

        return result;
    }

    /**
     * Scalars are read through CommonJSONUtils. The fact and both lists are each read in their own
     * try block, because org.json getJSONObject and getJSONArray throw when the key is missing. A
     * missing or bad section is skipped without error and leaves that field as it was.
     */
    public void decode(JSONObject data) {

        mLocationID = CommonJSONUtils.readJSONInt(data, GMWEATHER_DATA_LOCATION_ID);
        mLocationName = CommonJSONUtils.readJSONString(data, GMWEATHER_DATA_LOCATION_NAME);
        mLocationName_R = CommonJSONUtils.readJSONString(data, GMWEATHER_DATA_LOCATION_NAME_R);
        mTimeOffset = CommonJSONUtils.readJSONInt(data, GMWEATHER_DATA_TIMR_OFFSET);
        mLatitude = CommonJSONUtils.readJSONDouble(data, GMWEATHER_DATA_LATITUDE);
        mLongitude = CommonJSONUtils.readJSONDouble(data, GMWEATHER_DATA_LONGITUDE);
        mDistance = (float) CommonJSONUtils.readJSONDouble(data, GMWEATHER_DATA_DISTANCE);
        mCountryID = CommonJSONUtils.readJSONInt(data, GMWEATHER_DATA_COUNTRY_ID);
        mCountryName = CommonJSONUtils.readJSONString(data, GMWEATHER_DATA_COUNTRY_NAME);
        mDistrictID = CommonJSONUtils.readJSONInt(data, GMWEATHER_DATA_DISTRICT_ID);
        mDistrictName = CommonJSONUtils.readJSONString(data, GMWEATHER_DATA_DISTRICT_NAME);
        mLocationKind = CommonJSONUtils.readJSONString(data, GMWEATHER_DATA_LOCATION_KIND);
        mLocationCustomName = CommonJSONUtils.readJSONString(data, GMWEATHER_DATA_LOCATION_CUSTOM_NAME);
        mLoadDate = new Date(CommonJSONUtils.readJSONLong(data, GMWEATHER_DATA_LOAD_DATE));
        this.toDelete = CommonJSONUtils.readJSONBoolean(data, GMWEATHER_TO_DELETE);

        try {
            // A missing current_weather key throws here, so mFact keeps its previous value, which
            // is null on a new object.
            JSONObject jsonFact = data.getJSONObject(GMWEATHER_DATA_CURRENT_WEATHER);
            if (jsonFact != null) {
                mFact = new GMHourlyForecast();
                mFact.decode(jsonFact);
            }
        } catch (Exception ex) {
        }

        try {

            JSONArray array = data.getJSONArray(GMWEATHER_DATA_HOURLY_FORECAST);
            // The list is replaced only when the array has entries. If one record's decode throws
            // partway, the list keeps the records added before it, because it was assigned before
            // the loop.
            if (array.length() > 0) {
                mHourlyForecast = new ArrayList<GMHourlyForecast>();
                for (int i = 0; i < array.length(); i++) {
                    GMHourlyForecast record = new GMHourlyForecast();
                    record.decode(array.getJSONObject(i));
                    mHourlyForecast.add(record);
                }
            }
        } catch (Exception ex) {
        }

        try {

            JSONArray array = data.getJSONArray(GMWEATHER_DATA_DAILY_FORECAST);
            if (array.length() > 0) {
                mDailyForecast = new ArrayList<GMDailyForecast>();
                for (int i = 0; i < array.length(); i++) {
                    GMDailyForecast record = new GMDailyForecast();
                    record.decode(array.getJSONObject(i));
                    mDailyForecast.add(record);
                }
            }
        } catch (Exception ex) {
        }

    }

    //------------ Parcelable implementation
    private GMWeatherData(Parcel source) {
        // Fields are read in exactly the order writeToParcel writes them; any change to one method
        // must be mirrored in the other.
        mLocationID = source.readInt();
        mLocationName = source.readString();
        mLocationName_R = source.readString();
        mTimeOffset = source.readInt();
        mLatitude = source.readDouble();
        mLongitude = source.readDouble();
        mDistance = source.readFloat();
        mCountryID = source.readInt();
        mCountryName = source.readString();
        mDistrictID = source.readInt();
        mDistrictName = source.readString();
        mLocationKind = source.readString();
        mLocationCustomName = source.readString();
        mLoadDate = new Date(source.readLong());
        // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
        toDelete = (source.readInt() == 1);
        mFact = (GMHourlyForecast) source.readValue(GMHourlyForecast.class.getClassLoader());
        try {
            // Any exception from either read sets both lists to null, even if the daily list had
            // already been read.
            mDailyForecast = source.readArrayList(GMDailyForecast.class.getClassLoader());
            mHourlyForecast = source.readArrayList(GMHourlyForecast.class.getClassLoader());
        } catch (Exception e) {
            mDailyForecast = null;
            mHourlyForecast = null;
        }
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the private Parcel constructor field for field.
        dest.writeInt(mLocationID);
        dest.writeString(mLocationName);
        dest.writeString(mLocationName_R);
        dest.writeInt(mTimeOffset);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mDistance);
        dest.writeInt(mCountryID);
        dest.writeString(mCountryName);
        dest.writeInt(mDistrictID);
        dest.writeString(mDistrictName);
        dest.writeString(mLocationKind);
        dest.writeString(mLocationCustomName);
        dest.writeLong(mLoadDate.getTime());
        dest.writeInt(toDelete ? 1 : 0);
        dest.writeValue(mFact);
        // Both lists are always written, a null list as a null marker that reads back as null. The
        // reading constructor reads daily then hourly in this order, and falls back to null for
        // both if reading fails.
        dest.writeList(mDailyForecast);
        dest.writeList(mHourlyForecast);
    }

    /**
     * Android uses this static CREATOR to rebuild objects from a Parcel; it calls the private
     * constructor, which reads the fields in write order.
     */
    public static final Parcelable.Creator<GMWeatherData> CREATOR = new Parcelable.Creator<GMWeatherData>() {
        @Override
        public GMWeatherData createFromParcel(Parcel source) {
            return new GMWeatherData(source);
        }

        @Override
        public GMWeatherData[] newArray(int size) {
            return new GMWeatherData[size];
        }
    };
    //------------ End of parcelable

    public GMDailyForecast getDailyForecastOnDate(Calendar date) {

        if (mDailyForecast == null) {
            return null;
        }

        GMDailyForecast record = null;
        // Record dates are read in GMT, while the argument keeps its own time zone. Only
        // DAY_OF_YEAR is compared, so the year is not checked: a record for the same day number in
        // another year also matches.
        Calendar d = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        for (GMDailyForecast r : mDailyForecast) {
            d.setTime(r.getDate());
            if (date.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR)) {
                record = r;
                break;
            }
        }
        return record;
    }

    /**
     * The offset in milliseconds is passed on to getCurrentTime. A null fact, or one with no valid
     * time, gives null even if hourly data exists.
     */
    public GMHourlyForecast getCurrentWeather(long offset) {

        Calendar currentDate = getCurrentTime(offset);

        if ((mFact != null) && (mFact.getValid() != null)) {
            //Если "факт" еще не устарел, то вернем его
            if (currentDate.getTime().getTime() - mFact.getValid().getTime() < FACT_VALID_TIME * 60000L) {
                return mFact;
            } else {

                //ищем данные для текущего времени сутраи
                GMHourlyForecast parsedCurrentWeather = null;
                //если есть часовой прогноз
                if (mHourlyForecast != null) {
                    for (GMHourlyForecast record : mHourlyForecast) {
                        //ищем первую запись, дата которой не раньше чем за полтора часа до текущей
                        if (record.getValid().getTime() >= currentDate.getTime().getTime() - 5400000) {
                            parsedCurrentWeather = record;
                            break;
                        }
                    }
                }

                if (parsedCurrentWeather == null) {
                    return null;
                }

                //если есть дневной прогноз, то добавим из него время рассвета\заката к текущей погоде
                if (mDailyForecast != null) {
                    Calendar d = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                    // The loop does not stop at the first match, so if several daily records share
                    // the day number, the last one's sun data wins. The setters change the record
                    // that still sits in mHourlyForecast, so those values stay on that list entry
                    // afterwards.
                    for (GMDailyForecast record : mDailyForecast) {
                        d.setTimeInMillis(record.getDate().getTime());
                        if (d.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR)) {
                            parsedCurrentWeather.setRiseMinutes(record.getRiseMinutes());
                            parsedCurrentWeather.setSetMinutes(record.getSetMinutes());
                            parsedCurrentWeather.setSunrise(record.getSunrise());
                            parsedCurrentWeather.setSunset(record.getSunset());
                            parsedCurrentWeather.setDayDuration(record.getDayDuration());
                        }
                    }
                }
                return parsedCurrentWeather;
            }
        }

        return null;
    }

    /**
     * Takes the current instant in a GMT calendar and moves it forward by mTimeOffset minutes and
     * then by offset milliseconds. Callers compare forecast times against this shifted clock.
     */
    public Calendar getCurrentTime(long offset) {
        Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        //Общее смещение даты
        currentDate.add(Calendar.MINUTE, mTimeOffset);
        // The offset is cast to int, so only values within int range, about 24.8 days in
        // milliseconds, are applied as given.
        currentDate.add(Calendar.MILLISECOND, (int) offset);

        return currentDate;
    }

    /**
     * Returns false when getCurrentWeather finds no record. Otherwise it is day when the shifted
     * time is at or after sunrise and before sunset, or when the day duration equals 1440, the
     * number of minutes in 24 hours.
     */
    public boolean isNowDay(long offset) {

        GMHourlyForecast fact = getCurrentWeather(offset);

        if (fact == null) return false;

        Calendar currentDate = getCurrentTime(offset);

        return (currentDate.getTimeInMillis() >= fact.getSunriseDate().getTimeInMillis() && currentDate.getTimeInMillis() < fact.getSunsetDate().getTimeInMillis()) || (fact.getDayDuration() == 1440);
    }

    public void setToDelete(boolean isDelete) {
        this.toDelete = isDelete;
    }

    public boolean isDelete() {
        return this.toDelete;
    }

    /**
     * Makes a deep copy through an encode and decode round trip, so the result gets new forecast
     * objects and new lists. Returns null for a null original or when encoding throws
     * JSONException.
     */
    public static GMWeatherData copy(GMWeatherData original) {
        if (original == null) {
            return null;
        }

        GMWeatherData result = new GMWeatherData();
        try {
            result.decode(original.encode());
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    /**
     * Should run before getCurrentWeather's hourly search, which takes the first qualifying record
     * in list order. The duplicate passes below depend on the sort placing equal timestamps next
     * to each other.
     */
    public void checkData() {
        //Отсортируем данные по времени
        if (mHourlyForecast != null) {
            for (int i = 0; i < mHourlyForecast.size(); i++) {
                // Compares position i with every later position and swaps whenever the later entry
                // is earlier, so position i ends holding the minimum. Example: times [3,1,2]: i=0
                // swaps with 1 to give [1,3,2]; i=1 swaps with 2 to give [1,2,3].
                for (int j = i; j < mHourlyForecast.size(); j++) {
                    if (mHourlyForecast.get(i).getValid().getTime() > mHourlyForecast.get(j).getValid().getTime()) {
                        GMHourlyForecast c = mHourlyForecast.get(i);
                        mHourlyForecast.set(i, mHourlyForecast.get(j));
                        mHourlyForecast.set(j, c);
                    }
                }
            }
        }
        //Отсортируем данные по времени
        if (mDailyForecast != null) {
            for (int i = 0; i < mDailyForecast.size(); i++) {
                for (int j = i; j < mDailyForecast.size(); j++) {
                    if (mDailyForecast.get(i).getDate().getTime() > mDailyForecast.get(j).getDate().getTime()) {
                        GMDailyForecast tempForecast = mDailyForecast.get(i);
                        mDailyForecast.set(i, mDailyForecast.get(j));
                        mDailyForecast.set(j, tempForecast);
                    }
                }
            }
        }
        //удалим дубли
        if (mHourlyForecast != null) {
            int i = 0;
            while (i < mHourlyForecast.size() - 1) {
                // When two neighbours have equal valid times, the earlier one is removed and i is
                // not advanced, so a run of three collapses to one. Example: [a@10, b@10, c@11]
                // becomes [b@10, c@11].
                if (mHourlyForecast.get(i).getValid().equals(mHourlyForecast.get(i + 1).getValid())) {
                    mHourlyForecast.remove(i);
                } else {
                    i++;
                }
            }
        }
        //удалим дубли
        if (mDailyForecast != null) {
            int i = 0;
            while (i < mDailyForecast.size() - 1) {
                // Same duplicate removal for daily records, comparing the full Date values, so two
                // records on the same day with different times are both kept.
                if (mDailyForecast.get(i).getDate().equals(mDailyForecast.get(i + 1).getDate())) {
                    mDailyForecast.remove(i);
                } else {
                    i++;
                }
            }
        }
    }
}
