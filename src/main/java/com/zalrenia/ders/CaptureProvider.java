package com.zalrenia.ders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://com.zalrenia.ders.capture/optical-capture.jpg, the file that the camera writes
 * for MainActivity's file chooser, as cache/optical-capture.jpg; any other path is refused.
 */
public final class CaptureProvider extends ContentProvider {
    private static final String CAPTURE_NAME = "optical-capture.jpg";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isCapture(uri)) throw new FileNotFoundException("Yalnızca optik form fotoğrafı açılabilir.");
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), CAPTURE_NAME),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return isCapture(uri) ? "image/jpeg" : null;
    }

    private static boolean isCapture(Uri uri) {
        return ("/" + CAPTURE_NAME).equals(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
