/*
 * Turns a LoginAccount into one content provider operation that writes a login_account row, either
 * as an insert or as an update of the rows whose apikeyhash matches. Both methods read the same
 * four sources: the account itself, its metadata response with the nested Login, and its account
 * details with the nested Contact. Each getter is mapped onto the matching column constant of
 * ChimpBotContract.LoginAccountTable. The operations are only built here and must be passed to
 * ContentResolver.applyBatch to be written, and both take their URI from BASE_CONTENT_URI, so
 * InitHelper.init must have run first.
 */
package com.meltetec.android.chimpbot2.model.provider;

import android.content.ContentProviderOperation;

import com.meltetec.android.chimpbot2.model.AccountDetailsResponse;
import com.meltetec.android.chimpbot2.model.LoginAccount;
import com.meltetec.android.chimpbot2.model.MetadataResponse;

public class ChimpBotOperationHelper {
    /**
     * Builds an insert carrying 24 values: the two key columns plus every metadata, login,
     * account-detail and contact column, with _ID not among them. The account and its nested
     * objects are dereferenced without checks, so none may be null.
     */
    public static ContentProviderOperation newInsertForLoginAccount(
            LoginAccount loginAccount) {
        // Source of the six top-level METADATA_* values.
        MetadataResponse metadataResponse = loginAccount
                .getMetadataResponse();
        // Calls getMetadataResponse a second time instead of reusing metadataResponse, and takes
        // its Login for the five METADATA_LOGIN_* values.
        MetadataResponse.Login login = loginAccount.getMetadataResponse()
                .getLogin();
        // Source of the four ACCOUNT_DETAILS_* values, from account id through total subscribers.
        AccountDetailsResponse accountDetailsResponse = loginAccount
                .getAccountDetailsResponse();
        // Source of the seven contact values, from company and the two address lines through
        // country.
        AccountDetailsResponse.Contact contact = loginAccount
                .getAccountDetailsResponse().getContact();
        // withValue takes an Object, so int getters such as getUserId and getLoginId are boxed to
        // Integer, and values are keyed by column name, so the order of the calls does not matter.
        // For example, a metadata response parsed with no "role" key stores "" in metadata_role
        // rather than null, because MetadataResponse initialises mRole to "".
        return ContentProviderOperation
                .newInsert(ChimpBotContract.LoginAccountTable.buildContentUri())
                .withValue(
                        ChimpBotContract.LoginAccountTable.COLUMN_NAME_APIKEYHASH
                        , loginAccount.getApikeyhash())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .COLUMN_NAME_APIKEY
                        , loginAccount.getApikey())
                .withValue(ChimpBotContract.LoginAccountTable.METADATA_DC
                        , metadataResponse.getDataCenter())
                .withValue(ChimpBotContract.LoginAccountTable.METADATA_ROLE
                        , metadataResponse.getRole())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_ACCOUNTNAME
                        , metadataResponse.getAccountName())
                .withValue(ChimpBotContract.LoginAccountTable.METADATA_USER_ID
                        , metadataResponse.getUserId())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_LOGIN_URL
                        , metadataResponse.getLoginUrl())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_API_ENDPOINT
                        , metadataResponse.getApiEndpoint())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_LOGIN_EMAIL
                        , login.getEmail())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_LOGIN_AVATAR
                        , login.getAvatar())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_LOGIN_LOGIN_ID
                        , login.getLoginId())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_LOGIN_LOGIN_NAME
                        , login.getLoginName())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_LOGIN_LOGIN_EMAIL
                        , login.getLoginEmail())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_ACCOUNT_ID
                        , accountDetailsResponse.getAccountId())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_ACCOUNT_NAME
                        , accountDetailsResponse.getAccountName())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_LAST_LOGIN
                        , accountDetailsResponse.getLastLogin())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_TOTAL_SUBSCRIBERS
                        , accountDetailsResponse.getTotalSubscribers())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_COMPANY
                        , contact.getCompany())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_ADDRESS_1
                        , contact.getAddress1())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_ADDRESS_2
                        , contact.getAddress2())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_CITY
                        , contact.getCity())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_STATE
                        , contact.getState())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_ZIP
                        , contact.getZip())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_COUNTRY
                        , contact.getCountry())
                .build();
    }

    /**
     * Builds an update with the same 24 column values as newInsertForLoginAccount, aimed at the
     * rows whose apikeyhash equals this account's hash. Each method repeats the full column list,
     * so a new column has to be added to both to keep inserts and updates writing the same set.
     */
    public static ContentProviderOperation newUpdateForLoginAccount(
            LoginAccount loginAccount) {
        // Read once up front for the selection argument; the same getter is called again to write
        // the apikeyhash column, so the value used to match is also the value written.
        String apikeyhash = loginAccount.getApikeyhash();

        // Gathers the same four source objects as the insert path, including the second
        // getMetadataResponse call for Login.
        MetadataResponse metadataResponse = loginAccount
                .getMetadataResponse();
        MetadataResponse.Login login = loginAccount.getMetadataResponse()
                .getLogin();
        AccountDetailsResponse accountDetailsResponse = loginAccount
                .getAccountDetailsResponse();
        AccountDetailsResponse.Contact contact = loginAccount
                .getAccountDetailsResponse().getContact();

        // Targets the table URI rather than buildApikeyhashUri and narrows rows with the selection
        // "apikeyhash=?", passing the hash as a bound argument instead of placing it in the
        // selection text. For a hash "abc" the selection stays "apikeyhash=?" with arguments
        // {"abc"}; the 24 values apply to the rows that selection matches, and _ID is not among
        // them.
        return ContentProviderOperation
                .newUpdate(ChimpBotContract.LoginAccountTable.buildContentUri())
                .withSelection(
                        ChimpBotContract.LoginAccountTable
                                .COLUMN_NAME_APIKEYHASH + "=?"
                        , new String[] {apikeyhash})
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .COLUMN_NAME_APIKEYHASH
                        , loginAccount.getApikeyhash())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .COLUMN_NAME_APIKEY
                        , loginAccount.getApikey())
                .withValue(ChimpBotContract.LoginAccountTable.METADATA_DC
                        , metadataResponse.getDataCenter())
                .withValue(ChimpBotContract.LoginAccountTable.METADATA_ROLE
                        , metadataResponse.getRole())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_ACCOUNTNAME
                        , metadataResponse.getAccountName())
                .withValue(ChimpBotContract.LoginAccountTable.METADATA_USER_ID
                        , metadataResponse.getUserId())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_LOGIN_URL
                        , metadataResponse.getLoginUrl())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_API_ENDPOINT
                        , metadataResponse.getApiEndpoint())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_LOGIN_EMAIL
                        , login.getEmail())
                .withValue(
                        ChimpBotContract.LoginAccountTable.METADATA_LOGIN_AVATAR
                        , login.getAvatar())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_LOGIN_LOGIN_ID
                        , login.getLoginId())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_LOGIN_LOGIN_NAME
                        , login.getLoginName())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .METADATA_LOGIN_LOGIN_EMAIL
                        , login.getLoginEmail())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_ACCOUNT_ID
                        , accountDetailsResponse.getAccountId())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_ACCOUNT_NAME
                        , accountDetailsResponse.getAccountName())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_LAST_LOGIN
                        , accountDetailsResponse.getLastLogin())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_TOTAL_SUBSCRIBERS
                        , accountDetailsResponse.getTotalSubscribers())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_COMPANY
                        , contact.getCompany())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_ADDRESS_1
                        , contact.getAddress1())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_ADDRESS_2
                        , contact.getAddress2())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_CITY
                        , contact.getCity())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_STATE
                        , contact.getState())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_ZIP
                        , contact.getZip())
                .withValue(
                        ChimpBotContract.LoginAccountTable
                                .ACCOUNT_DETAILS_CONTACT_COUNTRY
                        , contact.getCountry())
                .build();
    }
}
