/*
 * Adds a two-state toggle on top of HintImageButton. The constructor installs its own click
 * handler, and that handler flips mChecked through setChecked. setChecked refreshes the drawable
 * state and notifies the listener, but only when the value changes. onCreateDrawableState adds the
 * platform checked state while checked, so selector drawables can show it.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Image button with a checked state that is toggled on click and reflected in the drawable state
public class CompoundHintImageButton extends HintImageButton {

    private static final int[] STATE_CHECKED = { android.R.attr.state_checked };

    private boolean mChecked = false;

    /**
     * Placeholder listener, so setChecked can notify without a null check before a real listener
     * is set.
     */
    private OnCheckedChangeListener mDummyOnCheckedChangeListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundHintImageButton compoundHintImageButton, boolean isChecked) {
            // no-op
        }
    };

    private OnCheckedChangeListener mOnCheckedChangeListener;

    public CompoundHintImageButton(Context context) {
        this(context, null);
    }

    public CompoundHintImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOnCheckedChangeListener = mDummyOnCheckedChangeListener;
        // Registered through super because this class's own setOnClickListener throws. Outside
        // code therefore cannot replace the toggle handler; it observes changes through
        // setOnCheckedChangeListener instead.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CompoundHintImageButton.this.setChecked(!mChecked);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Requests one extra slot so that mergeDrawableStates has room to add STATE_CHECKED.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, STATE_CHECKED);
        }
        return drawableState;
    }

    public void setChecked(boolean checked) {
        // Setting the current value again changes nothing and sends no callback; for example,
        // setChecked(true) on a checked button is silent.
        if (checked != mChecked) {
            mChecked = checked;
            refreshDrawableState();
            mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        mOnCheckedChangeListener = onCheckedChangeListener;
    }

    public interface OnCheckedChangeListener {

        void onCheckedChanged(CompoundHintImageButton compoundHintImageButton, boolean checked);
    }

}
