/*
 * Loads a page's HTML content from the page table and caches a file location for it. When a
 * page_image table exists, hydration also joins the page's images and replaces each placeholder in
 * the content with that image's stored value. The constructor picks one of two row queries once,
 * and do_hydrate runs it on this object. getHtmlContent hydrates before returning the content. The
 * cache folder is created on demand and clearCache deletes it with everything in it.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.SqliteDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;

public class HtmlPage extends DataObject {

    private static final String TABLE_NAME = "page";
    private static final String PAGE_IMAGE_TABLE_NAME = "page_image";

    /**
     * Holds the page HTML. When page_image exists, its placeholders have already been replaced by
     * image values during hydration.
     */
    private String mHtmlContent;

    /**
     * Used when the page_image table is missing: it reads only the name and raw content of the
     * page row.
     */
    private final DataObject.RowQuery HYDRATE_QUERY =
            new DataObject.RowQuery("SELECT name, content FROM page WHERE page.serial = ?1 ") {

                @Override
                protected String signature(DataObject obj) {
                    return "hydrate( " + obj.serial() + " )";
                }

                @Override
                protected void onRow(DataObject obj, Cursor cur) throws SQLException {
                    HtmlPage o = (HtmlPage) obj;
                    o.mName = SqliteDB.string(cur, 0, null);
                    o.mHtmlContent = SqliteDB.string(cur, 1, null);
                }
            };

    /**
     * The LEFT JOIN gives one row per image of the page, or a single row with null image columns
     * when the page has none, so the page columns repeat on every row.
     */
    private final DataObject.RowQuery PAGE_IMAGE_QUERY =
            new DataObject.RowQuery(
                    "SELECT name, content, page_image.serial, page_image.image FROM page"
                            + " LEFT JOIN page_image ON page.serial=page_image.page_serial"
                            + " where page.serial = ?1 ") {
                private final int COL_PAGE_SERIAL = 2;
                private final int COL_PAGE_VALUE = 3;

                @Override
                protected String signature(DataObject obj) {
                    return "hydrate( " + obj.serial() + " )";
                }

                @Override
                protected void onRow(DataObject obj, Cursor cur) throws SQLException {
                    HtmlPage o = (HtmlPage) obj;
                    o.mName = SqliteDB.string(cur, 0, null);
                    o.mHtmlContent = SqliteDB.string(cur, 1, null);

                    int page_serial = cur.getInt(COL_PAGE_SERIAL);
                    String page_image = cur.getString(COL_PAGE_VALUE);

                    List<ImageReplacement> listImgs = new ArrayList<>();
                    listImgs.add(new ImageReplacement(page_serial, page_image));
                    // onRow drains the remaining rows itself, so all images of the page are
                    // gathered while name and content come from the first row.
                    while (cur.moveToNext()) {
                        page_serial = cur.getInt(COL_PAGE_SERIAL);
                        page_image = cur.getString(COL_PAGE_VALUE);
                        listImgs.add(new ImageReplacement(page_serial, page_image));
                    }
                    // mHtmlContent here is the enclosing page's field, the same object do_hydrate
                    // passes in, so each replacement works on the content left by the previous
                    // one. Empty or null content is left as is.
                    if (!TextUtils.isEmpty(o.mHtmlContent)) {
                        for (ImageReplacement img : listImgs) {
                            o.mHtmlContent = img.updateString(mHtmlContent);
                        }
                    }
                }
            };
    private DataObject.RowQuery activeQuery = null;

    /**
     * Create a new Page given a Page serial
     *
     * @param serial the Page serial
     */
    public HtmlPage(long serial) {
        super(serial);
        // The table check runs once per instance, in the constructor, and needs the database to be
        // reachable; the chosen query then serves every later hydrate.
        boolean pageImageTableExists = SqliteDB.tableExists(Database.getDB(Controller.getContext()), PAGE_IMAGE_TABLE_NAME);
        if (pageImageTableExists) {
            activeQuery = PAGE_IMAGE_QUERY;
        } else {
            activeQuery = HYDRATE_QUERY;
        }
    }

    @Override
    protected final void do_hydrate() {
        activeQuery.run(this);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public String getHtmlContent() {
        hydrate();
        return mHtmlContent;
    }

    /**
     * Creates html_pages under the app cache folder on demand, so a call made after clearCache
     * gets the folder back.
     */
    private static File getHtmlPagesCacheFolder() {
        File f = new File(Model.getAppCacheFolder(Controller.getContext()), "html_pages");
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    public File getFile() {
        // The file name is the serial plus .html, for example serial 42 gives 42.html; the file
        // itself is not created here.
        return new File(getHtmlPagesCacheFolder(), serial() + ".html");
    }

    public static void clearCache() {
        FileUtil.delete(getHtmlPagesCacheFolder());
    }

    private class ImageReplacement {
        private int serial;
        private String value;

        public ImageReplacement(int page_serial, String page_image) {
            serial = page_serial;
            value = page_image;
        }

        private String getPlaceholder() {
            // Serial 12 gives the placeholder {:page_img_12:}.
            return "{:page_img_" + serial + ":}";
        }

        public String updateString(String htmlContent) {
            // A null image value, as from a page with no images, leaves the content unchanged.
            if (value != null) {
                return htmlContent.replace(getPlaceholder(), value);
            }
            return htmlContent;
        }
    }
}
