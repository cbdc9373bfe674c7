/*
 * Two opt-in kinds; fromValue needs the exact constant name and throws IllegalArgumentException
 * otherwise, including for null.
 */
package com.meltetec.android.subscribe.designer;

public enum OptInType {
    DOUBLE,
    SINGLE;

    public static OptInType fromValue(String value) {
        OptInType[]values = OptInType.values();

        for(OptInType type : values) {
            if (type.toString().equals(value)) {
                return type;
            }
        }

        throw new IllegalArgumentException();
    }
}
