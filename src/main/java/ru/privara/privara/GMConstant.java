package ru.privara.privara;

import java.util.Arrays;
import java.util.List;

public class GMConstant {

    /**
     * Detail widget types in their default order: 0 pictures, 1 temperature, 2 wind, 3 humidity,
     * 4 pressure, 5 geomagnetic, 6 precipitation.
     */
    public static List<Integer> getDefaultWeatherParameterOrder() {
        return Arrays.asList(0, 1, 2, 3, 4, 5, 6);
    }
}
