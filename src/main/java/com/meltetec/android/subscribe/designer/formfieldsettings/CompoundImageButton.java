package com.meltetec.android.subscribe.designer.formfieldsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class CompoundImageButton extends ImageButton {
    // The drawable state for a "checked" toggle button.
    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };

    private boolean mChecked = false;
    /**
     * This no-op listener means mOnCheckedChangeListener is never null, so setChecked can notify
     * without a null check.
     */
    private OnCheckedChangeListener mDummyOnCheckedChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundImageButton compoundImageButton, boolean isChecked) {

        }
    };
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CompoundImageButton(Context context) {
        this(context, null);
    }

    public CompoundImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOnCheckedChangeListener = mDummyOnCheckedChangeListener;

        // Clicking on this ImageButton toggles its "checked" state.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mChecked);
            }
        });
    }

    /**
     * Rejected because the constructor's click listener drives the toggle, and replacing it would
     * stop clicks from changing the checked state.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        throw new UnsupportedOperationException();
    }

    /**
     * Ensures that the selector state is reflected in the toggle state.
     */
    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so STATE_CHECKED fits when it is merged below. Without it, the
        // merge could overflow the state array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }

    /**
     * Changes the toggle button's state.
     * @param checked true if the button should be set to a "checked" state.
     */
    public void setChecked(boolean checked) {
        // Notifies only on a real change. Setting the current value again does not refresh or call
        // the listener.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
            // Runs after the drawable refresh, so the listener already sees the new look and
            // isChecked().
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a compound button has changed.
         *
         * @param buttonView The compound button view whose state has changed.
         * @param isChecked  The new checked state of buttonView.
         */
        void onCheckedChanged(CompoundImageButton buttonView, boolean isChecked);
    }

    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener != null ? listener : mDummyOnCheckedChangeListener;
    }
}
