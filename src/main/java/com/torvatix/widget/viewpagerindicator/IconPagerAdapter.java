/*
 * Lets a pager adapter supply an icon resource for each page index.
 */
package com.torvatix.widget.viewpagerindicator;

/**
 * A pager adapter whose tabs show an icon beside the title.
 */
public interface IconPagerAdapter {

    int getIconResId(int index);

    int getCount();
}
