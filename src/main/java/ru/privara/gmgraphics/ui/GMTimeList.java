/*
 * Draws two lines of date text per column, either hour and minutes or weekday and date. Each
 * element must be a Date and is formatted in GMT, since the times are kept as wall-clock times in
 * that zone. The two setValues overloads pick the mode, and setScroll shifts the drawing
 * horizontally so the labels can follow a row scrolled elsewhere.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The time of each column: hours and minutes for an hourly list, weekday and date for a daily
 * one. Times are the places' wall times, kept in GMT. setScroll moves it with a scrolled row.
 */
public class GMTimeList extends GMListView {

    /**
     * True after the Date-list overload, false after the plain one.
     */
    private boolean mHourly;
    private boolean m24Hour;
    /**
     * Horizontal offset in pixels subtracted when drawing.
     */
    private int mScroll;
    private TextPaint mHourPaint;
    private TextPaint mMinutePaint;
    private TextPaint mSecondLinePaint;

    public GMTimeList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @Override
    void init(AttributeSet attrs, int defStyle) {
        super.init(attrs, defStyle);
        mHourPaint = createTextPaint(Color.WHITE, 18);
        mMinutePaint = createTextPaint(Color.LTGRAY, 12);
        mSecondLinePaint = createTextPaint(Color.LTGRAY, 12);
    }

    /** Hourly times in the 24- or 12-hour format. */
    public void setValues(ArrayList<Date> times, boolean is24Hour) {
        // Calls the base setValues directly, since calling this class's override would reset
        // mHourly to false.
        mHourly = true;
        m24Hour = is24Hour;
        super.setValues(times);
    }

    /** Days. */
    @Override
    public void setValues(ArrayList<?> days) {
        // Daily mode; the elements are still cast to Date in onDraw.
        mHourly = false;
        super.setValues(days);
    }

    /**
     * Only redraws, because the width does not change with scrolling.
     */
    public void setScroll(int x) {
        mScroll = x;
        invalidate();
    }

    /** Redraws at the offset where the scroll ended. */
    public void finishScroll() {
        invalidate();
    }

    public void setHourTextColor(int color) {
        mHourPaint.setColor(color);
        invalidate();
    }

    public void setMinuteTextColor(int color) {
        mMinutePaint.setColor(color);
        invalidate();
    }

    public void setSecondLineTextColor(int color) {
        mSecondLinePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void calculateViewParam(int width, int height) {
        super.calculateViewParam(width, height);
        mHeight = (int) (getPaddingTop() + mHourPaint.getFontSpacing() + mSecondLinePaint.getFontSpacing() + getPaddingBottom());
    }

    /**
     * Formats in GMT so a wall time stored in GMT shows as the same clock digits on any device
     * zone.
     */
    private static String format(String pattern, Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        // A new formatter is created per call, so every draw builds two per column.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Save, translate and restore limit the shift to these labels.
        canvas.translate(-mScroll, 0);
        float line1 = getPaddingTop() - mHourPaint.ascent();
        float line2 = line1 + mSecondLinePaint.getFontSpacing();
        for (int i = 0; i < getCount(); i++) {
            Date date = (Date) mValueList.get(i);
            float x = mItemWidth * (i + 0.5f);
            // In 24-hour mode 14:30 is drawn as "14" over ":30"; in 12-hour mode it is drawn as
            // "2" over the am/pm marker.
            if (mHourly) {
                canvas.drawText(format(m24Hour ? "HH" : "h", date), x, line1, mHourPaint);
                canvas.drawText(format(m24Hour ? ":mm" : "a", date), x, line2, mMinutePaint);
            } else {
                // Daily columns show the short weekday over the day and short month.
                canvas.drawText(format("EEE", date), x, line1, mHourPaint);
                canvas.drawText(format("d MMM", date), x, line2, mSecondLinePaint);
            }
        }
        canvas.restore();
    }
}
