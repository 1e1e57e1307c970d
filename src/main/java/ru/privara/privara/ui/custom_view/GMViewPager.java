/*
 * Measures as a plain ViewPager until setMaxHeigth gets a positive value; from then on every
 * measure pass bounds the height by that value.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose height can be capped.
 */
public class GMViewPager extends ViewPager {

    private int mMaxHeight = -1;

    public GMViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeigth(int maxHeight) {
        mMaxHeight = maxHeight;
        // Remeasures so that a new cap takes effect at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeight > 0) {
            // The parent's height spec is replaced, not combined, so a 400 px cap measures the
            // pager AT_MOST 400 whatever the parent offered.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
