/*
 * Text submenu for the button element: it reuses the shared color, style and edit buttons and
 * supplies button-specific title strings for the color and style choices.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;

import com.meltetec.chimpadeedoo.R;

public class ButtonDesignerSubMenu extends BaseTextDesignerSubMenu {

    public ButtonDesignerSubMenu(Context context) {
        this(context, null);
    }

    public ButtonDesignerSubMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passed on with onPickColorSelected when the color button is clicked.
     */
    @Override
    protected int getColorPickerTitle() {
        return R.string.button_colors;
    }

    @Override
    protected int getTextStyleTitle() {
        return R.string.button_style;
    }
}
