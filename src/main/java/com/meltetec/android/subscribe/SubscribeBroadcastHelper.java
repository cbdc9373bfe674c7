/*
 * Gathers broadcast action strings and extra keys, with one factory per action that builds an
 * Intent carrying that action and its extras. Senders use the factories, and receivers filter on
 * the same ACTION_ constants and read extras with the matching EXTRA_ keys. Actions and keys are
 * compared as exact strings, so both sides should refer to these constants rather than retyped
 * literals. The intents name no component or package, so who receives them depends on how the
 * caller sends them.
 */
package com.meltetec.android.subscribe;

import android.content.Intent;

import java.io.File;

public class SubscribeBroadcastHelper {
    /**
     * The progress-dialog and bitmap actions share one prefix, and the remaining actions use the
     * other prefixes below. Only the full string matters when matching an IntentFilter.
     */
    public final static String ACTION_SHOW_PROGRESS_DIALOG = "com.meltetec.andriod.subscribe.show_progress_dialog";
    public final static String ACTION_DISMISS_PROGRESS_DIALOG = "com.meltetec.andriod.subscribe.dismiss_progress_dialog";
    public final static String ACTION_LOADED_AND_CACHED_BITMAP = "com.meltetec.andriod.subscribe.loaded_and_cached_bitmap";
    public final static String ACTION_LOADED_NOT_CACHED_BITMAP = "com.meltetec.andriod.subscribe.loaded_not_cached_bitmap";
    public final static String ACTION_REFRESH_LIST_INSTANCES_COMPLETE = "com.meltetec.android.subscribe.refresh_list_instances_complete";
    public final static String ACTION_EXPORT_COMPLETE = "com.meltetec.android.subscribe.export_complete";
    public final static String ACTION_EXPORT_ERROR = "com.meltetec.android.subscribe.export_error";
    public final static String ACTION_CLEAR = "com.meltetec.android.subscribe.clear";
    public final static String ACTION_RETRY_ADD_MEMBER_COMPLETE = "com.meltetec.android.subscribe.retry_add_member_complete";
    public final static String ACTION_RETRY_ALL_UNSYNCED_PROGRESS = "com.meltetec.android.subscribe.retry_all_unsynced_progress";
    public final static String ACTION_RETRY_ALL_UNSYNCED_COMPLETE = "com.meltetec.android.subscribe.retry_all_unsynced_complete";
    /**
     * The three migration actions use their own prefix. A receiver must register the exact values
     * to receive them.
     */
    public final static String ACTION_MIGRATION_COMPLETE = "com.meltetec.chimpadeedoo.migration_complete";
    public final static String ACTION_MIGRATION_NETWORK_ERROR = "com.meltetec.chimpadeedoo.migration_network_error";
    public final static String ACTION_MIGRATION_LOGIN_ERROR = "com.meltetec.chimpadeedoo.migration_login_error";

    /**
     * Extra keys are prefixed with the class name so they do not collide with other extras in the
     * same intent.
     */
    public final static String EXTRA_FILE = "SubscribeBroadcastHelper.File";
    public final static String EXTRA_FORM_ID = "SubscribeBroadcastHelper.FormId";
    public final static String EXTRA_CACHE_KEY = "SubscribeBroadcastHelper.CacheKey";
    public final static String EXTRA_COUNT = "SubscribeBroadcastHelper.Count";
    public final static String EXTRA_PROGRESS = "SubscribeBroadcastHelper.Progress";
    public final static String EXTRA_MEMBER_ID = "SubscribeBroadcastHelper.MemberId";

    /**
     * Carries no extras; the action alone is the signal. The same holds for each other factory
     * that takes no arguments.
     */
    public static Intent newShowProgressDialogIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_SHOW_PROGRESS_DIALOG);
        return intent;
    }

    public static Intent newDismissProgressDialogIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_DISMISS_PROGRESS_DIALOG);
        return intent;
    }

    /**
     * Receivers read both values with getStringExtra under EXTRA_FORM_ID and EXTRA_CACHE_KEY. A
     * key missing from the intent reads as null.
     */
    public static Intent newLoadedAndCachedBitmapIntent(String formId, String cacheKey) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED_AND_CACHED_BITMAP);
        intent.putExtra(EXTRA_FORM_ID, formId);
        intent.putExtra(EXTRA_CACHE_KEY, cacheKey);
        return intent;
    }

    public static Intent newLoadedNotCachedBitmapIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED_NOT_CACHED_BITMAP);
        return intent;
    }

    public static Intent newRefreshListInstancesCompleteIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_REFRESH_LIST_INSTANCES_COMPLETE);
        return intent;
    }

    /**
     * File is Serializable, so this uses the Serializable putExtra overload. Receivers read it
     * with getSerializableExtra and cast the result to File.
     */
    public static Intent newExportCompleteIntent(File file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_EXPORT_COMPLETE);
        intent.putExtra(EXTRA_FILE, file);
        return intent;
    }

    public static Intent newExportErrorIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_EXPORT_ERROR);
        return intent;
    }

    /**
     * Stored as an int, so a receiver reads it with getIntExtra and must supply a default for when
     * the extra is absent.
     */
    public static Intent newClearIntent(int count) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CLEAR);
        intent.putExtra(EXTRA_COUNT, count);
        return intent;
    }

    /**
     * Identifies which member's retry finished, read back with getStringExtra(EXTRA_MEMBER_ID).
     */
    public static Intent newRetryAddMemberCompleteIntent(String memberId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RETRY_ADD_MEMBER_COMPLETE);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        return intent;
    }

    /**
     * Stored as an int under EXTRA_PROGRESS. Its scale is set by the sender.
     */
    public static Intent newRetryAllUnsyncedProgressIntent(int progress) {
        Intent intent = new Intent();
        intent.setAction(ACTION_RETRY_ALL_UNSYNCED_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        return intent;
    }

    /**
     * Complete intents carry no count; receivers that need totals must have tracked them from the
     * progress broadcasts.
     */
    public static Intent newRetryAllUnsyncedCompleteIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_RETRY_ALL_UNSYNCED_COMPLETE);
        return intent;
    }

    public static Intent newMigrationCompleteIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_MIGRATION_COMPLETE);
        return intent;
    }

    public static Intent newMigrationNetworkErrorIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_MIGRATION_NETWORK_ERROR);
        return intent;
    }

    public static Intent newMigrationLoginErrorIntent() {
        Intent intent = new Intent();
        intent.setAction(ACTION_MIGRATION_LOGIN_ERROR);
        return intent;
    }
}
