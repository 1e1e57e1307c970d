package ru.privara.privara.ui.custom_view;

public interface IconPagerAdapter {

    /** The drawable that stands for the page in the indicator. */
    int getIconResId(int index);

    int getCount();
}
