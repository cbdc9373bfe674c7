/*
 * Serializable carrier put in an intent extra for SignOutIntentService: either a set of API key
 * hashes to sign out, or a flag meaning all accounts.
 */
package com.meltetec.android.chimpbot2.controller;

import java.io.Serializable;
import java.util.Set;

public class SignOutData implements Serializable {
    private Set<String> mApikeyhashes;
    private boolean mIsAll;

    public SignOutData(Set<String> apikeyhashes, boolean isAll) {
        mApikeyhashes = apikeyhashes;
        mIsAll = isAll;
    }

    public Set<String> getApikeyhashes() {
        return mApikeyhashes;
    }

    public boolean isAll() {
        return mIsAll;
    }
}
