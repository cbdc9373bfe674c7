/*
 * Three horizontal alignments for landscape layout, parsed back from their names.
 */
package com.meltetec.android.subscribe.designer;

public enum LandscapeAlignment {
    LEFT,
    CENTER,
    RIGHT;

    /**
     * Matches on toString, which here is the exact constant name. A different case, unknown text
     * or null throws IllegalArgumentException.
     */
    public static LandscapeAlignment fromValue(String value) {
        LandscapeAlignment[]values = LandscapeAlignment.values();

        for(LandscapeAlignment type : values) {
            if (type.toString().equals(value)) {
                return type;
            }
        }

        throw new IllegalArgumentException();
    }
}
