/*
 * Draws a precipitation chart as a row of equal-width cells, one for each value in the list kept
 * by the parent list view. Each cell can show a background band, an indicator icon chosen by the
 * rounded-up amount, and the value text placed above the icon. init reads the styled attributes
 * into paints. calculateViewParam sizes the icon and the view height once the item width is known.
 * setValues stores the unit before passing the list on. onDraw then draws each cell at the same
 * local coordinates, shifting the canvas one cell to the right after each.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Locale;

import ru.privara.gmgraphics.GMImageCache;
import ru.privara.gmgraphics.R;

/**
 * График осадков.
 */
public class GMPrecipitation extends GMListView {
    private static final String LOG_TAG = "Privara." + GMPrecipitation.class.getSimpleName();
    private static final String INDICATOR_PREFIX = "precipitation_";
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_TEXT_SIZE = 15;
    /**
     * Unit codes passed to setValues. Inch values are converted to millimetres when the icon is
     * chosen, and they are printed with two decimals instead of one.
     */
    public static final int UNIT_MM = 0;
    public static final int UNIT_INCH = 1;

    /**
     * Source-only marker for unit parameters. It declares no members and does not check the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeUnits {
    }

    private TextPaint mValuePaint;
    private TextPaint mZeroValuePaint;
    private Paint mAreaPaint;

    /**
     * Gap between the value text baseline and the top of the icon, or the bottom edge when there
     * is no icon.
     */
    private int mAtrValueTextPadding; // Отступ текста от иконки;

    private GMImageCache mImageCache;
    private int mImageWidth;
    /**
     * Left offset that centres the icon inside its cell.
     */
    private int mImageLeft;

    private int mTypeUnit = UNIT_MM; // Вид единици измерения.

    public GMPrecipitation(final Context context) {
        super(context);
        init(null, 0);
    }

    public GMPrecipitation(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GMPrecipitation(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    void init(final AttributeSet attrs, final int defStyle) {
        super.init(attrs, defStyle);

        // Загрузка XML-аттрибутов
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GMPrecipitation, defStyle, 0);
        // getDimensionPixelSize returns the default unchanged, so 15 is in pixels, not sp.
        final int atrTextSize = a.getDimensionPixelSize(R.styleable.GMPrecipitation_precipitationTextSize,
                DEFAULT_TEXT_SIZE);
        final int atrValueTextColor = a.getColor(R.styleable.GMPrecipitation_precipitationTextColor,
                DEFAULT_TEXT_COLOR);
        final int atrZeroTextColor = a.getColor(R.styleable.GMPrecipitation_precipitationZeroTextColor,
                DEFAULT_TEXT_COLOR);
        mAtrValueTextPadding = a.getDimensionPixelSize(R.styleable.GMPrecipitation_precipitationTextPadding,
                0);
        final int atrAreaColor = a.getColor(R.styleable.GMPrecipitation_precipitationAreaColor,
                Color.TRANSPARENT);
        // Attributes are read into locals first, because the TypedArray cannot be used after
        // recycle.
        a.recycle();

        // Параметры текста
        mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextSize(atrTextSize);
        mValuePaint.setColor(atrValueTextColor);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        if (mFont != null)
            mValuePaint.setTypeface(mFont);

        mZeroValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mZeroValuePaint.setTextSize(atrTextSize);
        mZeroValuePaint.setColor(atrZeroTextColor);
        mZeroValuePaint.setTextAlign(Paint.Align.CENTER);
        if (mFont != null)
            mZeroValuePaint.setTypeface(mFont);

        // Параметры пояса
        mAreaPaint = new Paint();
        mAreaPaint.setColor(atrAreaColor);

        // BitmapCache
        mImageCache = GMImageCache.getInstance(getContext());
    }

    private Bitmap getIndicatorBitmap(final double pValue){
        // Rounds up to whole millimetres and clamps to 0..12. Example: 0.2 inch becomes 5.08, then
        // ceil gives 6, so the icon is "precipitation_6".
        int value = (int)(Math.ceil((mTypeUnit == UNIT_MM) ? pValue : pValue * 25.4f));

        if (value > 12)
            value = 12;
        if (value < 0)
            value = 0;
        final String drawableName = INDICATOR_PREFIX + String.valueOf(value);

        // A zero or negative amount gives no icon, so onDraw must handle null.
        if (value == 0)
            return null;

        return mImageCache.getIndicatorIcon(drawableName, mImageWidth, 0);
    }

    public void setValues(ArrayList<?> pValues, @TypeUnits int pTypeUnit){
        // The unit is stored first so it is in place before the parent receives the list.
        mTypeUnit = pTypeUnit;
        super.setValues(pValues);
    }

    @Override
    protected void calculateViewParam(final int pWidth, final int pHeight) {
        super.calculateViewParam(pWidth, pHeight);

        // -1 means the item width is not known yet, so sizing is skipped.
        if (mItemWidth != -1) {
            mImageWidth = mItemWidth / 3;
            // Высота иконки.
            final Bitmap bm = mImageCache.getIndicatorIcon(INDICATOR_PREFIX + "12", mImageWidth, 0);
            final int bitmapHeight = bm.getHeight();
            // Высота десятичной цифры.
            Rect bounds = new Rect();
            mValuePaint.getTextBounds("9", 0, 1, bounds);
            // bounds.top is negative above the baseline, so its absolute value is the digit
            // height.
            final int digitHeight = Math.abs(bounds.top);
            // Высота вью.
            mHeight = getPaddingTop() + bitmapHeight + digitHeight + digitHeight + mAtrValueTextPadding
                    + getPaddingBottom();

            if (mWidth < mAtrMinWidth)
                mWidth = mAtrMinWidth;

            // Example: an item width of 90 gives an icon width of 30 and a left offset of 45 - 15
            // = 30.
            mImageLeft = mItemWidth/2 - mImageWidth/2;

        }
    }

    @Override
    protected void onDraw(final Canvas pCanvas) {
        super.onDraw(pCanvas);

        if (mValueList == null)
            return;

        int xPos, textYPos;
        Bitmap icon;

        for (int i = 0; i < mValueList.size(); i++) {
            if(mTypeUnit == UNIT_MM){
                // The band is drawn only in millimetre mode. It runs from the top padding to the
                // bottom padding.
                pCanvas.drawRect(mImageLeft, getPaddingTop(),mImageLeft+mImageWidth, mHeight-getPaddingBottom(), mAreaPaint);
            }

            // Values are cast to Double, so the list must hold Doubles.
            icon = getIndicatorBitmap((Double) mValueList.get(i));
            if (icon != null) {
                xPos = mImageLeft;
                pCanvas.drawBitmap(icon, xPos, mHeight - getPaddingBottom() - icon.getHeight(),  null);
                textYPos = mHeight - getPaddingBottom() - icon.getHeight() - mAtrValueTextPadding;
            }
            else {
                textYPos = mHeight - getPaddingBottom() - mAtrValueTextPadding;
            }

            xPos = (mItemWidth / 2);
            // Rounds toward positive infinity to 1 decimal for mm or 2 for inches. For example,
            // 2.31 becomes 2.4 and 0.123 becomes 0.13.
            double f = BigDecimal.valueOf((Double) mValueList.get(i))
                    .setScale((mTypeUnit == UNIT_INCH) ? 2 : 1, RoundingMode.CEILING).doubleValue();
            // Whole values print without a fraction, so 3.0 prints as "3". Other values use the
            // Double's own text, so 2.4 prints as "2.4".
            final String format = ((f % 1) > 0.0) ? "%s" : "%.0f";
            final String value = String.format(Locale.getDefault(), format, f).replace(",", ".");
            pCanvas.drawText(value, xPos, textYPos,
                    (f == 0) ? mZeroValuePaint : mValuePaint);

            // Shifts the origin so the next cell reuses the same local coordinates.
            pCanvas.translate(mItemWidth, 0.0f);
        }
    }
}
