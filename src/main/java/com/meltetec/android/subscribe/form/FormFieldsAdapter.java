/*
 * Binds a cursor of form-field rows to field views. newView inflates a layout chosen by the row's
 * value type and the current display mode, and bindView dispatches on the row's field type to fill
 * that view with its label, choices, current value, required flag and API error text. Current
 * values live in two maps keyed by field id, one for merge fields and one for interest categories,
 * and are seeded from row defaults when default application is on. Edits reported by a bound view
 * are forwarded to an OnFormFieldChangedListener, which starts as a no-op. The mode only affects
 * views inflated after it is set, while errors, validator and maps are read at each bind.
 */
package com.meltetec.android.subscribe.form;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.chimpbot2.model.MergeField;
import com.meltetec.android.subscribe.controller.Converter;
import com.meltetec.android.subscribe.form.view.AddressFormFieldView;
import com.meltetec.android.subscribe.form.view.BirthdayFormFieldView;
import com.meltetec.android.subscribe.form.view.DateFormFieldView;
import com.meltetec.android.subscribe.form.view.FieldView;
import com.meltetec.android.subscribe.form.view.FormFieldsView;
import com.meltetec.android.subscribe.form.view.MultiChoiceDialogView;
import com.meltetec.android.subscribe.form.view.MultiChoiceLabeledSpinnerView;
import com.meltetec.android.subscribe.form.view.MultiChoiceView;
import com.meltetec.android.subscribe.form.view.TextFormFieldView;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.Validator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormFieldsAdapter extends CursorAdapter {

    /**
     * Cursor column indexes every read below relies on; index 0 is never read here, and FORM_ID,
     * DISPLAY_ORDER and VISIBLE are not read by this adapter.
     */
    public interface FormFieldsQuery {
        int FORM_FIELD_FORM_ID = 1;
        int FORM_FIELD_ID = 2;
        int FORM_FIELD_TYPE = 3;
        int FORM_FIELD_NAME = 4;
        int FORM_FIELD_CHOICES = 5;
        int FORM_FIELD_DEFAULT_VALUE = 6;
        int FORM_FIELD_VALUE_TYPE = 7;
        int FORM_FIELD_DISPLAY_ORDER = 8;
        int FORM_FIELD_REQUIRED = 9;
        int FORM_FIELD_VISIBLE = 10;
    }

    /**
     * Called from a bound view with its field id and new value; which method fires depends on the
     * row's FormFieldType, not on the view.
     */
    public interface OnFormFieldChangedListener {
        void onInterestChanged(String interestCategoryId, String choiceJson);

        void onMergeFieldChanged(String mergeFieldTag, String text);
    }

    /**
     * When true, a field with no stored value takes the row's default, and that default is written
     * back into the values map.
     */
    private boolean mApplyDefaultValues;
    private LayoutInflater mInflater;
    /**
     * Interest values by field id, each a JSON string list of chosen ids that Gson parses at bind
     * time.
     */
    private Map<String, String> mInterestsValuesMap;
    /**
     * Merge-field values by field id; RADIO and DROPDOWN values are parsed as JSON string lists,
     * other types are handed to the view as they are.
     */
    private Map<String, String> mMergeFieldsValuesMap;
    private Validator mValidator;
    /**
     * Scanned in full for every bound row by createErrorMessage; starts empty so rows can bind
     * before setErrors is called.
     */
    private List<ErrorResponse.Error> mErrors;
    private Gson mGson;
    /**
     * Stands in until a real listener is set, so the bind callbacks can call the listener without
     * a null check.
     */
    private OnFormFieldChangedListener mDummyOnFormFieldChangedListener = new OnFormFieldChangedListener() {
        @Override
        public void onInterestChanged(String interestCategoryId, String choiceJson) {
        }

        @Override
        public void onMergeFieldChanged(String mergeFieldTag, String text) {
        }
    };
    private OnFormFieldChangedListener mOnFormFieldChangedListener;
    /**
     * Read only in newView; defaults to INLINE.
     */
    private FormFieldsView.Mode mMode;

    public FormFieldsAdapter(Context context, boolean applyDefaultValues) {
        // Starts with no cursor, so there are no rows until one is swapped in; flags 0 turns off
        // auto-requery and content-observer registration.
        super(context, null, 0);
        mApplyDefaultValues = applyDefaultValues;
        mMode = FormFieldsView.Mode.INLINE;
        mGson = new Gson();
        mInflater = LayoutInflater.from(context);
        mInterestsValuesMap = new HashMap<>();
        mMergeFieldsValuesMap = new HashMap<>();
        mErrors = Collections.emptyList();
        mOnFormFieldChangedListener = mDummyOnFormFieldChangedListener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        String valueTypeValue = cursor.getString(FormFieldsQuery.FORM_FIELD_VALUE_TYPE);
        // A value-type string that matches no constant throws here, so every row must hold one of
        // FormFieldValueType's names.
        FormFieldValueType valueType = FormFieldValueType.fromValue(valueTypeValue);

        View view;
        switch (valueType) {
            case DROPDOWN:
                MultiChoiceLabeledSpinnerView multiChoiceLabeledSpinnerView = (MultiChoiceLabeledSpinnerView) mInflater.inflate(R.layout.view_multi_choice_labeled_spinner, parent, false);
                // INLINE fixes the spinner to a dimension width and makes it non-focusable;
                // DESIGNER only makes it non-focusable; other modes keep the layout's width and
                // focus.
                if (mMode == FormFieldsView.Mode.INLINE) {
                    // getDimension returns pixels as a float, truncated to int here.
                    int width = (int) mContext.getResources().getDimension(R.dimen.inline_spinner_width);
                    ViewGroup.LayoutParams params = multiChoiceLabeledSpinnerView.getLayoutParams();
                    params.width = width;
                    multiChoiceLabeledSpinnerView.setLayoutParams(params);
                    multiChoiceLabeledSpinnerView.setSubscribeFocusable(false);
                } else if (mMode == FormFieldsView.Mode.DESIGNER) {
                    multiChoiceLabeledSpinnerView.setSubscribeFocusable(false);
                }
                view = multiChoiceLabeledSpinnerView;
                break;
            case CHECKBOXES:
            case RADIO:
                // In INLINE mode the choices are laid out in the row itself; every other mode uses
                // the dialog-based view.
                if (mMode == FormFieldsView.Mode.INLINE) {
                    view = mInflater.inflate(R.layout.view_multi_choice_inline, parent, false);
                } else {
                    view = mInflater.inflate(R.layout.view_multi_choice_dialog, parent, false);
                    if (mMode == FormFieldsView.Mode.DESIGNER) {
                        ((MultiChoiceDialogView) view).setSubscribeFocusable(false);
                    }
                }
                break;
            case DATE:
                view = mInflater.inflate(R.layout.view_date_form_field, parent, false);
                if (mMode == FormFieldsView.Mode.DESIGNER) {
                    ((DateFormFieldView) view).setSubscribeFocusable(false);
                }
                break;
            case ADDRESS:
                view = mInflater.inflate(R.layout.view_address_form_field, parent, false);
                if (mMode == FormFieldsView.Mode.DESIGNER) {
                    ((AddressFormFieldView) view).setSubscribeFocusable(false);
                }
                break;
            case BIRTHDAY:
                view = mInflater.inflate(R.layout.view_birthday_form_field, parent, false);
                if (mMode == FormFieldsView.Mode.DESIGNER) {
                    ((BirthdayFormFieldView) view).setSubscribeFocusable(false);
                }
                break;
            // Covers TEXT, NUMBER, PHONE, URL, IMAGE_URL and ZIP, which all share the plain
            // text-field layout.
            default:
                view = mInflater.inflate(R.layout.view_form_field_edit_text, parent, false);
                if (mMode == FormFieldsView.Mode.DESIGNER) {
                    ((TextFormFieldView) view).setSubscribeFocusable(false);
                }
                break;
        }
        return view;
    }

    /**
     * One view type per value type, so a recycled view is only reused for a row that newView
     * would inflate the same way.
     */
    @Override
    public int getViewTypeCount() {
        return FormFieldValueType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the cursor to this position before the column is read; the ordinal stays
        // within the count returned by getViewTypeCount, so reordering the enum changes view-type
        // ids.
        Cursor cursor = (Cursor) getItem(position);
        return FormFieldValueType.fromValue(cursor.getString(FormFieldsQuery.FORM_FIELD_VALUE_TYPE)).ordinal();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String formFieldTypeValue = cursor.getString(FormFieldsQuery.FORM_FIELD_TYPE);
        // Unknown field-type strings throw; the switch covers both constants.
        FormFieldType formFieldType = FormFieldType.fromValue(formFieldTypeValue);
        switch (formFieldType) {
            case MERGE_FIELD:
                bindMergeFieldView(view, context, cursor);
                break;
            case INTEREST_CATEGORY:
                bindInterestCategoryView(view, context, cursor);
                break;
        }
    }

    /**
     * Views already inflated keep the layout of the mode they were created under.
     */
    public void setMode(FormFieldsView.Mode mode) {
        mMode = mode;
    }

    /**
     * Kept by reference, so defaults written during binding land in the caller's map.
     */
    public void setMergeFieldsValuesMap(Map<String, String> mergeFieldsValuesMap) {
        mMergeFieldsValuesMap = mergeFieldsValuesMap;
    }

    public void setInterestsValuesMap(Map<String, String> interestsValuesMap) {
        mInterestsValuesMap = interestsValuesMap;
    }

    public void setOnFormFieldChangedListener(OnFormFieldChangedListener onFormFieldChangedListener) {
        mOnFormFieldChangedListener = onFormFieldChangedListener;
    }

    /**
     * Replaces both maps with empty ones, so the next binds start from defaults (or null values)
     * instead of earlier entries; maps handed in before are left untouched.
     */
    public void nukeDefaultValuesMaps(){
        mInterestsValuesMap = new HashMap<>();
        mMergeFieldsValuesMap = new HashMap<>();
    }

    public void setValidator(Validator validator) {
        mValidator = validator;
    }

    /**
     * Takes effect when rows are next bound, since createErrorMessage reads it during bindView.
     */
    public void setErrors(List<ErrorResponse.Error> errors) {
        mErrors = errors;
    }

    private void bindMergeFieldView(View view, Context context, Cursor cursor) {
        String id = cursor.getString(FormFieldsQuery.FORM_FIELD_ID);
        String name = cursor.getString(FormFieldsQuery.FORM_FIELD_NAME);
        String choicesValue = cursor.getString(FormFieldsQuery.FORM_FIELD_CHOICES);
        String defaultValue = cursor.getString(FormFieldsQuery.FORM_FIELD_DEFAULT_VALUE);
        String valueTypeValue = cursor.getString(FormFieldsQuery.FORM_FIELD_VALUE_TYPE);
        // Only the value 1 marks a field required; any other value, including 0, makes it
        // optional.
        boolean required = cursor.getInt(FormFieldsQuery.FORM_FIELD_REQUIRED) == 1;

        final String errorMessage = createErrorMessage(id);
        Type valueIdsType = new TypeToken<List<String>>() {
        }.getType();

        String value = mMergeFieldsValuesMap.get(id);
        // A stored value wins over the default; with defaults off and nothing stored, value stays
        // null.
        if (value == null && mApplyDefaultValues) {
            value = defaultValue;
            // Writing the default back means later binds of this row find it and the map matches
            // what the view shows.
            mMergeFieldsValuesMap.put(id, value);
        }

        // Merge-field choices arrive wrapped in an options object, and Converter turns its plain
        // strings into FormFieldChoice entries.
        MergeField.Options choicesOptions = mGson.fromJson(choicesValue, MergeField.Options.class);
        FormFieldValueType valueType = FormFieldValueType.fromValue(valueTypeValue);
        List<String> choices = choicesOptions.getChoices();
        List<FormFieldChoice> formFieldChoices = Converter.choicesToFormFieldChoices(choices);

        final FieldView fieldView = (FieldView) view;
        fieldView.setRequired(required);
        // An error shows only when at least one API error names this field id; "" clears it.
        fieldView.setError(errorMessage);

        // Re-set on every bind because views are recycled across rows; the id passed on comes from
        // the view, which setup below assigns.
        fieldView.setOnValueChangedListener(new FieldView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String fieldId, String value) {
                mOnFormFieldChangedListener.onMergeFieldChanged(fieldId, value);
            }
        });
        switch (valueType) {
            case RADIO:
            case DROPDOWN:
                // The value is a JSON array of selected ids, e.g. ["a","b"] becomes a two-element
                // list; Gson gives null for a null value.
                List<String> valueIds = mGson.fromJson(value, valueIdsType);
                MultiChoiceView multiChoiceView = (MultiChoiceView) view;
                multiChoiceView.setup(id, valueType, name, formFieldChoices, valueIds, mValidator);
                break;
            case DATE:
                DateFormFieldView dateFormFieldView = (DateFormFieldView) view;
                dateFormFieldView.setup(id, value, name, mValidator);
                break;
            case ADDRESS:
                AddressFormFieldView addressFormFieldView = (AddressFormFieldView) view;
                addressFormFieldView.setup(id, value, mValidator);
                break;
            case BIRTHDAY:
                BirthdayFormFieldView birthdayFormFieldView = (BirthdayFormFieldView) view;
                birthdayFormFieldView.setup(id, value, mValidator);
                break;
            default:
                TextFormFieldView textFormFieldView = (TextFormFieldView) view;
                textFormFieldView.setup(id, valueType, name, value, mValidator);
                break;
        }
    }

    /**
     * Interest categories differ from merge fields: their choices JSON is already a
     * FormFieldChoice list, and every row is shown as a multi-choice view.
     */
    private void bindInterestCategoryView(View view, Context context, Cursor cursor) {
        String id = cursor.getString(FormFieldsQuery.FORM_FIELD_ID);
        String name = cursor.getString(FormFieldsQuery.FORM_FIELD_NAME);
        String choicesValue = cursor.getString(FormFieldsQuery.FORM_FIELD_CHOICES);
        String defaultValue = cursor.getString(FormFieldsQuery.FORM_FIELD_DEFAULT_VALUE);
        String valueTypeValue = cursor.getString(FormFieldsQuery.FORM_FIELD_VALUE_TYPE);
        boolean required = cursor.getInt(FormFieldsQuery.FORM_FIELD_REQUIRED) == 1;

        String errorMessage = createErrorMessage(id);
        Type formFieldChoicesType = new TypeToken<List<FormFieldChoice>>() {
        }.getType();
        Type valueIdsType = new TypeToken<List<String>>() {
        }.getType();

        String value = mInterestsValuesMap.get(id);
        if (value == null && mApplyDefaultValues) {
            value = defaultValue;
            mInterestsValuesMap.put(id, value);
        }

        FormFieldValueType valueType = FormFieldValueType.fromValue(valueTypeValue);
        List<FormFieldChoice> formFieldChoices = mGson.fromJson(choicesValue, formFieldChoicesType);
        List<String> valueIds = mGson.fromJson(value, valueIdsType);
        // Sorts the freshly parsed choices ascending by display order, e.g. orders 2, 0, 1 come
        // out as 0, 1, 2.
        Collections.sort(formFieldChoices, new Comparator<FormFieldChoice>() {
            @Override
            public int compare(FormFieldChoice lhs, FormFieldChoice rhs) {
                return lhs.getDisplayOrder() - rhs.getDisplayOrder();
            }
        });

        FieldView fieldView = (FieldView) view;
        fieldView.setRequired(required);
        fieldView.setError(errorMessage);
        fieldView.setOnValueChangedListener(new FieldView.OnValueChangedListener() {
            @Override
            public void onValueChanged(String fieldId, String value) {
                mOnFormFieldChangedListener.onInterestChanged(fieldId, value);
            }
        });

        // This cast requires interest rows to carry DROPDOWN, CHECKBOXES or RADIO, the types
        // newView inflates as multi-choice views.
        MultiChoiceView multiChoiceView = (MultiChoiceView) view;
        multiChoiceView.setup(id, valueType, name, formFieldChoices, valueIds, mValidator);
    }

    /**
     * Joins the messages of errors whose field equals this id, separated by newlines with none
     * trailing: two matches "A" and "B" give "A\nB", and no match gives "".
     */
    private String createErrorMessage(String formFieldId){
        String errorMessage = "";
        List<String> errorMessages = new ArrayList<>();
        for (ErrorResponse.Error apiError : mErrors) {
            if (formFieldId.equals(apiError.getField())) {
                errorMessages.add(apiError.getMessage());
            }
        }
        for (int i = 0; i < errorMessages.size(); i++) {
            errorMessage += errorMessages.get(i);
            if (i < errorMessages.size() - 1) {
                errorMessage += "\n";
            }
        }
        return errorMessage;
    }

}
