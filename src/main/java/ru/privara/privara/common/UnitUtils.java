/*
 * Converts weather values from the base units into the unit codes chosen by the caller, and picks
 * the plural form for a number. Wind speed is multiplied by a per-unit factor and rounded,
 * temperature becomes Fahrenheit for code 1, distance becomes miles for code 1, and pressure and
 * precipitation are divided by fixed factors. Any unknown unit code falls back to the value
 * unchanged.
 */
package ru.privara.privara.common;

public final class UnitUtils {
    public UnitUtils(){}

    private final String LOG_TAG = UnitUtils.class.getSimpleName();

    public static int getWindSpeed(int value, int unit) {
        // Math.round on a float returns an int, rounding halves up: 5 in unit 3 is 9.72 and
        // becomes 10.
        return  Math.round(value * getWindSpeedKoef(unit));
    }

    // index of the plural form: 0 - one, 1 - few, 2 - many
    public static int getIndexByValue(int value) {
        // The 10..20 exclusion on the last two digits sends 11-14 and 111-114 to form 2.
        // Examples: 21 gives 0, 22 gives 1, 12 gives 2, 25 gives 2, 112 gives 2.
        return (value % 10 == 1) && !(value % 100 >= 10 && value % 100 <= 20) ? 0 :
                (value % 10 == 2 || value % 10 == 3 || value % 10 == 4) && !(value % 100 >= 10 && value % 100 <= 20) ? 1 : 2;
    }

    public static int getTemperature(int value, int unit) {
        switch (unit) {
            case 0:
                return value;
            case 1:
                // Example: 25 becomes 9 * 25 / 5 + 32 = 77, and -40 stays -40.
                return Math.round(9.0f * value / 5.0f + 32.0f);
            default:
                return value;
        }
    }

    public static String getFormattedTemperatureValue(int temperatureValue, int units){
        // Zero is printed with no sign in every unit.
        if (temperatureValue == 0) {
            return "0";
        }

        String sign = "";
        switch (units){
            case 0:{
                // Unit 0 shows an explicit plus for positive values, while other units show a sign
                // only when negative: 5 gives "+5" in unit 0 and "5" in unit 1, and -5 gives the
                // minus symbol then 5 in both.
                sign = (temperatureValue > 0) ? "+" : "−";
                break;
            }
            default:{
                sign = (temperatureValue >= 0) ? "" : "−";
                break;
            }
        }
        return sign + Math.abs(temperatureValue);
    }

    public static int getDistance(float valueKm, int unit) {
        switch (unit) {
            case 0: {
                // The cast truncates toward zero, so 9.9 km becomes 9.
                return (int) valueKm;
            }
            case 1: {
                // Example: 10 km times 0.6214 is 6.214, truncated to 6.
                return (int) (valueKm * 0.6214);
            }
        }
        return (int) valueKm;
    }

    public static float getPressure(int value, int unit) {
        switch (unit) {
            case 0: {
                return value;
            }
            case 1: {
                // Units 1 and 2 give the same result: 750 divided by 0.75 is 1000.
                return  Math.round(value/0.75f);
            }
            case 2: {
                return  Math.round(value/0.75f);
            }
            case 3: {
                // Divides by 25.4, the millimetres in an inch, and passes 2 as the places argument
                // to CommonUtils.round.
                return (float) CommonUtils.round(value / 25.4f, 2);
            }
        }

        return value;
    }

    public static double getPrecipitation(double value, int unit) {
        if (unit != 1) {
            return value;
        } else {
            // Only unit 1 converts, dividing by 25.4, so 12.7 becomes 0.5; every other code
            // returns the value unchanged.
            return value / 25.4f;
        }
    }

    public static float getWindSpeedKoef(int unit) {
        switch (unit) {
            case 1: {
                // 18/5 is 3.6, so 10 in unit 0 becomes 36 in unit 1.
                return 18f/5f;
            }
            case 0: {
                return 1f;
            }
            case 2: {
                return 2.23693629f;
            }
            case 3: {
                return 1.9438444f;
            }
        }

        return 1f;
    }
}
