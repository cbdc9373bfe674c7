package com.meltetec.android.chimpbot2.controller;

import retrofit.RestAdapter;

public class AuthWebServiceHelper {

    /**
     * Shared by the REST adapter endpoint and the authorize page URLs.
     */
    private static final String BASE_URI = "https://login.meltetec.com/oauth2";

    /**
     * String.format inserts clientId and redirectUri exactly as given, with no URL encoding.
     */
    private static final String AUTHORIZE_URI_FORMAT =
            BASE_URI + "/authorize?response_type=code&client_id=%s&redirect_uri=%s";

    /**
     * Same as the single-account format with multiple=true appended.
     */
    private static final String MULTIPLE_ACCOUNTS_AUTHORIZE_URI_FORMAT =
            BASE_URI + "/authorize?response_type=code&client_id=%s&redirect_uri=%s&multiple=true";

    /**
     * Moves the uri under the meltetec.endpoint system property when it is set, keeping its path.
     */
    private static String endpoint(String uri) {
        String endpoint = System.getProperty("meltetec.endpoint");
        return endpoint == null ? uri : uri.replace("https://login.meltetec.com", endpoint);
    }

    /**
     * Builds a new RestAdapter on every call.
     */
    public static AuthWebService createAuthWebService() {
        RestAdapter.Builder adapterBuilder = new RestAdapter.Builder().setEndpoint(endpoint(BASE_URI));
        return adapterBuilder.build().create(AuthWebService.class);
    }

    /**
     * Create the URI for a single account login
     * @param clientId such as "YOUR_CLIENT_ID"
     * @param redirectUri such as "https://app.example/redirect"
     * @return the uri to open in a web view
     */
    public static String createSingleAccountAuthUri(String clientId, String redirectUri) {
        return String.format(endpoint(AUTHORIZE_URI_FORMAT), clientId, redirectUri);
    }

    /**
     * Create the URI for a multiple account login
     * @param clientId such as "YOUR_CLIENT_ID"
     * @param redirectUri such as "https://app.example/redirect"
     * @return the uri to open in a web view
     */
    public static String createMultipleAccountsAuthUri(String clientId, String redirectUri) {
        return String.format(endpoint(MULTIPLE_ACCOUNTS_AUTHORIZE_URI_FORMAT), clientId, redirectUri);
    }
}
