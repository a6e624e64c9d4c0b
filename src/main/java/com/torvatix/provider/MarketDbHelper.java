/*
 * Keeps one process-wide SQLiteOpenHelper for the market.db file, which holds two tables: download
 * rows and update rows for packages. getInstance builds the helper on first use and returns the
 * same object afterwards. The tables are created by onCreate the first time a database is actually
 * opened, not when the helper is built.
 */
package com.torvatix.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class MarketDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "market.db";

    /**
     * SQLiteOpenHelper compares this with the version saved in the database file; onUpgrade does
     * nothing, so raising it changes no table.
     */
    private static final int DB_VERSION = 1;

    private static MarketDbHelper mMarketDbHelper = null;

    /**
     * Synchronized so two threads calling it at once still build only one helper. The context
     * matters only on the first call; later calls return the existing helper whatever context they
     * pass.
     */
    public static synchronized MarketDbHelper getInstance(Context context) {
        if (null == mMarketDbHelper) {
            mMarketDbHelper = new MarketDbHelper(context, DB_NAME, true);
        }
        return mMarketDbHelper;
    }

    protected MarketDbHelper(Context context, String name, boolean enableWriteAheadLogging) {
        super(context, name, null, DB_VERSION);
        // setWriteAheadLoggingEnabled only exists from API level 16 (JELLY_BEAN), so older devices
        // keep the default journal mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setWriteAheadLoggingEnabled(enableWriteAheadLogging);
        }
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE download"
                + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id INTEGER,"
                + "downloadsize INTEGER,"
                + "package_name TEXT,"
                + "download_percent INTEGER,"
                + "download_status INTEGER,"
                + "apk TEXT,"
                + "icon TEXT,"
                + "tpapk TEXT,"
                + "realapkurl TEXT,"
                + "tpicon TEXT,"
                + "icon_download_status INTEGER,"
                + "icon_path TEXT,"
                + "install_status INTEGER,"
                + "name TEXT,"
                + "provider TEXT,"
                + "publisher TEXT,"
                + "rank INTEGER,"
                + "size INTEGER,"
                + "update_time INTEGER,"
                + "version_code TEXT,"
                + "version_name TEXT,"
                + "download_time INTEGER"
                + ")");
        // update_tab repeats most download columns but uses update_size, update_percent and
        // update_status, replaces install_status with is_ignored, and adds the old version code
        // and name.
        db.execSQL("CREATE TABLE update_tab"
                + "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "id INTEGER,"
                + "update_size INTEGER,"
                + "package_name TEXT,"
                + "update_percent INTEGER,"
                + "update_status INTEGER,"
                + "apk TEXT,"
                + "icon TEXT,"
                + "tpapk TEXT,"
                + "realapkurl TEXT,"
                + "tpicon TEXT,"
                + "icon_download_status INTEGER,"
                + "icon_path TEXT,"
                + "is_ignored INTEGER,"
                + "name TEXT,"
                + "provider TEXT,"
                + "publisher TEXT,"
                + "rank INTEGER,"
                + "size INTEGER,"
                + "update_time INTEGER,"
                + "version_code TEXT,"
                + "version_name TEXT,"
                + "version_old_code TEXT,"
                + "version_old_name TEXT,"
                + "download_time INTEGER"
                + ")");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
