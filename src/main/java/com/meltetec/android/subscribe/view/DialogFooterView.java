/*
 * Builds a dialog footer of three buttons and a separator, inflated into this vertical container.
 * Button texts come from XML attributes or fall back to the OK and Cancel strings. Callers attach
 * one listener whose three callbacks map one to one onto the buttons, and they can enable buttons,
 * switch to a layout where only the third button shows, and show or hide the separator. The button
 * and separator fields are filled only by the constructor's inflation, so the other methods depend
 * on it having run.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meltetec.chimpadeedoo.R;

public class DialogFooterView extends LinearLayout {

    private SeparatorView mSeparatorView;
    private Button mPrimaryButton;
    private Button mSecondaryButton;
    private Button mTertiaryButton;

    private OnFooterButtonClickListener mListener;

    public DialogFooterView(Context context) {
        this(context, null);
    }

    public DialogFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DialogFooterView);
        if (typedArray != null) {
            String primaryButtonTitle = typedArray.getString(R.styleable.DialogFooterView_primaryButtonTitle);
            String secondaryButtonTitle = typedArray.getString(R.styleable.DialogFooterView_secondaryButtonTitle);
            String tertiaryButtonTitle = typedArray.getString(R.styleable.DialogFooterView_tertiaryButtonTitle);

            // An empty or missing title falls back to a resource string, and the secondary and
            // tertiary buttons both default to the same Cancel text.
            if (TextUtils.isEmpty(primaryButtonTitle)) {
                primaryButtonTitle = getResources().getString(R.string.ok_allcaps);
            }

            if (TextUtils.isEmpty(secondaryButtonTitle)) {
                secondaryButtonTitle = getResources().getString(R.string.cancel_allcaps);
            }

            if (TextUtils.isEmpty(tertiaryButtonTitle)) {
                tertiaryButtonTitle = getResources().getString(R.string.cancel_allcaps);
            }

            // Recycled once all three strings are read, since the TypedArray must not be used
            // after this.
            typedArray.recycle();

            setOrientation(VERTICAL);

            // attachToRoot is true, so the inflated children are added directly under this view
            // and the lookups below find them.
            LayoutInflater.from(getContext()).inflate(R.layout.view_dialog_footer, this, true);

            mSeparatorView = (SeparatorView)findViewById(R.id.view_dialog_footer_primary_button_separatorview);

            mPrimaryButton = (Button)findViewById(R.id.view_dialog_footer_primary_button);
            mSecondaryButton = (Button)findViewById(R.id.view_dialog_footer_secondary_button);
            mTertiaryButton = (Button)findViewById(R.id.view_dialog_footer_tertiary_button);

            mPrimaryButton.setText(primaryButtonTitle);
            mSecondaryButton.setText(secondaryButtonTitle);
            mTertiaryButton.setText(tertiaryButtonTitle);
        }
    }

    /**
     * Each call replaces the handlers on all three buttons. Each handler reads mListener when
     * clicked, so passing null makes a later click throw a NullPointerException.
     */
    public void setOnFooterButtonClickListener(OnFooterButtonClickListener listener) {
        mListener = listener;

        mPrimaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mListener.onPrimaryButtonClicked();
            }
        });

        mSecondaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mListener.onSecondaryButtonClicked();
            }
        });

        mTertiaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mListener.onTertiaryButtonClicked();
            }
        });
    }

    /**
     * Sets the enable state for the primary button.
     *
     * @param enabled The enabled state.
     */
    public void setPrimaryButtonEnabled(final boolean enabled) {
        mPrimaryButton.setEnabled(enabled);
    }

    /**
     * Sets the enable state for the secondary button.
     *
     * @param enabled The enabled state.
     */
    public void setSecondaryButtonEnabled(final boolean enabled) {
        mSecondaryButton.setEnabled(enabled);
    }

    /**
     * Convenience method for setting this view to tertiary mode. This will hide
     * the primary and secondary buttons and show the tertiary button.
     */
    public void setupTertiaryMode() {
        // INVISIBLE rather than GONE keeps the hidden buttons' space in the layout, so the
        // footer's size does not change.
        mPrimaryButton.setVisibility(View.INVISIBLE);
        mSecondaryButton.setVisibility(View.INVISIBLE);
        mTertiaryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the separator for the view.
     *
     * @param shouldShow If true show the separator, otherwise hide it.
     */
    public void showSeparator(final boolean shouldShow) {
        if (shouldShow) {
            mSeparatorView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the separator's space reserved while it is hidden.
            mSeparatorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Callbacks for the three footer buttons, each fired by that button's click handler set in
     * setOnFooterButtonClickListener.
     */
    public interface OnFooterButtonClickListener {
        void onPrimaryButtonClicked();

        void onSecondaryButtonClicked();

        void onTertiaryButtonClicked();
    }
}
