/*
 * A summary row that also shows the icon named by the android:icon attribute, if one is set.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meltetec.chimpadeedoo.R;

public class SummaryTextView extends SummaryView {

    public SummaryTextView(Context context) {
        this(context, null);
    }

    public SummaryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The base constructor has already inflated the row and read the icon id, so the icon view
        // exists here.
        if (getIconResId() != NO_RESOURCE) {
            ImageView iconImageView = (ImageView)getRoot()
                    .findViewById(R.id.view_summary_icon_imageview);
            iconImageView.setVisibility(VISIBLE);
            iconImageView.setImageResource(getIconResId());
        }
    }
}
