package com.meltetec.android.subscribe.model;

import android.net.Uri;

/**
 * Authority and table URIs of SubscribeDataProvider. Each path is one SubscribeDataProvider
 * matches exactly; a silent URI writes the same table as its plain one but notifies only itself,
 * so loaders on the plain URI are not woken.
 */
public class SubscribeDataContract {
    /**
     * Fixed at compile time, because SubscribeDataProvider builds its UriMatcher when the class
     * loads. Must equal the provider's android:authorities in the manifest.
     */
    public static final String CONTENT_AUTHORITY = "com.meltetec.chimpadeedoo.subscribe";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private SubscribeDataContract() {

    }

    private static Uri buildContentUri(String path) {
        return BASE_CONTENT_URI.buildUpon().appendPath(path).build();
    }

    public static class ListTotalItemsTable {
        public static final Uri CONTENT_URI = buildContentUri("list_total_items");
    }

    public static class ListInstanceTable {
        public static final Uri CONTENT_URI = buildContentUri("list_instance");
    }

    public static class MergeFieldTable {
        public static final Uri CONTENT_URI = buildContentUri("merge_field");
    }

    public static class InterestCategoryTable {
        public static final Uri CONTENT_URI = buildContentUri("interest_category");
    }

    public static class InterestTable {
        public static final Uri CONTENT_URI = buildContentUri("interest");
    }

    public static class FormTable {
        public static final Uri CONTENT_URI = buildContentUri("form");
        public static final Uri SILENT_CONTENT_URI = buildContentUri("silent_form");
    }

    public static class FormFieldTable {
        public static final Uri CONTENT_URI = buildContentUri("form_field");
        public static final Uri SILENT_CONTENT_URI = buildContentUri("silent_form_field");
    }

    public static class MemberTable {
        public static final Uri CONTENT_URI = buildContentUri("member");
    }
}
