/*
 * Turns wind speed and distance values into text with unit names whose grammatical form depends on
 * the number. Names come from string arrays: m/s, km/h and km always use a fixed entry, while mph,
 * knots and miles pick the entry by the plural index from UnitUtils.getIndexByValue. A unit code
 * outside the listed ones yields an empty name.
 */
package ru.privara.privara.common;

import android.content.Context;

import ru.privara.privara.R;

public final class UnitStringUtils {

    // unit: 0 - m/s, 1 - km/h, 2 - mph, 3 - knots
    public static String getWindSpeedUnitNameDeclinByValue(Context context, int value, int unit) {
        // The plural index is taken from the converted speed, not the raw value: 10 in unit 2
        // becomes round(22.37) = 22, which gives index 1.
        int indexUnit = UnitUtils.getIndexByValue(UnitUtils.getWindSpeed(value, unit));
        switch (unit) {
            case 0: {
                return context.getResources().getStringArray(R.array.wind_units)[0];
            }
            case 1: {
                return context.getResources().getStringArray(R.array.wind_units)[1];
            }
            case 2: {
                return context.getResources().getStringArray(R.array.wind_units_mph)[indexUnit];
            }
            case 3: {
                return context.getResources().getStringArray(R.array.wind_units_knot)[indexUnit];
            }
        }
        return "";
    }

    public static String getFormattedWindSpeed(Context context, int value, int unit) {
        // The number printed is the converted speed, so it matches the form chosen for the unit
        // name.
        return  UnitUtils.getWindSpeed(value, unit)+ " " + getWindSpeedUnitNameDeclinByValue(context, value, unit);
    }

    // unit: 0 - km, 1 - miles
    public static String getDistanceUnitNameDeclinByValue(Context context, int value, int unit) {
        // Unlike wind speed, no conversion happens here, so callers pass a value already in the
        // target unit.
        int indexUnit = UnitUtils.getIndexByValue(value);
        switch (unit) {
            case 0: {
                return context.getResources().getStringArray(R.array.distance_units)[0];
            }
            case 1: {
                return context.getResources().getStringArray(R.array.distance_units_mile)[indexUnit];
            }
        }
        return "";
    }

    public static String getFormattedDistance(Context context, int value, int unit) {
        // The value is printed as given, e.g. 21 in unit 1 gives "21" plus the form-0 mile name.
        return  String.valueOf(value) + " " + getDistanceUnitNameDeclinByValue(context, value, unit);
    }
}
