/*
 * Content provider that serves files from the app's cache directory by the last segment of the
 * URI. Only camera captures named capture_*.jpg and update packages named update_*.apk that exist
 * as files resolve; anything else throws FileNotFoundException. It reports a MIME type, opens file
 * descriptors and answers name and size queries, and refuses insert, update and delete.
 */
package ru.ixnora.meter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CaptureFiles extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Type is chosen by name alone, so any name not ending in ".apk" reports as JPEG.
        String name = uri.getLastPathSegment();
        return name != null && name.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/jpeg";
    }

    public File resolve(Uri uri) {
        try {
            String name = uri.getLastPathSegment();
            // The pattern allows no slash and only the final dot, so only a plain file name
            // directly in the cache directory can resolve.
            if (name != null
                    && name.matches("(?:capture_[A-Za-z0-9_-]+[.]jpg|update_[A-Za-z0-9_-]+[.]apk)")) {
                File value = new File(getContext().getCacheDir(), name);
                if (value.isFile()) return value;
            }
            throw new FileNotFoundException();
        } catch (FileNotFoundException error) {
            // Passed on unchecked so that query() can throw it too
            throw sneaky(error);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = resolve(uri);
        String name = uri.getLastPathSegment();
        // Update packages open only in read mode "r"; captures can also be opened for writing.
        if (name.endsWith(".apk") && !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] names, String where,
                        String[] values, String order) {
        File file = resolve(uri);
        // Without a projection, the display name and size are returned; RowBuilder.add by column
        // name skips names that are not in the cursor.
        String[] columns = names == null
                ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : names;
        MatrixCursor cursor = new MatrixCursor(columns);
        MatrixCursor.RowBuilder builder = cursor.newRow();
        builder.add(OpenableColumns.DISPLAY_NAME, file.getName());
        builder.add(OpenableColumns.SIZE, file.length());
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] parameters) {
        throw new UnsupportedOperationException();
    }

    /**
     * The cast to the type parameter is erased, so the checked exception is thrown unchanged
     * without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable error) throws T {
        throw (T) error;
    }

}
