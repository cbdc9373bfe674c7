/*
 * Callbacks for a main navigation click and a create-form request.
 */
package com.meltetec.android.subscribe.main;

public interface OnMainActionListener {
    void onMainNavigationClick();
    void onCreateForm();
}
