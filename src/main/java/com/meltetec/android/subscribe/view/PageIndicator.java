package com.meltetec.android.subscribe.view;

import android.support.v4.view.ViewPager;

/**
 * <p>A PageIndicator is responsible to show an visual indicator on the total views
 * number and the current visible view.</p>
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view The {@link ViewPager} to bind.
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view        The {@link ViewPager} to bind.
     * @param initialPosition The initial position to display.
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set the current page of both the ViewPager and indicator.
     *
     * @param item The item to set as selected.
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener The {@link ViewPager.OnPageChangeListener} to trigger.
     */
    void addOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Remove a page change listener to no longer receive forwarded events.
     *
     * @param listener The {@link ViewPager.OnPageChangeListener} to remove.
     */
    void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the data set has changed.
     */
    void notifyDataSetChanged();
}
