package com.veldaren.rocketl.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/**
 * Resolves a picked Uri to a file path: the path of a file Uri, the stored data path of a content
 * Uri, or else a path ending in the content's display name.
 */
public final class PathUtil {

    private PathUtil() {
    }

    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if (uri.getScheme() == null) {
            throw new URISyntaxException(uri.toString(), "No scheme");
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // The provider has no data column; fall back to the display name.
            }
            String name = FileUtils.getDisplayName(context, uri);
            return name == null ? null : "/" + name;
        }
        return null;
    }
}
