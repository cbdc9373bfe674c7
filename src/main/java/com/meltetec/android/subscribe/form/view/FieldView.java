/*
 * Base for form fields. The constructor inflates a wrapper holding a required icon and a content
 * container, and places it as the only direct child. Every addView overload is redirected into
 * that container, so children inflated into a subclass end up inside the wrapper. The class keeps
 * the required flag that subclasses read when adding validator rules. A static map gives the same
 * generated view id to fields created again with the same field id. Subclasses provide error
 * display and the value listener.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltetec.android.subscribe.utils.ViewUtils;
import com.meltetec.chimpadeedoo.R;

import java.util.HashMap;
import java.util.Map;

public abstract class FieldView extends FrameLayout {

    /**
     * Static, so it is shared by all fields in the process. Keys are String.hashCode values, so
     * two ids with equal hashes get the same view id.
     */
    private static Map<Integer, Integer> sFieldIds = new HashMap<>();

    private boolean mIsRequired;
    private ImageView mIconImageView;
    private LinearLayout mContentContainer;

    /**
     * Subclasses use this as the listener until one is set.
     */
    protected OnValueChangedListener mDummyOnValueChangedListener = new OnValueChangedListener() {
        @Override
        public void onValueChanged(String id, String value) {
        }
    };

    public FieldView(Context context) {
        this(context, null);
    }

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_required, null, false);

        // Goes to super.addView because this class's own overloads forward to mContentContainer,
        // which is not yet assigned here.
        super.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mIconImageView = (ImageView) findViewById(R.id.view_required_icon);
        mContentContainer = (LinearLayout) findViewById(R.id.view_required_content_container);
    }

    // Children are placed inside the content container of the wrapping layout
    @Override
    public void addView(View child) {
        // Each overload passes the same arguments on to the container, so index and layout params
        // are counted within the container and not within this frame.
        mContentContainer.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        mContentContainer.addView(child, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        mContentContainer.addView(child, width, height);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        mContentContainer.addView(child, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        mContentContainer.addView(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
        // Both addViewInLayout variants throw, so children can only be added through the
        // redirected addView overloads.
        throw new IllegalArgumentException();
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        throw new IllegalArgumentException();
    }

    /**
     * INVISIBLE keeps the icon's space, so required and optional fields stay aligned.
     */
    public void setRequired(boolean isRequired) {
        mIsRequired = isRequired;

        if (isRequired) {
            mIconImageView.setVisibility(View.VISIBLE);
        } else {
            mIconImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Changes only the icon; the flag read by isRequired stays the same. GONE also removes the
     * space the icon took.
     */
    public void showRequired(boolean show) {
        if (show) {
            mIconImageView.setVisibility(View.VISIBLE);
        } else {
            mIconImageView.setVisibility(View.GONE);
        }
    }

    protected boolean isRequired() {
        return mIsRequired;
    }

    // Reuses the same generated view id for the same field id
    protected void setupFocuseableId(View view, String id) {
        int key = id.hashCode();
        Integer viewId = sFieldIds.get(key);
        if (viewId == null) {
            viewId = ViewUtils.generateViewId();
            sFieldIds.put(key, viewId);
        }

        view.setId(viewId);
    }

    public abstract void setError(String error);

    public abstract void setOnValueChangedListener(OnValueChangedListener listener);

    public interface OnValueChangedListener {
        void onValueChanged(String id, String value);
    }
}
