package com.meltetec.android.subscribe.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Row of the Chimpadeedoo export list. Its text is the @android:id/text1 child that ArrayAdapter
 * also writes. A disabled row greys its text and shows a cover over itself, which takes the taps
 * that a ListView does not report for disabled rows.
 */
public class ChimpadeedooExportItemLayout extends FrameLayout {
    private static final float DISABLED_ALPHA = 0.4f;

    private TextView mTextView;
    private View mCoverView;

    public ChimpadeedooExportItemLayout(Context context) {
        this(context, null);
    }

    public ChimpadeedooExportItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTextView = (TextView) findViewById(android.R.id.text1);

        // Added last, so it lies over the text.
        mCoverView = new View(getContext());
        mCoverView.setClickable(true);
        mCoverView.setVisibility(View.GONE);
        addView(mCoverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mTextView.setEnabled(enabled);
        mTextView.setAlpha(enabled ? 1.0f : DISABLED_ALPHA);
        mCoverView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public void setOnCoverClickListener(View.OnClickListener listener) {
        mCoverView.setOnClickListener(listener);
    }
}
