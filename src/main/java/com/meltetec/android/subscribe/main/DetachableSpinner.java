/*
 * Spinner whose detach() runs the window-detach teardown on demand, which FormActionsSpinner uses
 * to close its open dropdown.
 */
package com.meltetec.android.subscribe.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class DetachableSpinner extends Spinner {

    public DetachableSpinner(Context context) {
        this(context, null);
    }

    public DetachableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void detach() {
        onDetachedFromWindow();
    }
}
