/*
 * Text submenu for the title that only hands its two title string resources to the base class: the
 * title colors title for the color picker and the title style title.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import com.meltetec.chimpadeedoo.R;

public class TitleDesignerSubMenu extends BaseTextDesignerSubMenu {

    public TitleDesignerSubMenu(Context context) {
        this(context, null);
    }

    public TitleDesignerSubMenu(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected int getColorPickerTitle() {
        return R.string.title_colors;
    }

    @Override
    protected int getTextStyleTitle() {
        return R.string.title_style;
    }
}
