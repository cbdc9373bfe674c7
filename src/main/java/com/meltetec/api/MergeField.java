/*
 * Holds one key/value pair that listSubscribe copies into its merge_vars JSON object.
 */
package com.meltetec.api;

public class MergeField {

    public MergeField(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String key;
    public Object value;
}
