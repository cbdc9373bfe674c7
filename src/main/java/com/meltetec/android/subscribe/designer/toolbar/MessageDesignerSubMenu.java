/*
 * Text submenu for the message that only hands its two title string resources to the base class:
 * the text colors title for the color picker and the text style title.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import com.meltetec.chimpadeedoo.R;

public class MessageDesignerSubMenu extends BaseTextDesignerSubMenu {

    public MessageDesignerSubMenu(Context context) {
        this(context, null);
    }

    public MessageDesignerSubMenu(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected int getColorPickerTitle() {
        return R.string.text_colors;
    }

    @Override
    protected int getTextStyleTitle() {
        return R.string.text_style;
    }
}
