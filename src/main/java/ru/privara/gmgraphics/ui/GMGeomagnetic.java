/*
 * Draws one coloured disc per column with the geomagnetic level printed in its centre.
 * GMListView's measure pass sets the column width and row width, the override here fixes the
 * height, and onDraw reads each level from mValueList as an Integer, so setValues must be given a
 * list of Integers.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * The geomagnetic level of each column in a circle: green when quiet, yellow, red from level 5 (a storm).
 */
public class GMGeomagnetic extends GMListView {

    /**
     * Black 14sp centred text for the level number, created in init after the base class has
     * loaded the font.
     */
    private TextPaint mTextPaint;
    /**
     * Fill paint for the disc; its colour is changed for every column before drawing.
     */
    private Paint mLevelPaint;

    public GMGeomagnetic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @Override
    void init(AttributeSet attrs, int defStyle) {
        // Must run before createTextPaint, because the base init loads the typeface that the text
        // paint picks up.
        super.init(attrs, defStyle);
        mTextPaint = createTextPaint(Color.BLACK, 14);
        mLevelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void calculateViewParam(int width, int height) {
        super.calculateViewParam(width, height);
        // Fixed height: 32dp holds a disc of radius 12dp centred 16dp below the top padding, plus
        // the two paddings.
        mHeight = (int) (getPaddingTop() + dp(32) + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + dp(16);
        for (int i = 0; i < getCount(); i++) {
            // Unboxing throws if an element is null or not an Integer.
            int level = (Integer) mValueList.get(i);
            float x = mItemWidth * (i + 0.5f);
            // Levels 5 and above are red, exactly 4 is yellow, and anything lower, including
            // negatives, is green.
            mLevelPaint.setColor(level >= 5 ? Color.rgb(229, 57, 53) : level == 4 ? Color.rgb(253, 216, 53) : Color.rgb(102, 187, 106));
            canvas.drawCircle(x, y, dp(12), mLevelPaint);
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
            // y; with ascent -14 and descent 4 the baseline sits 5px below the disc centre.
            canvas.drawText(String.valueOf(level), x, y - (mTextPaint.ascent() + mTextPaint.descent()) / 2, mTextPaint);
        }
    }
}
