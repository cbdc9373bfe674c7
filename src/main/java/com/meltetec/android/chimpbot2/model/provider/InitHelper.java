/*
 * Copies the runtime authority and database name into the contract and provider statics; it must
 * run before any content URI is built.
 */
package com.meltetec.android.chimpbot2.model.provider;

public class InitHelper {
    public static void init(String authority, String databaseName) {
        ChimpBotContract.CONTENT_AUTHORITY = authority;
        // Assigned after CONTENT_AUTHORITY because buildBaseContentUri reads that field.
        ChimpBotContract.BASE_CONTENT_URI =
                ChimpBotContract.buildBaseContentUri();

        ChimpBotProvider.AUTHORITY = authority;
        ChimpBotProvider.buildUriMatcher();

        ChimpBotProvider.DATABASE_NAME = databaseName;
    }
}
