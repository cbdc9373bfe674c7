/*
 * Kinds of form field; fromValue maps a stored string to the constant with the identical name,
 * else throws IllegalArgumentException.
 */
package com.meltetec.android.subscribe.form;

public enum FormFieldType {

    INTEREST_CATEGORY,
    MERGE_FIELD;

    public static FormFieldType fromValue(String value) {
        for (FormFieldType type : FormFieldType.values()) {
            if (type.toString().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }

}
