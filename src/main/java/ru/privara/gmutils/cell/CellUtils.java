/*
 * Reads the serving GSM cell from the telephony service into a GMCellInfo and writes it to the log
 * together with a position. getCellInfo fills the values only when the operator code and a GSM
 * cell location are both available; otherwise they stay -1.
 */
package ru.privara.gmutils.cell;

import android.content.Context;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import ru.privara.gmlog.GMLog;

public class CellUtils {

    private static final String LOG_TAG = "Privara.CellUtils";

    /** The serving cell from the operator code and the cell location (the given one, else the current one). */
    public static GMCellInfo getCellInfo(Context context, CellLocation cellLocation) {
        // Starts with every field at -1, which the caller sees when no GSM cell is found.
        GMCellInfo info = new GMCellInfo();
        try {
            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getNetworkOperator();
            CellLocation location = cellLocation != null ? cellLocation : tm.getCellLocation();
            // The operator string is the country code followed by the network code, so more than 3
            // characters are needed; CDMA or missing locations are skipped.
            if (operator != null && operator.length() > 3 && location instanceof GsmCellLocation) {
                // For an operator string of "25001", the first three digits give mcc 250.
                info.mcc = Integer.parseInt(operator.substring(0, 3));
                // The rest, "01", parses to mnc 1, so leading zeros are lost.
                info.mnc = Integer.parseInt(operator.substring(3));
                info.lac = ((GsmCellLocation) location).getLac();
                info.cellID = ((GsmCellLocation) location).getCid();
            }
        } catch (Exception e) {
            // Failures such as a denied telephony permission or a non-numeric operator are logged,
            // not thrown.
            GMLog.send_e(LOG_TAG, e.getMessage());
            // Fields set before the failure keep their values; only mnc is forced back to -1.
            info.mnc = -1;
        }
        return info;
    }

    /** Records the cell with the position found there. */
    public static void sendCellInfo(Context context, CellLocation cellLocation, Location location, String reason) {
        // A null cellLocation makes getCellInfo ask the telephony service for the current one.
        GMCellInfo info = getCellInfo(context, cellLocation);
        // Logs the reason, the four cell numbers and "lat,lon", or "none" without a position.
        GMLog.send_i(LOG_TAG, "%s: mcc=%d mnc=%d lac=%d cellid=%d location=%s", reason, info.mcc, info.mnc, info.lac,
                info.cellID, location == null ? "none" : location.getLatitude() + "," + location.getLongitude());
    }

    /**
     * Same as the four-argument form, using the current cell location.
     */
    public static void sendCellInfo(Context context, Location location, String reason) {
        sendCellInfo(context, null, location, reason);
    }
}
