/*
 * Defines the content provider's table, column names and URIs for stored login accounts. The
 * authority and base URI are static, non-final fields filled by InitHelper.init at runtime, so
 * buildContentUri and buildApikeyhashUri only work after that call. The column groups are
 * package-private interfaces that LoginAccountTable merges, so outside code reaches every column
 * name through LoginAccountTable.
 */
package com.meltetec.android.chimpbot2.model.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ChimpBotContract {
    /**
     * Null until InitHelper.init assigns it; buildContentUri dereferences it and throws
     * NullPointerException before then.
     */
    public static Uri BASE_CONTENT_URI;
    public static String CONTENT_AUTHORITY;

    public static final String PATH_LOGIN_ACCOUNT = "login_account";

    private ChimpBotContract() {

    }

    /**
     * Reads CONTENT_AUTHORITY at call time, so it has to run after the authority is set, which is
     * the order InitHelper.init uses.
     */
    public static Uri buildBaseContentUri() {
        return Uri.parse("content://" + CONTENT_AUTHORITY);
    }

    interface MetadataColumns {
        String METADATA_DC = "metadata_dc";

        String METADATA_ROLE = "metadata_role";

        String METADATA_ACCOUNTNAME = "metadata_accountname";

        String METADATA_USER_ID = "metadata_user_id";

        String METADATA_LOGIN_URL = "metadata_login_url";

        String METADATA_API_ENDPOINT = "metadata_api_endpoint";
    }

    interface MetadataLoginColumns {
        String METADATA_LOGIN_EMAIL = "metadata_login_email";

        String METADATA_LOGIN_AVATAR = "metadata_login_avatar";

        String METADATA_LOGIN_LOGIN_ID = "metadata_login_login_id";

        String METADATA_LOGIN_LOGIN_NAME = "metadata_login_login_name";

        String METADATA_LOGIN_LOGIN_EMAIL = "metadata_login_login_email";
    }

    interface AccountDetailsColumns {
        String ACCOUNT_DETAILS_ACCOUNT_ID = "account_details_account_id";

        String ACCOUNT_DETAILS_ACCOUNT_NAME = "account_details_account_name";

        String ACCOUNT_DETAILS_LAST_LOGIN = "account_details_last_login";

        String ACCOUNT_DETAILS_TOTAL_SUBSCRIBERS =
                "account_details_total_subscribers";
    }

    interface AccountDetailsContactColumns {
        String ACCOUNT_DETAILS_CONTACT_COMPANY = "account_details_contact_company";

        String ACCOUNT_DETAILS_CONTACT_ADDRESS_1 = "account_details_contact_address_1";

        String ACCOUNT_DETAILS_CONTACT_ADDRESS_2 = "account_details_contact_address_2";

        String ACCOUNT_DETAILS_CONTACT_CITY = "account_details_contact_city";

        String ACCOUNT_DETAILS_CONTACT_STATE = "account_details_contact_state";

        String ACCOUNT_DETAILS_CONTACT_ZIP = "account_details_contact_zip";

        String ACCOUNT_DETAILS_CONTACT_COUNTRY = "account_details_contact_country";
    }

    /**
     * Besides the grouped metadata and account-detail columns, BaseColumns contributes the
     * standard _ID and _COUNT names.
     */
    public static class LoginAccountTable
            implements BaseColumns
            , MetadataColumns
            , MetadataLoginColumns
            , AccountDetailsColumns
            , AccountDetailsContactColumns {
        public static final String TABLE_NAME = "login_account";

        public static final String COLUMN_NAME_APIKEYHASH = "apikeyhash";

        public static final String COLUMN_NAME_APIKEY = "apikey";

        public static Uri buildContentUri() {
            return BASE_CONTENT_URI.buildUpon()
                    .appendPath(PATH_LOGIN_ACCOUNT).build();
        }

        public static Uri buildApikeyhashUri(String apikeyhash) {
            return buildContentUri().buildUpon().appendPath(apikeyhash).build();
        }
    }
}
