package ru.privara.privara;

import ru.privara.gmnetworking.GMWeatherData;

/**
 * A row of a locations list: its kind (a place or a header) and the place's data.
 */
public class GMEntry {

    private final int mKey;
    private final GMWeatherData mValue;

    public GMEntry(int key, GMWeatherData value) {
        mKey = key;
        mValue = value;
    }

    public int getKey() {
        return mKey;
    }

    public GMWeatherData getValue() {
        return mValue;
    }
}
