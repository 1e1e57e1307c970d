/*
 * Holds one hourly weather forecast entry and moves it between three forms: JSON through encode
 * and decode, an Android Parcel through writeToParcel and the Parcel constructor, and a multi-line
 * text dump through toString. Values arrive either one at a time through the setters or all at
 * once from decode, and the getters then read them back. Some getters derive values: getIcon swaps
 * in a mist icon when the sky is hidden, isMist tests the phenomenon code against fixed ranges,
 * and the sunrise and sunset getters turn stored seconds into GMT calendars. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and that order is
 * not the JSON order.
 */
package ru.privara.gmnetworking;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmnetworking.json.CommonJSONUtils;

public class GMHourlyForecast implements Parcelable{

    /**
     * These JSON keys are shared by encode and decode, so a key changed here changes both what is
     * written and what is expected on read. Data encoded under the old key would then no longer be
     * found.
     */
    private final String GMHOURLY_FORECAST_VALID = "valid";
    private final String GMHOURLY_FORECAST_TOD = "tod";
    private final String GMHOURLY_FORECAST_ICON = "icon";
    private final String GMHOURLY_FORECAST_TEMP = "temp";
    private final String GMHOURLY_FORECAST_PRESSURE = "pressure";
    private final String GMHOURLY_FORECAST_WIND_SPEED = "wind_speed";
    private final String GMHOURLY_FORECAST_WIND_DIRECTION = "wind_direction";
    private final String GMHOURLY_FORECAST_HUMIDITY = "humidity";
    private final String GMHOURLY_FORECAST_FEELSLIKE = "feelslike";
    private final String GMHOURLY_FORECAST_CLOUDINESS_LEVEL = "cloudiness_level";
    private final String GMHOURLY_FORECAST_PRECTYPE = "prectype";
    private final String GMHOURLY_FORECAST_PRECRATE = "precrate";
    private final String GMHOURLY_FORECAST_THUNDERSTORM = "thunderstorm";
    private final String GMHOURLY_FORECAST_WEATHER_DESC = "weather_desc";
    private final String GMHOURLY_FORECAST_GRADE = "grade";
    private final String GMHOURLY_FORECAST_PHENOMENON = "phenomenon";
    private final String GMHOURLY_FORECAST_RISEMINUTES = "riseminutes";
    private final String GMHOURLY_FORECAST_SETMINUTES = "setminutes";
    private final String GMHOURLY_FORECAST_SUNRISE = "sunrise";
    private final String GMHOURLY_FORECAST_SUNSET = "sunset";
    /**
     * The key is used exactly as spelled here on both write and read. Changing its spelling would
     * stop decode from finding this value in JSON that was already stored.
     */
    private final String GMHOURLY_FORECAST_DAYDURATION = "daydurattion";
    private final String GMHOURLY_FORECAST_NOSKY = "no_sky";
    private final String GMHOURLY_FORECAST_PRECIPITATION = "prflt";

    /**
     * Defaults to the moment the object is created. encode, writeToParcel and toString all call
     * methods on it, so it must not be null when any of them runs.
     */
    private Date mValid = new Date();
    private int mTod;
    /**
     * Starts as an empty string rather than null, so getIcon can call contains on it before
     * setIcon or decode has run.
     */
    private String mIcon = "";
    private int mTemp;
    private int mPressure;
    private int mWindSpeed;
    private int mWindDirection;
    private int mHumidity;
    private String mFeelsLike = "";
    private int mCloudinessLevel;
    private int mPrecipitationType;
    private int mPrecipitationRate;
    private int mThunderstorm;
    private String mWeatherDescriprion = "";
    private int mGrade;
    private int mPhenomenon;
    private int mRiseMinutes;
    private int mSetMinutes;
    /**
     * Seconds since the epoch, not milliseconds. getSunriseDate and getSunsetDate multiply by 1000
     * before building a Calendar.
     */
    private long mSunrise;
    private long mSunset;
    private int mDayDuration;
    /**
     * Only the value 1 counts as a hidden sky in isNoSky; every other value, including the default
     * 0, means the sky is visible.
     */
    private int mNoSky;
    private double mPrecipitation;

    /**
     * Leaves every int at 0, every string at empty and mValid at the creation time. The caller
     * then fills the fields through the setters or decode.
     */
    public GMHourlyForecast(){
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. Parcel values carry no names, so
     * if the two orders differ, values land in the wrong fields. For example, mNoSky and
     * mPrecipitation come right after mPhenomenon here, not at the end as in the field list.
     */
    public GMHourlyForecast(Parcel source) {
        // The Parcel stores the valid time as epoch milliseconds, so the Date is rebuilt from that
        // long.
        mValid = new Date(source.readLong());
        mTod = source.readInt();
        mIcon = source.readString();
        mTemp = source.readInt();
        mPressure = source.readInt();
        mWindSpeed = source.readInt();
        mWindDirection = source.readInt();
        mHumidity= source.readInt();
        mFeelsLike = source.readString();
        mCloudinessLevel= source.readInt();
        mPrecipitationType= source.readInt();
        mPrecipitationRate= source.readInt();
        mThunderstorm= source.readInt();
        mWeatherDescriprion= source.readString();
        mGrade= source.readInt();
        mPhenomenon= source.readInt();
        mNoSky = source.readInt();
        mPrecipitation = source.readDouble();
        mRiseMinutes= source.readInt();
        mSetMinutes= source.readInt();
        mDayDuration= source.readInt();
        mSunrise= source.readLong();
        mSunset = source.readLong();
    }

    /**
     * Return forecast valid date.
     * @return Date object.
     */
    @SuppressWarnings("unused")
    public Date getValid() {
        return mValid;
    }

    /**
     * Set forecast valid Date.
     * @param valid Date object.
     */
    public void setValid(Date valid) {
        this.mValid = valid;
    }

    /**
     * Return tod forecast value.
     * @return int object.
     */
    @SuppressWarnings("unused")
    private int getTod() {
        return mTod;
    }

    /**
     * Set tod forecast value.
     * @param tod int object.
     */
    public void setTod(int tod) {
        this.mTod = tod;
    }

    /**
     * Return weather icon name with no sky (mist) if exist.
     * @param mist mist icon flag. If false return old icon value.
     *             if true return mist icon if the sky is hidden and old value otherwise.
     * @return Icon string value name.
     */
    public String getIcon(boolean mist) {
        // Tokens are tried in array order, and the first one that mIcon contains decides the
        // result.
        String[] icons = {"r1", "r2", "r3", "s1", "s2", "s3", "rs1", "rs2", "rs3"};
        // The mist form is chosen only when both the caller asks for it and mNoSky is 1. In every
        // other case the stored icon comes back unchanged.
        if (isNoSky() && mist) {
            for (String icon : icons) {
                if (mIcon.contains(icon)) {
                    if (icon.contains("rs")) {
                        icon = icon.replace("rs", "s");
                    }
                    // Keeps the st marker from the original name. For example, an mIcon that
                    // contains both r2 and st yields r2.st.mist, while one that contains s1 but no
                    // st yields s1.mist.
                    if (mIcon.contains("st")) {
                        icon = icon.concat(".st");
                    }
                    return icon.concat(".mist");
                }
            }

            // When no token is found in the stored name, the plain mist name is returned with no
            // token prefix.
            return "mist";
        } else {
            return mIcon;
        }
    }

    /**
     * Builds on getIcon(mist), so the mist rules apply first. String.replace then swaps every n
     * for d when day is true, or every d for n when it is false, across the whole name rather than
     * just one letter.
     */
    public String getIcon(boolean mist, boolean day) {
        String iconName = getIcon(mist);
        return (day) ? iconName.replace("n", "d"): iconName.replace("d", "n");
    }

    /**
     * Return weather icon name
     * @return Icon string value name.
     */
    public String getIcon() {
        // Passing false bypasses the mist logic, so the stored icon is returned unchanged.
        return getIcon(false);
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public int getTemp() {
        return mTemp;
    }

    public void setTemp(int temp) {
        this.mTemp = temp;
    }

    public int getPressure() {
        return mPressure;
    }

    public void setPressure(int pressure) {
        this.mPressure = pressure;
    }

    public int getWindSpeed() {
        return mWindSpeed;
    }

    public void setWindSpeed(int windSpeed) {
        this.mWindSpeed = windSpeed;
    }

    public int getWindDirection() {
        return mWindDirection;
    }

    public void setWindDirection(int windDirection) {
        this.mWindDirection = windDirection;
    }

    public int getHumidity() {
        return mHumidity;
    }

    public void setHumidity(int humidity) {
        this.mHumidity = humidity;
    }

    @SuppressWarnings("unused")
    private String getFeelsLike() {
        return mFeelsLike;
    }

    public void setFeelsLike(String feelsLike) {
        this.mFeelsLike = feelsLike;
    }

    @SuppressWarnings("unused")
    private int getCloudinessLevel() {
        return mCloudinessLevel;
    }

    public void setCloudinessLevel(int cloudinessLevel) {
        this.mCloudinessLevel = cloudinessLevel;
    }

    @SuppressWarnings("unused")
    private int getPrecipitationType() {
        return mPrecipitationType;
    }

    public void setPrecipitationType(int precipitationType) {
        this.mPrecipitationType = precipitationType;
    }

    @SuppressWarnings("unused")
    private int getPrecipitationRate() {
        return mPrecipitationRate;
    }

    public void setPrecipitationRate(int precipitationRate) {
        this.mPrecipitationRate = precipitationRate;
    }

    @SuppressWarnings("unused")
    private int getThunderstorm() {
        return mThunderstorm;
    }

    public void setThunderstorm(int thunderstorm) {
        this.mThunderstorm = thunderstorm;
    }

    public String getWeatherDescription() {
        return mWeatherDescriprion;
    }

    public void setWeatherDescriprion(String weatherDescriprion) {
        this.mWeatherDescriprion = weatherDescriprion;
    }

    public int getGrade() { return mGrade; }

    public void setGrade(int grade) { this.mGrade = grade; }

    @SuppressWarnings("unused")
    private int getPhenomenon() {
        return mPhenomenon;
    }

    public void setPhenomenon(int phenomenon){
        this.mPhenomenon = phenomenon;
    }

    /**
     * This method compute the mist state. Return true if weather phenomenon include the mist.
     * @return Mist state. True if mist exist as weather phenomenon or false otherwise.
     * */
    @SuppressWarnings("unused")
    public boolean isMist() {
        // Lists the phenomenon codes treated as mist, single values and inclusive ranges alike.
        // For example, 11 falls in 10 to 12 and returns true, 13 returns false, and 105 falls in
        // 104 to 105 and returns true.
        if (mPhenomenon == 5
                || (mPhenomenon >= 10 && mPhenomenon <= 12)
                || mPhenomenon == 28
                || (mPhenomenon >=40 && mPhenomenon <= 49)
                || (mPhenomenon >=104 && mPhenomenon <= 105)
                || mPhenomenon == 110
                || mPhenomenon == 120
                || (mPhenomenon >= 130 && mPhenomenon <= 135)) {

            return true;
        }

        return false;
    }

    @Deprecated
    public int getRiseMinutes() {
        return mRiseMinutes;
    }

    @Deprecated
    public void setRiseMinutes(int riseMinutes) {
        mRiseMinutes = riseMinutes;
    }

    @Deprecated
    public int getSetMinutes() {
        return mSetMinutes;
    }

    @Deprecated
    public void setSetMinutes(int setMinutes) {
        mSetMinutes = setMinutes;
    }

    public void setSunrise(long sunrise) {
        mSunrise = sunrise;
    }

    public void setSunset(long sunset) {
        mSunset = sunset;
    }

    @SuppressWarnings("unused")
    private long getSunrise() {
        return mSunrise;
    }

    @SuppressWarnings("unused")
    private long getSunset() {
        return mSunset;
    }

    /**
     * @return GMT Calendar with sunrise time (stored in seconds).
     */
    public Calendar getSunriseDate() {
        // A fresh GMT Calendar is built on each call, so callers may change the result without
        // touching this object.
        Calendar sunrise = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // mSunrise is a long, so the multiplication by 1000 is done in long arithmetic. For
        // example, 1000 seconds becomes 1,000,000 milliseconds.
        sunrise.setTimeInMillis(mSunrise * 1000);
        return sunrise;
    }

    /**
     * @return GMT Calendar with sunset time (stored in seconds).
     */
    public Calendar getSunsetDate() {
        // Same conversion as getSunriseDate: stored seconds times 1000 give milliseconds on a new
        // GMT Calendar.
        Calendar sunset = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        sunset.setTimeInMillis(mSunset * 1000);
        return sunset;
    }

    public int getDayDuration() {
        return mDayDuration;
    }

    public void setDayDuration(int dayDuration){ mDayDuration = dayDuration;}

    private int getNoSky() { return mNoSky; }

    public void setNoSky(int noSky) { mNoSky = noSky; }

    /**
     * Return value of no sky state.
     * Sky is closed if return value is true.
     * @return Return true if sky closed. Otherwise return false.
     */
    public boolean isNoSky() {
        // Exact comparison with 1, so values such as 2 or -1 also count as a visible sky.
        return mNoSky == 1;
    }

    public double getPrecipitation() {
        return mPrecipitation;
    }

    public void setPrecipitation(double precipitation) {
        mPrecipitation = precipitation;
    }

    @Override
    public String toString() {
        // The valid time is printed in the device's default time zone and locale, while the
        // sunrise and sunset lines below show the raw stored seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String logInfo = "";
        logInfo += "Valid = " + dateFormat.format(getValid());
        logInfo += "\nTod = " + String.valueOf(getTod());
        // Calls getIcon without arguments, so the dump always shows the stored icon and never the
        // mist variant.
        logInfo += "\nIcon = " + getIcon();
        logInfo += "\nTemp = " + String.valueOf(getTemp());
        logInfo += "\nPressure = " + String.valueOf(getPressure());
        logInfo += "\nWindSpeed = " + String.valueOf(getWindSpeed());
        logInfo += "\nWindDirection = " + String.valueOf(getWindDirection());
        logInfo += "\nHumidity = " + String.valueOf(getHumidity());
        logInfo += "\nFeelsLike = " + getFeelsLike();
        logInfo += "\nCloudinessLevel = " + String.valueOf(getCloudinessLevel());
        logInfo += "\nPrecipitationType = " + String.valueOf(getPrecipitationType());
        logInfo += "\nPrecipitationRate = " + String.valueOf(getPrecipitationRate());
        logInfo += "\nThunderstorm = " + String.valueOf(getThunderstorm());
        logInfo += "\nWeatherDescriprion = " + getWeatherDescription();
        logInfo += "\nGrade = " + String.valueOf(getGrade());
        logInfo += "\nPhenomenon = " + String.valueOf(getPhenomenon());
        // These getters are marked deprecated but are still read here, so the dump lists every
        // field.
        logInfo += "\nRiseMinutes = " + String.valueOf(getRiseMinutes());
        logInfo += "\nSetMinutes = " + String.valueOf(getSetMinutes());
        logInfo += "\nSunrise = " + String.valueOf(getSunrise());
        logInfo += "\nSunset = " + String.valueOf(getSunset());
        logInfo += "\nDayDuration = " + String.valueOf(getDayDuration());
        logInfo += "\nNoSky = " + String.valueOf(getNoSky());
        logInfo += "\nPrecipitation = " + String.valueOf(getPrecipitation());

        return logInfo;
    }

    public JSONObject encode() throws JSONException {

        // Each field goes under its key constant. The valid time is stored as epoch milliseconds
        // so that decode can rebuild the Date from a long.
        JSONObject segment = new JSONObject();

        segment.put(GMHOURLY_FORECAST_VALID, mValid.getTime());
        segment.put(GMHOURLY_FORECAST_TOD, mTod);
        segment.put(GMHOURLY_FORECAST_ICON, mIcon);
        segment.put(GMHOURLY_FORECAST_TEMP, mTemp);
        segment.put(GMHOURLY_FORECAST_PRESSURE, mPressure);
        segment.put(GMHOURLY_FORECAST_WIND_SPEED, mWindSpeed);
        segment.put(GMHOURLY_FORECAST_WIND_DIRECTION, mWindDirection);
        segment.put(GMHOURLY_FORECAST_HUMIDITY, mHumidity);
        segment.put(GMHOURLY_FORECAST_FEELSLIKE, mFeelsLike);
        segment.put(GMHOURLY_FORECAST_CLOUDINESS_LEVEL, mCloudinessLevel);
        segment.put(GMHOURLY_FORECAST_PRECTYPE, mPrecipitationType);
        segment.put(GMHOURLY_FORECAST_PRECRATE, mPrecipitationRate);
        segment.put(GMHOURLY_FORECAST_THUNDERSTORM, mThunderstorm);
        segment.put(GMHOURLY_FORECAST_WEATHER_DESC, mWeatherDescriprion);
        segment.put(GMHOURLY_FORECAST_GRADE, mGrade);
        segment.put(GMHOURLY_FORECAST_PHENOMENON, mPhenomenon);
        segment.put(GMHOURLY_FORECAST_RISEMINUTES, mRiseMinutes);
        segment.put(GMHOURLY_FORECAST_SETMINUTES, mSetMinutes);
        segment.put(GMHOURLY_FORECAST_DAYDURATION, mDayDuration);
        segment.put(GMHOURLY_FORECAST_NOSKY, mNoSky);
        // org.json rejects NaN and infinite doubles, so such a precipitation value makes put throw
        // the JSONException that this method declares.
        segment.put(GMHOURLY_FORECAST_PRECIPITATION, mPrecipitation);
        segment.put(GMHOURLY_FORECAST_SUNRISE, mSunrise);
        segment.put(GMHOURLY_FORECAST_SUNSET, mSunset);

        return segment;
    }

    /**
     * Reads the same keys that encode writes, so encoding and then decoding restores every field.
     * What a missing or mistyped key yields depends on CommonJSONUtils.
     */
    public void decode(JSONObject jsonData) {
        // Rebuilds the Date from the millisecond value that encode stored with getTime.
        mValid = new Date(CommonJSONUtils.readJSONLong(jsonData, GMHOURLY_FORECAST_VALID));
        mTod = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_TOD);
        mIcon = CommonJSONUtils.readJSONString(jsonData, GMHOURLY_FORECAST_ICON);
        mTemp = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_TEMP);
        mPressure = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_PRESSURE);
        mWindSpeed = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_WIND_SPEED);
        mWindDirection = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_WIND_DIRECTION);
        mHumidity = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_HUMIDITY);
        mFeelsLike = CommonJSONUtils.readJSONString(jsonData, GMHOURLY_FORECAST_FEELSLIKE);
        mCloudinessLevel = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_CLOUDINESS_LEVEL);
        mPrecipitationType = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_PRECTYPE);
        mPrecipitationRate = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_PRECRATE);
        mThunderstorm = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_THUNDERSTORM);
        mWeatherDescriprion = CommonJSONUtils.readJSONString(jsonData, GMHOURLY_FORECAST_WEATHER_DESC);
        mGrade = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_GRADE);
        mPhenomenon = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_PHENOMENON);
        mRiseMinutes = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_RISEMINUTES);
        mSetMinutes = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_SETMINUTES);
        mDayDuration = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_DAYDURATION);
        mNoSky = CommonJSONUtils.readJSONInt(jsonData, GMHOURLY_FORECAST_NOSKY);
        mPrecipitation = CommonJSONUtils.readJSONDouble(jsonData, GMHOURLY_FORECAST_PRECIPITATION);
        mSunrise = CommonJSONUtils.readJSONLong(jsonData, GMHOURLY_FORECAST_SUNRISE);
        mSunset = CommonJSONUtils.readJSONLong(jsonData, GMHOURLY_FORECAST_SUNSET);
    }

    @Override
    public int describeContents() {
        // Zero means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go through writeString and the constructor reads them back with readString, so
        // the fields keep the same types and positions on both sides.
        dest.writeLong(mValid.getTime());
        dest.writeInt(mTod);
        dest.writeString(mIcon);
        dest.writeInt(mTemp);
        dest.writeInt(mPressure);
        dest.writeInt(mWindSpeed);
        dest.writeInt(mWindDirection);
        dest.writeInt(mHumidity);
        dest.writeString(mFeelsLike);
        dest.writeInt(mCloudinessLevel);
        dest.writeInt(mPrecipitationType);
        dest.writeInt(mPrecipitationRate);
        dest.writeInt(mThunderstorm);
        dest.writeString(mWeatherDescriprion);
        dest.writeInt(mGrade);
        dest.writeInt(mPhenomenon);
        dest.writeInt(mNoSky);
        dest.writeDouble(mPrecipitation);
        dest.writeInt(mRiseMinutes);
        dest.writeInt(mSetMinutes);
        dest.writeInt(mDayDuration);
        dest.writeLong(mSunrise);
        dest.writeLong(mSunset);
    }

    /**
     * Android looks up a public static field with exactly this name to rebuild GMHourlyForecast
     * objects from a Parcel.
     */
    public static final Creator<GMHourlyForecast> CREATOR = new Creator<GMHourlyForecast>() {
        @Override
        public GMHourlyForecast createFromParcel(Parcel in) {
            // Hands the Parcel to the constructor, which reads the fields in writeToParcel's
            // order.
            return new GMHourlyForecast(in);
        }

        @Override
        public GMHourlyForecast[] newArray(int size) {
            // Returns an array of nulls of the requested size, for the Parcel code to fill.
            return new GMHourlyForecast[size];
        }
    };
}
