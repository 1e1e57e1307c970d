/*
 * Base view for a horizontal row of equal-width columns, one per element of mValueList. onMeasure
 * calls calculateViewParam, which sets the column width and row width; subclasses call it first
 * and then replace mHeight. Subclass constructors call init themselves; they must call super.init
 * before creating paints so that createTextPaint sees the loaded font.
 */
package ru.privara.gmgraphics.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

import ru.privara.gmgraphics.R;

/**
 * A row of equal columns, one per value. Subclasses draw the columns and set mHeight in
 * calculateViewParam; the row is as wide as its columns, and at least mAtrMinWidth.
 */
public class GMListView extends View {

    /**
     * Null until init runs, or when the asset cannot be loaded; paints then keep the default
     * typeface.
     */
    Typeface mFont;
    /**
     * -1 until the first measure pass.
     */
    int mItemWidth = -1;
    int mWidth;
    int mHeight;
    int mAtrMinWidth;
    /**
     * Shared with subclasses, which cast the elements to their own type.
     */
    ArrayList<?> mValueList;
    /**
     * Positive once setItemWidth is called; otherwise the width comes from the screen.
     */
    private int mFixedItemWidth = -1;

    public GMListView(Context context) {
        super(context);
    }

    public GMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Any failure to load the font is swallowed and leaves text in the default face.
     */
    void init(AttributeSet attrs, int defStyle) {
        try {
            mFont = Typeface.createFromAsset(getContext().getAssets(),
                    getResources().getString(R.string.font_direcoty) + getResources().getString(R.string.font_roboto_light));
        } catch (Exception e) {
            mFont = null;
        }
    }

    /**
     * Both calls are needed: the new count can change the width and height, and the content
     * changes even when the size does not.
     */
    public void setValues(ArrayList<?> values) {
        mValueList = values;
        requestLayout();
        invalidate();
    }

    public void setMinWidth(int minWidth) {
        mAtrMinWidth = minWidth;
        requestLayout();
    }

    public void setItemWidth(int itemWidth) {
        mFixedItemWidth = itemWidth;
        requestLayout();
    }

    /**
     * Without a fixed width, the screen width is split into a resource-given number of columns;
     * 1080px and 6 columns give 180px.
     */
    public int getItemWidth() {
        return mFixedItemWidth > 0 ? mFixedItemWidth
                : getResources().getDisplayMetrics().widthPixels / getResources().getInteger(R.integer.count_item_in_histogram);
    }

    /** A centred text paint in the view's font; the size in sp. */
    TextPaint createTextPaint(int color, float size) {
        // Centred alignment lets callers pass the column centre as x.
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        if (mFont != null) {
            paint.setTypeface(mFont);
        }
        return paint;
    }

    /**
     * Converts dp to pixels; 16dp at density 2.0 is 32px.
     */
    float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    int getCount() {
        return mValueList == null ? 0 : mValueList.size();
    }

    /**
     * The given width and height are ignored except that mHeight starts at the spec height for
     * subclasses that do not set it.
     */
    protected void calculateViewParam(int width, int height) {
        // Recomputed on every measure pass, so a rotation or a new fixed width is picked up.
        mItemWidth = getItemWidth();
        // The row is the columns' total width, but not narrower than either minimum; 6 columns of
        // 180px give 1080px.
        mWidth = Math.max(mItemWidth * getCount(), Math.max(mAtrMinWidth, getSuggestedMinimumWidth()));
        mHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec modes are not consulted; the view always asks for its computed size.
        calculateViewParam(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(mWidth, mHeight);
    }
}
