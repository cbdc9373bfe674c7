/*
 * Maps logo visibility to the int 1 or 0 and back again.
 */
package com.meltetec.android.subscribe.designer;

public enum LogoVisibility {
    VISIBLE(1),
    INVISIBLE(0);

    private int mValue;

    LogoVisibility(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Any int other than 1 or 0, such as 2, throws IllegalArgumentException.
     */
    public static LogoVisibility fromValue(int value) {
        LogoVisibility[]values = LogoVisibility.values();

        for(LogoVisibility type : values) {
            if (type.getValue() == value) {
                return type;
            }
        }

        throw new IllegalArgumentException();
    }
}
