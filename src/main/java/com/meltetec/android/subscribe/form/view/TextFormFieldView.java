/*
 * Hosts one text form field: an EditText, plus a TextView that shows the field's validation error.
 * setup() binds the field id, hint and initial value and picks the keyboard input type from the
 * value type. It can also register required and email rules with a Saripaar Validator. Every edit
 * then clears the shown error and reports the new text, tagged with the field id, to the
 * value-changed listener. onFinishInflate must run before setup, because it looks up the child
 * views that setup and the other methods use.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.model.DataManager;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.Validator;

import org.apache.commons.validator.routines.EmailValidator;

public class TextFormFieldView extends FieldView {
    private EditText mEditText;
    private TextView mErrorTextView;
    private String mFormFieldId;
    /**
     * Defaults to mDummyOnValueChangedListener in onFinishInflate, so text changes never call a
     * null listener before setOnValueChangedListener is used.
     */
    private OnValueChangedListener mListener;


    public TextFormFieldView(Context context) {
        super(context, null);
    }

    public TextFormFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mListener = mDummyOnValueChangedListener;

        mEditText = (EditText) findViewById(R.id.view_text_form_field_edittext);
        mErrorTextView = (TextView) findViewById(R.id.view_text_form_field_error_textview);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches anywhere on this view are passed to the EditText, and true consumes them, so
        // tapping the field's surrounding area acts like tapping the text box.
        mEditText.onTouchEvent(event);
        return true;
    }

    @Override
    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    public void setup(String formFieldId, FormFieldValueType formFieldValueType, String hint, String fieldValue) {
        setup(formFieldId, formFieldValueType, hint, fieldValue, null);
    }

    /**
     * When validator is null, no rules are registered and only the input type, text and watcher
     * are set.
     */
    public void setup(String formFieldId, FormFieldValueType formFieldValueType, String hint, String fieldValue,
            Validator validator) {
        mFormFieldId = formFieldId;

        mEditText.setHint(hint);
        // The initial value is set before the watcher is added below, so this first call does not
        // report a value change or clear an error.
        mEditText.setText(fieldValue);
        setupFocuseableId(mEditText, mFormFieldId);

        boolean isEmail = formFieldId.equals(DataManager.MERGE_FIELD_TAG_EMAIL);

        // Value types with no case below keep this plain text input type with sentence
        // capitalization.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        switch (formFieldValueType) {
            case TEXT:
                // Only a TEXT field whose id matches the email merge tag gets the email keyboard;
                // this also drops the sentence-capitalization flag.
                if (isEmail) {
                    inputType = InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                }
                break;

            case NUMBER:
                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;

            case URL:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;

            case IMAGE_URL:
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;

            case ZIP:
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;

            case PHONE:
                inputType = InputType.TYPE_CLASS_PHONE;
                break;

            case DATE:
                inputType = InputType.TYPE_CLASS_DATETIME;
                break;
        }

        mEditText.setInputType(inputType);
        // From here on, each edit reaches mTextWatcher, which clears the error and notifies the
        // listener.
        mEditText.addTextChangedListener(mTextWatcher);

        if (validator != null) {
            // The required rule passes for any non-empty text, so a value of a single space
            // passes.
            if (isRequired()) {
                validator.put(this, new QuickRule<TextFormFieldView>() {
                    @Override
                    public boolean isValid(TextFormFieldView formFieldView) {
                        return !TextUtils.isEmpty(formFieldView.getText().toString());
                    }

                    @Override
                    public String getMessage(Context context) {
                        return context.getString(R.string.required_field_error_message);
                    }
                });
            }

            if (isEmail) {
                validator.put(this, new QuickRule<TextFormFieldView>() {
                    @Override
                    public boolean isValid(TextFormFieldView formFieldView) {
                        // getInstance(true) makes Commons Validator also accept local addresses,
                        // such as a user at a bare host name without a domain suffix.
                        return EmailValidator.getInstance(true).isValid(formFieldView.getText().toString());
                    }

                    @Override
                    public String getMessage(Context context) {
                        return context.getString(R.string.email_error_message);
                    }
                });
            }
        }
    }

    /**
     * Both flags must change together: setFocusable alone still lets a touch give the field focus
     * in touch mode.
     */
    public void setSubscribeFocusable(boolean focusable) {
        mEditText.setFocusable(focusable);
        mEditText.setFocusableInTouchMode(focusable);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    @Override
    public void setError(String errorMessage) {
        // A null or empty message clears the error. INVISIBLE rather than GONE keeps the error
        // line's space, so the layout does not jump when an error appears.
        if (TextUtils.isEmpty(errorMessage)) {
            mErrorTextView.setText("");
            mErrorTextView.setVisibility(View.INVISIBLE);
            mEditText.setBackgroundResource(R.drawable.form_edit_text_background);
        } else {
            mErrorTextView.setText(errorMessage);
            mErrorTextView.setVisibility(View.VISIBLE);
            mEditText.setBackgroundResource(R.drawable.form_edit_text_error_background);
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit clears the current error at once, before the validator runs again, and then
            // passes the full new text to the listener.
            setError(null);
            mListener.onValueChanged(mFormFieldId, s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no-op
        }
    };
}
