/*
 * Inflates the logo submenu with a visibility toggle and a choose-image button, and turns their
 * events into Callbacks calls. A checked toggle means the logo is hidden: checked maps to
 * INVISIBLE and unchecked to VISIBLE, and setup applies the same mapping in reverse to show a
 * stored state. Callbacks start as a no-op until setCallbacks is called, and both handlers read
 * mCallbacks at the moment the event fires.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.chimpadeedoo.R;

public class LogoDesignerSubMenu extends BaseDesignerSubmenu {

    private Callbacks mDummyCallbacks = new Callbacks() {

        @Override public void onVisibilityChanged(LogoVisibility logoVisibility) { }

        @Override public void onChooseImageSelected() { }

    };

    private CompoundHintImageButton mVisibilityButton;

    private CompoundHintImageButton.OnCheckedChangeListener mOnVisibilityCheckedChangeListener =
            new CompoundHintImageButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundHintImageButton compoundHintImageButton,
                                     boolean isChecked) {
            // For example, checking the toggle reports INVISIBLE, and unchecking it reports
            // VISIBLE.
            LogoVisibility visibility = isChecked ? LogoVisibility.INVISIBLE : LogoVisibility.VISIBLE;
            mCallbacks.onVisibilityChanged(visibility);
        }

    };

    private OnClickListener mChooseImageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallbacks.onChooseImageSelected();
        }

    };

    /**
     * No-op until setCallbacks; both listeners call it without a null check, so callers pass a
     * non-null Callbacks.
     */
    private Callbacks mCallbacks = mDummyCallbacks;

    public LogoDesignerSubMenu(Context context) {
        this(context, null);
    }

    public LogoDesignerSubMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.submenu_designer_logo, this, true);
        // The menu wraps its width to the buttons and fills the height it is given.
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mVisibilityButton =
                (CompoundHintImageButton) findViewById(R.id.submenu_designer_logo_visibility_compoundhintimagebutton);
        ImageButton chooseImageImageButton =
                (ImageButton) findViewById(R.id.submenu_designer_logo_choose_image_imagebutton);

        mVisibilityButton.setOnCheckedChangeListener(mOnVisibilityCheckedChangeListener);
        chooseImageImageButton.setOnClickListener(mChooseImageClickListener);
    }

    /**
     * Sets the toggle from a stored visibility: INVISIBLE checks it, and any other value leaves it
     * unchecked.
     */
    public void setup(LogoVisibility logoVisibility) {
        mVisibilityButton.setChecked(logoVisibility == LogoVisibility.INVISIBLE);
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    public interface Callbacks {

        void onVisibilityChanged(LogoVisibility logoVisibility);

        void onChooseImageSelected();

    }

}
