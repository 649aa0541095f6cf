/*
 * Works on content picked as mail attachments. getExtension takes the type's extension or the
 * display name's suffix, and getExtensionDrawable maps that to one of three icons.
 * getControlledCopy streams the content into a cache subfolder under its display name.
 * getDisplayName serves both, asking the content provider first and the URI path second.
 */
package com.veldaren.rocketl.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.myhomescreen.theme.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import timber.log.Timber;

/**
 * Helpers for files picked to attach to a mail: their extension, the icon for it, and a copy in the
 * app's own storage that stays readable until the mail is sent.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static int getExtensionDrawable(String extension) {
        // Lowered with a fixed locale so matching doesn't depend on the device language; null
        // falls to the generic file icon.
        String ext = extension == null ? "" : extension.toLowerCase(Locale.US);
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return R.drawable.ic_attachment_image;
            case "pdf":
            case "doc":
            case "docx":
            case "txt":
            case "rtf":
            case "odt":
                return R.drawable.ic_attachment_document;
            default:
                return R.drawable.ic_attachment_file;
        }
    }

    /**
     * The extension from the content's type, or else from its name; "" when neither tells.
     */
    public static String getExtension(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (TextUtils.isEmpty(extension)) {
            String name = getDisplayName(context, uri);
            // Only the part after the last dot counts, so "archive.tar.gz" gives "gz". A name
            // without a dot, or no name at all, gives "".
            int dot = name == null ? -1 : name.lastIndexOf('.');
            extension = dot < 0 ? "" : name.substring(dot + 1);
        }
        return extension;
    }

    /**
     * Copies the content into the app's cache under its own name, or returns null when it can't
     * be read.
     */
    public static File getControlledCopy(Context context, Uri uri) {
        String name = getDisplayName(context, uri);
        // Unnamed content still gets a file name.
        if (TextUtils.isEmpty(name)) {
            name = "attachment";
        }
        File dir = new File(context.getCacheDir(), "attachments");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        // Only the last segment of the name is used, so "a/b.txt" is written as attachments/b.txt
        // inside the folder. A copy with the same name is overwritten.
        File copy = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until the stream ends.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return copy;
        } catch (IOException | SecurityException e) {
            Timber.e(e);
            // A failed copy is deleted rather than returned partly written.
            copy.delete();
            return null;
        }
    }

    static String getDisplayName(Context context, Uri uri) {
        // Only content URIs have a provider to ask. Other schemes, a missing row or a null name
        // fall back to the last path segment, which may itself be null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Timber.e(e);
            }
        }
        return uri.getLastPathSegment();
    }
}
