/*
 * Retrofit interface for the login server: a metadata call authenticated by an Authorization
 * header, and the exchange of a code for tokens posted as a form.
 */
package com.meltetec.android.chimpbot2.controller;

import com.meltetec.android.chimpbot2.model.MetadataResponse;
import com.meltetec.android.chimpbot2.model.TokenResponse;

import java.util.List;
import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface AuthWebService {

    @POST("/metadata")
    MetadataResponse getMetadata(@Header("Authorization") String accessToken);

    @FormUrlEncoded
    @POST("/token")
    TokenResponse getToken(@FieldMap Map<String, String> params);

    /**
     * Same endpoint as getToken; only the expected reply shape, a list, differs.
     */
    @FormUrlEncoded
    @POST("/token")
    List<TokenResponse> getTokens(@FieldMap Map<String, String> params);
}
