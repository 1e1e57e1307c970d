/*
 * Draws a divider, taken from the theme's listDivider attribute, under each visible RecyclerView
 * child and reserves room for it. getItemOffsets adds the divider's intrinsic height below every
 * item. onDraw then paints the divider into that gap, across the parent's width minus its left and
 * right padding.
 */
package ru.privara.privara.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;

    private final int[] ATTRS = new int[] {android.R.attr.listDivider};

    public DividerItemDecoration(Context context) {
        // ATTRS holds a single attribute, so index 0 in the styled array is listDivider. The array
        // is recycled as soon as the drawable has been read.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawHorizontal(c, parent);
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider starts below the child's bottom margin, so it lands in the extra space
            // that getItemOffsets added.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);

            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Only the bottom offset is set. For example, a divider with an intrinsic height of 2
        // gives each item 2 extra units below it and none on the other sides.
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
