/*
 * Builds the submenu shown when no element is selected: a background chooser and, in landscape
 * only, three alignment buttons that act as a single-choice group. Clicking an alignment button
 * reports it to the callbacks first, then marks only that button as selected and logs a custom
 * event through Answers. setup marks the button for a given alignment without reporting anything,
 * so the owner calls it to show the current state. Callbacks start as a no-op instance until
 * setCallbacks replaces them.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.android.subscribe.view.DividerView;
import com.meltetec.chimpadeedoo.R;

public class DefaultDesignerSubMenu extends BaseDesignerSubmenu {

    /**
     * Declared before mCallbacks because field initializers run in textual order; if it came
     * later, mCallbacks would start out null.
     */
    private Callbacks mDummyCallbacks = new Callbacks() {

        @Override
        public void onAlignmentChanged(final LandscapeAlignment landscapeAlignment) {

        }

        @Override
        public void onChooseBackgroundSelected() {}
    };

    /**
     * Each alignment listener reads mCallbacks when clicked, so callbacks set after construction
     * are used.
     */
    private OnClickListener mOnAlignLeftClickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            mCallbacks.onAlignmentChanged(LandscapeAlignment.LEFT);
            // Clearing all three and then selecting one keeps exactly one alignment selected; for
            // example, clicking Right after Left clears Left and selects Right.
            deselectAll();
            mAlignLeftImageButton.setSelected(true);
            Answers.getInstance().logCustom(new CustomEvent("Layout Changed").putCustomAttribute("Layout", "Left"));
        }
    };

    private OnClickListener mOnAlignCenterClickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            mCallbacks.onAlignmentChanged(LandscapeAlignment.CENTER);
            deselectAll();
            mAlignCenterImageButton.setSelected(true);
            Answers.getInstance().logCustom(new CustomEvent("Layout Changed").putCustomAttribute("Layout", "Center"));
        }
    };

    private OnClickListener mOnAlignRightClickListener = new OnClickListener() {

        @Override
        public void onClick(final View view) {
            mCallbacks.onAlignmentChanged(LandscapeAlignment.RIGHT);
            deselectAll();
            mAlignRightImageButton.setSelected(true);
            Answers.getInstance().logCustom(new CustomEvent("Layout Changed").putCustomAttribute("Layout", "Right"));
        }
    };

    private OnClickListener mOnChooseBackgroundClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            mCallbacks.onChooseBackgroundSelected();
        }
    };

    private Callbacks mCallbacks = mDummyCallbacks;

    private ImageButton mAlignLeftImageButton;
    private ImageButton mAlignCenterImageButton;
    private ImageButton mAlignRightImageButton;

    public DefaultDesignerSubMenu(Context context) {
        this(context, null);
    }

    public DefaultDesignerSubMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.submenu_designer_default, this, true);
        // The submenu sets its own size: the width wraps the buttons and the height fills the
        // parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mAlignLeftImageButton = (ImageButton)findViewById(R.id.submenu_designer_default_align_left_imagebutton);
        mAlignCenterImageButton = (ImageButton)findViewById(R.id.submenu_designer_default_align_center_imagebutton);
        mAlignRightImageButton = (ImageButton)findViewById(R.id.submenu_designer_default_align_right_imagebutton);
        DividerView dividerView = (DividerView)findViewById(R.id.submenu_designer_default_dividerview);
        ImageButton chooseBackgroundButton = (ImageButton)findViewById(R.id.submenu_designer_default_choose_background_imagebutton);

        // In portrait, the alignment buttons and their divider are removed from the layout and get
        // no listeners, so alignment can only be changed in landscape. setup still marks the
        // hidden buttons.
        if (ViewUtils.isPortrait(getContext())) {
            mAlignLeftImageButton.setVisibility(View.GONE);
            mAlignCenterImageButton.setVisibility(View.GONE);
            mAlignRightImageButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        } else {
            mAlignLeftImageButton.setOnClickListener(mOnAlignLeftClickListener);
            mAlignCenterImageButton.setOnClickListener(mOnAlignCenterClickListener);
            mAlignRightImageButton.setOnClickListener(mOnAlignRightClickListener);
        }

        // The background button is wired in both orientations.
        chooseBackgroundButton.setOnClickListener(mOnChooseBackgroundClickListener);
    }

    /**
     * A null alignment throws NullPointerException from the switch. Any value other than LEFT,
     * CENTER or RIGHT falls back to Center. Unlike a click, setup neither calls the callbacks nor
     * logs.
     */
    public void setup(LandscapeAlignment alignment) {
        deselectAll();
        switch (alignment) {
            case LEFT:
                mAlignLeftImageButton.setSelected(true);
                break;
            case CENTER:
                mAlignCenterImageButton.setSelected(true);
                break;
            case RIGHT:
                mAlignRightImageButton.setSelected(true);
                break;
            default:
                mAlignCenterImageButton.setSelected(true);
                break;
        }
    }

    public void setCallbacks(Callbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Runs before every selection, so at most one alignment button is selected afterwards.
     */
    private void deselectAll() {
        mAlignLeftImageButton.setSelected(false);
        mAlignCenterImageButton.setSelected(false);
        mAlignRightImageButton.setSelected(false);
    }

    public interface Callbacks {

        void onAlignmentChanged(LandscapeAlignment alignment);

        void onChooseBackgroundSelected();

    }
}
