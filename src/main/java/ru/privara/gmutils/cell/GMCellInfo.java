package ru.privara.gmutils.cell;

/**
 * The serving cell; mnc is -1 when there is none.
 */
public class GMCellInfo {
    public int mnc = -1;
    public int mcc = -1;
    public int lac = -1;
    public int cellID = -1;
}
