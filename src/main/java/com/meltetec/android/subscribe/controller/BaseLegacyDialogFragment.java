/*
 * Non-abstract framework DialogFragment base holding a single constant flag set to false.
 */
package com.meltetec.android.subscribe.controller;

import android.app.DialogFragment;

public class BaseLegacyDialogFragment extends DialogFragment {
    private static final boolean ENABLE_VIEW_SERVER = false;
}
