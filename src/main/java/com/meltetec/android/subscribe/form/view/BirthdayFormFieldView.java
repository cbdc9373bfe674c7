/*
 * Field view for a month and a day. setup decodes the JSON value into a Birthday and shows its
 * text, and tapping or focusing the read-only text opens a DatePickerDialog. Picking a date stores
 * a new Birthday, clears any error, shows its text and reports its JSON through the value
 * listener. When a validator is given and the field is required, a rule fails while the shown text
 * is empty.
 */
package com.meltetec.android.subscribe.form.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetec.android.subscribe.model.Birthday;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.Validator;

import java.util.Calendar;

/**
 * Birthday field: a month and a day picked in a date dialog, whose year is ignored. The value in
 * and out is the JSON of a Birthday, or empty when none is set.
 */
public class BirthdayFormFieldView extends FieldView {

    private TextView mTextView;
    private FormFieldChoicesText mChoicesText;
    private TextView mErrorTextView;

    private Gson mGson;
    /**
     * Never null: it starts as the superclass's dummy listener, so onDateSet can report a value
     * before any listener is set.
     */
    private OnValueChangedListener mListener;
    /**
     * Null while no birthday is set; the dialog then opens on today's date.
     */
    private Birthday mBirthday;
    private String mId;

    public BirthdayFormFieldView(Context context) {
        super(context, null);
    }

    public BirthdayFormFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mGson = new Gson();
        // Set here so that mListener is usable as soon as the view is inflated.
        mListener = mDummyOnValueChangedListener;

        mTextView = (TextView) findViewById(R.id.view_birthday_form_field_label_textview);
        mChoicesText = (FormFieldChoicesText) findViewById(R.id.view_birthday_form_field_formfieldchoicestext);
        mErrorTextView = (TextView) findViewById(R.id.view_birthday_form_field_error_textview);

        // FormFieldChoicesText also clicks itself when it gains focus, so moving focus onto the
        // field opens the dialog as well.
        mChoicesText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayDialog();
            }
        });
    }

    @Override
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void setError(String error) {
        // Null and empty both clear the error; INVISIBLE rather than GONE keeps the error row's
        // space, so the field does not jump when an error appears.
        if (TextUtils.isEmpty(error)) {
            mErrorTextView.setText("");
            mErrorTextView.setVisibility(View.INVISIBLE);
            mChoicesText.setBackgroundResource(R.drawable.form_edit_text_background);
        } else {
            mErrorTextView.setText(error);
            mErrorTextView.setVisibility(View.VISIBLE);
            mChoicesText.setBackgroundResource(R.drawable.form_edit_text_error_background);
        }
    }

    /**
     * Every touch on the field goes to the text view, and returning true consumes it here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mChoicesText.onTouchEvent(event);
        return true;
    }

    public void setup(String id, String value) {
        setup(id, value, null);
    }

    public void setup(String id, String value, Validator validator) {
        mId = id;

        setupFocuseableId(mChoicesText, mId);

        // Null or empty means no birthday. Any other value must be Birthday JSON, as written by
        // onDateSet.
        if (TextUtils.isEmpty(value)) {
            mBirthday = null;
            mChoicesText.setText("");
        } else {
            mBirthday = mGson.fromJson(value, Birthday.class);
            mChoicesText.setText(mBirthday.toString());
        }

        // The rule is added only when a validator is passed and the field is required; the
        // two-argument setup never adds one.
        if (validator != null && isRequired()) {
            validator.put(this, new QuickRule<BirthdayFormFieldView>() {
                @Override
                public boolean isValid(BirthdayFormFieldView view) {
                    // Checks the shown text, not mBirthday. The two are only ever set together in
                    // this class, so they agree.
                    return !TextUtils.isEmpty(view.getText());
                }

                @Override
                public String getMessage(Context context) {
                    return context.getString(R.string.required_field_error_message);
                }
            });
        }
    }

    public void setSubscribeFocusable(boolean focusable) {
        mChoicesText.setFocusable(focusable);
        mChoicesText.setFocusableInTouchMode(focusable);
    }

    public void showLabel(boolean show) {
        if (show) {
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    public String getText() {
        return mChoicesText.getText().toString();
    }

    private void showBirthdayDialog() {
        // The dialog opens on the set birthday in the current year, or on today.
        Calendar calendar = Calendar.getInstance();
        if (mBirthday != null) {
            // Calendar months count from 0 while Birthday months count from 1, so a birthday month
            // of 3 sets MONTH to 2.
            calendar.set(Calendar.MONTH, mBirthday.getMonth() - 1);
            calendar.set(Calendar.DAY_OF_MONTH, mBirthday.getDay());
        }

        // The dialog is given Calendar's 0-based month and reports monthOfYear on the same scale;
        // picking the 5th of the third month gives monthOfYear 2 and Birthday(3, 5).
        DatePickerDialog dialog = new DatePickerDialog(getContext(), R.style.Theme_Cloud_Dialog, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A picked date satisfies the required rule, so any error shown earlier is
                // removed.
                setError(null);
                // Birthday months run from 1 to 12.
                mBirthday = new Birthday(monthOfYear + 1, dayOfMonth);
                mChoicesText.setText(mBirthday.toString());
                // Reports the field id with the JSON form of the new Birthday, the same format
                // that setup decodes.
                mListener.onValueChanged(mId, mGson.toJson(mBirthday));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }
}
