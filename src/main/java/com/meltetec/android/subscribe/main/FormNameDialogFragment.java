/*
 * Asks the user for a form name, prefilled with a default, and hands the typed name together with
 * the CreateFormMode it was opened with back to the host activity. newInstance packs title,
 * message, default name and mode into the arguments; onCreate unpacks them into fields that
 * onCreateDialog and onCreateView read, so the arguments must be set before creation. onAttach
 * casts the activity to OnFormNameChosenListener; the footer's primary button calls it and
 * dismisses, the secondary button only dismisses. A text watcher enables the primary button only
 * while the field holds text.
 */
package com.meltetec.android.subscribe.main;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meltetec.android.subscribe.controller.BaseDialogFragment;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogFooterView;
import com.meltetec.chimpadeedoo.R;

public class FormNameDialogFragment extends BaseDialogFragment {
    private static final String ARG_FORM_TITLE = "FormNameDialogFragment.FormTitle";
    private static final String ARG_FORM_MESSAGE = "FormNameDialogFragment.FormMessage";
    private static final String ARG_DEFAULT_FORM_NAME = "FormNameDialogFragment.DefaultFormName";
    private static final String ARG_CREATE_FORM_MODE = "FormNameDialogFragment.CreateFormMode";

    private String mTitle;
    private String mMessage;
    private String mDefaultName;
    private CreateFormMode mCreateFormMode;
    private EditText mFormNameEditText;
    private DialogFooterView mDialogFooterView;

    private OnFormNameChosenListener mListener;

    public interface OnFormNameChosenListener {
        void onFormNameChosen(String formName, CreateFormMode createFormMode);
    }

    public static FormNameDialogFragment newInstance(String title,
                                                     String message,
                                                     String defaultFormName,
                                                     CreateFormMode createFormMode) {
        FormNameDialogFragment formNameDialogFragment = new FormNameDialogFragment();
        // Retained so the instance and its fields survive activity re-creation; onDestroyView then
        // clears the dismiss message for this case.
        formNameDialogFragment.setRetainInstance(true);

        Bundle args = new Bundle();
        args.putString(ARG_FORM_TITLE, title);
        args.putString(ARG_FORM_MESSAGE, message);
        args.putString(ARG_DEFAULT_FORM_NAME, defaultFormName);
        args.putSerializable(ARG_CREATE_FORM_MODE, createFormMode);

        formNameDialogFragment.setArguments(args);

        return formNameDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs on every attach, so a retained instance picks up the new activity after
        // re-creation; an activity that does not implement the interface makes this cast throw
        // ClassCastException.
        mListener = (OnFormNameChosenListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mTitle = args.getString(ARG_FORM_TITLE);
        mMessage = args.getString(ARG_FORM_MESSAGE);
        mDefaultName = args.getString(ARG_DEFAULT_FORM_NAME);
        // The enum went in as a Serializable, so it must be cast back here.
        mCreateFormMode = (CreateFormMode) args.getSerializable(ARG_CREATE_FORM_MODE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_Caribbean_Dialog);

        dialog.setTitle(mTitle);
        ViewUtils.setupGenericDialogLayout(dialog);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_form_name, container, false);

        TextView messageTextView = (TextView) view.findViewById(R.id.dialog_fragment_form_name_message_textview);
        mFormNameEditText = (EditText) view.findViewById(R.id.dialog_fragment_form_name_edittext);
        mDialogFooterView = (DialogFooterView) view.findViewById(R.id.dialog_fragment_form_name_dialogfooterview);

        messageTextView.setText(mMessage);

        mFormNameEditText.setText(mDefaultName);
        // Places the cursor after the default name, so typing extends it; a null default leaves an
        // empty field and position 0.
        mFormNameEditText.setSelection(mFormNameEditText.getText().length());
        // Added after setText, so the prefill does not run the watcher and the primary button only
        // follows the user's edits.
        mFormNameEditText.addTextChangedListener(mTextWatcher);

        mDialogFooterView.setOnFooterButtonClickListener(mOnFooterButtonClickListener);
        mDialogFooterView.showSeparator(false);

        return view;
    }

    @Override
    public void onDestroyView () {
        // Clear the dismiss message so the retained dialog is not dismissed when its view is destroyed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();

    }

    private DialogFooterView.OnFooterButtonClickListener mOnFooterButtonClickListener = new DialogFooterView.OnFooterButtonClickListener() {
        @Override
        public void onPrimaryButtonClicked() {
            String formName = mFormNameEditText.getText().toString();

            // The name goes out exactly as typed, not trimmed, so a name of only spaces reaches
            // the listener.
            mListener.onFormNameChosen(formName, mCreateFormMode);

            FormNameDialogFragment.this.dismiss();
        }

        @Override
        public void onSecondaryButtonClicked() {
            FormNameDialogFragment.this.dismiss();
        }

        @Override
        public void onTertiaryButtonClicked() {
            /* Not used. */
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // For example, deleting the last character leaves s empty and disables the primary
            // button, while typing any character, even a space, enables it again.
            boolean isFormNameEmpty = TextUtils.isEmpty(s.toString());

            mDialogFooterView.setPrimaryButtonEnabled(!isFormNameEmpty);
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };
}
