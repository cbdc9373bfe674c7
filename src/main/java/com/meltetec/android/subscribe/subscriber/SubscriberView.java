/*
 * Shows one subscriber row: the email, a submitted or subscribed date message, clear, edit and
 * retry buttons, and a progress bar. Once the view is inflated, onFinishInflate looks up the child
 * views and wires each button to a listener that forwards to a Callbacks object. That object does
 * nothing until setCallbacks replaces it. setup runs on each bind; it shows or hides the buttons
 * and picks the date wording by state, and it disables the buttons while a retry is running.
 */
package com.meltetec.android.subscribe.subscriber;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.chimpbot2.model.ErrorResponse;
import com.meltetec.android.subscribe.model.SubscriberState;
import com.meltetec.android.subscribe.utils.FormatUtils;
import com.meltetec.chimpadeedoo.R;

public class SubscriberView extends LinearLayout {

    private TextView mEmailTextView;
    private TextView mDateMessageTextView;
    private ViewGroup mButtonsContainer;
    private ImageButton mDeleteImageButton;
    private ImageButton mEditImageButton;
    private ImageButton mRetryImageButton;
    private ProgressBar mProgressBar;

    /**
     * Target of every button click. It is never null after inflation, because onFinishInflate
     * installs mDummyCallbacks.
     */
    private Callbacks mCallbacks;

    private View.OnClickListener mOnDeleteClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Answers.getInstance().logCustom(new CustomEvent("Subscriber Cleared"));
            mCallbacks.onClearClicked(SubscriberView.this);
        }
    };

    private View.OnClickListener mOnEditClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The error response comes from the edit button's tag, which setup writes, so it
            // belongs to the row most recently bound.
            ErrorResponse errorResponse = (ErrorResponse) v.getTag();
            mCallbacks.onEditClicked(SubscriberView.this, errorResponse);
        }
    };

    private View.OnClickListener mOnRetryClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Answers.getInstance().logCustom(new CustomEvent("Retry Individual Subscriber"));
            mCallbacks.onRetryClicked(SubscriberView.this);
        }
    };

    /**
     * No-op callbacks, so a click before setCallbacks is called does nothing.
     */
    private Callbacks mDummyCallbacks = new Callbacks() {
        @Override
        public void onClearClicked(View view) {

        }

        @Override
        public void onEditClicked(View view, ErrorResponse errorResponse) {

        }

        @Override
        public void onRetryClicked(View view) {

        }
    };

    public SubscriberView(Context context) {
        super(context);
    }

    public SubscriberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views can be found only after inflation finishes. The constructors set nothing up, so
     * this view works only when inflated from a layout that contains these ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mCallbacks = mDummyCallbacks;

        mEmailTextView = (TextView) findViewById(R.id.view_subscriber_email_textview);
        mDateMessageTextView = (TextView) findViewById(R.id.view_subscriber_date_message_textview);
        mButtonsContainer = (ViewGroup) findViewById(R.id.view_subscriber_buttons_container);
        mDeleteImageButton = (ImageButton) findViewById(R.id.view_subscriber_delete_imagebutton);
        mEditImageButton = (ImageButton) findViewById(R.id.view_subscriber_edit_imagebutton);
        mRetryImageButton = (ImageButton) findViewById(R.id.view_subscriber_retry_imagebutton);
        mProgressBar = (ProgressBar) findViewById(R.id.view_subscriber_retry_progressbar);

        mDeleteImageButton.setOnClickListener(mOnDeleteClickedListener);
        mEditImageButton.setOnClickListener(mOnEditClickedListener);
        mRetryImageButton.setOnClickListener(mOnRetryClickedListener);
    }

    public void setup(SubscriberState state, String email, ErrorResponse errorResponse, long timestamp, boolean retrying) {
        // Only the UNSYNCED state shows the button row; SYNCED hides it.
        switch (state) {
            case UNSYNCED:
                mButtonsContainer.setVisibility(View.VISIBLE);
                break;
            case SYNCED:
                mButtonsContainer.setVisibility(View.GONE);
                break;
        }

        mEmailTextView.setText(email);

        String date = "";
        // A timestamp of zero or less leaves the date empty, so the message is formatted with an
        // empty string instead of a date.
        if (timestamp > 0) {
            date = FormatUtils.mediumDateFormat(timestamp);
        }
        String dateMessage;
        if (state == SubscriberState.UNSYNCED) {
            dateMessage = getResources().getString(R.string.submitted_message, date);
        } else {
            dateMessage = getResources().getString(R.string.subscribed_message, date);
        }
        mDateMessageTextView.setText(dateMessage);

        mEditImageButton.setTag(errorResponse);
        // While a retry runs, the progress bar shows and all three buttons are disabled, so the
        // row cannot start a second action. Otherwise every button is enabled again, which matters
        // because row views are reused.
        if (retrying) {
            mProgressBar.setVisibility(View.VISIBLE);
            mDeleteImageButton.setEnabled(false);
            mEditImageButton.setEnabled(false);
            mRetryImageButton.setEnabled(false);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mDeleteImageButton.setEnabled(true);
            mEditImageButton.setEnabled(true);
            mRetryImageButton.setEnabled(true);
        }

    }

    /**
     * Replaces the click target; the fragment's adapter calls this on every bind.
     */
    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {
        void onClearClicked(View view);
        void onEditClicked(View view, ErrorResponse errorResponse);
        void onRetryClicked(View view);
    }
}
