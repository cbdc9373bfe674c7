/*
 * Inflates a layout holding one settings image button and forwards its clicks to a Callbacks
 * listener as onFormFieldsSettingsSelected. The listener starts as a no-op, so clicks before
 * setCallbacks do nothing. The click handler reads mCallbacks when the click happens, so a later
 * setCallbacks applies from the next click.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.meltetec.chimpadeedoo.R;

public class FormFieldsDesignerSubMenu extends BaseDesignerSubmenu {

    private Callbacks mDummyCallbacks = new Callbacks() {

        @Override public void onFormFieldsSettingsSelected() { }

    };

    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mCallbacks.onFormFieldsSettingsSelected();
        }

    };

    /**
     * Starts as the no-op instance until setCallbacks replaces it; the click handler calls it
     * without a null check, so callers pass a non-null listener.
     */
    private Callbacks mCallbacks = mDummyCallbacks;

    public FormFieldsDesignerSubMenu(Context context) {
        this(context, null);
    }

    public FormFieldsDesignerSubMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.submenu_designer_form_fields, this, true);

        ImageButton formFieldsSettingsImageButton =
                (ImageButton) findViewById(R.id.submenu_designer_form_fields_settings_imagebutton);
        formFieldsSettingsImageButton.setOnClickListener(mOnClickListener);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {

        void onFormFieldsSettingsSelected();

    }

}
