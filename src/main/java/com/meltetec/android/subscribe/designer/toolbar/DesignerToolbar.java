/*
 * Designer toolbar that shows a title, a navigation icon and one submenu chosen by the selection
 * state, and relays every submenu action to a single OnSubMenuItemSelectedListener.
 * switchToolbarSubMenu builds the first submenu at once. Later changes fade and slide the whole
 * toolbar out, swap the submenu at index 0 of the submenu container when the fade-out ends, and
 * then animate the toolbar back in. The logo and default submenus read DesignerToolbarData, which
 * setDesignerToolbarData also pushes into the submenu currently shown.
 */
package com.meltetec.android.subscribe.designer.toolbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meltetec.android.subscribe.designer.DesignerToolbarData;
import com.meltetec.android.subscribe.designer.LandscapeAlignment;
import com.meltetec.android.subscribe.designer.LogoVisibility;
import com.meltetec.android.subscribe.designer.SelectionState;
import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

public class DesignerToolbar extends Toolbar {

    /**
     * Horizontal start offset, in dp, for the nav icon as it slides in; negative means it starts
     * left of its resting place. It is converted to pixels in animInNextToolbar.
     */
    private static final float NAV_ICON_OFFSET_DP = -72;

    private ViewGroup mToolbarContainer;
    private ImageButton mNavIcon;
    private TextView mTitleText;
    /**
     * The current submenu is kept at index 0: switchSubMenuUtil adds it there, and the fade-out
     * listener removes it from there.
     */
    private ViewGroup mSubmenuContainer;

    /**
     * Must be set before switching to LOGO or NONE, because switchSubMenuUtil reads it to set up
     * those submenus.
     */
    private DesignerToolbarData mDesignerToolbarData;

    /**
     * Null until the first switch; while it is null, the next switch builds the submenu without
     * animation.
     */
    private SelectionState mSelectionState;

    private OnNavigateUpListener mOnNavigateUpListener;
    private OnSubMenuItemSelectedListener mOnSubMenuItemSelectedListener;

    private OnClickListener mNavOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Navigation up is optional: with no listener set, the click is ignored.
            if (mOnNavigateUpListener != null) {
                mOnNavigateUpListener.onNavigateUp();
            }
        }
    };

    private OnClickListener mOnSettingsClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Unlike navigation, the settings button and all submenu forwarders call the listener
            // without a null check, so setOnSubMenuItemSelectedListener must be called before any
            // of them is clicked.
            mOnSubMenuItemSelectedListener.onSettingsSelected();
        }
    };

    // CALLBACKS
    private LogoDesignerSubMenu.Callbacks mLogoCallbacks = new LogoDesignerSubMenu.Callbacks() {

        @Override
        public void onVisibilityChanged(LogoVisibility visibility) {
            mOnSubMenuItemSelectedListener.onVisibilityChanged(visibility);
        }

        @Override
        public void onChooseImageSelected() {
            mOnSubMenuItemSelectedListener.onChooseImageSelected();
        }
    };

    /**
     * One instance serves the title, message and button submenus. Each submenu passes its own
     * title resource id, which is forwarded unchanged.
     */
    private BaseTextDesignerSubMenu.Callbacks mTextCallbacks = new BaseTextDesignerSubMenu.Callbacks() {

        @Override
        public void onPickColorSelected(int titleResId) {
            mOnSubMenuItemSelectedListener.onPickColorSelected(titleResId);
        }

        @Override
        public void onStyleTextSelected(int titleResId) {
            mOnSubMenuItemSelectedListener.onStyleTextSelected(titleResId);
        }

        @Override
        public void onEditTextSelected() {
            mOnSubMenuItemSelectedListener.onEditTextSelected();
        }
    };

    /**
     * Forwards the form-fields submenu's settings event as onFormFieldsSelected.
     */
    private FormFieldsDesignerSubMenu.Callbacks mFormFieldsCallbacks = new FormFieldsDesignerSubMenu.Callbacks() {

        @Override
        public void onFormFieldsSettingsSelected() {
            mOnSubMenuItemSelectedListener.onFormFieldsSelected();
        }
    };

    private DefaultDesignerSubMenu.Callbacks mDefaultCallbacks = new DefaultDesignerSubMenu.Callbacks() {

        @Override
        public void onAlignmentChanged(final LandscapeAlignment landscapeAlignment) {
            mOnSubMenuItemSelectedListener.onAlignmentChanged(landscapeAlignment);
        }

        @Override
        public void onChooseBackgroundSelected() {
            mOnSubMenuItemSelectedListener.onChooseBackgroundSelected();
        }
    };


    public DesignerToolbar(Context context) {
        this(context, null);
    }

    public DesignerToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Inflating with attachToRoot true returns the root, so this field refers to the toolbar
        // itself, and the container animations move and fade the whole toolbar.
        mToolbarContainer = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.toolbar_designer, this, true);
        mNavIcon = (ImageButton)findViewById(R.id.designer_toolbar_navigation_imagebutton);
        mTitleText = (TextView)findViewById(R.id.designer_toolbar_title_textview);
        mSubmenuContainer = (ViewGroup)findViewById(R.id.designer_toolbar_submenu_linearlayout);
        ImageButton settingsButton = (ImageButton)findViewById(R.id.designer_toolbar_settings_imagebutton);

        mNavIcon.setOnClickListener(mNavOnClickListener);
        settingsButton.setOnClickListener(mOnSettingsClickListener);
    }

    public void setDesignerToolbarData(DesignerToolbarData designerToolbarData) {
        mDesignerToolbarData = designerToolbarData;
        // The submenu shown is set up again, so it reflects the new data.
        View submenu = mSubmenuContainer.getChildAt(0);
        // Only the default and logo submenus take data. With an empty container, getChildAt(0)
        // returns null, which matches neither branch.
        if (submenu instanceof DefaultDesignerSubMenu) {
            ((DefaultDesignerSubMenu) submenu).setup(designerToolbarData.getLandscapeAlignment());
        } else if (submenu instanceof LogoDesignerSubMenu) {
            ((LogoDesignerSubMenu) submenu).setup(designerToolbarData.getLogoVisibility());
        }
    }

    /**
     * Select an item in the toolbar. The toolbar swap logic is contained in the private method.
     * @param selectionState the selection enum type
     */
    public void switchToolbarSubMenu(SelectionState selectionState) {
        // Passing the current state again does nothing.
        if (mSelectionState != selectionState) {
            // On first pass of switching the sub menu from null state to an actual state
            // no animations need to run because we are not transitioning between two states.
            if (mSelectionState == null) {
                mSelectionState = selectionState;
                switchSubMenuUtil();
            } else {
                // The state is stored before the fade-out starts, but switchSubMenuUtil reads the
                // field only when the fade-out ends.
                mSelectionState = selectionState;
                animOutExistingToolbar();
            }
        }
    }

    public void setOnNavigateUpListener(OnNavigateUpListener onNavigateUpListener) {
        mOnNavigateUpListener = onNavigateUpListener;
    }

    public void setOnSubMenuItemSelectedListener(OnSubMenuItemSelectedListener onSubMenuItemSelected) {
        mOnSubMenuItemSelectedListener = onSubMenuItemSelected;
    }

    /**
     * The actual swapping of the toolbar happens here.
     */
    private void switchSubMenuUtil() {
        // NONE shows a back arrow; every other state shows a check mark.
        if (mSelectionState == SelectionState.NONE) {
            mNavIcon.setImageResource(R.drawable.back_dark);
        } else {
            mNavIcon.setImageResource(R.drawable.check_green);
        }

        // swap in the new views
        switch (mSelectionState) {
            case LOGO:
                // Each case creates a fresh submenu, wires the matching forwarder and inserts it
                // at index 0, where the fade-in and the next removal look for it.
                LogoDesignerSubMenu logoDesignerSubMenu = new LogoDesignerSubMenu(getContext());
                logoDesignerSubMenu.setCallbacks(mLogoCallbacks);
                // The logo and default submenus are set up from mDesignerToolbarData, so their
                // buttons match the current values when shown.
                logoDesignerSubMenu.setup(mDesignerToolbarData.getLogoVisibility());
                mSubmenuContainer.addView(logoDesignerSubMenu, 0);
                break;
            case TITLE:
                TitleDesignerSubMenu titleDesignerSubMenu = new TitleDesignerSubMenu(getContext());
                titleDesignerSubMenu.setCallbacks(mTextCallbacks);
                mSubmenuContainer.addView(titleDesignerSubMenu, 0);
                break;
            case MESSAGE:
                MessageDesignerSubMenu messageDesignerSubMenu = new MessageDesignerSubMenu(getContext());
                messageDesignerSubMenu.setCallbacks(mTextCallbacks);
                mSubmenuContainer.addView(messageDesignerSubMenu, 0);
                break;
            case BUTTON:
                ButtonDesignerSubMenu buttonDesignerSubMenu = new ButtonDesignerSubMenu(getContext());
                buttonDesignerSubMenu.setCallbacks(mTextCallbacks);
                mSubmenuContainer.addView(buttonDesignerSubMenu, 0);
                break;
            case FORM_FIELDS:
                FormFieldsDesignerSubMenu formFieldsDesignerSubMenu = new FormFieldsDesignerSubMenu(getContext());
                formFieldsDesignerSubMenu.setCallbacks(mFormFieldsCallbacks);
                mSubmenuContainer.addView(formFieldsDesignerSubMenu, 0);
                break;
            case NONE:
                DefaultDesignerSubMenu defaultDesignerSubMenu= new DefaultDesignerSubMenu(getContext());
                defaultDesignerSubMenu.setCallbacks(mDefaultCallbacks);
                defaultDesignerSubMenu.setup(mDesignerToolbarData.getLandscapeAlignment());
                mSubmenuContainer.addView(defaultDesignerSubMenu, 0);
                break;
        }

        // The title string comes from the resource id supplied by the selection state.
        mTitleText.setText(getResources().getString(mSelectionState.getToolbarTitleResId()));
    }

    /**
     * Animations to hide existing toolbar and then call the real switch method
     */
    private void animOutExistingToolbar() {
        // !! ANIMATION LOGIC below is reverse of animInNextToolbar() !!
        float toolbarYTranslate = getResources().getInteger(R.integer.designer_toolbar_y_translate);

        // Fade out the sub menu
        ObjectAnimator fadeOutSubMenu = ObjectAnimator.ofFloat(mSubmenuContainer.getChildAt(0), "alpha", 1f, 0f);

        // Fade out nav icon
        ObjectAnimator fadeOutNavIcon = ObjectAnimator.ofFloat(mNavIcon, "alpha", 1f, 0f);

        // Fade out title
        ObjectAnimator fadeOutTitle = ObjectAnimator.ofFloat(mTitleText, "alpha", 1f, 0f);

        // Fade out entire container
        ObjectAnimator fadeOutToolbar = ObjectAnimator.ofFloat(mToolbarContainer, "alpha", 1f, 0f);

        // Translate the toolbar away
        ObjectAnimator translateOutToolbar = ObjectAnimator.ofFloat(mToolbarContainer, "translationY", 0f, toolbarYTranslate);

        // Only the vertical slide uses the Bezier interpolator; the fades keep the animator's
        // default.
        translateOutToolbar.setInterpolator(ViewUtils.createBezierInterpolator());

        AnimatorSet animOutSet = new AnimatorSet();
        // Run all animations simultaneously
        animOutSet.play(fadeOutSubMenu).with(fadeOutNavIcon).with(fadeOutTitle).with(translateOutToolbar).with(fadeOutToolbar);
        // The listener performs the swap and starts the fade-in only once this set finishes, so
        // the old submenu is fully faded before it is removed.
        animOutSet.addListener(mFadeOutListener);
        // Applied to every animator in the set, so all of them finish together.
        animOutSet.setDuration(getResources().getInteger(R.integer.double_fade_out_duration));
        animOutSet.start();
    }

    private void animInNextToolbar() {
        // Read as an integer resource and used as a pixel distance for translationY.
        float toolbarYTranslate = getResources().getInteger(R.integer.designer_toolbar_y_translate);
        // The nav icon's start offset in pixels, converted from NAV_ICON_OFFSET_DP.
        float navIconOffset = ViewUtils.dpToPx(getContext(), NAV_ICON_OFFSET_DP);

        // Fade in the sub menu
        ObjectAnimator fadeInSubMenu = ObjectAnimator.ofFloat(mSubmenuContainer.getChildAt(0), "alpha", 0f, 1f);

        // Fade in nav icon
        ObjectAnimator fadeInNavIcon = ObjectAnimator.ofFloat(mNavIcon, "alpha", 0f, 1f);

        // Fade in title
        ObjectAnimator fadeInTitle = ObjectAnimator.ofFloat(mTitleText, "alpha", 0f, 1f);

        // Fade in entire container
        ObjectAnimator fadeInToolbar = ObjectAnimator.ofFloat(mToolbarContainer, "alpha", 0f, 1f);

        // Translate nav icon from the left
        ObjectAnimator slideInNavIcon = ObjectAnimator.ofFloat(mNavIcon, "translationX", navIconOffset, 0f);

        // Translate the toolbar back into place
        ObjectAnimator translateInToolbar = ObjectAnimator.ofFloat(mToolbarContainer, "translationY", toolbarYTranslate, 0f);

        slideInNavIcon.setInterpolator(ViewUtils.createBezierInterpolator());
        translateInToolbar.setInterpolator(ViewUtils.createBezierInterpolator());

        AnimatorSet animInSet = new AnimatorSet();
        // Run all animations simultaneously
        animInSet.play(fadeInSubMenu).with(fadeInNavIcon).with(fadeInTitle).with(slideInNavIcon)
                .with(translateInToolbar).with(fadeInToolbar);
        animInSet.setDuration(getResources().getInteger(R.integer.double_fade_in_duration));
        animInSet.start();
    }

    private Animator.AnimatorListener mFadeOutListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {
            // no-op
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // The order matters: remove the old submenu, add the new one at index 0, then animate
            // child 0 in.
            mSubmenuContainer.removeViewAt(0);
            switchSubMenuUtil();
            animInNextToolbar();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // A cancelled fade-out still runs the swap and the fade-in through the same code.
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // no-op
        }
    };

    public interface OnNavigateUpListener {

        void onNavigateUp();
    }

    /**
     * Single listener for every submenu action and the settings button; the toolbar's forwarders
     * turn each submenu's callbacks into these methods.
     */
    public interface OnSubMenuItemSelectedListener {

        void onEditTextSelected();

        void onStyleTextSelected(int titleResId);

        void onPickColorSelected(int titleResId);

        void onVisibilityChanged(LogoVisibility visibility);

        void onAlignmentChanged(LandscapeAlignment landscapeAlignment);

        void onChooseBackgroundSelected();

        void onChooseImageSelected();

        void onFormFieldsSelected();

        void onSettingsSelected();
    }
}
