/*
 * Tells the name listener which form operation a chosen name is for.
 */
package com.meltetec.android.subscribe.main;

public enum CreateFormMode {
    NEW_FORM,
    RENAME_FORM,
    REPLICATE_FORM
}
