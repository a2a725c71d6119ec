package com.norsaza.notelynxpro;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uri that a file picker returns into an absolute file path.
 */
public class UriUtils {

    /**
     * Returns the absolute path of the file behind a file:// or content:// Uri. When no path can be
     * read from the provider, the content is copied into the app's "docs" folder and that copy's
     * path is returned, so the result is never null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The limit of 2 keeps any further colons in the second part: "primary:Docs/a:b.txt"
            // gives "primary" and "Docs/a:b.txt".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority) && split.length == 2) {
                // "primary" maps to the external storage directory; any other prefix is used as a
                // folder name under /storage.
                path = "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory() + "/" + split[1]
                        : "/storage/" + split[0] + "/" + split[1];
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A "raw" id carries the file path itself after the prefix. A plain number is
                // looked up in the public downloads table.
                if (split.length == 2 && "raw".equals(split[0])) path = split[1];
                else if (split[0].matches("\\d+"))
                    path = getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[0])), null, null);
            } else if ("com.android.providers.media.documents".equals(authority) && split.length == 2) {
                // Any type other than image or video is looked up among audio.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                path = getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else {
            // Other content Uris are asked directly for their _data column.
            path = getDataColumn(context, uri, null, null);
        }
        return path != null ? path : copyToDocs(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        // The cursor is closed by the try. A null cursor or an empty result falls through to null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("_data");
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Exception ignored) {
            // the provider has no _data column: the content is copied instead
        }
        return null;
    }

    private static String copyToDocs(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (Exception ignored) {
            // no display name: the last path segment is kept
        }
        // getName drops any directory part, so the copy always lands directly in docs. With no
        // name at all it is called "document". A second copy with the same name overwrites the
        // first.
        File file = new File(context.getExternalFilesDir("docs"), new File(name == null ? "document" : name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // A null stream leaves an empty file.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception ignored) {
            // the path is still returned, so the caller links the name that was chosen
        }
        // Returned even when the copy failed, which keeps the result non-null.
        return file.getAbsolutePath();
    }
}
