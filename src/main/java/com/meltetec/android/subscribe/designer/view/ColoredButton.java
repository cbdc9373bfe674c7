/*
 * Button whose setBackgroundColor swaps in a fresh colored_button drawable carrying the given
 * color instead of a plain color fill. From Lollipop the drawable is read as a ripple whose first
 * layer is an inset; on earlier versions it is read as a state list whose current state is an
 * inset.
 */
package com.meltetec.android.subscribe.designer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.Button;

import com.meltetec.chimpadeedoo.R;

public class ColoredButton extends Button {

    public ColoredButton(Context context) {
        super(context);
    }

    public ColoredButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        InsetDrawable insetDrawable = null;
        Drawable backgroundDrawable =  null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backgroundDrawable = getResources().getDrawable(
                    R.drawable.colored_button,
                    getContext().getTheme());
            if (backgroundDrawable != null) {
                insetDrawable = (InsetDrawable) ((RippleDrawable) backgroundDrawable).getDrawable(0);
            }
        } else {
            backgroundDrawable = getResources().getDrawable(R.drawable.colored_button);
            if (backgroundDrawable != null) {
                insetDrawable = (InsetDrawable) ((StateListDrawable) backgroundDrawable).getCurrent();
            }
        }

        // When no inset is found, the background is left unchanged. From KitKat the gradient
        // inside the inset takes the color, so the ripple keeps its own look; older versions tint
        // the whole wrapped drawable instead.
        if (insetDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                GradientDrawable gradientDrawable = (GradientDrawable) insetDrawable.getDrawable();
                gradientDrawable.setColor(color);
            } else {
                backgroundDrawable = DrawableCompat.wrap(backgroundDrawable);
                DrawableCompat.setTint(backgroundDrawable, color);
            }
            // setBackground exists only from Jelly Bean; older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(backgroundDrawable);
            } else {
                setBackgroundDrawable(backgroundDrawable);
            }
        }
    }
}
