/*
 * Date form field made of a label, an edit text and an error line. setup shows the label and
 * value, and makes a tap open a DatePickerDialog. The dialog starts at the stored date, or at
 * today when FormatUtils gives no calendar. A picked date is formatted by FormatUtils, kept in
 * mValue, shown, and sent to the listener with the field id. When the field is required and a
 * validator is given, a rule checks that the shown text is not empty.
 */
package com.meltetec.android.subscribe.form.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.Validator;

import java.util.Calendar;

public class DateFormFieldView extends FieldView {

    private TextView mTextView;
    private EditText mEditText;
    private TextView mErrorTextView;

    private OnValueChangedListener mListener;
    private String mValue;
    private String mId;

    public DateFormFieldView(Context context) {
        super(context, null);
    }

    public DateFormFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // No-op default, so onDateSet can report even when no listener was set.
        mListener = mDummyOnValueChangedListener;

        mTextView = (TextView) findViewById(R.id.view_date_form_field_label_textview);
        mEditText = (EditText) findViewById(R.id.view_date_form_field_formfieldchoicestext);
        mErrorTextView = (TextView) findViewById(R.id.view_date_form_field_error_textview);
    }

    @Override
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setError(String error) {
        if (TextUtils.isEmpty(error)) {
            mErrorTextView.setText("");
            mErrorTextView.setVisibility(View.INVISIBLE);
            mEditText.setBackgroundResource(R.drawable.form_edit_text_background);
        } else {
            mErrorTextView.setText(error);
            mErrorTextView.setVisibility(View.VISIBLE);
            mEditText.setBackgroundResource(R.drawable.form_edit_text_error_background);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwards every touch to the edit text and consumes it, so touching the field behaves
        // like touching the edit text.
        mEditText.onTouchEvent(event);
        return true;
    }

    /**
     * Needs onFinishInflate to have run. With an empty value the edit text stays blank and shows
     * the label as a hint. mValue is still kept, so the click handler can parse it.
     */
    public void setup(String id, String value, String label, Validator validator) {
        this.mId = id;
        this.mValue = value;

        setupFocuseableId(mEditText, mId);

        mTextView.setText(label);
        mEditText.setHint(label);

        if (!TextUtils.isEmpty(value)) {
            mEditText.setText(value);
        }

        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result falls back to the current date.
                Calendar calendar = FormatUtils.webDefaultToCalendar(mValue);
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                }

                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, as DatePickerDialog expects, so January goes in
                // as 0 with no adjustment.
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.Theme_Cloud_Dialog, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear also counts from zero and is passed through as is. Storing
                        // the result in mValue makes the next dialog open on this date.
                        mValue = FormatUtils.yearMonthDayToWebDefault(year, monthOfYear, dayOfMonth);
                        mEditText.setText(mValue);
                        mListener.onValueChanged(mId, mValue);
                    }
                }, year, month, day);

                dialog.show();
            }
        });

        // Checks the text shown in the edit text, so a value only counts once it has been set by
        // setup or picked in the dialog.
        if (validator != null && isRequired()) {
            validator.put(this, new QuickRule<DateFormFieldView>() {
                @Override
                public boolean isValid(DateFormFieldView view) {
                    return !TextUtils.isEmpty(view.getText().toString());
                }

                @Override
                public String getMessage(Context context) {
                    return context.getString(R.string.required_field_error_message);
                }
            });
        }
    }

    public void setSubscribeFocusable(boolean focusable) {
        mEditText.setFocusable(focusable);
        mEditText.setFocusableInTouchMode(focusable);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

}
