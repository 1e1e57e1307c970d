/*
 * Turns an XML weather response into a list of GMWeatherData objects, one for each item or
 * location element whose id parsed. parse walks the document once with a pull parser. Start tags
 * create a new location, hourly (fact or forecast) or daily (day) object in an instance field and
 * fill it from the tag's attributes, and a values tag adds to the current hourly object. End tags
 * attach the finished forecast to the current location, or add the location to the result.
 * Malformed numbers are logged and replaced by defaults, while an errorCode element or any
 * exception escaping the loop turns the call into a GMError. All working state lives in fields, so
 * calls on one instance must not overlap.
 */
package ru.privara.gmnetworking.xml;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.privara.gmlog.GMLog;
import ru.privara.gmnetworking.GMDailyForecast;
import ru.privara.gmnetworking.GMHourlyForecast;
import ru.privara.gmnetworking.GMWeatherData;
import ru.privara.gmnetworking.error.GMError;

/**
 * Holds one parse's working objects between pull events. Each call to parse resets the error state
 * and builds a new result list, so one instance can be reused for documents parsed one after
 * another.
 */
public class GMXMLParser {
	/**
	 * Records whether the next TEXT event belongs to an errorCode or an errorMessage element; any
	 * other text is ignored.
	 */
	private enum XMLPosition {
		noPosition, inErrorCode, inErrorMessage
	}

	/**
	 * Hourly forecast being filled. It is created at each fact or forecast start tag, receives the
	 * attributes of later values tags, and is handed to the location at the matching end tag.
	 */
	private GMHourlyForecast mTempHourlyForecast;
	/**
	 * Daily forecast created at each day start tag and added to the current location at the day
	 * end tag.
	 */
	private GMDailyForecast mTempDailyForecast;
	/**
	 * Location currently being filled. Forecasts that end after its start tag are attached to it,
	 * and it is added to the result at its own end tag.
	 */
	private GMWeatherData mTempWeatherData;
	/**
	 * Result of the latest parse. It is replaced by a new list on each call, so a list already
	 * returned is not changed by a later call.
	 */
	private ArrayList<GMWeatherData> mWeatherData;
	private final String LOG_TAG = "Privara.GMXMLParser";
	/**
	 * Sentinel meaning no errorCode text was read; any other value after the loop makes parse
	 * throw. An errorCode of -999 in the document matches the sentinel and is treated as no error.
	 */
	private final int NO_ERROR_CODE = -999;
	/**
	 * Parses the valid timestamp of fact and forecast tags. The fixed locale keeps parsing
	 * independent of the device's default locale, and the time zone is set in the constructor.
	 */
	private final SimpleDateFormat sdfLongDateMask = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * Parses the date attribute of day tags, date only, also read as GMT.
	 */
	private final SimpleDateFormat sdfShortDateMask = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Changed only by the text of an errorCode element, and checked after the loop to decide
	 * whether to throw.
	 */
	private int mErrorCode = NO_ERROR_CODE;
	/**
	 * Set by errorCode and errorMessage start tags and cleared by the next TEXT event, so it
	 * covers exactly one piece of text.
	 */
	private XMLPosition position = XMLPosition.noPosition;

	/**
	 * Both formats read times as GMT, so a valid time of 12:00:00 becomes 12:00 GMT whatever the
	 * device's zone is. Without this they would use the default time zone.
	 */
	public GMXMLParser() {
		this.sdfLongDateMask.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.sdfShortDateMask.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Returns the locations read from input. Throws GMError when the pull parser cannot be created
	 * or fed, when any exception escapes the event loop (a bad errorCode included), or when the
	 * document carries an errorCode. In those cases nothing is returned, although mWeatherData may
	 * still hold a partial list.
	 */
	public ArrayList<GMWeatherData> parse(String input) throws GMError {
		// Cleared on every call so that an error from an earlier document does not make this one
		// throw or take its first text as an error code.
		this.mErrorCode = NO_ERROR_CODE;
		this.position = XMLPosition.noPosition;
		// Text of the errorMessage element. It stays empty if the document has none, and the
		// GMError thrown for an errorCode then carries an empty message.
		String message = "";
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			// The document is read from an in-memory string, so the whole response must already be
			// loaded before parse is called.
			xpp.setInput(new StringReader(input));
			// Assigned only after the parser is set up. If the factory or setInput fails, the call
			// throws a GMError below.
			this.mWeatherData = new ArrayList<GMWeatherData>();
			// The parser starts on START_DOCUMENT. Each pass handles the current event and then
			// next() moves on, so END_DOCUMENT ends the loop without being handled.
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xpp.getEventType()) {
				case XmlPullParser.START_TAG: { // Не забываем, что новая структура данных должна покрывать оба
												// варианта
					if (xpp.getName().equalsIgnoreCase("item") || xpp.getName().equalsIgnoreCase("location")) {
						// A new object for each item or location start, so locations already added
						// to the list are never overwritten by later attributes.
						this.mTempWeatherData = new GMWeatherData();
						// Attribute names are matched case-insensitively and unknown names are
						// skipped. Both n and name set the location name, so when both appear the
						// one later in attribute order wins.
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String attrName = xpp.getAttributeName(i);
							if (attrName.equalsIgnoreCase("id")) {
								try {
									this.mTempWeatherData.setLocationID(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									// -1 marks the location as unusable because the end-tag
									// handler drops any location whose id is -1. For example,
									// id="abc" logs an error and the item is not returned.
									this.mTempWeatherData.setLocationID(-1);
								}
							} else if (attrName.equalsIgnoreCase("n")) {
								this.mTempWeatherData.setLocationName(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("lat")) {
								try {
									this.mTempWeatherData.setLatitude(Double.parseDouble(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempWeatherData.setLatitude(0);
								}
							} else if (attrName.equalsIgnoreCase("lng")) {
								try {
									this.mTempWeatherData.setLongitude(Double.parseDouble(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempWeatherData.setLongitude(0);
								}
							} else if (attrName.equalsIgnoreCase("tzone")) {
								try {
									// tzone must be an integer string. For example, "180" gives
									// 180, while "3.5" fails parseInt and falls back to 0.
									this.mTempWeatherData.setTimeOffset(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempWeatherData.setTimeOffset(0);
								}
							} else if (attrName.equalsIgnoreCase("distance")) {
								try {
									// distance accepts decimals. For example, "1.5" is stored as
									// 1.5f, and a non-numeric value logs an error and becomes 0.
									this.mTempWeatherData.setDistance(Float.parseFloat(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempWeatherData.setDistance(0f);
								}
							} else if (attrName.equalsIgnoreCase("country_id")) {
								try {
									this.mTempWeatherData.setCountryID(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempWeatherData.setCountryID(0);
								}
							} else if (attrName.equalsIgnoreCase("country_name")) {
								this.mTempWeatherData.setCountryName(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("district_id")) {
								try {
									this.mTempWeatherData.setDistricyID(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempWeatherData.setDistricyID(0);
								}
							} else if (attrName.equalsIgnoreCase("district_name")) {
								this.mTempWeatherData.setDistrictName(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("kind")) {
								this.mTempWeatherData.setLocationKind(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("name")) {
								this.mTempWeatherData.setLocationName(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("name_r")) {
								this.mTempWeatherData.setLocationName_R(xpp.getAttributeValue(i));
							}
						}
					} else if (xpp.getName().equalsIgnoreCase("fact") || xpp.getName().equalsIgnoreCase("forecast")) {
						// fact and forecast share this hourly type. The end tag decides whether
						// the object becomes the location's fact or one more entry in its hourly
						// list.
						this.mTempHourlyForecast = new GMHourlyForecast();
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String attrName = xpp.getAttributeName(i);
							if (attrName.equalsIgnoreCase("valid")) {
								try {
									// On a ParseException only the message is logged and no valid
									// date is set, unlike the numeric attributes, which get a
									// fallback value.
									this.mTempHourlyForecast.setValid(this.sdfLongDateMask.parse(xpp.getAttributeValue(i)));
								} catch (ParseException e) {
									GMLog.send_e(LOG_TAG, e.getMessage());
								}
							} else if (attrName.equalsIgnoreCase("tod")) {
								try {
									this.mTempHourlyForecast.setTod(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setTod(0);
								}
							} else if (attrName.equalsIgnoreCase("risem")) {
								try {
									this.mTempHourlyForecast.setRiseMinutes(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setRiseMinutes(0);
								}
							} else if (attrName.equalsIgnoreCase("setm")) {
								try {
									this.mTempHourlyForecast.setSetMinutes(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setSetMinutes(0);
								}
							} else if (attrName.equalsIgnoreCase("durm")) {
								try {
									this.mTempHourlyForecast.setDayDuration(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setDayDuration(0);
								}
							} else if (attrName.equalsIgnoreCase("sunrise")) {
								try {
									// sunrise and sunset are read as long, so values beyond the
									// int range are accepted; a decimal value fails and becomes 0.
									this.mTempHourlyForecast.setSunrise(Long.parseLong(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setSunrise(0);
								}
							} else if (attrName.equalsIgnoreCase("sunset")) {
								try {
									this.mTempHourlyForecast.setSunset(Long.parseLong(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setSunset(0);
								}
							}
						}
					} else if (xpp.getName().equalsIgnoreCase("values")) {
						// values has no object of its own. Its attributes are written into the
						// hourly forecast opened by the most recent fact or forecast start tag, so
						// a values tag must follow such a tag in the document.
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String attrName = xpp.getAttributeName(i);
							if (attrName.equalsIgnoreCase("t")) {
								try {
									this.mTempHourlyForecast.setTemp(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setTemp(0);
								}
							} else if (attrName.equalsIgnoreCase("p")) {
								try {
									this.mTempHourlyForecast.setPressure(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setPressure(0);
								}
							} else if (attrName.equalsIgnoreCase("ws")) {
								try {
									this.mTempHourlyForecast.setWindSpeed(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setWindSpeed(0);
								}
							} else if (attrName.equalsIgnoreCase("wd")) {
								try {
									this.mTempHourlyForecast.setWindDirection(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setWindDirection(0);
								}
							} else if (attrName.equalsIgnoreCase("hum")) {
								try {
									this.mTempHourlyForecast.setHumidity(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setHumidity(0);
								}
							} else if (attrName.equalsIgnoreCase("hi")) {
								// hi is stored as the raw attribute string, with no numeric check.
								this.mTempHourlyForecast.setFeelsLike(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("cl")) {
								try {
									this.mTempHourlyForecast.setCloudinessLevel(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setCloudinessLevel(0);
								}
							} else if (attrName.equalsIgnoreCase("pt")) {
								try {
									this.mTempHourlyForecast.setPrecipitationType(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setPrecipitationType(0);
								}
							} else if (attrName.equalsIgnoreCase("pr")) {
								try {
									this.mTempHourlyForecast.setPrecipitationRate(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setPrecipitationRate(0);
								}
							} else if (attrName.equalsIgnoreCase("ts")) {
								try {
									this.mTempHourlyForecast.setThunderstorm(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setThunderstorm(0);
								}
							} else if (attrName.equalsIgnoreCase("icon")) {
								this.mTempHourlyForecast.setIcon(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("descr")) {
								this.mTempHourlyForecast.setWeatherDescriprion(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("grade")) {
								try {
									this.mTempHourlyForecast.setGrade(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setGrade(0);
								}
							} else if (attrName.equalsIgnoreCase("ph")) {
								try {
									this.mTempHourlyForecast.setPhenomenon(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setPhenomenon(0);
								}
							} else if (attrName.equalsIgnoreCase("no_sky")) {
								try {
									this.mTempHourlyForecast.setNoSky(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setNoSky(0);
								}
							} else if (attrName.equalsIgnoreCase("prflt")) {
								try {
									// prflt is read with Float.parseFloat, so it keeps only float
									// precision. For example, "0.3" becomes the float closest to
									// 0.3 before it reaches the setter.
									this.mTempHourlyForecast.setPrecipitation(Float.parseFloat(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempHourlyForecast.setPrecipitation(0d);
								}
							}

						}
					} else if (xpp.getName().equalsIgnoreCase("day")) {
						// Each day start tag creates a new daily forecast. Attribute names shared
						// with hourly tags, such as p, ws and cl, go to the daily setters here
						// because the branch is chosen by the tag name.
						this.mTempDailyForecast = new GMDailyForecast();
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String attrName = xpp.getAttributeName(i);
							if (attrName.equalsIgnoreCase("date")) {
								try {
									// A date failure of any kind is only printed as a stack trace,
									// not logged through GMLog, and leaves the date unset.
									this.mTempDailyForecast.setDate(this.sdfShortDateMask.parse(xpp.getAttributeValue(i)));
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (attrName.equalsIgnoreCase("risem")) {
								try {
									this.mTempDailyForecast.setRiseMinutes(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setRiseMinutes(0);
								}
							} else if (attrName.equalsIgnoreCase("setm")) {
								try {
									this.mTempDailyForecast.setSetMinutes(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setSetMinutes(0);
								}
							} else if (attrName.equalsIgnoreCase("durm")) {
								try {
									this.mTempDailyForecast.setDayDuration(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setDayDuration(0);
								}
							} else if (attrName.equalsIgnoreCase("tmin")) {
								try {
									this.mTempDailyForecast.setTempMin(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setTempMin(0);
								}
							} else if (attrName.equalsIgnoreCase("tmax")) {
								try {
									this.mTempDailyForecast.setTempMax(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setTempMax(0);
								}
							} else if (attrName.equalsIgnoreCase("pmin")) {
								try {
									this.mTempDailyForecast.setPressureMin(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setPressureMin(0);
								}
							} else if (attrName.equalsIgnoreCase("pmax")) {
								try {
									this.mTempDailyForecast.setPressureMax(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setPressureMax(0);
								}
							} else if (attrName.equalsIgnoreCase("wsmin")) {
								try {
									this.mTempDailyForecast.setWindSpeedMin(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setWindSpeedMin(0);
								}
							} else if (attrName.equalsIgnoreCase("wsmax")) {
								try {
									this.mTempDailyForecast.setWindSpeedMax(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setWindSpeedMax(0);
								}
							} else if (attrName.equalsIgnoreCase("hummin")) {
								try {
									this.mTempDailyForecast.setHumidityMin(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setHumidityMin(0);
								}
							} else if (attrName.equalsIgnoreCase("hummax")) {
								try {
									this.mTempDailyForecast.setHumidityMax(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setHumidityMax(0);
								}
							} else if (attrName.equalsIgnoreCase("cl")) {
								try {
									this.mTempDailyForecast.setCloudiness(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setCloudiness(0);
								}
							} else if (attrName.equalsIgnoreCase("pt")) {
								try {
									this.mTempDailyForecast.setPrecipitationType(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setPrecipitationType(0);
								}
							} else if (attrName.equalsIgnoreCase("pr")) {
								try {
									this.mTempDailyForecast.setPrecipitationRate(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setPrecipitationRate(0);
								}
							} else if (attrName.equalsIgnoreCase("ts")) {
								try {
									this.mTempDailyForecast.setThunderstorm(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setThunderstorm(0);
								}
							} else if (attrName.equalsIgnoreCase("icon")) {
								this.mTempDailyForecast.setIcon(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("descr")) {
								this.mTempDailyForecast.setWeatherDescription(xpp.getAttributeValue(i));
							} else if (attrName.equalsIgnoreCase("p")) {
								try {
									this.mTempDailyForecast.setPressure(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setPressure(0);
								}
							} else if (attrName.equalsIgnoreCase("ws")) {
								try {
									this.mTempDailyForecast.setWindSpeed(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setWindSpeed(0);
								}
							} else if (attrName.equalsIgnoreCase("wd")) {
								try {
									this.mTempDailyForecast.setWindDirection(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setWindDirection(0);
								}
							} else if (attrName.equalsIgnoreCase("hum")) {
								try {
									this.mTempDailyForecast.setHumidity(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setHumidity(0);
								}
							} else if (attrName.equalsIgnoreCase("grademax")) {
								try {
									this.mTempDailyForecast.setGradeMax(Integer.parseInt(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setGradeMax(0);
								}
							} else if (attrName.equalsIgnoreCase("prflt")) {
								try {
									this.mTempDailyForecast.setPrecipitation(Float.parseFloat(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setPrecipitation(0d);
								}
							} else if (attrName.equalsIgnoreCase("sunrise")) {
								try {
									this.mTempDailyForecast.setSunrise(Long.parseLong(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setSunrise(0);
								}
							} else if (attrName.equalsIgnoreCase("sunset")) {
								try {
									this.mTempDailyForecast.setSunset(Long.parseLong(xpp.getAttributeValue(i)));
								} catch (NumberFormatException e) {
									GMLog.send_e(LOG_TAG, "NumberFormatException: %s = %s", attrName,
											xpp.getAttributeValue(i));
									this.mTempDailyForecast.setSunset(0);
								}
							}

						}
					} else if (xpp.getName().equalsIgnoreCase("errorCode")) {
						// Only marks the position; the code itself is read from the following TEXT
						// event.
						this.position = XMLPosition.inErrorCode;
					} else if (xpp.getName().equalsIgnoreCase("errorMessage")) {
						// Only marks the position; the message is taken from the following TEXT
						// event.
						this.position = XMLPosition.inErrorMessage;
					}
					break;
				}
				// End tags only link finished objects and create nothing. Closing values,
				// errorCode and errorMessage tags match no branch and do nothing.
				case XmlPullParser.END_TAG: {
					if (xpp.getName().equalsIgnoreCase("item") || xpp.getName().equalsIgnoreCase("location")) {
						// A location whose id failed to parse is dropped along with any forecasts
						// already attached to it.
						if (this.mTempWeatherData.getLocationID() != -1) {
							// Only location elements are passed through checkData before being
							// stored; item elements are stored as read.
							if (xpp.getName().equalsIgnoreCase("location"))
								this.mTempWeatherData.checkData();
							this.mWeatherData.add(this.mTempWeatherData);
						}
					} else if (xpp.getName().equalsIgnoreCase("fact")) {
						// A later fact inside the same location replaces the earlier one, while
						// each forecast and day end tag appends, so the lists follow document
						// order.
						this.mTempWeatherData.setFact(this.mTempHourlyForecast);
					} else if (xpp.getName().equalsIgnoreCase("forecast")) {
						this.mTempWeatherData.addHourlyForecast(this.mTempHourlyForecast);
					} else if (xpp.getName().equalsIgnoreCase("day")) {
						this.mTempWeatherData.addDailyForecast(this.mTempDailyForecast);
					}
					break;
				}
				// Text outside errorCode and errorMessage, including whitespace between tags, is
				// ignored. The position stays set until the next TEXT event wherever that event
				// occurs, so an errorCode element with no text takes the next text in the
				// document.
				case XmlPullParser.TEXT: {
					switch (this.position) {
					case inErrorCode:
						// The first TEXT event after an errorCode start tag is taken as the code.
						// A non-numeric or empty value throws into the outer catch, which turns
						// the call into a GMError.
						this.mErrorCode = Integer.parseInt(xpp.getText());
						this.position = XMLPosition.noPosition;
						break;
					case inErrorMessage:
						// Used only when an errorCode was also read; a message on its own never
						// causes a throw.
						message = xpp.getText();
						this.position = XMLPosition.noPosition;
					// inErrorMessage reaches this case after its own work, and the default case
					// does nothing more.
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				// Advancing at the end of each pass means every branch above sees the parser still
				// positioned on the event being handled.
				xpp.next();
			}
		} catch (Exception e) {
			// Any exception thrown inside the loop, including a failed parseInt of the errorCode
			// text, is logged and rethrown as a GMError with the same message, so callers only
			// have to handle GMError.
			GMLog.send_e(LOG_TAG, e.getMessage());
			throw new GMError(e.getMessage());
		}
		// Checked after the loop, so the whole document has been read before throwing, including
		// an errorMessage that follows errorCode.
		if (this.mErrorCode != NO_ERROR_CODE) {
			throw new GMError(message);
		}
		// Returns the list built in this call. It is empty when no item or location had a usable
		// id.
		return mWeatherData;
	}
}
