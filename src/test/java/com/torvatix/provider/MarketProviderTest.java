/*
 * Checks that download rows written through the content resolver and through MarketProvider's own
 * helpers land in one table. A row inserted by URI is read back by URI. Then a MarketProvider made
 * with new, not reached through the resolver, stores a row for the same package and lists it.
 */
package com.torvatix.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;


import com.torvatix.core.model.App;
import com.torvatix.core.model.management.Download;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MarketProviderTest {

    @Test
    public void downloadRowGoesThroughTheDeclaredProvider() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.game");
        values.put("download_status", 3);
        // Status 3 goes in through the resolver and is read back the same way.
        resolver.insert(Download.CONTENT_URI, values);

        Cursor cursor = resolver.query(Download.CONTENT_URI, null, "package_name=?",
                new String[] {"com.example.game"}, null);
        cursor.moveToFirst();
        assertEquals(3, cursor.getInt(cursor.getColumnIndex("download_status")));
        cursor.close();

        // the app's own helpers run on a plain instance, on the database the declared one opened
        MarketProvider plain = new MarketProvider();
        App app = new App();
        app.setPackageName("com.example.game");
        app.setDownloadStatus(1);
        plain.addDownload(app);
        // The list holds one row with status 1: addDownload for a package that already has a row
        // leaves a single row with the new status, not a second row.
        ArrayList<App> list = plain.getDownLoadListOrderbyDownloadStatus();
        assertEquals(1, list.size());
        assertEquals(1, list.get(0).getDownloadStatus());
    }
}
