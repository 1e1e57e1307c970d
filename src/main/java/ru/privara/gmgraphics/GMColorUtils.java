package ru.privara.gmgraphics;

import android.graphics.Color;

public class GMColorUtils {

    private static final int COLDEST = -30;
    private static final int HOTTEST = 40;

    /**
     * A colour running from blue at -30 °C and below, through green, to red at +40 °C and above.
     */
    public static int getColorByCelsiusTemperature(int celsius) {
        int t = Math.max(COLDEST, Math.min(HOTTEST, celsius));
        float hue = 240f * (HOTTEST - t) / (HOTTEST - COLDEST);
        return Color.HSVToColor(new float[]{hue, 0.8f, 0.9f});
    }
}
