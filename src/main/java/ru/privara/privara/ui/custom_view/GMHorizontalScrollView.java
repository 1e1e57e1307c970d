/*
 * A HorizontalScrollView that passes every scroll change to an OnGMScrollListener. Between
 * startDetectScrollFinished and stopDetectScrollFinished it also reports when the scroll stops.
 * Both go through a ScrollFinishDetector bound to this view.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class GMHorizontalScrollView extends HorizontalScrollView {

    private final ScrollFinishDetector mDetector = new ScrollFinishDetector(this);

    public GMHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGMScrollListener(OnGMScrollListener listener) {
        mDetector.mListener = listener;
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
        // Runs after the superclass has applied the scroll, so the listener sees the new offsets.
        mDetector.onScrollChanged(l, t, oldl, oldt);
    }
}
