/*
 * Gives GMGearService the fixed service code 108, which subclasses cannot override.
 */
package ru.privara.privara.samsung;

public class GMGearWatchFaceService extends GMGearService {

    @Override
    protected final int getServiceCode() {
        return 108;
    }

}
