/*
 * A row that inflates a title and summary layout into itself and fills the texts from the
 * android:title and android:summary attributes. The android:icon id is only stored, for subclasses
 * to display through getIconResId and getRoot.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

public class SummaryView extends LinearLayout {

    protected static final int NO_RESOURCE = -1;

    private View mRoot;

    private int mIconResId;

    public SummaryView(Context context) {
        this(context, null);
    }

    public SummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so mRoot is this layout
        // holding the inflated children.
        mRoot = inflater.inflate(R.layout.view_summary, this, true);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SummaryView);
        if (typedArray != null) {

            // Missing attributes come back as NO_RESOURCE, and each text below is set only when
            // its id differs from it.
            int titleResId = typedArray.getResourceId(R.styleable.SummaryView_android_title, NO_RESOURCE);
            int summaryResId = typedArray.getResourceId(R.styleable.SummaryView_android_summary, NO_RESOURCE);
            mIconResId = typedArray.getResourceId(R.styleable.SummaryView_android_icon, NO_RESOURCE);

            typedArray.recycle();

            if (titleResId != NO_RESOURCE) {
                TextView titleTextView = (TextView)mRoot.findViewById(R.id.view_summary_title_textview);
                titleTextView.setText(titleResId);
            }

            if (summaryResId != NO_RESOURCE) {
                TextView summaryTextView = (TextView)mRoot.findViewById(R.id.view_summary_summary_textview);
                // The summary text view is made visible only when a summary is given.
                summaryTextView.setVisibility(VISIBLE);
                summaryTextView.setText(summaryResId);
            }
        }
    }

    protected int getIconResId() {
        return mIconResId;
    }

    protected View getRoot() {
        return mRoot;
    }
}
