/*
 * Declares a per-page width and background resource id, looked up by page position.
 */
package com.viewpagerindicator;

public interface LayoutPagerAdapter {
    int getWidth(int pos);
    int getBackgroundResId(int pos);
}
