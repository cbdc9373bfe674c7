/*
 * Shared base for the text-element submenus. It inflates one layout with color, style and edit
 * buttons and turns their clicks into Callbacks calls. Color and style clicks pass the title
 * resource that a subclass returns from getColorPickerTitle or getTextStyleTitle, and these are
 * read at click time rather than during construction. Callbacks start as a no-op instance until
 * setCallbacks replaces them.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.meltetec.chimpadeedoo.R;

public abstract class BaseTextDesignerSubMenu extends BaseDesignerSubmenu {

    /**
     * Declared before mCallbacks because field initializers run in textual order; if it came
     * later, mCallbacks would start out null.
     */
    private Callbacks mDummyCallbacks = new Callbacks() {

        @Override
        public void onPickColorSelected(final int titleResId) {}

        @Override
        public void onStyleTextSelected(final int titleResId) {}

        @Override
        public void onEditTextSelected() {}
    };

    /**
     * The listeners read mCallbacks when clicked, so callbacks set after construction are the ones
     * used.
     */
    private OnClickListener mOnPickColorClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            mCallbacks.onPickColorSelected(getColorPickerTitle());
        }
    };

    private OnClickListener mOnStyleTextClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            mCallbacks.onStyleTextSelected(getTextStyleTitle());
        }
    };

    private OnClickListener mOnEditTextClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            mCallbacks.onEditTextSelected();
        }
    };

    private Callbacks mCallbacks = mDummyCallbacks;

    public BaseTextDesignerSubMenu(final Context context) {
        this(context, null);
    }

    public BaseTextDesignerSubMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Inflated with attachToRoot true, so the buttons become children of this layout. The
        // layout must contain all three ids for the listener setup below to work.
        LayoutInflater.from(getContext()).inflate(R.layout.submenu_designer_text, this, true);
        ImageButton pickColorButton = (ImageButton)findViewById(R.id.submenu_designer_text_pick_color_imagebutton);
        ImageButton styleTextButton = (ImageButton)findViewById(R.id.submenu_designer_text_style_text_imagebutton);
        ImageButton editTextButton = (ImageButton)findViewById(R.id.submenu_designer_text_edit_text_imagebutton);

        pickColorButton.setOnClickListener(mOnPickColorClickListener);
        styleTextButton.setOnClickListener(mOnStyleTextClickListener);
        editTextButton.setOnClickListener(mOnEditTextClickListener);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract int getColorPickerTitle();

    protected abstract int getTextStyleTitle();

    public interface Callbacks {

        void onPickColorSelected(int titleResId);

        void onStyleTextSelected(int titleResId);

        void onEditTextSelected();
    }
}
