package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.SQLException;

/**
 * An advertising banner of the advertising_banners table: a picture (url or blob), a text and a link.
 */
public class Ad extends DataObject implements IBanner {

    public static final String TABLE_NAME = "advertising_banners";

    static final RowQuery HYDRATE_QUERY = new RowQuery(
            "SELECT text, picture_url, link_url FROM " + TABLE_NAME + " WHERE serial = ?1") {
        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        @Override
        protected void onRow(DataObject obj, Cursor cursor) throws SQLException {
            Ad ad = (Ad) obj;
            ad.mName = SqliteDB.string(cursor, 0, "");
            ad.mPicture_url = SqliteDB.string(cursor, 1, null);
            ad.mLinkUrl = SqliteDB.string(cursor, 2, null);
        }
    };

    private String mLinkUrl;

    public Ad(long serial) {
        super(serial);
    }

    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getType() {
        return TABLE_NAME;
    }

    @Override
    public String getTypeShort() {
        return "ad";
    }

    /**
     * @return the url opened when the banner is tapped, may be empty
     */
    @Override
    public String url_link() {
        hydrate();
        return mLinkUrl;
    }

    @Override
    public String text() {
        return name();
    }

    @Override
    public String pictureUrl() {
        return picture_url();
    }

    @Override
    public String getTypeName() {
        return "banner";
    }

    /**
     * Loads the picture from its url, or from the picture blob when the banner has no url
     */
    @Override
    public void loadPicture(Context ctx, boolean bCanScaleDown, boolean bCanUseNetwork,
                            FileCache.ListenerBitmap bitmapListener) {
        String url = pictureUrl();
        if (!TextUtils.isEmpty(url)) {
            ImageUtil.LoadBitmapFromUrl.with(ctx, url, bitmapListener).run();
        } else {
            Bitmap picture = SqliteDB.fieldExists(TABLE_NAME, "picture") ? getImage("picture") : null;
            bitmapListener.resourceLoaded(url, picture, false);
        }
    }
}
