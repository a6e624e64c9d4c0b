// Stand-in for the device's media store (see the class comment below).
package com.android.providers.media_standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the device's media store (authority "media") under Robolectric: answers queries on
 * MediaStore.Files (content://media/<volume>/file, columns _id and _data) from the files found, at
 * query time, under the device's external storage directory. Tests register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase mFiles;

    @Override
    public boolean onCreate() {
        mFiles = SQLiteDatabase.create(null);
        mFiles.execSQL("create table files (_id integer primary key, _data text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPathSegments().size() != 2 || !"file".equals(uri.getPathSegments().get(1))) {
            return null;
        }
        // Every query empties the table and rescans external storage, and the volume segment is
        // ignored, unlike the real media store, which serves rows it has kept indexed.
        mFiles.delete("files", null, null);
        scan(Environment.getExternalStorageDirectory());
        return mFiles.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                scan(files[i]);
            } else {
                ContentValues values = new ContentValues();
                values.put("_data", files[i].getAbsolutePath());
                mFiles.insert("files", null, values);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts store nothing and return null here, whereas the real media store adds a row and
        // returns its uri.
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
