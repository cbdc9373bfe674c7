/*
 * A plain view that draws a solid colored bar, sized from its own layout width and height
 * attributes instead of its parent's measure constraints. It defaults to a fixed width with full
 * height, which suits vertical dividers.
 */
package com.meltetec.android.subscribe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.chimpadeedoo.R;

public class DividerView extends View {

    private int mWidth;
    private int mHeight;

    public DividerView(Context context) {
        this(context, null);
    }

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray viewTypedArray = context.obtainStyledAttributes(attrs, R.styleable.View);
        int defaultWidth = (int)getResources().getDimension(R.dimen.divider_width);
        // getLayoutDimension gives match_parent and wrap_content as negative constants, which
        // onMeasure treats as using the normal measured size. A missing width falls back to the
        // divider_width dimension.
        mWidth = viewTypedArray.getLayoutDimension(R.styleable.View_android_layout_width, defaultWidth);
        mHeight = viewTypedArray.getLayoutDimension(R.styleable.View_android_layout_height, ViewGroup.LayoutParams.MATCH_PARENT);
        viewTypedArray.recycle();

        TypedArray dividerTypedArray = context.obtainStyledAttributes(attrs, R.styleable.DividerView);
        if (dividerTypedArray != null) {
            // The color is read as a raw int, defaulting to chimp_black, and set as the
            // background, which is all this view draws.
            int color = dividerTypedArray.getInt(R.styleable.DividerView_dividerColor, getResources().getColor(R.color.chimp_black));

            setBackgroundColor(color);
            dividerTypedArray.recycle();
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
     * Sets the color of the divider.
     *
     * @param color The color.
     */
    public void setDividerColor(final int color) {
        setBackgroundColor(color);
    }
}
