package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meltetec.chimpadeedoo.R;

/**
 * SummaryView whose icon shows a radio button. The whole row takes the clicks; the host keeps the
 * rows of a group exclusive through setChecked.
 */
public class SummaryRadioButton extends SummaryView {

    private ImageView mIconImageView;

    public SummaryRadioButton(Context context) {
        this(context, null);
    }

    public SummaryRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mIconImageView = (ImageView)getRoot().findViewById(R.id.view_summary_icon_imageview);
        mIconImageView.setVisibility(VISIBLE);
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        mIconImageView.setImageResource(checked
                ? android.R.drawable.radiobutton_on_background
                : android.R.drawable.radiobutton_off_background);
    }
}
