/*
 * Draws one weather icon per column, centred, from the icon names in mValueList, which must be
 * Strings. Each draw asks GMImageCache for the icon at the current size. The cache composes it
 * from its layers and stores it the first time, and later reads the stored file.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import ru.privara.gmgraphics.GMImageCache;

/**
 * A weather icon per column, from the icon names given.
 */
public class GMWeatherBitmapView extends GMListView {

    /**
     * Positive after setItemHeight; otherwise the row height equals the column width, giving
     * square cells.
     */
    private int mItemHeight = -1;

    public GMWeatherBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public void setItemHeight(int itemHeight) {
        mItemHeight = itemHeight;
        requestLayout();
    }

    @Override
    protected void calculateViewParam(int width, int height) {
        super.calculateViewParam(width, height);
        mHeight = mItemHeight > 0 ? mItemHeight : mItemWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon takes 80% of the smaller side of a cell; a 180px column in a 150px row gives
        // 120px. The minimum of 1 keeps the bitmap size valid.
        int size = Math.max(1, Math.min(mItemWidth, getHeight()) * 4 / 5);
        for (int i = 0; i < getCount(); i++) {
            // The cache falls back to its no-data picture when no layer of the name exists, so a
            // bitmap is returned for unknown names too.
            Bitmap icon = GMImageCache.getInstance(getContext()).getWeatherIcon((String) mValueList.get(i), size);
            // Offsets centre the square icon inside its cell.
            canvas.drawBitmap(icon, mItemWidth * i + (mItemWidth - size) / 2f, (getHeight() - size) / 2f, null);
        }
    }
}
