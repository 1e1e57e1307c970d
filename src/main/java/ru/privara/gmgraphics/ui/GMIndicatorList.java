/*
 * Draws one number per column, optionally with an arrow turned to a direction and a direction name
 * below. Each element of mValueList must be an IndicatorValue. calculateViewParam decides from the
 * first element alone whether to reserve room for arrows and names, so a list should either give
 * names for all items or for none.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * A value per column, with an arrow turned to the wind direction and its name where one is given.
 */
public class GMIndicatorList extends GMListView {

    /**
     * One column's data: the number, a rotation in degrees, an optional label and a multiplier
     * applied when printing.
     */
    public static class IndicatorValue {
        final int value;
        final int directionDegrees;
        final String directionText;
        final float speedFactor;

        /** A wind speed in m/s shown multiplied by speedFactor, with its direction. */
        public IndicatorValue(int value, int directionDegrees, String directionText, float speedFactor) {
            // A value of 7 with a factor of 2.5 is printed as round(17.5) = 18.
            this.value = value;
            this.directionDegrees = directionDegrees;
            this.directionText = directionText;
            this.speedFactor = speedFactor;
        }

        /**
         * No direction text, so the column shows only the number.
         */
        public IndicatorValue(int value) {
            this(value, 0, null, 1f);
        }
    }

    /**
     * White 16sp text for the number.
     */
    private TextPaint mValuePaint;
    /**
     * Grey 11sp text for the direction name.
     */
    private TextPaint mDirectionPaint;
    private Paint mArrowPaint;

    public GMIndicatorList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        mValuePaint = createTextPaint(Color.WHITE, 16);
        mDirectionPaint = createTextPaint(Color.LTGRAY, 11);
        mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaint.setColor(Color.WHITE);
    }

    /**
     * Only the first item is checked.
     */
    private boolean hasDirections() {
        return getCount() > 0 && ((IndicatorValue) mValueList.get(0)).directionText != null;
    }

    @Override
    protected void calculateViewParam(int width, int height) {
        super.calculateViewParam(width, height);
        // With directions, 16dp for the arrow and a line for the name are added under the value
        // line.
        float lines = mValuePaint.getFontSpacing() + (hasDirections() ? dp(16) + mDirectionPaint.getFontSpacing() : 0);
        mHeight = (int) (getPaddingTop() + lines + dp(4) + getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop();
        for (int i = 0; i < getCount(); i++) {
            IndicatorValue item = (IndicatorValue) mValueList.get(i);
            float x = mItemWidth * (i + 0.5f);
            // Baseline of the value line; ascent is negative, so this places the text's top at y.
            float textY = y - mValuePaint.ascent();
            if (item.directionText != null) {
                // With zero or a negative value no arrow is drawn, but its 16dp space is still
                // kept so the columns stay aligned.
                if (item.value > 0) {
                    drawArrow(canvas, x, y + dp(8), item.directionDegrees);
                }
                // Pushes the value below the arrow, and the name goes one line further down.
                textY += dp(16);
                canvas.drawText(item.directionText, x, textY + mDirectionPaint.getFontSpacing(), mDirectionPaint);
            }
            // Rounding after multiplying keeps the shown figure in the converted unit.
            canvas.drawText(String.valueOf(Math.round(item.value * item.speedFactor)), x, textY, mValuePaint);
        }
    }

    /**
     * A triangle 14dp tall and 10dp wide with its tip up, i.e. pointing to 0 degrees before
     * rotation.
     */
    private void drawArrow(Canvas canvas, float x, float y, int degrees) {
        Path arrow = new Path();
        arrow.moveTo(x, y - dp(7));
        arrow.lineTo(x + dp(5), y + dp(7));
        arrow.lineTo(x - dp(5), y + dp(7));
        arrow.close();
        // Save and restore limit the rotation to this arrow, so later text is not drawn rotated.
        canvas.save();
        // Positive degrees turn the arrow clockwise about its own centre.
        canvas.rotate(degrees, x, y);
        canvas.drawPath(arrow, mArrowPaint);
        canvas.restore();
    }
}
