/*
 * start records the scroll offsets and posts a check on the view's queue. run compares the offsets
 * after CHECK_PERIOD_MS and either reports the stop once, without posting again, or calls start
 * for a new period. For example, offset 200 at start and 350 at the first check restart the wait,
 * and 350 again at the second check reports the stop.
 */
package ru.privara.privara.ui.custom_view;

import android.view.View;

/**
 * Reports to the listener once the view's scroll position stays still for one check period.
 */
class ScrollFinishDetector implements Runnable {

    private static final long CHECK_PERIOD_MS = 100;

    private final View mView;
    OnGMScrollListener mListener;
    private int mLastX;
    private int mLastY;

    ScrollFinishDetector(View view) {
        mView = view;
    }

    void start() {
        // Cancels a check that is already queued, so repeated start calls never stack up.
        stop();
        mLastX = mView.getScrollX();
        mLastY = mView.getScrollY();
        mView.postDelayed(this, CHECK_PERIOD_MS);
    }

    void stop() {
        mView.removeCallbacks(this);
    }

    void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (mListener != null) {
            mListener.onScrollChanged(mView, l, t, oldl, oldt);
        }
    }

    @Override
    public void run() {
        if (mView.getScrollX() == mLastX && mView.getScrollY() == mLastY) {
            if (mListener != null) {
                mListener.onScrollFinished(mView);
            }
        } else {
            start();
        }
    }
}
