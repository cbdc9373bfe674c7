/*
 * A plain view that draws a solid colored line, sized from its own layout width and height
 * attributes instead of its parent's measure constraints. It defaults to full width with a fixed
 * height, which suits horizontal separators between dialog sections.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.chimpadeedoo.R;

public class SeparatorView extends View {

    private int mWidth;
    private int mHeight;

    public SeparatorView(Context context) {
        this(context, null);
    }

    public SeparatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray viewTypedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
        int defaultHeight = (int)getResources().getDimension(R.dimen.separator_height);
        mWidth = viewTypedArray.getLayoutDimension(R.styleable.View_android_layout_width, ViewGroup.LayoutParams.MATCH_PARENT);
        // getLayoutDimension returns match_parent and wrap_content as negative constants, which
        // onMeasure maps back to the normal measured size. A missing height falls back to the
        // separator_height dimension.
        mHeight = viewTypedArray.getLayoutDimension(R.styleable.View_android_layout_height, defaultHeight);
        viewTypedArray.recycle();

        TypedArray separatorTypedArray = context.obtainStyledAttributes(attrs, R.styleable.SeparatorView);
        if (separatorTypedArray != null) {
            // Read as a raw int defaulting to chimp_black and set as the background, the only
            // thing this view draws.
            int color = separatorTypedArray.getInt(R.styleable.SeparatorView_separatorColor, getResources().getColor(R.color.chimp_black));

            setBackgroundColor(color);
            separatorTypedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Replaces the measured size with the attribute sizes, regardless of the parent's
        // constraints. A match_parent or wrap_content size keeps the size measured from them.
        setMeasuredDimension(mWidth < 0 ? getMeasuredWidth() : mWidth, mHeight < 0 ? getMeasuredHeight() : mHeight);
    }

    /**
     * Sets the color of the separator.
     *
     * @param color The color.
     */
    public void setSeparatorColor(final int color) {
        setBackgroundColor(color);
    }
}
