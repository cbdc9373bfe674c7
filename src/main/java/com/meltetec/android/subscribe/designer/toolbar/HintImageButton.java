/*
 * Image button that installs its own long-click listener in the constructor and reads the hint
 * text resource from the hintText attribute of the HintButton styleable.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

/**
 * An Image button that shows a hint when long pressed.
 */
public class HintImageButton extends ImageButton {

    /**
     * Resource id from hintText, or -1 when the attribute is absent; it stays 0 if no attribute
     * array was returned.
     */
    private int mHintResId;

    private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            ViewUtils.showHint(getContext(), HintImageButton.this, mHintResId);
            return true;
        }

    };

    public HintImageButton(Context context) {
        this(context, null);
    }

    public HintImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super because the overriding setter below throws, which keeps callers from
        // replacing the hint listener.
        super.setOnLongClickListener(mOnLongClickListener);

        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.HintButton);
        if (typedArray != null) {
            mHintResId = typedArray.getResourceId(
                    R.styleable.HintButton_hintText,
                    -1);
            typedArray.recycle();
        }
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        throw new UnsupportedOperationException();
    }

}
