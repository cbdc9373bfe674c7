/*
 * Spinner that can take focus and opens its dropdown when it gets focus, hiding the soft keyboard
 * at the same time. The subscribeFocusable attribute (default false) controls this behaviour. The
 * underlineVisible attribute (default true) adds bottom padding. Item-selected listeners are
 * wrapped, so the caller's listener is installed only after the first selection event.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

public class FocusableSpinner extends Spinner {

    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // performClick opens the dropdown, so moving focus here, for example with the next
                // key on a keyboard, shows the choices at once.
                performClick();
                ViewUtils.hideKeyboard(FocusableSpinner.this);
            }
        }
    };

    public FocusableSpinner(Context context) {
        this(context, null);
    }

    public FocusableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FocusableSpinner);

        if (typedArray != null) {
            boolean subscribeFocusable = typedArray.getBoolean(R.styleable.FocusableSpinner_subscribeFocusable, false);
            boolean showUnderline = typedArray.getBoolean(R.styleable.FocusableSpinner_underlineVisible, true);

            typedArray.recycle();

            // Applied after the typed array is recycled; only the two boolean values read above
            // are needed.
            setSubscribeFocusable(subscribeFocusable);

            if (showUnderline) {
                addBottomPadding();
            }
        }
    }

    // The first selection event is swallowed; after it the given listener is installed
    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        // Spinner reports its initial selection by itself after layout, so this keeps that
        // automatic report from reaching the caller. The caller's listener then gets only later
        // selections.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                directSetOnItemSelectedListener(listener);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Focusable in touch mode too, so a tap gives focus and opens the dropdown through
     * mOnFocusChangeListener. Passing false removes that focus handler.
     */
    public void setSubscribeFocusable(boolean focusable) {
        setFocusable(focusable);
        setFocusableInTouchMode(focusable);

        if (focusable) {
            setOnFocusChangeListener(mOnFocusChangeListener);
        } else {
            setOnFocusChangeListener(null);
        }
    }

    /**
     * Keeps the left, top and right padding and replaces only the bottom padding with the
     * spinner_bottom_offset dimension.
     */
    private void addBottomPadding() {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = (int) getResources().getDimension(R.dimen.spinner_bottom_offset);

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void directSetOnItemSelectedListener(OnItemSelectedListener listener) {
        // Goes straight to Spinner's setter, skipping the wrapping override in this class.
        super.setOnItemSelectedListener(listener);
    }
}
