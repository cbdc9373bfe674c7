/*
 * Presents a form field as a labelled spinner whose first entry is a dash placeholder meaning
 * nothing is chosen. setup builds the entries, restores the saved choice and reports each
 * selection to the listener as a JSON array of at most one id. For a required field it also
 * registers a rule that fails while nothing is chosen. Errors are shown below the spinner and are
 * cleared whenever an item is selected.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.form.MultiChoiceSpinnerAdapter;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.Validator;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceLabeledSpinnerView extends MultiChoiceView {

    private FocusableSpinner mFocusableSpinner;
    private Gson mGson;
    private TextView mTextView;
    private TextView mErrorTextView;
    private OnValueChangedListener mListener;

    public MultiChoiceLabeledSpinnerView(Context context) {
        this(context, null);
    }

    public MultiChoiceLabeledSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mGson = new Gson();
        mListener = mDummyOnValueChangedListener;
        mTextView = (TextView) findViewById(R.id.view_multi_choice_label_textview);
        mFocusableSpinner = (FocusableSpinner) findViewById(R.id.view_multi_choice_labeled_spinner);
        mErrorTextView = (TextView) findViewById(R.id.view_multi_choice_labeled_spinner_error_textview);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwards every touch to the spinner and always consumes it, so a tap anywhere on the row
        // reaches the spinner.
        mFocusableSpinner.onTouchEvent(event);
        return true;
    }

    @Override public void setup(
            final String formFieldId,
            FormFieldValueType formFieldValueType,
            String name,
            List<FormFieldChoice> formFieldChoices,
            List<String> valueIds,
            Validator validator) {
        mTextView.setText(name);
        setupFocuseableId(mFocusableSpinner, formFieldId);
        List<FormFieldChoice> dropDownChoices = new ArrayList<>();
        FormFieldChoice noneOption = new FormFieldChoice();
        String noneValue = getResources().getString(R.string.en_dash);
        noneOption.setValue(noneValue);
        dropDownChoices.add(noneOption);
        // Shared by the selection listener and the validator rule. A non-null valueIds is this
        // same list, so the caller's list is edited in place.
        final List<String> list = valueIds == null ? new ArrayList<String>() : valueIds;
        // Positions are shifted by one for the placeholder. With choices a, b, c and ids ["c"],
        // selection is 3; if no id matches it stays 0 and the placeholder shows.
        int selection = 0;
        for (int i = 0; i < formFieldChoices.size(); i++) {
            FormFieldChoice formFieldChoice = formFieldChoices.get(i);
            String id = formFieldChoice.getId();
            if (list.contains(id)) {
                selection = i + 1;
            }
            dropDownChoices.add(formFieldChoice);
        }
        MultiChoiceSpinnerAdapter adapter = new MultiChoiceSpinnerAdapter(getContext(), dropDownChoices, name);
        mFocusableSpinner.setAdapter(adapter);
        mFocusableSpinner.setSelection(selection);
        mFocusableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection, including the placeholder, clears a shown error first.
                setError(null);
                FormFieldChoice formFieldChoice = (FormFieldChoice) parent.getItemAtPosition(position);
                String choiceId = formFieldChoice.getId();
                // The placeholder's id is never set here, so selecting it leaves the list empty
                // and reports [].
                list.clear();
                if (choiceId != null) {
                    list.add(choiceId);
                }
                mListener.onValueChanged(formFieldId, mGson.toJson(list));
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // Nothing to do
            }
        });

        // Only when a validator is given and the field is required. The rule checks the shared
        // list, which is non-empty only after a real choice is selected.
        if (validator != null && isRequired()) {
            validator.put(this, new QuickRule<MultiChoiceLabeledSpinnerView>() {
                @Override public boolean isValid(MultiChoiceLabeledSpinnerView view) {
                    return list.size() > 0;
                }

                @Override public String getMessage(Context context) {
                    return context.getString(R.string.required_field_error_message);
                }
            });
        }
    }

    @Override
    public void setError(String error) {
        // A null or empty error restores the plain underlined background. INVISIBLE keeps the
        // error row's space, so the layout does not shift.
        if (TextUtils.isEmpty(error)) {
            mErrorTextView.setText("");
            mErrorTextView.setVisibility(View.INVISIBLE);
            mFocusableSpinner.setBackgroundResource(R.drawable.form_spinner_background_underlined);
        } else {
            mErrorTextView.setText(error);
            mErrorTextView.setVisibility(View.VISIBLE);
            mFocusableSpinner.setBackgroundResource(R.drawable.form_spinner_error_background_underlined);
        }
    }

    @Override public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    /**
     * GONE, unlike INVISIBLE, also frees the label's space.
     */
    public void showLabel(boolean show) {
        if (show) {
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    public void setSubscribeFocusable(boolean subscribeFocusable) {
        mFocusableSpinner.setSubscribeFocusable(subscribeFocusable);
    }
}
