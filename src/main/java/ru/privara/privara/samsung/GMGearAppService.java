/*
 * Gives GMGearService the fixed service code 107, which subclasses cannot override.
 */
package ru.privara.privara.samsung;

public class GMGearAppService extends GMGearService {

    @Override
    protected final int getServiceCode() {
        return 107;
    }

}
