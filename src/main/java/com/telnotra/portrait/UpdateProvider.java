/*
 * Serves exactly one file: update.apk from the app's cache directory, opened read-only, at the
 * path /update.apk. getType and openFile share that single path check. query, insert, delete and
 * update do nothing. The file must already be in the cache when openFile runs, or
 * ParcelFileDescriptor.open throws FileNotFoundException.
 */
package com.telnotra.portrait;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Gives the installer content://com.telnotra.portrait.updates/update.apk, the verified download
 * that MainActivity keeps in the cache; nothing else is served.
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "/update.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path fails here before the cache is touched, so no other cache file can be
        // opened through this provider. A null path fails too, because equals on the literal
        // returns false.
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
