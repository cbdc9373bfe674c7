/*
 * Shows an address as the text of an edit text and lets the user edit it in a dialog.
 * onFinishInflate finds the views and makes a click open the dialog. setup decodes the stored JSON
 * value, or starts from an empty Address, and can register a required-field rule with the Saripaar
 * validator. While the dialog is open, the AddressView reports each edit into mDialogAddress. On
 * OK the last reported address replaces mValueAddress, the text is refreshed, and the value goes
 * to the listener.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetec.android.subscribe.model.Address;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DialogTitleView;
import com.meltetec.chimpadeedoo.R;
import com.mobsandgeeks.saripaar.QuickRule;
import com.mobsandgeeks.saripaar.Validator;

public class AddressFormFieldView extends FieldView {

    /**
     * Only records the latest address from the open dialog; nothing is shown or reported until OK
     * is pressed.
     */
    private AddressView.OnAddressChangedListener mOnAddressChangedListener = new AddressView.OnAddressChangedListener() {
        @Override
        public void onAddressChanged(Address address) {
            mDialogAddress = address;
        }
    };
    private EditText mEditText;
    private TextView mErrorTextView;
    private Address mValueAddress;
    private OnValueChangedListener mListener;
    private String mValue;
    private String mId;
    private Gson mGson;
    /**
     * Stays null while the open dialog has reported no edit, so OK then keeps the previous
     * address.
     */
    private Address mDialogAddress;

    public AddressFormFieldView(Context context) {
        super(context, null);
    }

    public AddressFormFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mGson = new Gson();
        // Starts with FieldView's no-op listener, so the OK handler can call mListener even if no
        // listener was ever set.
        mListener = mDummyOnValueChangedListener;

        mEditText = (EditText) findViewById(R.id.view_address_form_field_formfieldchoicestext);
        mErrorTextView = (TextView) findViewById(R.id.view_address_form_field_error_textview);

        mEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressDialog();
            }
        });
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
        // Touches anywhere on the field are handed to the edit text and always consumed, so the
        // whole field behaves like the edit text.
        mEditText.onTouchEvent(event);
        return true;
    }

    /**
     * Needs onFinishInflate to have run, because it uses mEditText and mGson. setRequired must be
     * called before this for the rule to be added; the rule checks the displayed text, so it
     * depends on what Address.toString gives for an empty address.
     */
    public void setup(String id, String value, Validator validator) {
        mId = id;
        mValue = value;

        // The same field id always maps to the same view id (see FieldView), so the edit text
        // keeps a stable id when the form is rebuilt.
        setupFocuseableId(mEditText, mId);

        if (TextUtils.isEmpty(value)) {
            mValueAddress = new Address();
        } else {
            mValueAddress = mGson.fromJson(value, Address.class);
        }

        mEditText.setText(mValueAddress.toString());

        if (validator != null && isRequired()) {
            validator.put(this, new QuickRule<AddressFormFieldView>() {
                @Override
                public boolean isValid(AddressFormFieldView view) {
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

    private void showAddressDialog() {
        // Reset on each opening, so edits left over from an earlier dialog cannot be committed.
        mDialogAddress = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        DialogTitleView titleView = new DialogTitleView(getContext());
        titleView.setTitle(R.string.address);
        titleView.showSeparator(false);

        AddressView addressView = new AddressView(getContext());
        // AddressView builds a new Address on each change rather than changing this one, so
        // mValueAddress stays as it is until OK copies mDialogAddress over.
        addressView.setup(mValueAddress);
        addressView.setOnAddressChangedListener(mOnAddressChangedListener);
        int padding = (int) getResources().getDimension(R.dimen.triple_space);
        addressView.setPadding(padding, 0, padding, 0);

        builder.setCustomTitle(titleView)
                .setView(addressView)
                .setPositiveButton(R.string.ok_allcaps, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button commits; closing the dialog any other way leaves the
                        // address and the reported value unchanged.
                        setError(null);

                        if (mDialogAddress != null) {
                            mValueAddress = mDialogAddress;
                        }

                        // Also runs when nothing was edited, so the text and the listener are
                        // refreshed with the unchanged address.
                        mEditText.setText(mValueAddress.toString());

                        // An empty address is reported as an empty value instead of JSON
                        String value = mValueAddress.isEmpty() ? "" : mGson.toJson(mValueAddress);
                        mListener.onValueChanged(mId, value);

                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        ViewUtils.setupGenericDialogLayout(dialog);

        dialog.show();
    }

}
