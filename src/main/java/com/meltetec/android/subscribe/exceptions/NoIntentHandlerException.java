package com.meltetec.android.subscribe.exceptions;

import android.content.ActivityNotFoundException;

/**
 * Thrown when there is no handler on the device for an {@link android.content.Intent}.
 */
public class NoIntentHandlerException extends ActivityNotFoundException {

    public NoIntentHandlerException() {
        super();
    }

    /**
     * The argument only goes into the message, after a fixed prefix.
     */
    public NoIntentHandlerException(String intent) {
        super("No Intent Handler found for " + intent);
    }

}
