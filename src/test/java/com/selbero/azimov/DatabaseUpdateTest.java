package com.selbero.azimov;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbero.azimov.model.Database;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event database updates: the server's data folder is a copy of examples/event that the test gives a new
 * changelist (changes/3.sql); the app's update check, run on a navigation, applies it to the open database,
 * or downloads the whole database when the changelist fails on the device.
 */
public class DatabaseUpdateTest extends AppTestCase {

    private static final String CHANGE_3 = "INSERT INTO event (serial, original_serial, name, time_start, time_stop, venue, sort_order)"
            + " VALUES (7, 107, 'Late session', '2027-03-17 18:00:00', '2027-03-17 19:00:00', 1, 7);\n";

    private File mData;

    @Override
    public void startServer() throws Exception {
        mData = Files.createTempDirectory("event-copy").toFile();
        try (Stream<Path> files = Files.walk(new File("examples/event").toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = mData.toPath().resolve(new File("examples/event").toPath().relativize(from));
                if (!to.toFile().exists()) {
                    Files.copy(from, to);
                }
            }
        }
        mServer = serve(mData);
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    private void publishChange3() throws Exception {
        Files.write(new File(mData, "events/" + PID + "/changes/3.sql").toPath(), CHANGE_3.getBytes("UTF-8"));
        Database.clearDBTimeCheck();
    }

    private static Integer count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        Integer n = c.moveToFirst() ? c.getInt(0) : null;
        c.close();
        return n;
    }

    @Test
    public void navigationAppliesTheChangelistToTheOpenDatabase() throws Exception {
        DualPanelActivity activity = launch(null);
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, Database.getDatabaseVersion(context));
        publishChange3();
        open(activity, "azimov://guide/events");
        assertEquals(3, (int) waitFor(new Callable<Integer>() {
            @Override
            public Integer call() {
                return Database.getDatabaseVersion(context) == 3 ? 3 : null;
            }
        }));
        assertEquals("Late session", Database.getDB().getString("SELECT name FROM event WHERE serial = 7"));
    }

    @Test
    public void aChangelistThatFailsOnTheDeviceFallsBackToAFullDownload() throws Exception {
        DualPanelActivity activity = launch(null);
        final Context context = RuntimeEnvironment.getApplication();
        // the device's copy already has a row 7, so the changelist's INSERT fails
        Database.getDB().execSQL("INSERT INTO event (serial, name) VALUES (7, 'local row')");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        publishChange3();
        open(activity, "azimov://guide/events");
        final File downloaded = Database.getNewDbPathFile(context);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return downloaded.isFile() && !Database.isDatabaseDownloading();
            }
        });
        SQLiteDatabase db = SQLiteDatabase.openDatabase(downloaded.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, (int) count(db, "SELECT db_version FROM info WHERE serial = 1"));
        assertEquals("Late session", android.database.DatabaseUtils.stringForQuery(db, "SELECT name FROM event WHERE serial = 7", null));
        db.close();
        assertEquals(2, Database.getDatabaseVersion(context));
    }
}
