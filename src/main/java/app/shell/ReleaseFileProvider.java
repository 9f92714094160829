/*
 * Hands out one cached file through a read-only content provider. openFile checks the request
 * before touching storage, then opens the file by name in the context's cache directory on every
 * call, so the provider keeps no state of its own. getType always reports the package-archive MIME
 * type, query answers with no cursor, and insert, update and delete all throw.
 */
package app.shell;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded release.apk from the cache directory, read-only, to the system installer
 * that ResultCallback grants content://com.artisano.mobile.release/release.apk.
 */
public final class ReleaseFileProvider extends ContentProvider {
    /**
     * Returning true marks the provider ready; nothing is prepared here because openFile looks up
     * the cache directory itself.
     */
    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * A path such as "/release.apk/x" or "/other", or a mode such as "rw" or "w", throws with the
     * URI text before any file is opened.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the release file is served, and only for reading.
        if (!"/release.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        // If nothing has been written under that name yet, opening it throws FileNotFoundException
        // as well.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "release.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returning null offers no rows, so a query on this authority gets no cursor.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
