/*
 * Lets touch paging be switched off: while disabled, each touch event is intercepted and consumed
 * without reaching ViewPager's handling, so swipes neither reach child views nor change pages.
 */
package com.meltetec.android.subscribe.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose touch paging can be switched off, locking the current page
 */
public class ToggleTouchViewPager extends ViewPager {
    public ToggleTouchViewPager(Context context) {
        super(context);
    }

    public ToggleTouchViewPager(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * Starts false, so touch paging stays off until setTouchable(true) is called.
     */
    private boolean isTouchable;

    public void setTouchable(boolean isTouchable) {
        this.isTouchable = isTouchable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isTouchable ? super.onInterceptTouchEvent(ev) : true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
       return isTouchable ? super.onTouchEvent(ev) : true;
    }
}
