/*
 * The vertical counterpart of GMHorizontalScrollView: scroll changes and scroll-stop reports go
 * through a ScrollFinishDetector bound to this view, and getMaxScroll gives the farthest scrollY
 * the child allows.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class GMScrollView extends ScrollView {

    private final ScrollFinishDetector mDetector = new ScrollFinishDetector(this);

    public GMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnGMScrollListener listener) {
        mDetector.mListener = listener;
    }

    /** The largest scrollY: the child's height less the view's. */
    public int getMaxScroll() {
        // Padding is taken off the view's height. A 1500 px child in a 1000 px view with 20 px top
        // and bottom padding gives 1500 - 960 = 540, and a child shorter than the padded space
        // gives 0.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    public void startDetectScrollFinished() {
        mDetector.start();
    }

    public void stopDetectScrollFinished() {
        mDetector.stop();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mDetector.onScrollChanged(l, t, oldl, oldt);
    }
}
