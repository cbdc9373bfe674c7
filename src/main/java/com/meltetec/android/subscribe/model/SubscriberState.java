/*
 * Two-value flag telling whether something is SYNCED or UNSYNCED.
 */
package com.meltetec.android.subscribe.model;

public enum SubscriberState {
    SYNCED,
    UNSYNCED
}
