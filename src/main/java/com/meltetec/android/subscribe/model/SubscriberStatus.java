/*
 * Two outcomes, SUCCESS and FAILED, with a parser that maps stored text back exactly.
 */
package com.meltetec.android.subscribe.model;

public enum SubscriberStatus {
    SUCCESS, FAILED;

    /**
     * Compares against each constant's toString(), so the match is exact and case-sensitive:
     * "SUCCESS" parses, but "success" does not.
     */
    public static SubscriberStatus fromValue(String value) {
        for (SubscriberStatus type : values()) {
            if (type.toString().equals(value))
                return type;
        }
        // Reached for any unmatched text, null included, since equals(null) is false; the
        // exception carries no message.
        throw new IllegalArgumentException();
    }
}
