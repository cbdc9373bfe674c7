/*
 * Groups what is kept for one signed-in account: the constructor sets the api key, client id and
 * metadata response, while the account details response stays null until setAccountDetailsResponse
 * is called. Unlike the model classes beside it, it has no Gson annotations and does not implement
 * Serializable.
 */
package com.meltetec.android.chimpbot2.model;

public class LoginAccount {

    private String mApikey;

    private String mClientId;

    private MetadataResponse mMetadataResponse;

    private AccountDetailsResponse mAccountDetailsResponse;

    public LoginAccount(String apikey, String clientId, MetadataResponse metadataResponse) {
        mApikey = apikey;
        mClientId = clientId;
        mMetadataResponse = metadataResponse;
    }

    public String getApikey() {
        return mApikey;
    }

    public void setApikey(String apikey) {
        mApikey = apikey;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public MetadataResponse getMetadataResponse() {
        return mMetadataResponse;
    }

    public void setMetadataResponse(MetadataResponse metadataResponse) {
        mMetadataResponse = metadataResponse;
    }

    public AccountDetailsResponse getAccountDetailsResponse() {
        return mAccountDetailsResponse;
    }

    public void setAccountDetailsResponse(AccountDetailsResponse accountDetailsResponse) {
        mAccountDetailsResponse = accountDetailsResponse;
    }

    /**
     * Passes the current key to HashUtils.hashApikey on every call rather than caching, so after
     * setApikey the result follows the new key.
     */
    public String getApikeyhash() {
        return HashUtils.hashApikey(mApikey);
    }
}
