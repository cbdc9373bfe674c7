package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body for authorized apps, which trades an old API key for an access token of this app.
 */
public class AuthorizedAppsRequest {
    @SerializedName("client_id")
    private String mClientId;

    @SerializedName("client_secret")
    private String mClientSecret;

    public AuthorizedAppsRequest(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }
}
