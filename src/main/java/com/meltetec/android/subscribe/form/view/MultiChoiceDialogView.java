/*
 * Shows a form field's selected choices as one comma-joined text and, when tapped, opens an alert
 * dialog listing every choice as checkboxes or radio buttons. onFinishInflate binds the child
 * views, then setup stores the choices and selected ids, wires the tap to the matching dialog and
 * can register a required-field rule. Each dialog edits a copy of the selected ids and commits it
 * only when OK is pressed. It then refreshes the text and reports the ids to the listener as a
 * JSON array.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetec.android.subscribe.form.FormFieldChoice;
import com.meltetec.android.subscribe.form.FormFieldValueType;
import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.android.subscribe.view.MultiChoiceDialogUtils;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.Validator;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceDialogView extends MultiChoiceView {

    /**
     * Tapping this text opens the dialog, and touches on the whole view are forwarded to it.
     */
    private FormFieldChoicesText mChoicesText;
    private TextView mTextView;
    private TextView mErrorTextView;

    /**
     * Serializes the committed id list into the JSON string passed to the listener.
     */
    private Gson mGson;
    /**
     * Starts as the inherited placeholder listener, so a dialog can call it before a real listener
     * is set.
     */
    private OnValueChangedListener mListener;
    /**
     * Replaced as a whole when a dialog is confirmed rather than edited in place; it is non-null
     * from onFinishInflate onwards.
     */
    private List<String> mValueIds;
    private List<FormFieldChoice> mFormFieldChoices;

    public MultiChoiceDialogView(Context context) {
        this(context, null);
    }

    public MultiChoiceDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child lookups belong here because the children exist only once inflation has finished, and
     * setup relies on these fields being bound.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mGson = new Gson();
        mValueIds = new ArrayList<>();
        mListener = mDummyOnValueChangedListener;
        mTextView = (TextView) findViewById(R.id.view_multi_choice_label_textview);
        mChoicesText = (FormFieldChoicesText) findViewById(R.id.view_multi_choice_dialog_formfieldchoicestext);
        mErrorTextView = (TextView) findViewById(R.id.view_multi_choice_dialog_error_textview);
    }

    @Override public void setup(
            final String formFieldId,
            final FormFieldValueType formFieldValueType,
            final String name,
            final List<FormFieldChoice> formFieldChoices,
            final List<String> valueIds,
            Validator validator) {
        mTextView.setText(name);
        mFormFieldChoices = formFieldChoices;
        // A null list becomes an empty one, so the contains and size calls here, in the dialogs
        // and in the validator rule do not fail.
        mValueIds = valueIds == null ? new ArrayList<String>() : valueIds;
        updateChoicesDescription();

        setupFocuseableId(mChoicesText, formFieldId);
        // Only CHECKBOXES and RADIO attach a click handler; any other value type leaves the text
        // without one.
        switch (formFieldValueType) {
            case CHECKBOXES:
                mChoicesText.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        showCheckBoxAlertDialog(formFieldId, name);
                    }
                });
                break;
            case RADIO:
                mChoicesText.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        showRadioAlertDialog(formFieldId, name);
                    }
                });
                break;
            default:
                break;
        }

        // Builds the same text as updateChoicesDescription. If no id matches, for example ids
        // ["x"] against choices a and b, the values list is empty and the pick-one hint is set
        // instead.
        List<String> values = new ArrayList<>();
        for (FormFieldChoice formFieldChoice : formFieldChoices) {
            if (mValueIds.contains(formFieldChoice.getId())) {
                values.add(formFieldChoice.getValue());
            }
        }
        final String combined = FormatUtils.commaCombine(values);
        if (values.size() == 0) {
            mChoicesText.setHint(R.string.pick_one);
        } else {
            mChoicesText.setText(combined);
        }

        // The rule is added only when a validator is given and the field is required. It calls
        // getValueIds at validation time, so it sees ids committed later by a dialog; after an
        // empty checkbox dialog is confirmed the size is 0 and the required-field message is
        // returned.
        if (validator != null && isRequired()) {
            validator.put(this, new QuickRule<MultiChoiceDialogView>() {
                @Override public boolean isValid(MultiChoiceDialogView view) {
                    return view.getValueIds().size() > 0;
                }

                @Override public String getMessage(Context context) {
                    return context.getString(R.string.required_field_error_message);
                }
            });
        }
    }

    @Override public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    /**
     * A null or empty error clears the message and restores the normal background. INVISIBLE
     * rather than GONE keeps the error row's space, so the layout does not shift.
     */
    @Override public void setError(String error) {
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forwards every touch to the choices text and always consumes it, so the whole row reacts
        // as the text would.
        mChoicesText.onTouchEvent(event);
        return true;
    }

    public List<String> getValueIds() {
        return mValueIds;
    }

    public void setSubscribeFocusable(boolean subscribeFocusable) {
        mChoicesText.setFocusable(subscribeFocusable);
        mChoicesText.setFocusableInTouchMode(subscribeFocusable);
    }

    /**
     * Builds the checkbox dialog from mFormFieldChoices, with the boxes pre-ticked from mValueIds.
     */
    private void showCheckBoxAlertDialog(final String formFieldId, String name) {
        // Ticks and unticks change only this copy, so dismissing without OK leaves mValueIds
        // untouched.
        final List<String> checkedValueIds = new ArrayList<>(mValueIds);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final CharSequence[] choices = MultiChoiceDialogUtils.createChoices(mFormFieldChoices);
        final boolean[] checkedChoices =
                MultiChoiceDialogUtils.createCheckedChoices(mFormFieldChoices, mValueIds);
        DialogTitleView dialogTitleView = new DialogTitleView(getContext());
        dialogTitleView.setTitle(name);
        builder.setCustomTitle(dialogTitleView)
                .setMultiChoiceItems(choices, checkedChoices, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is used as an index into mFormFieldChoices, so the item arrays
                        // built above must keep that list's order.
                        FormFieldChoice formFieldChoice = mFormFieldChoices.get(which);
                        String id = formFieldChoice.getId();
                        if (isChecked) {
                            checkedValueIds.add(id);
                        } else {
                            // remove(Object) drops the first equal id.
                            checkedValueIds.remove(id);
                        }
                    }
                })
                .setPositiveButton(R.string.ok_allcaps, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // On OK the error is cleared, the copy is adopted, the text is refreshed,
                        // and the ids are reported as JSON such as ["a","c"].
                        setError(null);
                        mValueIds = checkedValueIds;
                        updateChoicesDescription();
                        mListener.onValueChanged(formFieldId, mGson.toJson(mValueIds));
                    }
                });
        AlertDialog alertDialog = builder.create();
        ViewUtils.setupGenericDialogLayout(alertDialog);
        ListView listView = alertDialog.getListView();
        ViewUtils.setupAlertDialogListViewUI(getContext(), listView, true);
        alertDialog.show();
    }

    private void showRadioAlertDialog(final String formFieldId, String name) {
        // Starts as a copy of the current ids, so OK with no tap commits them unchanged; after any
        // tap it holds exactly the one tapped id.
        final List<String> radioValueIds = new ArrayList<>(mValueIds);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final CharSequence[] choices = MultiChoiceDialogUtils.createChoices(mFormFieldChoices);
        final int checkedChoiceIndex = MultiChoiceDialogUtils.findCheckedChoiceIndex(mFormFieldChoices, mValueIds);
        DialogTitleView dialogTitleView = new DialogTitleView(getContext());
        dialogTitleView.setTitle(name);
        builder.setCustomTitle(dialogTitleView)
                .setSingleChoiceItems(choices, checkedChoiceIndex, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Emptied before each add so that only the latest tapped choice is kept.
                        radioValueIds.clear();
                        FormFieldChoice formFieldChoice = mFormFieldChoices.get(which);
                        String id = formFieldChoice.getId();
                        radioValueIds.add(id);
                    }
                })
                .setPositiveButton(R.string.ok_allcaps, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        setError(null);
                        // Commits the single choice the same way the checkbox dialog commits its
                        // copy.
                        mValueIds = radioValueIds;
                        updateChoicesDescription();
                        mListener.onValueChanged(formFieldId, mGson.toJson(mValueIds));
                    }
                });
        AlertDialog alertDialog = builder.create();
        ViewUtils.setupGenericDialogLayout(alertDialog);
        alertDialog.show();
        ListView listView = alertDialog.getListView();
        ViewUtils.setupAlertDialogListViewUI(getContext(), listView, true);
    }

    private void updateChoicesDescription() {
        String choicesDescription = createChoicesDescription();
        mChoicesText.setText(choicesDescription);
    }

    /**
     * Walks the choices in their own order, not in the order the ids were picked. For example, ids
     * ["c","a"] on choices a, b and c give the values of a then c, joined by commaCombine.
     */
    private String createChoicesDescription() {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < mFormFieldChoices.size(); i++) {
            FormFieldChoice formFieldChoice = mFormFieldChoices.get(i);
            if (mValueIds.contains(formFieldChoice.getId())) {
                values.add(formFieldChoice.getValue());
            }
        }
        return FormatUtils.commaCombine(values);
    }
}
