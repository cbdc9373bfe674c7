/*
 * Lays out a form field's choices directly inside this view, chosen by value type: one checkbox
 * per choice, a spinner that starts with a dash placeholder, or a radio group. setup empties the
 * content container, builds the controls and applies the enabled flag stored in mEnabled to the
 * label and to each control. Every user change edits the selected-id list in place and reports the
 * whole list to the listener as a JSON array.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.form.MultiChoiceSpinnerAdapter;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.Validator;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceInlineView extends MultiChoiceView {

    private TextView mLabelTextView;
    private ViewGroup mContentContainer;
    private Gson mGson;
    /**
     * Starts as the inherited placeholder listener, so changes made before one is set still have a
     * target.
     */
    private OnValueChangedListener mListener;
    private List<String> mValueIds;
    /**
     * Held apart from the View's own state. setup copies it onto the controls it creates, so a
     * later change reaches them only at the next setup call.
     */
    private boolean mEnabled;

    public MultiChoiceInlineView(Context context) {
        this(context, null);
    }

    public MultiChoiceInlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mGson = new Gson();
        mEnabled = true;
        mListener = mDummyOnValueChangedListener;
        mLabelTextView = (TextView) findViewById(R.id.view_multi_choice_label_textview);
        mContentContainer = (ViewGroup) findViewById(R.id.view_multi_choice_content_container);
    }

    @Override
    public void setup(
            final String formFieldId,
            FormFieldValueType formFieldValueType,
            String name,
            List<FormFieldChoice> formFieldChoices,
            List<String> valueIds,
            Validator validator) {
        // Clearing first lets setup run again without stacking a second set of controls.
        mContentContainer.removeAllViews();
        mLabelTextView.setText(name);
        mLabelTextView.setEnabled(mEnabled);
        // A non-null list is used as given, so the edits made by the listeners below also change
        // the caller's list.
        mValueIds = valueIds == null ? new ArrayList<String>() : valueIds;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        switch (formFieldValueType) {
            case CHECKBOXES:
                for (FormFieldChoice formFieldChoice : formFieldChoices) {
                    CheckBox checkBox = (CheckBox) inflater
                            .inflate(R.layout.view_multi_choice_checkbox, mContentContainer, false);
                    String id = formFieldChoice.getId();
                    // The choice id is stored on the tag so that the listener can tell which box
                    // changed.
                    checkBox.setTag(id);
                    checkBox.setText(formFieldChoice.getValue());
                    checkBox.setChecked(mValueIds.contains(id));
                    checkBox.setEnabled(mEnabled);
                    // Attached after setChecked, so restoring the initial ticks reports nothing.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            String id = (String) buttonView.getTag();
                            if (isChecked) {
                                mValueIds.add(id);
                            } else {
                                mValueIds.remove(id);
                            }
                            // Reports the full list after each toggle, for example ["a","b"].
                            mListener.onValueChanged(formFieldId, mGson.toJson(mValueIds));
                        }
                    });
                    mContentContainer.addView(checkBox);
                }
                break;
            case DROPDOWN:
                FocusableSpinner spinner = (FocusableSpinner) inflater
                        .inflate(R.layout.view_multi_choice_spinner, mContentContainer, false);
                spinner.setEnabled(mEnabled);
                mContentContainer.addView(spinner);
                List<FormFieldChoice> dropDownChoices = new ArrayList<>();
                // The placeholder sits at position 0 and shows an en dash. Only its value is set,
                // so selecting it gives a null id and an empty list through the check below.
                FormFieldChoice noneOption = new FormFieldChoice();
                String noneValue = getResources().getString(R.string.en_dash);
                noneOption.setValue(noneValue);
                dropDownChoices.add(noneOption);
                // Positions are shifted by one for the placeholder. With choices a, b, c and ids
                // ["b"], selection is 2. If several ids match, the last matching choice wins; with
                // no match the placeholder stays selected.
                int selection = 0;
                for (int i = 0; i < formFieldChoices.size(); i++) {
                    FormFieldChoice formFieldChoice = formFieldChoices.get(i);
                    String id = formFieldChoice.getId();
                    if (mValueIds.contains(id)) {
                        selection = i + 1;
                    }
                    dropDownChoices.add(formFieldChoice);
                }
                MultiChoiceSpinnerAdapter adapter = new MultiChoiceSpinnerAdapter(getContext(), dropDownChoices, name);
                spinner.setAdapter(adapter);
                spinner.setSelection(selection);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        FormFieldChoice formFieldChoice = (FormFieldChoice) parent.getItemAtPosition(position);
                        String choiceId = formFieldChoice.getId();
                        // A spinner holds one value, so the list is emptied before any new id is
                        // added.
                        mValueIds.clear();
                        if (choiceId != null) {
                            mValueIds.add(choiceId);
                        }
                        mListener.onValueChanged(formFieldId, mGson.toJson(mValueIds));
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {
                        // Nothing to do
                    }
                });
                break;
            case RADIO:
                RadioGroup radioGroup = (RadioGroup) inflater
                        .inflate(R.layout.view_multi_choice_radiogroup, mContentContainer, false);
                mContentContainer.addView(radioGroup);
                for (FormFieldChoice formFieldChoice : formFieldChoices) {
                    RadioButton radioButton = (RadioButton) inflater
                            .inflate(R.layout.view_multi_choice_radiobutton, radioGroup, false);
                    // Each button is added to the group before setChecked, so the group keeps
                    // track of which button is checked.
                    radioGroup.addView(radioButton);
                    String id = formFieldChoice.getId();
                    radioButton.setTag(id);
                    radioButton.setText(formFieldChoice.getValue());
                    radioButton.setChecked(mValueIds.contains(id));
                    radioButton.setEnabled(mEnabled);
                }
                // Registered after the initial checks, so only later changes are reported.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // checkedId is a view id; the view is looked up to read the choice id from
                        // its tag, and that id then replaces the whole list.
                        String id = (String) findViewById(checkedId).getTag();
                        mValueIds.clear();
                        mValueIds.add(id);
                        mListener.onValueChanged(formFieldId, mGson.toJson(mValueIds));
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void setError(String error) {

    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Stores the flag for the next setup; the controls already built keep their current enabled
     * state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEnabled = enabled;
    }

    @Override
    public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
        mListener = onValueChangedListener;
    }

}
