package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.widget.TextView;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Theme;

import java.io.File;

/**
 * Applies the app's custom font to text views. The font is the file of the "font" entry of the theme
 * table (downloaded with the theme files); without one, the system font is used.
 */
public class CustomFont {

    private static final String TAG = CustomFont.class.getSimpleName();

    private static CustomFont sInstance;

    private Typeface mTypeface;
    private boolean mLoaded;

    private CustomFont() {
    }

    public static synchronized CustomFont getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CustomFont();
        }
        return sInstance;
    }

    /**
     * @return the custom font, read once the event database is open; null when the theme has none
     */
    private synchronized Typeface getTypeface() {
        if (!mLoaded && Database.isDBOpened()) {
            mTypeface = loadTypeface();
            mLoaded = true;
        }
        return mTypeface;
    }

    private static Typeface loadTypeface() {
        if (!SqliteDB.tableExists(Database.getDB(), Theme.TABLE_NAME)) {
            return null;
        }
        Typeface typeface = null;
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query("SELECT value FROM " + Theme.TABLE_NAME
                    + " WHERE type = '" + Theme.TYPE.font + "' AND (os = 'android' OR os = 'all') LIMIT 1");
            if (cursor != null && cursor.moveToFirst()) {
                File file = FileCache.getInstance().getFileCached(cursor.getString(0));
                if (file != null) {
                    typeface = Typeface.createFromFile(file);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "loadTypeface", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return typeface;
    }

    /**
     * Applies the font keeping the view's current style
     */
    public void applyfont(TextView textView) {
        if (textView == null) {
            return;
        }
        Typeface current = textView.getTypeface();
        applyfont(textView, current != null ? current.getStyle() : Typeface.NORMAL);
    }

    /**
     * Applies the font with the given style (Typeface.NORMAL, Typeface.BOLD...)
     */
    public void applyfont(TextView textView, int style) {
        if (textView == null) {
            return;
        }
        Typeface typeface = getTypeface();
        if (typeface != null) {
            textView.setTypeface(typeface, style);
        } else {
            textView.setTypeface(null, style);
        }
    }
}
