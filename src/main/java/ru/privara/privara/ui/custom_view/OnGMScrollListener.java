/*
 * Callbacks that ScrollFinishDetector passes on from the scroll views: every offset change, and
 * the stop of a watched scroll.
 */
package ru.privara.privara.ui.custom_view;

import android.view.View;

public interface OnGMScrollListener {

    void onScrollChanged(View v, int l, int t, int oldl, int oldt);

    /** The scroll stopped after startDetectScrollFinished. */
    void onScrollFinished(View v);
}
