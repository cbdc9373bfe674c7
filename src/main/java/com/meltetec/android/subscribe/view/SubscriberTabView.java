/*
 * A tab view with a title and a dot indicator whose child views come from XML; it takes references
 * to them only once inflation finishes.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

public class SubscriberTabView extends LinearLayout {

    private TextView mTitleTextView;
    private ImageView mRedDotImageView;

    public SubscriberTabView(Context context) {
        super(context);
    }

    public SubscriberTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These fields stay null until onFinishInflate runs, so setTitle and setIsRedDotVisible
        // must be called after inflation.
        mTitleTextView = (TextView)findViewById(R.id.view_subscriber_tab_title_textview);
        mRedDotImageView = (ImageView)findViewById(R.id.view_subscriber_tab_red_dot_imageview);
    }

    public void setTitle(final CharSequence title) {
        mTitleTextView.setText(title);
    }

    public void setIsRedDotVisible(final boolean isRedDotVisible) {
        if (isRedDotVisible) {
            mRedDotImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the dot's space, so the title does not shift.
            mRedDotImageView.setVisibility(View.INVISIBLE);
        }
    }
}
