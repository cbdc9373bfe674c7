/*
 * Abstract support-library DialogFragment base holding a single constant flag set to false.
 */
package com.meltetec.android.subscribe.controller;

import android.support.v4.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {
    private static final boolean ENABLE_VIEW_SERVER = false;
}
