/*
 * Maps each text visibility state to an integer code, 1 for visible and 0 for hidden; fromValue
 * reverses this and throws IllegalArgumentException for any other code.
 */
package com.meltetec.android.subscribe.designer;

public enum TextVisibility {
    VISIBLE(1),
    INVISIBLE(0);

    private int mValue;

    TextVisibility(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static TextVisibility fromValue(int value) {
        for (TextVisibility type : TextVisibility.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }
}
