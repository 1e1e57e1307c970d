/*
 * Builds a row of ImageViews, one per adapter page, from the icons an IconPagerAdapter supplies,
 * and selects the icon of the current page. It registers itself as the pager's page listener, so
 * onPageSelected moves the selection, and it forwards all three page callbacks to an optional
 * second listener. The row is rebuilt by notifyDataSetChanged, which setViewPager and setIconSize
 * call; it must be called again after the adapter's page count or icons change.
 */
package ru.privara.privara.ui.custom_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * One icon per page of a ViewPager whose adapter is an IconPagerAdapter; the current page's icon
 * is selected. The pager's page callbacks are passed on to the listener.
 */
public class IconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    /**
     * Optional second listener; for onPageSelected it is called after the selection has moved.
     */
    private ViewPager.OnPageChangeListener mListener;
    private int mIconWidth = LayoutParams.WRAP_CONTENT;
    private int mIconHeight = LayoutParams.WRAP_CONTENT;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setIconSize(int width, int height) {
        mIconWidth = width;
        mIconHeight = height;
        notifyDataSetChanged();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Unhooks the previous pager so that it no longer drives this row.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        // Precondition: the pager's adapter implements IconPagerAdapter, otherwise this cast
        // throws ClassCastException.
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            LayoutParams params = new LayoutParams(mIconWidth, mIconHeight);
            params.setMargins(mIconWidth / 2, 0, mIconWidth / 2, 0);
            addView(icon, params);
        }
        // The new icons all start unselected, so the selection is restored from the pager.
        setCurrentItem(mViewPager.getCurrentItem());
    }

    private void setCurrentItem(int item) {
        for (int i = 0; i < getChildCount(); i++) {
            // Exactly one child is selected when item is in range; an out-of-range item leaves
            // none selected.
            getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
