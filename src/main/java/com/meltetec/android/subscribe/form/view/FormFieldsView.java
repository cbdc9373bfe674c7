/*
 * Vertical layout that shows the rows of a FormFieldsAdapter cursor as child views. setAdapter
 * passes the mode on, registers a data observer and builds the children. Each data change rebuilds
 * all of them, with a Space between consecutive fields, while invalidation removes them. The
 * enabled state is stored here and applied again to every descendant after each rebuild, and the
 * view with the configured id gets focus. deactivate unregisters the observer and needs a prior
 * setAdapter.
 */
package com.meltetec.android.subscribe.form.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meltetec.android.subscribe.form.FormFieldsAdapter;
import com.meltetec.chimpadeedoo.R;

public class FormFieldsView extends LinearLayout {

    private FormFieldsAdapter mAdapter;
    /**
     * Taken from the formFieldsMode attribute: 0 gives INLINE, 1 gives DESIGNER and 2 gives
     * DIALOG; any other value leaves it null.
     */
    private Mode mMode;
    private boolean mIsEnabled;
    private int mFirstFocusId;

    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refreshViews();
        }

        @Override
        public void onInvalidated() {
            removeAllViews();
        }
    };

    public enum Mode {
        INLINE, DESIGNER, DIALOG
    }

    public FormFieldsView(Context context) {
        this(context, null);
    }

    public FormFieldsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FormFieldView);

        if (typedArray != null) {
            int modeValue = typedArray.getInt(R.styleable.FormFieldView_formFieldsMode, 0);
            switch (modeValue) {
                case 0:
                    mMode = Mode.INLINE;
                    break;
                case 1:
                    mMode = Mode.DESIGNER;
                    break;
                case 2:
                    mMode = Mode.DIALOG;
                    break;
            }

            mIsEnabled = true;

            typedArray.recycle();

            setOrientation(VERTICAL);
        }
    }

    @Override
    public boolean isEnabled() {
        // Returns the stored flag, so the state survives rebuilds and is applied again to the new
        // children.
        return mIsEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        this.mIsEnabled = enabled;
        // Recurses through all descendants, since rebuilt children would otherwise keep their own
        // enabled state.
        setEnabled(this, mIsEnabled);
    }

    public void setAdapter(FormFieldsAdapter adapter) {
        this.mAdapter = adapter;
        // The mode is set before registering and building, so the very first views are already
        // made for this mode. adapter must not be null.
        mAdapter.setMode(mMode);
        mAdapter.registerDataSetObserver(mDataSetObserver);

        refreshViews();
    }

    public void deactivate() {
        mAdapter.unregisterDataSetObserver(mDataSetObserver);
    }

    public void setFirstFocusId(int id) {
        this.mFirstFocusId = id;
    }

    private void setEnabled(ViewGroup layout, boolean enabled) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                setEnabled((ViewGroup) child, enabled);
            }
        }
    }

    private void refreshViews() {
        // With no cursor the current children are left as they are. With three rows the result is
        // field, space, field, space, field, so five children in total.
        if (mAdapter.getCursor() != null) {
            removeAllViews();
            for (int i = 0; i < mAdapter.getCursor().getCount(); i++) {
                // No view is recycled; each refresh creates new views from the adapter.
                View child = mAdapter.getView(i, null, this);

                if (i > 0) {
                    // The gap above a field depends on that field's type, and the first field gets
                    // none.
                    int height = getSpaceHeight(child);

                    Space space = new Space(getContext());
                    space.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));

                    addView(space);
                }

                addView(child);
            }

            // Goes through the public setEnabled, so the new children take the stored enabled
            // state.
            setEnabled(mIsEnabled);

            // Looked up after every rebuild, so the field chosen with setFirstFocusId gets focus
            // again whenever it is among the new children.
            View firstFocusView = findViewById(mFirstFocusId);
            if (firstFocusView != null) {
                firstFocusView.requestFocus();
            }
        }
    }

    private int getSpaceHeight(View view) {
        // The checks run in order, and any type not matched uses the other_form_field_space
        // dimension.
        if (view instanceof TextFormFieldView) {
            return (int) getResources().getDimension(R.dimen.text_form_field_space);
        } else if (view instanceof MultiChoiceInlineView) {
            return (int) getResources().getDimension(R.dimen.multi_choice_inline_space);
        } else {
            return (int) getResources().getDimension(R.dimen.other_form_field_space);
        }
    }
}
