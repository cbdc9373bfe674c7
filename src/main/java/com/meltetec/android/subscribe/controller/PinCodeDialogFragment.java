package com.meltetec.android.subscribe.controller;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogFooterView;
import com.meltetec.chimpadeedoo.R;

/**
 * Asks for a PIN and hands it to the target fragment, or to the host activity when there is no
 * target. The dialog does not dismiss itself on OK: the listener decides, so a wrong PIN can leave
 * it open. Cancel, Back and a tap outside hand on an empty PIN.
 */
public class PinCodeDialogFragment extends BaseLegacyDialogFragment {

    private EditText mPinCodeEditText;
    private DialogFooterView mDialogFooterView;

    public interface OnPinCodeResult {
        void onPinCodeResult(String pinCode);
    }

    public static PinCodeDialogFragment newInstance() {
        return new PinCodeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_Caribbean_Dialog);

        dialog.setTitle(R.string.pin_code);
        ViewUtils.setupGenericDialogLayout(dialog);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_pin_code, container, false);

        mPinCodeEditText = (EditText) view.findViewById(R.id.dialog_fragment_pin_code_edittext);
        mDialogFooterView = (DialogFooterView) view.findViewById(R.id.dialog_fragment_pin_code_dialogfooterview);

        mPinCodeEditText.addTextChangedListener(mTextWatcher);

        mDialogFooterView.setOnFooterButtonClickListener(mOnFooterButtonClickListener);
        // OK stays off until a digit is typed.
        mDialogFooterView.setPrimaryButtonEnabled(!TextUtils.isEmpty(mPinCodeEditText.getText()));
        mDialogFooterView.showSeparator(false);

        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        onResult("");
    }

    private void onResult(String pinCode) {
        Fragment target = getTargetFragment();
        OnPinCodeResult listener = (OnPinCodeResult) (target != null ? target : getActivity());
        listener.onPinCodeResult(pinCode);
    }

    private DialogFooterView.OnFooterButtonClickListener mOnFooterButtonClickListener = new DialogFooterView.OnFooterButtonClickListener() {
        @Override
        public void onPrimaryButtonClicked() {
            String pinCode = mPinCodeEditText.getText().toString();
            // Cleared so that a wrong PIN can be typed again at once.
            mPinCodeEditText.setText("");

            onResult(pinCode);
        }

        @Override
        public void onSecondaryButtonClicked() {
            onResult("");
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
            mDialogFooterView.setPrimaryButtonEnabled(!TextUtils.isEmpty(s));
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };
}
