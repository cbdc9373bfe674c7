/*
 * Value kinds a form field can hold, used by FormFieldsAdapter to pick and fill a field view;
 * fromValue needs an exact, case-sensitive name match or throws IllegalArgumentException.
 */
package com.meltetec.android.subscribe.form;

public enum FormFieldValueType {

    CHECKBOXES,
    TEXT,
    NUMBER,
    RADIO,
    DROPDOWN,
    DATE,
    ADDRESS,
    PHONE,
    URL,
    IMAGE_URL,
    ZIP,
    BIRTHDAY;

    public static FormFieldValueType fromValue(String value) {
        for (FormFieldValueType type : FormFieldValueType.values()) {
            if (type.toString().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }

}
