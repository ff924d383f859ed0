/*
 * A sponsor record read from the sponsor table by serial. do_hydrate runs one shared static query
 * that fills the title, logo URL and visit URL into this object. Only the action URL has its own
 * getter in this class. The other two fields are set on DataObject state, and the query calls
 * reset after each row.
 */
package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.SQLException;

public class Sponsor extends DataObject {

    // == Constants ==

    public static final String TABLE_NAME = "sponsor";

    private static final RowQuery HYDRATION_QUERY = new Sponsor.RowQuery(
            "SELECT title, logo_url, visit_url FROM sponsor WHERE serial = ?1") {

        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor c) throws SQLException {
            Sponsor s = (Sponsor) obj;

            // Column indexes follow the SELECT order (title, logo_url, visit_url), and a NULL
            // column becomes null.
            s.mName = SqliteDB.string(c, 0, null);
            s.mPicture_url = SqliteDB.string(c, 1, null);
            s.mActionUrl = SqliteDB.string(c, 2, null);

            this.reset();
        }
    };

    // == Variables ==

    private String mActionUrl;

    // == Accessors ==

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    // == Methods ==

    public Sponsor(long serial) {
        super(serial);
    }

    @Override
    protected void do_hydrate() {
        HYDRATION_QUERY.run(this);
    }

    public String getActionUrl() {
        return mActionUrl;
    }
}
