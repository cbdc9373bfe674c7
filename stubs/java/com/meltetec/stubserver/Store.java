/*
 * Part of the stand-in mail service (see MailServiceStub): its in-memory state, loaded once from
 * a JSON data file (stubs/data.json shows the layout) and changed only by the server's calls.
 */
package com.meltetec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Store {

    /**
     * One account: its sign-in metadata, the details of the API root, the API keys (of API 2.0
     * and 1.3, also old keys it may trade for a token), its lists by id, and its whole data, whose
     * campaigns, automations, chatter and gallery API 2.0 reads and changes in place.
     */
    public static class Account {
        final JsonObject mData;
        final JsonObject mMetadata;
        final JsonObject mDetails;
        final List<String> mApikeys = new ArrayList<>();
        final Map<String, MailList> mLists = new LinkedHashMap<>();

        Account(JsonObject data) {
            mData = data;
            mMetadata = data.getAsJsonObject("metadata");
            mDetails = data.getAsJsonObject("details");
            for (JsonElement apikey : data.getAsJsonArray("apikeys")) {
                mApikeys.add(apikey.getAsString());
            }
            for (JsonElement list : data.getAsJsonArray("lists")) {
                MailList mailList = new MailList(list.getAsJsonObject());
                mLists.put(mailList.mId, mailList);
            }
        }

        String getDc() {
            return mMetadata.get("dc").getAsString();
        }
    }

    /**
     * One list: its own fields as the API shows them, its merge fields, interest categories,
     * interests by category id, and members by the md5 of their lowercased email (each with the
     * fields of API 3.0, plus the activity, VIP flag, location and client that API 2.0 shows).
     */
    public static class MailList {
        final String mId;
        final JsonObject mInfo;
        final JsonArray mMergeFields;
        final JsonArray mCategories = new JsonArray();
        final Map<String, JsonArray> mInterests = new HashMap<>();
        final Map<String, JsonObject> mMembers = new LinkedHashMap<>();

        MailList(JsonObject data) {
            mInfo = data.deepCopy();
            mId = mInfo.get("id").getAsString();
            mMergeFields = (JsonArray) mInfo.remove("merge_fields");
            for (JsonElement mergeField : mMergeFields) {
                mergeField.getAsJsonObject().addProperty("list_id", mId);
            }
            for (JsonElement element : (JsonArray) mInfo.remove("interest_categories")) {
                JsonObject category = element.getAsJsonObject();
                String categoryId = category.get("id").getAsString();
                JsonArray interests = (JsonArray) category.remove("interests");
                for (JsonElement interest : interests) {
                    interest.getAsJsonObject().addProperty("category_id", categoryId);
                    interest.getAsJsonObject().addProperty("list_id", mId);
                }
                category.addProperty("list_id", mId);
                mCategories.add(category);
                mInterests.put(categoryId, interests);
            }
            JsonArray members = (JsonArray) mInfo.remove("members");
            for (JsonElement element : members == null ? new JsonArray() : members) {
                JsonObject member = element.getAsJsonObject();
                String email = member.get("email_address").getAsString();
                member.addProperty("id", MailServiceStub.md5(email.toLowerCase(Locale.US)));
                member.addProperty("list_id", mId);
                mMembers.put(member.get("id").getAsString(), member);
            }
        }

        /**
         * Stores a member under its id; a new subscribed member counts in the list's stats.
         */
        void put(JsonObject member, boolean isNew) {
            mMembers.put(member.get("id").getAsString(), member);
            if (isNew && "subscribed".equals(member.get("status").getAsString())) {
                JsonObject stats = mInfo.getAsJsonObject("stats");
                stats.addProperty("member_count", stats.get("member_count").getAsInt() + 1);
            }
        }
    }

    /**
     * What a sign-in code was issued for: the accounts it gives tokens for, whether they are
     * answered as an array, and the redirect uri it was sent to.
     */
    static class Grant {
        final List<Account> mAccounts;
        final boolean mMultiple;
        final String mRedirectUri;

        Grant(List<Account> accounts, boolean multiple, String redirectUri) {
            mAccounts = accounts;
            mMultiple = multiple;
            mRedirectUri = redirectUri;
        }
    }

    final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Grant> mCodes = new HashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();

    public Store(Reader data) {
        JsonObject root = JsonParser.parseReader(data).getAsJsonObject();
        for (JsonElement account : root.getAsJsonArray("accounts")) {
            mAccounts.add(new Account(account.getAsJsonObject()));
        }
    }

    /**
     * Issues a one-time sign-in code for the first account, or for all of them.
     */
    String issueCode(boolean multiple, String redirectUri) {
        List<Account> accounts = multiple ? mAccounts : Collections.singletonList(mAccounts.get(0));
        String code = newSecret();
        mCodes.put(code, new Grant(accounts, multiple, redirectUri));
        return code;
    }

    /**
     * Takes back a code, which works once only; null for a code this store did not issue.
     */
    Grant redeemCode(String code) {
        return code == null ? null : mCodes.remove(code);
    }

    /**
     * An account keeps one token, so signing in again gives the token it already has.
     */
    String issueToken(Account account) {
        for (Map.Entry<String, Account> issued : mTokens.entrySet()) {
            if (issued.getValue() == account) {
                return issued.getKey();
            }
        }
        String token = newSecret();
        mTokens.put(token, account);
        return token;
    }

    Account accountForToken(String token) {
        return token == null ? null : mTokens.get(token);
    }

    Account accountForOldKey(String apikey) {
        for (Account account : mAccounts) {
            if (account.mApikeys.contains(apikey)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Hex without hyphens, since the app cuts its keys at the last one.
     */
    private static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
