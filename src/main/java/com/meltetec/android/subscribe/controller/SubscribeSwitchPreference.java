/*
 * A switch preference that sends each toggle to a single OnSwitchListener instead of the normal
 * change listener, which starts as a no-op until setOnSwitchListener replaces it.
 */
package com.meltetec.android.subscribe.controller;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SubscribeSwitchPreference extends SwitchPreference {
    /**
     * Default no-op listener, so a toggle before any listener is set does nothing.
     */
    private OnSwitchListener mDummyOnSwitchListener = new OnSwitchListener() {
        @Override
        public void onSwitch(boolean isChecked) {
        }
    };
    private OnSwitchListener mOnSwitchListener = mDummyOnSwitchListener;

    public SubscribeSwitchPreference(Context context) {
        this(context, null);
    }

    public SubscribeSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overridden to call our OnSwitchListener instead of passing the event to the change listener.
     */
    @Override
    protected boolean callChangeListener(Object newValue) {
        // Receives isChecked() from before the click, not newValue, and returning false keeps the
        // switch from changing its own state.
        mOnSwitchListener.onSwitch(isChecked());
        return false;
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        mOnSwitchListener = onSwitchListener;
    }

    public interface OnSwitchListener {
        public void onSwitch(boolean isChecked);
    }
}
