/*
 * Row view for one form field in a settings list, showing name and description, a drag handle and
 * two toggles for required and hidden. onFinishInflate binds the child views, so setup and the
 * location getters only work on an inflated view. Taps and toggles are forwarded to a parent
 * OnSettingChangedListener, with a no-op dummy standing in until one is set. The two toggles
 * exclude each other, and the visibility toggle's checked state means hidden, so its value is
 * inverted going in and out.
 */
package com.meltetec.android.subscribe.designer.formfieldsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltetec.chimpadeedoo.R;

public class FormFieldSettingView extends LinearLayout {
    private ViewGroup mMainContainer;
    private ImageView mDragHandle;
    private ViewGroup mNameDescriptionContainer;
    private TextView mNameTextView;
    private TextView mDescriptionTextView;
    private CompoundImageButton mRequiredButton;
    private CompoundImageButton mVisibilityButton;

    public FormFieldSettingView(Context context) {
        this(context, null);
    }

    public FormFieldSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers, mDummyListener included, run before this body, so mListener starts
        // as the no-op rather than null.
        mListener = mDummyListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMainContainer = (ViewGroup) findViewById(R.id.view_form_field_setting_main_container);
        mDragHandle = (ImageView) findViewById(R.id.view_form_field_setting_drag_handle_imageview);
        mNameDescriptionContainer = (ViewGroup) findViewById(R.id.view_form_field_setting_name_description_container);
        mNameTextView = (TextView) findViewById(R.id.view_form_field_setting_name_textview);
        mDescriptionTextView = (TextView) findViewById(R.id.view_form_field_setting_description_textview);
        mRequiredButton = (CompoundImageButton) findViewById(R.id.view_form_field_setting_required_compoundimagebutton);
        mVisibilityButton = (CompoundImageButton) findViewById(R.id.view_form_field_setting_visibility_compoundimagebutton);
    }

    // Parent listener
    public interface OnSettingChangedListener {
        void onChangeDefaultValue(View view);

        void onRequiredChanged(View view, boolean required);

        void onVisibilityChanged(View view, boolean visible);
    }

    /**
     * Tapping the name or description asks the parent to edit the field's default value.
     */
    private OnClickListener mOnNameDescriptionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.onChangeDefaultValue(FormFieldSettingView.this);
        }
    };

    private CompoundImageButton.OnCheckedChangeListener mOnRequiredCheckedChangedListener = new CompoundImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundImageButton compoundImageButton, boolean isChecked) {
            // Example: required goes on while hidden is checked; setChecked(false) fires the
            // visibility listener, which reports visible=true, and only then is required=true
            // reported.
            if (isChecked && mVisibilityButton.isChecked()) {
                mVisibilityButton.setChecked(false);
            }
            mListener.onRequiredChanged(FormFieldSettingView.this, isChecked);
        }
    };

    private CompoundImageButton.OnCheckedChangeListener mOnVisibilityCheckedChangedListener = new CompoundImageButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundImageButton compoundImageButton, boolean isChecked) {
            if (isChecked && mRequiredButton.isChecked()) {
                mRequiredButton.setChecked(false);
            }
            // Checked means hidden, so the parent receives the negation.
            mListener.onVisibilityChanged(FormFieldSettingView.this, !isChecked);
        }
    };

    public void setup(String name, String description, boolean required, boolean visible) {
        // Listeners are detached while the initial states are applied, so setting them neither
        // notifies the parent nor triggers the mutual exclusion.
        mRequiredButton.setOnCheckedChangeListener(null);
        mVisibilityButton.setOnCheckedChangeListener(null);
        mNameTextView.setText(name);
        mDescriptionTextView.setText(description);
        mRequiredButton.setChecked(required);
        mVisibilityButton.setChecked(!visible);
        mNameDescriptionContainer.setOnClickListener(mOnNameDescriptionClickListener);
        mRequiredButton.setOnCheckedChangeListener(mOnRequiredCheckedChangedListener);
        mVisibilityButton.setOnCheckedChangeListener(mOnVisibilityCheckedChangedListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space, so the row layout does not shift.
     */
    public void setSettingsVisibility(boolean visible) {
        if (visible) {
            mRequiredButton.setVisibility(VISIBLE);
            mVisibilityButton.setVisibility(VISIBLE);
        } else {
            mRequiredButton.setVisibility(INVISIBLE);
            mVisibilityButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns {x, y} of the main container on screen.
     */
    public int[] getContainerLocation() {
        int[] location = new int[2];
        mMainContainer.getLocationOnScreen(location);
        return location;
    }

    public int[] getDragHandleLocation() {
        int[] location = new int[2];
        mDragHandle.getLocationOnScreen(location);
        return location;
    }

    public int getDragHandleWidth() {
        return mDragHandle.getWidth();
    }

    public int getDragHandleHeight() {
        return mDragHandle.getHeight();
    }

    private OnSettingChangedListener mDummyListener = new OnSettingChangedListener() {
        @Override
        public void onChangeDefaultValue(View view) {

        }

        @Override
        public void onRequiredChanged(View view, boolean required) {

        }

        @Override
        public void onVisibilityChanged(View view, boolean visible) {

        }
    };

    private OnSettingChangedListener mListener;

    public void setOnSettingChangedListener(OnSettingChangedListener listener) {
        this.mListener = listener;
    }
}
