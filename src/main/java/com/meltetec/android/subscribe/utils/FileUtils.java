package com.meltetec.android.subscribe.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

    /**
     * The file path of an image the picker returned: from a file Uri, a media store Uri, or a
     * document Uri of external storage or of the media store. "" when the Uri names no local file,
     * which callers store and show as "no image".
     */
    public static String getPath(Context context, Uri uri) {
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        return path == null ? "" : path;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        // Document ids look like "primary:Pictures/a.jpg" or "image:42".
        String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
        if (id.length < 2) {
            return null;
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                && "primary".equalsIgnoreCase(id[0])) {
            return Environment.getExternalStorageDirectory() + "/" + id[1];
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media._ID + "=?", new String[] {id[1]});
        }
        return null;
    }

    /**
     * The _data column of the first row, or null when the provider has no such row or column.
     */
    private static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // The provider has no _data column or refuses the query.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
