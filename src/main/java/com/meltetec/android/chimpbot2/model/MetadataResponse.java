/*
 * Holds account metadata parsed by Gson, with a nested Login object for the signed-in user. Every
 * field starts as an empty string, zero or a fresh Login, so absent keys leave usable defaults.
 * ChimpBotOperationHelper copies each of these values, including the Login ones, into the metadata
 * columns of the login_account row on both insert and update.
 */
package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MetadataResponse implements Serializable {
    @SerializedName("dc")
    private String mDataCenter = "";

    @SerializedName("role")
    private String mRole = "";

    @SerializedName("accountname")
    private String mAccountName = "";

    @SerializedName("user_id")
    private int mUserId;

    /**
     * Initialised to an empty Login because ChimpBotOperationHelper calls getLogin() and then its
     * getters with no null check, so JSON without a "login" key still yields values.
     */
    @SerializedName("login")
    private Login mLogin = new Login();

    @SerializedName("login_url")
    private String mLoginUrl = "";

    @SerializedName("api_endpoint")
    private String mApiEndpoint = "";

    public String getDataCenter() {
        return mDataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.mDataCenter = dataCenter;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        this.mRole = role;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        this.mAccountName = accountName;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public Login getLogin() {
        return mLogin;
    }

    public void setLogin(Login login) {
        this.mLogin = login;
    }

    public String getLoginUrl() {
        return mLoginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.mLoginUrl = loginUrl;
    }

    public String getApiEndpoint() {
        return mApiEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint) {
        this.mApiEndpoint = apiEndpoint;
    }

    /**
     * Nested user details read from the "login" key; its five values are written to the
     * METADATA_LOGIN_* columns of login_account.
     */
    public static class Login implements Serializable {
        @SerializedName("email")
        private String mEmail = "";

        @SerializedName("avatar")
        private String mAvatar = "";

        @SerializedName("login_id")
        private int mLoginId;

        @SerializedName("login_name")
        private String mLoginName = "";

        @SerializedName("login_email")
        private String mLoginEmail = "";

        public String getEmail() {
            return mEmail;
        }

        public void setEmail(String email) {
            this.mEmail = email;
        }

        public String getAvatar() {
            return mAvatar;
        }

        public void setAvatar(String avatar) {
            this.mAvatar = avatar;
        }

        public int getLoginId() {
            return mLoginId;
        }

        public void setLoginId(int loginId) {
            this.mLoginId = loginId;
        }

        public String getLoginName() {
            return mLoginName;
        }

        public void setLoginName(String loginName) {
            this.mLoginName = loginName;
        }

        public String getLoginEmail() {
            return mLoginEmail;
        }

        public void setLoginEmail(String loginEmail) {
            this.mLoginEmail = loginEmail;
        }
    }
}
