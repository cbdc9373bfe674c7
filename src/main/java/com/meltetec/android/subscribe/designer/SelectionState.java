/*
 * Each selectable designer element carries the string resource used as the toolbar title. NONE,
 * meaning no element is selected, shows the form designer title.
 */
package com.meltetec.android.subscribe.designer;

import com.meltetec.chimpadeedoo.R;

public enum SelectionState {
    NONE(R.string.form_designer),
    LOGO(R.string.logo),
    TITLE(R.string.title),
    MESSAGE(R.string.text),
    BUTTON(R.string.button),
    FORM_FIELDS(R.string.form_fields);

    private int mToolbarTitleResId;

    SelectionState(int toolbarTitleResId) {
        mToolbarTitleResId = toolbarTitleResId;
    }

    public int getToolbarTitleResId() {
        return mToolbarTitleResId;
    }
}
