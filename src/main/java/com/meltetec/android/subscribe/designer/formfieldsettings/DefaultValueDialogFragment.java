/*
 * Shows a dialog that edits the default value of one form field, passed in as a serialized
 * FormField argument. onCreateDialog unpacks the field and picks the starting value, and
 * onCreateView then puts one editor chosen by the field's value type at the top of the layout; it
 * reads fields that onCreateDialog sets, so it depends on that call coming first. Every editor's
 * change callback overwrites mDefaultValue, the one piece of state the editors and the footer
 * share. The footer's primary button reports that value to the host activity; the secondary button
 * clears it to an empty string and reports that instead.
 */
package com.meltetec.android.subscribe.designer.formfieldsettings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.subscribe.controller.BaseDialogFragment;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.form.view.AddressView;
import com.meltetec.android.subscribe.form.view.BirthdayFormFieldView;
import com.meltetec.android.subscribe.form.view.FieldView;
import com.meltetec.android.subscribe.form.view.MultiChoiceLabeledSpinnerView;
import com.meltetec.android.subscribe.form.view.TextFormFieldView;
import com.meltetec.android.subscribe.model.Address;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogFooterView;
import com.meltetec.chimpadeedoo.R;

import java.lang.reflect.Type;
import java.util.List;

public class DefaultValueDialogFragment extends BaseDialogFragment {

    /**
     * Bundle keys: the first holds the field in the fragment arguments, the second holds the
     * edited value across recreation.
     */
    private static final String ARG_FORM_FIELD = "DefaultValueDialogFragment.FormField";
    private static final String SAVED_DEFAULT_VALUE = "DefaultValueDialogFragment.DefaultValue";

    private FieldView.OnValueChangedListener mListener;
    private String mName;
    /**
     * The format depends on the value type: a JSON list of choice ids for DROPDOWN, a JSON Address
     * for ADDRESS, otherwise whatever the text or birthday editor reports; an empty string means
     * the default was cleared.
     */
    private String mDefaultValue;
    private List<FormFieldChoice> mFormFieldChoices;
    private String mId;
    private FormFieldValueType mFormFieldValueType;
    private Gson mGson;

    /**
     * The field goes into the arguments rather than a field, so the platform restores it when the
     * fragment is recreated.
     */
    public static DefaultValueDialogFragment newInstance(FormFieldsSettingsActivity.FormField formField) {
        DefaultValueDialogFragment fragment = new DefaultValueDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FORM_FIELD, formField);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // OnValueChangedListener, since results are only ever delivered to the activity.
        mListener = (FieldView.OnValueChangedListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_Caribbean_Dialog_DefaultValue);

        // Used later by addDropDownView and addAddressView to convert between mDefaultValue and
        // structured objects.
        mGson = new Gson();

        Bundle args = getArguments();
        FormFieldsSettingsActivity.FormField formField = (FormFieldsSettingsActivity.FormField) args.getSerializable(ARG_FORM_FIELD);

        mId = formField.getId();
        mName = formField.getName();
        mFormFieldChoices = formField.getFormFieldChoices();
        mFormFieldValueType = formField.getFormFieldValueType();
        // On first creation the field's stored default is used; after recreation the value saved
        // in onSaveInstanceState wins, so edits not yet committed are kept.
        if (savedInstanceState == null) {
            mDefaultValue = formField.getDefaultValue();
        } else {
            mDefaultValue = savedInstanceState.getString(SAVED_DEFAULT_VALUE);
        }

        String title = getString(R.string.default_value_title_message, mName);
        dialog.setTitle(title);
        ViewUtils.setupGenericDialogLayout(dialog);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.dialog_fragment_default_value, container, false);

        DialogFooterView dialogFooterView = (DialogFooterView) viewGroup.findViewById(R.id.dialog_fragment_default_value_dialogfooterview);

        // Value types not listed here fall to default and get no editor, leaving only the footer.
        switch (mFormFieldValueType) {
            case DROPDOWN:
                addDropDownView(inflater, viewGroup);
                break;
            case IMAGE_URL:
            case TEXT:
            case NUMBER:
            case DATE:
            case PHONE:
            case URL:
            case ZIP:
                addTextView(inflater, viewGroup);
                break;
            case ADDRESS:
                addAddressView(viewGroup);
                break;
            case BIRTHDAY:
                addBirthdayView(inflater, viewGroup);
                break;
            default:
                break;
        }

        dialogFooterView.showSeparator(false);
        dialogFooterView.setOnFooterButtonClickListener(new DialogFooterView.OnFooterButtonClickListener() {
            @Override
            public void onPrimaryButtonClicked() {
                // If the user never touched the editor, this commits the value the dialog opened
                // with.
                mListener.onValueChanged(mId, mDefaultValue);
                DefaultValueDialogFragment.this.dismiss();
            }

            @Override
            public void onSecondaryButtonClicked() {
                // Clearing goes through the same listener call, so the activity sees an empty
                // string rather than a separate "removed" event.
                mDefaultValue = "";
                mListener.onValueChanged(mId, mDefaultValue);
                DefaultValueDialogFragment.this.dismiss();
            }

            @Override
            public void onTertiaryButtonClicked() {
                // noop
            }
        });

        return viewGroup;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the savedInstanceState branch in onCreateDialog.
        outState.putSerializable(SAVED_DEFAULT_VALUE, mDefaultValue);
    }

    private void addDropDownView(LayoutInflater inflater, ViewGroup container) {
        // A TypeToken is needed because List<String>.class cannot carry the element type; for
        // example "[\"a\",\"b\"]" parses to the ids a and b, while a null or empty value makes
        // Gson return null.
        Type defaultValueIdsType = new TypeToken<List<String>>() {}.getType();
        List<String> defaultValueIds = mGson.fromJson(mDefaultValue, defaultValueIdsType);

        MultiChoiceLabeledSpinnerView multiChoiceLabeledSpinnerView =
                (MultiChoiceLabeledSpinnerView) inflater.inflate(R.layout.view_multi_choice_labeled_spinner, container, false);

        // Label and required marker are hidden because the dialog title already names the field
        // and requiredness does not apply to a default.
        multiChoiceLabeledSpinnerView.setSubscribeFocusable(false);
        multiChoiceLabeledSpinnerView.showLabel(false);
        multiChoiceLabeledSpinnerView.showRequired(false);
        multiChoiceLabeledSpinnerView.setup(mId, mFormFieldValueType, mName, mFormFieldChoices, defaultValueIds, null);
        multiChoiceLabeledSpinnerView.setOnValueChangedListener(new FieldView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String id, String value) {
                mDefaultValue = value;
            }
        });
        // Index 0 places the editor ahead of the footer and any other children of the inflated
        // layout.
        container.addView(multiChoiceLabeledSpinnerView, 0);
    }

    private void addTextView(LayoutInflater inflater, ViewGroup container) {
        TextFormFieldView textFormFieldView = (TextFormFieldView) inflater.inflate(R.layout.view_form_field_edit_text, container, false);
        textFormFieldView.showRequired(false);
        textFormFieldView.setup(mId, mFormFieldValueType, mName, mDefaultValue);
        textFormFieldView.setOnValueChangedListener(new FieldView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String id, String value) {
                mDefaultValue = value;
            }
        });
        container.addView(textFormFieldView, 0);
    }

    private void addAddressView(ViewGroup container) {
        final Address address;
        // TextUtils.isEmpty is true for null as well as "", so a field with no default starts from
        // a blank Address instead of being parsed.
        if (TextUtils.isEmpty(mDefaultValue)) {
            address = new Address();
        } else {
            address = mGson.fromJson(mDefaultValue, Address.class);
        }

        // Built in code rather than inflated from a layout, unlike the other editors.
        AddressView addressView = new AddressView(getActivity());
        addressView.setup(address);
        addressView.setOnAddressChangedListener(new AddressView.OnAddressChangedListener() {
            @Override
            public void onAddressChanged(Address address) {
                // Every change is re-serialized in full, so mDefaultValue always holds the JSON
                // form of the latest Address.
                mDefaultValue = mGson.toJson(address);
            }
        });

        container.addView(addressView, 0);
    }

    private void addBirthdayView(LayoutInflater inflater, ViewGroup container) {
        BirthdayFormFieldView birthdayFormFieldView = (BirthdayFormFieldView)
                inflater.inflate(R.layout.view_birthday_form_field, container, false);
        birthdayFormFieldView.setSubscribeFocusable(false);
        birthdayFormFieldView.showLabel(false);
        birthdayFormFieldView.showRequired(false);
        // The stored string is handed over as is; its format is whatever BirthdayFormFieldView
        // reads and reports.
        birthdayFormFieldView.setup(mId, mDefaultValue);
        birthdayFormFieldView.setOnValueChangedListener(new FieldView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String id, String value) {
                mDefaultValue = value;
            }
        });
        container.addView(birthdayFormFieldView, 0);
    }
}
