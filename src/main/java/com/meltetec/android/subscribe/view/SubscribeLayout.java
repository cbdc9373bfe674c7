package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.meltetec.chimpadeedoo.R;

/**
 * Subscribe layout which adds extra side padding on top of the standard padding.
 */
public class SubscribeLayout extends FrameLayout {

    public SubscribeLayout(final Context context) {
        this(context, null);
    }

    public SubscribeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Add the side padding to the left and right padding
        final int sidePadding = (int)getResources()
                .getDimension(R.dimen.subscribe_layout_side_padding);

        // The super constructor has already applied the XML padding, so these values include it.
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        // For example, a left padding of 16 with a side padding of 24 becomes 40. A later
        // setPadding call replaces this.
        setPadding(paddingLeft + sidePadding, paddingTop, paddingRight + sidePadding, paddingBottom);
    }
}
