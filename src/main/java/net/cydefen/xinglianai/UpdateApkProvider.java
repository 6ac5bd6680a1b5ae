/*
 * Serves downloaded update APKs read-only through content URIs whose authority is the package name
 * plus ".updates". prepareFile creates a fresh temp file in a cache subdirectory and prunes stale
 * ones there. uriFor turns that file into a single-segment URI, which fileFor maps back to the
 * same directory. Only names accepted by validName are served or pruned, and insert, update and
 * delete are refused.
 */
package net.cydefen.xinglianai;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateApkProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";
    private static final String DIRECTORY = "verified-updates";

    static File prepareFile(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法准备安装文件。");
        }
        File[] files = directory.listFiles();
        if (files != null) {
            // Drop update files older than one day
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            for (File file : files) {
                // Only names passing validName are deleted, so other files in the directory are
                // left alone. A failed delete is ignored.
                if (validName(file.getName()) && file.lastModified() < cutoff) file.delete();
            }
        }
        return File.createTempFile("update-", ".apk", directory);
    }

    static Uri uriFor(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updates")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        // Only plain "r" is accepted, so modes such as "w" or "rw" fail, as do unknown or badly
        // named files.
        if (!"r".equals(mode) || file == null || !file.isFile()) {
            throw new FileNotFoundException("Update APK unavailable");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        // A null projection defaults to display name and size.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        File file = fileFor(uri);
        // An unknown file yields an empty cursor with the requested columns, not null.
        if (file == null || !file.isFile()) return cursor;
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            // Clients see a fixed "update.apk" name instead of the temp file name. Columns other
            // than name and size get null.
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("update.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
            else row.add(null);
        }
        return cursor;
    }

    private File fileFor(Uri uri) {
        String name = uri.getLastPathSegment();
        // The single segment must match the name pattern, which contains no slash. Paths such as
        // "a/update-1.apk" or "../x" therefore resolve to null.
        if (uri.getPathSegments().size() != 1 || !validName(name)) return null;
        return new File(new File(getContext().getCacheDir(), DIRECTORY), name);
    }

    /**
     * An optional extra minus sign after "update-" lets both signed and unsigned digit suffixes
     * match.
     */
    private static boolean validName(String name) {
        return name != null && name.matches("update--?[0-9]+\\.apk");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
