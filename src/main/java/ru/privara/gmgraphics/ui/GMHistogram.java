/*
 * Draws a bar per column whose height above the row's lowest value is proportional to that value,
 * with the rounded value printed above it. An optional second series of minima is drawn as darker
 * bars over the first, each with its label just under its top. The setValues overloads store the
 * scale and minima before the base setValues requests layout, so calculateViewParam and onDraw
 * both compute the same lowest value and unit step.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Columns as high as their values (temperature or pressure), one series or a max and a min
 * series. The scale divides the height of one unit, e.g. 2 for Fahrenheit.
 */
public class GMHistogram extends GMListView {

    /**
     * Height of one value unit in dp before division by the scale.
     */
    private static final float UNIT_HEIGHT_DP = 4;

    /**
     * Null for a single series; otherwise indexed alongside mValueList, so it needs at least as
     * many elements.
     */
    private ArrayList<Float> mMinList;
    /**
     * Divides the unit height; with density 2 and scale 2, one unit is 8px / 2 = 4px.
     */
    private int mScale = 1;
    private TextPaint mTextPaint;
    private Paint mBarPaint;
    private Paint mMinBarPaint;

    public GMHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        mTextPaint = createTextPaint(Color.WHITE, 14);
        mBarPaint = new Paint();
        mBarPaint.setColor(Color.argb(128, 255, 255, 255));
        mMinBarPaint = new Paint();
        mMinBarPaint.setColor(Color.argb(96, 0, 0, 0));
    }

    /**
     * Clears any earlier minima so a single-series call does not keep drawing stale min bars.
     */
    public void setValues(ArrayList<Float> values, int scale) {
        mScale = scale;
        mMinList = null;
        super.setValues(values);
    }

    public void setValues(ArrayList<Float> max, ArrayList<Float> min, int scale) {
        mScale = scale;
        mMinList = min;
        super.setValues(max);
    }

    public void setValues(ArrayList<Float> max, ArrayList<Float> min) {
        setValues(max, min, 1);
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Minimum over both series, so min bars never go below the baseline; with no values it stays
     * Float.MAX_VALUE, which calculateViewParam guards and onDraw never uses.
     */
    private float lowest() {
        float low = Float.MAX_VALUE;
        for (int i = 0; i < getCount(); i++) {
            low = Math.min(low, value(i));
            if (mMinList != null) low = Math.min(low, mMinList.get(i));
        }
        return low;
    }

    /**
     * Values may be any Number subclass, read as float.
     */
    private float value(int i) {
        return ((Number) mValueList.get(i)).floatValue();
    }

    private float step() {
        return dp(UNIT_HEIGHT_DP) / mScale;
    }

    @Override
    protected void calculateViewParam(int width, int height) {
        super.calculateViewParam(width, height);
        float low = lowest();
        float high = -Float.MAX_VALUE;
        for (int i = 0; i < getCount(); i++) high = Math.max(high, value(i));
        // The highest value comes only from the max series, since min values never exceed it. The
        // count check keeps the empty case from subtracting MAX_VALUE from -MAX_VALUE.
        float range = getCount() == 0 ? 0 : high - low;
        float textHeight = mTextPaint.getFontSpacing();
        // One text line for a single series and two with minima, plus the bar span and an 8dp
        // base; values from 10 to 20 at 4px per unit give 40px of bars.
        mHeight = (int) (getPaddingTop() + textHeight * (mMinList == null ? 1 : 2) + range * step() + dp(8) + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on each draw so it matches the baseline used when measuring.
        float low = lowest();
        float bottom = getHeight() - getPaddingBottom();
        float textHeight = mTextPaint.getFontSpacing();
        for (int i = 0; i < getCount(); i++) {
            // Bars take the middle 40% of the column, from 0.3 to 0.7 of its width.
            float left = mItemWidth * (i + 0.3f);
            float right = mItemWidth * (i + 0.7f);
            // The lowest value still gets an 8dp stub above the bottom edge, so it remains
            // visible.
            float top = bottom - dp(8) - (value(i) - low) * step();
            canvas.drawRect(left, top, right, bottom, mBarPaint);
            // The label baseline is set one descent above the bar top so the text sits just above
            // the bar.
            canvas.drawText(String.valueOf(Math.round(value(i))), mItemWidth * (i + 0.5f), top - mTextPaint.descent(), mTextPaint);
            if (mMinList != null) {
                float minTop = bottom - dp(8) - (mMinList.get(i) - low) * step();
                canvas.drawRect(left, minTop, right, bottom, mMinBarPaint);
                // The min label goes one line below the min bar top, but never below the bottom
                // edge.
                canvas.drawText(String.valueOf(Math.round(mMinList.get(i))), mItemWidth * (i + 0.5f),
                        Math.min(bottom, minTop + textHeight), mTextPaint);
            }
        }
    }
}
