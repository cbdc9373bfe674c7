package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

/**
 * Title, separator and message views inflated from one layout into this frame.
 */
public class DialogTitleView extends FrameLayout {

    private SeparatorView mSeparatorView;
    private TextView mTitleTextView;
    private TextView mMessageTextView;

    public DialogTitleView(Context context) {
        this(context, null);
    }

    public DialogTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaches the children to this view, so they can be found below.
        LayoutInflater.from(getContext()).inflate(R.layout.view_dialog_title, this, true);

        mTitleTextView = (TextView)findViewById(R.id.view_dialog_title_textview);
        mSeparatorView = (SeparatorView)findViewById(R.id.view_dialog_title_separatorview);
        mMessageTextView = (TextView)findViewById(R.id.view_dialog_title_message_textview);
    }

    /**
     * Sets the title for the title view.
     *
     * @param title The title.
     */
    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Sets the title for the title view.
     *
     * @param titleResId The string id for the title.
     */
    public void setTitle(int titleResId) {
        mTitleTextView.setText(titleResId);
    }

    /**
     * Sets the message for the title view.
     *
     * @param messageResId The string id for the message.
     */
    public void setMessage(int messageResId) {
        mMessageTextView.setText(messageResId);
        // The message is shown only once one is set, and no method here hides it again.
        mMessageTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the separator.
     *
     * @param shouldShow If true show the separator, otherwise hide it.
     */
    public void showSeparator(final boolean shouldShow) {
        if (shouldShow) {
            mSeparatorView.setVisibility(View.VISIBLE);
        } else {
            // GONE also removes the separator's space, so the content below moves up.
            mSeparatorView.setVisibility(View.GONE);
        }
    }
}
