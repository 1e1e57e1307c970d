/*
 * GMDailyForecast holds one day's forecast as plain mutable fields with getters and setters, and
 * moves those values between three forms. encode and decode map all 26 fields to and from a
 * JSONObject under the string keys declared at the top. writeToParcel, the Parcel constructor and
 * CREATOR carry the same 26 fields through an Android Parcel, so the write order and the read
 * order must match exactly. Sunrise and sunset are kept as UNIX seconds, and getSunriseDate and
 * getSunsetDate turn them into GMT Calendars. toString gives a line-per-field text dump.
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

/**
 * Daily forecast data
 * 
 */
public class GMDailyForecast implements Parcelable {
	
    private final String LOG_TAG = "GMDailyForecast";
    
	/**
	 * JSON key names shared by encode and decode; each field must use the same key on both sides,
	 * or a round trip loses the value. Renaming a key also stops decode from reading JSON produced
	 * under the old name.
	 */
	private final String GMDAILY_FORECAST_ICON = "icon";
	private final String GMDAILY_FORECAST_DATE = "date";
	private final String GMDAILY_FORECAST_RISE_MINUTES = "riseminutes";
	private final String GMDAILY_FORECAST_SET_MINUTES = "setminutes";
	private final String GMDAILY_FORECAST_SUNRISE = "sunrise";
	private final String GMDAILY_FORECAST_SUNSET = "sunset";
	private final String GMDAILY_FORECAST_DAY_DURATION = "dayduration";
	private final String GMDAILY_FORECAST_TEMP_MIN = "tempmin";
	private final String GMDAILY_FORECAST_TEMP_MAX = "tempmax";	
	private final String GMDAILY_FORECAST_PRESSURE_MIN = "pressuremin";
	private final String GMDAILY_FORECAST_PRESSURE_MAX = "pressuremax";
	private final String GMDAILY_FORECAST_WIND_SPEED_MAX = "windspeedmax";
	private final String GMDAILY_FORECAST_WIND_SPEED_MIN = "windspeedmin";
	private final String GMDAILY_FORECAST_HUMIDITY_MIN = "humiditymin";
	private final String GMDAILY_FORECAST_HUMIDITY_MAX = "humiditymax";
	private final String GMDAILY_FORECAST_CLOUDINESS = "cloudiness";
	private final String GMDAILY_FORECAST_PRECIP_TYPE = "preciptype";
	private final String GMDAILY_FORECAST_PRECIP_RATE = "preciprate";
	private final String GMDAILY_FORECAST_THUNDERSTORM = "thunderstorm";
	private final String GMDAILY_FORECAST_WEATHER_DESCRIPTION = "weatherdescription";
	private final String GMDAILY_FORECAST_PRESSURE = "pressure";
	private final String GMDAILY_FORECAST_WINDSPEED = "windspeed";
	private final String GMDAILY_FORECAST_WIND_DIRECTION = "winddirection";
	private final String GMDAILY_FORECAST_HUMIDITY = "humidity";
	private final String GMDAILY_FORECAST_GRADEMAX = "grademax";
	/**
	 * The precipitation value is stored under the key "prflt", not a name built from the field, so
	 * outside JSON consumers must use this exact key.
	 */
	private final String GMDAILY_FORECAST_PRECIPITATION = "prflt";	
	
	/**
	 * Constant for undefined temperature
	 */
	public static final int UNDEFINED_TEMPERATURE = -9999;

	/**
	 * Stays "nodata" only until setIcon, decode or the Parcel constructor replaces it.
	 */
	private String mIcon = "nodata";
	/**
	 * Defaults to the moment of construction. encode, writeToParcel and toString all dereference
	 * it, so it must not be set to null before those calls.
	 */
	private Date mDate = new Date();
	/**
	 * The deprecated rise and set minute values are still written by encode, writeToParcel and
	 * toString, so they survive a round trip alongside mSunrise and mSunset.
	 */
	private int mRiseMinutes;
	private int mSetMinutes;
	/**
	 * UNIX time in seconds, not milliseconds; getSunriseDate and getSunsetDate multiply by 1000
	 * before building a Calendar.
	 */
	private long mSunrise;
	private long mSunset;
	private int mDayDuration;
	/**
	 * New objects start at 0 here, not at UNDEFINED_TEMPERATURE; that constant is not applied
	 * anywhere in this class, so a caller that needs the marker must set it explicitly.
	 */
	private int mTempMin;
	private int mTempMax;
	private int mPressureMin;
	private int mPressureMax;
	private int mWindSpeedMin;
	private int mWindSpeedMax;
	private int mHumidityMin;
	private int mHumidityMax;
	private int mCloudiness;
	private int mPrecipitationType;
	private int mPrecipitationRate;
	private int mThunderstorm;
	/**
	 * Starts as an empty string; decode and the Parcel constructor overwrite it with whatever they
	 * read.
	 */
	private String mWeatherDescription = "";
	private int mPressure;
	private int mWindSpeed;
	private int mWindDirection;
	private int mHumidity;
	private int mGradeMax;
	/**
	 * The only floating-point measure. It goes through JSON and Parcel as a double, while every
	 * other numeric field is an int or a long.
	 */
	private double mPrecipitation;

    /**
     * Get icon code
     */
    public String getIcon() {
        return mIcon;
    }
    /**
     * Set icon code
     */
    public void setIcon(String icon) {
        mIcon = icon;
    }
	
    /**
     * Get forecast date
     */
    public Date getDate() {
        return mDate;
    }
    /**
     * Set forecast date
     */
    public void setDate(Date date) {
        mDate = date;
    }
    
    /**
     * Get sunrise minutes
     * 
     * Please use getSunrise, getSunset
     * 
     * @see #getSunrise()
     * @see #getSunset()
     */
    @Deprecated
    public int getRiseMinutes() {
        return mRiseMinutes;
    }
    /**
     * Set sunrise minutes
     * 
     * Deprecated method. Please use setSunrise, setSunset
     * 
     * @see #setSunrise(long)
     * @see #setSunset(long)
     */
    @Deprecated
    public void setRiseMinutes(int riseMinutes) {
        mRiseMinutes = riseMinutes;
    }
    /**
     * Get sunset minutes
     * 
     * Please use getSunrise, getSunset
     * 
     * @see #getSunrise()
     * @see #getSunset()
     */
    @Deprecated
    public int getSetMinutes() {
        return mSetMinutes;
    }
    /**
     * Set sunset minutes
     * 
     * Deprecated method. Please use setSunrise, setSunset
     * 
     * @see #setSunrise(long)
     * @see #setSunset(long)
     */
    @Deprecated
    public void setSetMinutes(int setMinutes) {
        mSetMinutes = setMinutes;
    }	

    /**
     * Set UNIX time-code sunrise
     */
    public void setSunrise(long sunrise) {
    	mSunrise = sunrise;
    }
    
    /**
     * Set UNIX time-code sunset
     */
    public void setSunset(long sunset) {
    	mSunset = sunset;
    }
    
    /**
     * Get sunrise value in UNIX time
     */
    public long getSunrise() {
    	return mSunrise;
    }
    
    /**
     * Get sunset value in UNIX time
     */
    public long getSunset() {
    	return mSunset;
    }
    
    /**
     * Get sunrise date in GMT
     */
    public Calendar getSunriseDate() {
    	// Each call builds a new Calendar pinned to GMT, so fields such as HOUR_OF_DAY come out in
    	// GMT rather than the device's zone. The caller may change the returned object without
    	// affecting this forecast.
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	// Seconds to milliseconds. For example, 1400000000 becomes 1400000000000; the product is
    	// computed in long arithmetic because mSunrise is a long, so it does not wrap as an int
    	// would.
    	cal.setTimeInMillis(mSunrise * 1000);
    	return cal;
    }
    
    /**
     * Get sunset date in GMT
     */
    public Calendar getSunsetDate() {
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    	// Same GMT conversion as getSunriseDate; for example, 1400040000 seconds becomes
    	// 1400040000000 ms.
    	cal.setTimeInMillis(mSunset * 1000);
    	return cal;
    }
    
    /**
     * Get day duration
     */
    public int getDayDuration() {
        return mDayDuration;
    }
    /**
     * Set day duration
     */
    public void setDayDuration(int dayDuration) {
        mDayDuration = dayDuration;
    }
	
    /**
     * Get minimal temperature
     */
    public int getTempMin() {
        return mTempMin;
    }
    /**
     * Set minimal temperature
     */
    public void setTempMin(int tempMin) {
        mTempMin = tempMin;
    }

    /**
     * Get maximum temperature
     */
    public int getTempMax() {
        return mTempMax;
    }
    /**
     * Set maximum temperature
     */
    public void setTempMax(int tempMax) {
        mTempMax = tempMax;
    }

    /**
     * Get minimal pressure
     */
    public int getPressureMin() {
        return mPressureMin;
    }
    /**
     * Set minimal pressure
     */
    public void setPressureMin(int pressureMin) {
        mPressureMin = pressureMin;
    }

    /**
     * Get maximum pressure
     */
    public int getPressureMax() {
        return mPressureMax;
    }
    /**
     * Set maximum pressure
     */
    public void setPressureMax(int pressureMax) {
        mPressureMax = pressureMax;
    }

    /**
     * Get minimal wind speed
     */
    private int getWindSpeedMin() {
        // This getter and the others marked private below can be read only inside this class, by
        // toString and encode. Outside code can set these values but cannot read them back.
        return mWindSpeedMin;
    }
    public void setWindSpeedMin(int windSpeedMin) {
        mWindSpeedMin = windSpeedMin;
    }

    /**
     * Get maximum wind speed
     */
    public int getWindSpeedMax() {
        return mWindSpeedMax;
    }
    public void setWindSpeedMax(int windSpeedMax) {
        mWindSpeedMax = windSpeedMax;
    }

    /**
     * Get minimal humidity
     */
    private int getHumidityMin() {
        return mHumidityMin;
    }
    public void setHumidityMin(int humidityMin) {
        mHumidityMin = humidityMin;
    }

    /**
     * Get maximum humidity
     */
    private int getHumidityMax() {
        return mHumidityMax;
    }
    public void setHumidityMax(int humidityMax) {
        mHumidityMax = humidityMax;
    }

    /**
     * Get cloudiness
     */
    private int getCloudiness() {
        return mCloudiness;
    }
    public void setCloudiness(int cloudiness) {
        mCloudiness = cloudiness;
    }

    /**
     * Get precipitation type
     */
    private int getPrecipitationType() {
        return mPrecipitationType;
    }
    public void setPrecipitationType(int precipitationType) {
        mPrecipitationType = precipitationType;
    }
	
    /**
     * Get precipitation rate
     */
    private int getPrecipitationRate() {
        return mPrecipitationRate;
    }
    public void setPrecipitationRate(int precipitationRate) {
        mPrecipitationRate = precipitationRate;
    }

    /**
     * Get thunderstorm
     */
    private int getThunderstorm() {
        return mThunderstorm;
    }
    public void setThunderstorm(int thunderstorm) {
        mThunderstorm = thunderstorm;
    }
	
    /**
     * Get short description of weather condition
     */
    private String getWeatherDescription() {
        return mWeatherDescription;
    }
    public void setWeatherDescription(String weatherDescription) {
        mWeatherDescription = weatherDescription;
    }

    /**
     * Get pressure
     */
    private int getPressure() {
        return mPressure;
    }
    public void setPressure(int pressure) {
        mPressure = pressure;
    }

    /**
     * Get wind speed
     */
    public int getWindSpeed() {
        return mWindSpeed;
    }
    public void setWindSpeed(int windSpeed) {
        mWindSpeed = windSpeed;
    }

    /**
     * Get direction of wind
     */
    public int getWindDirection() {
        return mWindDirection;
    }
    public void setWindDirection(int windDirection) {
        mWindDirection = windDirection;
    }

    /**
     * Get relative humidity
     */
    public int getHumidity() {
        return mHumidity;
    }
    public void setHumidity(int humidity) {
        mHumidity = humidity;
    }
	
    /**
     * Get grade max
     */
    public int getGradeMax() {
        return mGradeMax;
    }
    public void setGradeMax(int gradeMax) {
        mGradeMax = gradeMax;
    }

    /**
     * Get precipitation
     */
    public double getPrecipitation() {
        return mPrecipitation;
    }
    public void setPrecipitation(double precipitation) {
        mPrecipitation = precipitation;
    }
        
	/**
	 * Leaves every field at its declared default: "nodata" icon, the current time as date, empty
	 * description and zero for all numbers.
	 */
	public GMDailyForecast() {
		super();		
	}
	
	@Override
	public String toString() {
		// Formats the date in the device's default time zone and locale. This differs from
		// getSunriseDate and getSunsetDate, which use GMT, so the dumped date and those Calendars
		// can show different clock times.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String result = "Icon = " + getIcon() + "\n";
		result += "Date = " + dateFormat.format(getDate()) + "\n";
		result += "RiseMinutes = " + String.valueOf(getRiseMinutes()) + "\n";
		result += "SetMinutes = " + String.valueOf(getSetMinutes()) + "\n";
		result += "Sunrise = " + String.valueOf(getSunrise()) + "\n";
		result += "Sunset = " + String.valueOf(getSunset()) + "\n";
		result += "DayDuration = " + String.valueOf(getDayDuration()) + "\n";
		result += "TempMin = " + String.valueOf(getTempMin()) + "\n";
		result += "TempMax = " + String.valueOf(getTempMax()) + "\n";
		result += "PressureMin = " + String.valueOf(getPressureMin()) + "\n";
		result += "PressureMax = " + String.valueOf(getPressureMax()) + "\n";
		result += "WindSpeedMin = " + String.valueOf(getWindSpeedMin()) + "\n";
		result += "WindSpeedMax = " + String.valueOf(getWindSpeedMax()) + "\n";
		result += "HumidityMin = " + String.valueOf(getHumidityMin()) + "\n";
		result += "HumidityMax = " + String.valueOf(getHumidityMax()) + "\n";
		result += "Cloudiness = " + String.valueOf(getCloudiness()) + "\n";
		result += "PrecipitationType = " + String.valueOf(getPrecipitationType()) + "\n";
		result += "PrecipitationRate = " + String.valueOf(getPrecipitationRate()) + "\n";
		result += "Thunderstorm = " + String.valueOf(getThunderstorm()) + "\n";
		result += "WeatherDescription = " + getWeatherDescription() + "\n";
		result += "Pressure = " + String.valueOf(getPressure()) + "\n";
		result += "WindSpeed = " + String.valueOf(getWindSpeed()) + "\n";
		result += "WindDirection = " + String.valueOf(getWindDirection()) + "\n";
		result += "Humidity = " + String.valueOf(getHumidity()) + "\n";
		result += "GradeMax = " + String.valueOf(getGradeMax()) + "\n";
		// Reads the field directly; this gives the same value as getPrecipitation.
		result += "Precipitation = " + String.valueOf(mPrecipitation);
		return result;
	}
	
	/**
	 * Encode class data to JSON
	 */
	public JSONObject encode() throws JSONException {
		// Builds a new object with exactly one entry per field. Entry order does not matter to
		// JSONObject; only the key names must match decode.
		JSONObject json = new JSONObject();
		json.put(GMDAILY_FORECAST_ICON, getIcon());
		// The date is stored as epoch milliseconds, and decode rebuilds it with new Date(long).
		json.put(GMDAILY_FORECAST_DATE, getDate().getTime());
		json.put(GMDAILY_FORECAST_RISE_MINUTES, getRiseMinutes());
		json.put(GMDAILY_FORECAST_SET_MINUTES, getSetMinutes());
		json.put(GMDAILY_FORECAST_DAY_DURATION, getDayDuration());
		json.put(GMDAILY_FORECAST_TEMP_MIN, getTempMin());
		json.put(GMDAILY_FORECAST_TEMP_MAX, getTempMax());
		json.put(GMDAILY_FORECAST_PRESSURE_MIN, getPressureMin());
		json.put(GMDAILY_FORECAST_PRESSURE_MAX, getPressureMax());
		json.put(GMDAILY_FORECAST_WIND_SPEED_MAX, getWindSpeedMax());
		json.put(GMDAILY_FORECAST_WIND_SPEED_MIN, getWindSpeedMin());
		json.put(GMDAILY_FORECAST_HUMIDITY_MIN, getHumidityMin());
		json.put(GMDAILY_FORECAST_HUMIDITY_MAX, getHumidityMax());
		json.put(GMDAILY_FORECAST_CLOUDINESS, getCloudiness());
		json.put(GMDAILY_FORECAST_PRECIP_TYPE, getPrecipitationType());
		json.put(GMDAILY_FORECAST_PRECIP_RATE, getPrecipitationRate());
		json.put(GMDAILY_FORECAST_THUNDERSTORM, getThunderstorm());
		json.put(GMDAILY_FORECAST_WEATHER_DESCRIPTION, getWeatherDescription());
		json.put(GMDAILY_FORECAST_PRESSURE, getPressure());
		json.put(GMDAILY_FORECAST_WINDSPEED, getWindSpeed());
		json.put(GMDAILY_FORECAST_WIND_DIRECTION, getWindDirection());
		json.put(GMDAILY_FORECAST_HUMIDITY, getHumidity());
		json.put(GMDAILY_FORECAST_GRADEMAX, getGradeMax());
		// JSONObject.put with a double throws JSONException for NaN or infinite values, so such a
		// precipitation value makes encode fail instead of returning.
		json.put(GMDAILY_FORECAST_PRECIPITATION, getPrecipitation());
		// Sunrise and sunset are written as raw seconds, with no millisecond conversion, matching
		// how decode reads them back.
		json.put(GMDAILY_FORECAST_SUNRISE, getSunrise());
		json.put(GMDAILY_FORECAST_SUNSET, getSunset());
		return json;
	}
	
	/**
	 * Decode class data from JSON
	 */
	public void decode(JSONObject json) {
		// Assigns every one of the 26 fields from the given object, so no value set earlier is
		// kept. What a field receives when its key is absent depends on the CommonJSONUtils read
		// helpers.
		mIcon = CommonJSONUtils.readJSONString(json, GMDAILY_FORECAST_ICON);
		// Mirrors encode's getDate().getTime(); the long read here is taken as milliseconds.
		mDate = new Date(CommonJSONUtils.readJSONLong(json, GMDAILY_FORECAST_DATE));
		mRiseMinutes = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_RISE_MINUTES);
		mSetMinutes = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_SET_MINUTES);
		mDayDuration = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_DAY_DURATION);
		mTempMin = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_TEMP_MIN);
		mTempMax = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_TEMP_MAX);
		mPressureMin = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_PRESSURE_MIN);
		mPressureMax = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_PRESSURE_MAX);
		mWindSpeedMin = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_WIND_SPEED_MIN);
		mWindSpeedMax = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_WIND_SPEED_MAX);
		mHumidityMin = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_HUMIDITY_MIN);
		mHumidityMax = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_HUMIDITY_MAX);
		mCloudiness = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_CLOUDINESS);
		mPrecipitationType = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_PRECIP_TYPE);
		mPrecipitationRate = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_PRECIP_RATE);
		mThunderstorm = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_THUNDERSTORM);
		mWeatherDescription = CommonJSONUtils.readJSONString(json, GMDAILY_FORECAST_WEATHER_DESCRIPTION);
		mPressure = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_PRESSURE);
		mWindSpeed = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_WINDSPEED);
		mWindDirection = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_WIND_DIRECTION);
		mHumidity = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_HUMIDITY);
		mGradeMax = CommonJSONUtils.readJSONInt(json, GMDAILY_FORECAST_GRADEMAX);
		mPrecipitation = CommonJSONUtils.readJSONDouble(json, GMDAILY_FORECAST_PRECIPITATION);
		// Read last, matching their position at the end of encode; the values are in seconds, as
		// getSunriseDate expects.
		mSunrise = CommonJSONUtils.readJSONLong(json, GMDAILY_FORECAST_SUNRISE);
		mSunset = CommonJSONUtils.readJSONLong(json, GMDAILY_FORECAST_SUNSET);
	}

	@Override
	public int describeContents() {
		// Returns 0 because the Parcel carries only strings and primitives, with no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write sequence must match the Parcel constructor field for field and type for type;
		// a swapped or missing entry shifts every later read. Sunrise and sunset come last here
		// rather than in declaration order.
		dest.writeString(mIcon);
		// The date goes in as a long of milliseconds; a null date would throw here.
		dest.writeLong(mDate.getTime());
		dest.writeInt(mRiseMinutes);
		dest.writeInt(mSetMinutes);
		dest.writeInt(mDayDuration);
		dest.writeInt(mTempMin);
		dest.writeInt(mTempMax);
		dest.writeInt(mPressureMin);
		dest.writeInt(mPressureMax);
		dest.writeInt(mWindSpeedMin);
		dest.writeInt(mWindSpeedMax);
		dest.writeInt(mHumidityMin);
		dest.writeInt(mHumidityMax);
		dest.writeInt(mCloudiness);
		dest.writeInt(mPrecipitationType);
		dest.writeInt(mPrecipitationRate);
		dest.writeInt(mThunderstorm);
		dest.writeString(mWeatherDescription);
		dest.writeInt(mPressure);
		dest.writeInt(mWindSpeed);
		dest.writeInt(mWindDirection);
		dest.writeInt(mHumidity);
		dest.writeInt(mGradeMax);
		dest.writeDouble(mPrecipitation);
		dest.writeLong(mSunrise);
		// The last entry; anything added later must be appended here and read at the same point in
		// the Parcel constructor.
		dest.writeLong(mSunset);		
	}
	
	/**
	 * Reads the Parcel in the exact sequence used by writeToParcel. Android calls this through
	 * CREATOR.createFromParcel when unparcelling.
	 */
	public GMDailyForecast(Parcel in) {
        mIcon = in.readString();
        // Rebuilds the date from the milliseconds written by writeToParcel.
        mDate = new Date(in.readLong());
        mRiseMinutes = in.readInt();
        mSetMinutes = in.readInt();
        mDayDuration = in.readInt();
        mTempMin = in.readInt();
        mTempMax = in.readInt();
        mPressureMin = in.readInt();
        mPressureMax = in.readInt();
        mWindSpeedMin = in.readInt();
        mWindSpeedMax = in.readInt();
        mHumidityMin = in.readInt();
        mHumidityMax = in.readInt();
        mCloudiness = in.readInt();
        mPrecipitationType = in.readInt();
        mPrecipitationRate = in.readInt();
        mThunderstorm = in.readInt();
        // The description is read as the 18th value, right after mThunderstorm, matching its
        // position in writeToParcel.
        mWeatherDescription = in.readString();
        mPressure = in.readInt();
        mWindSpeed = in.readInt();
        mWindDirection = in.readInt();
        mHumidity = in.readInt();
        mGradeMax = in.readInt();
        mPrecipitation = in.readDouble();
        // Sunrise and sunset are the final two longs, as in writeToParcel.
        mSunrise = in.readLong();
        mSunset = in.readLong();
    }
	
	/**
	 * Android looks up this public static field named CREATOR to rebuild instances from a Parcel,
	 * so the field name and its modifiers must stay as they are.
	 */
	public static final Parcelable.Creator<GMDailyForecast> CREATOR = new Parcelable.Creator<GMDailyForecast>() {
	    @Override
	    public GMDailyForecast createFromParcel(Parcel in) {
	        return new GMDailyForecast(in);
	    }

	    @Override
	    public GMDailyForecast[] newArray(int size) {
	        // Returns an array of the requested length with every slot null; the framework fills
	        // the slots itself.
	        return new GMDailyForecast[size];
	    }
	};

}
