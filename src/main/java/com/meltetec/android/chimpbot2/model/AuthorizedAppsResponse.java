/*
 * Gson-mapped holder for the access_token and viewer_token values of an authorized-apps response,
 * with plain getters and setters; absent keys leave the matching field null.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response data for authorized apps.
 */
public class AuthorizedAppsResponse {
    @SerializedName("access_token")
    private String mAccessToken;

    @SerializedName("viewer_token")
    private String mViewerToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getViewerToken() {
        return mViewerToken;
    }

    public void setViewerToken(String viewerToken) {
        mViewerToken = viewerToken;
    }
}
