/*
 * Base for the designer popups: it defines the argument keys that subclasses store their form id,
 * selection state and title resource under, and it builds each dialog with a fixed no-title theme
 * and a window sized to its content and pinned to the top-right corner.
 */
package com.meltetec.android.subscribe.designer.popups;

import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.meltetec.android.subscribe.controller.BaseDialogFragment;
import com.meltetec.chimpadeedoo.R;

public abstract class DesignerPopupDialog extends BaseDialogFragment {

    protected static final String ARG_FORM_ID = "DesignerPopupDialog.FormId";
    protected static final String ARG_SELECTION_STATE = "DesignerPopupDialog.SelectionState";
    protected static final String ARG_TITLE_RES_ID = "DesignerPopupDialog.TitleResId";

    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_Caribbean_Dialog_NoTitle_DesignerNoDim);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // RIGHT | TOP places the window against the top-right edge instead of in the default
        // centered position.
        window.setGravity(Gravity.RIGHT | Gravity.TOP);

        return dialog;
    }
}
