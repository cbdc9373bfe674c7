/*
 * Common base for the designer toolbar submenus: a LinearLayout that centers its children
 * vertically. Both constructors end up setting the same gravity.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public abstract class BaseDesignerSubmenu extends LinearLayout {

    public BaseDesignerSubmenu(Context context) {
        this(context, null);
    }

    public BaseDesignerSubmenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
