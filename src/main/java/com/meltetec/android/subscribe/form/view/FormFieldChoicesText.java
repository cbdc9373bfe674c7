package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.meltetec.android.subscribe.utils.ViewUtils;

/**
 * Read-only text of a form field whose value is picked in a dialog. It takes no typing, and gaining
 * focus, by a tap or by moving from the previous field, counts as a click.
 */
public class FormFieldChoicesText extends EditText {

    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                performClick();
                ViewUtils.hideKeyboard(FormFieldChoicesText.this);
            }
        }
    };

    public FormFieldChoicesText(Context context) {
        this(context, null);
    }

    public FormFieldChoicesText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No key listener means no keyboard and no typing.
        setKeyListener(null);
        setOnFocusChangeListener(mOnFocusChangeListener);
    }
}
