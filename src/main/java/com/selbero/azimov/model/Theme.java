/*
 * Resolves colors, drawables, strings and dimensions by name from the theme table of the open
 * project database, and falls back to the app's own resources when a name is absent. Each database
 * read goes through getTypeValue, and callers use only the first row's type and value columns.
 * Drawables are kept in an in-memory cache keyed by name plus screen orientation. Image values
 * that are URLs are read from the file cache, which downloadThemeFiles fills beforehand. The
 * nested GetDimension, GetColor and DrawableBuilder classes turn several names, a prefix and a
 * suffix into an ordered search that ends at a resource id.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntegerRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.multievent.MultiEventMode;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;

import net.sqlcipher.SQLException;

public class Theme extends DataObject {

    public static final String TABLE_NAME = "theme";
    private static final String TAG = Theme.class.getName();
    /**
     * Prefix of the orientation part of memory-cache keys; getOrientationPostFix appends the
     * configuration's orientation number to it.
     */
    private static final String PRE_ORIENTATION = "orientation";

    @Override
    protected void do_hydrate() {

    }

    /**
     * Matched against the type column by toString, which for an enum constant is its name, so a
     * row typed "dimen" matches TYPE.dimen.
     */
    public enum TYPE {
        color,
        dimen,
        font_spec,
        font,
        image,
        size,
        string
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Starts a download for every theme URL marked as needed before the main screen, and reports
     * once through onFinishListener.
     */
    public static void downloadThemeFiles(
            Context context,
            final OnFinishListener onFinishListener) {
        // These guards return without ever calling onFinishListener: no project id, a closed
        // database, a database whose path lacks the project id, or multi-event mode.
        if(TextUtils.isEmpty(Model.getPid()))return;
        if(!Database.isDBOpened())return;
        if(!Database.getDB(context).getSQLiteDatabase().getPath().contains(Model.getPid()))return;
        if(MultiEventMode.isMultieventMode())return;
        String sql = "SELECT value FROM " + TABLE_NAME + " " +
                "WHERE (os='android' OR os='all') AND " +
                "(value LIKE 'http://%' OR value LIKE 'https://%') AND " +
                "requirement='pre-main'";

        Cursor c = null;
        if(SqliteDB.tableExists(Database.getDB(context), TABLE_NAME)) {
            try {
                // A failing query leaves c null, which is reported below as onFinish(false).
                c = Database.getDB(context).query(sql);
            } catch (SQLException e) {

            }
        }
        if(c != null){
            int count = c.getCount();
            if(count > 0){
                // A one-element array so the anonymous listener can decrement a shared counter.
                // With 3 URLs it counts 3, 2, 1, 0, and onFinish(true) fires on the third
                // qualifying callback.
                final int[] nbResources = {count};
                while(c.moveToNext()) {
                    String url = c.getString(0);
                    FileCache.getInstance().getFile(url,
                            new FileCache.Listener() {
                                @Override
                                public void resourceLoaded(String uri,
                                                           File fileDownloaded,
                                                           String errorMsg,
                                                           boolean newThread) {
                                    // A callback counts only when a file arrived or the newThread
                                    // flag is set.
                                    if ((fileDownloaded != null)||(newThread)) {
                                        nbResources[0]--;
                                        if (nbResources[0] == 0) {
                                            onFinishListener.onFinish(true);
                                        }
                                    }
                                }
                            });
                }
            }else{
                // No matching rows means there is nothing to wait for, so the listener hears false
                // at once.
                onFinishListener.onFinish(false);
            }
            // Closing the cursor here is fine because the row values were already copied into the
            // URL strings passed to FileCache.
            c.close();
        }else{
            onFinishListener.onFinish(false);
        }

    }

    /**
     * Returns an open cursor over the rows for resourceName, or null when the same guards as
     * downloadThemeFiles fail, the table is missing, or the query throws. Every caller treats null
     * as "not in theme" and must close a non-null cursor.
     */
    private static Cursor getTypeValue(String resourceName) {
        if(TextUtils.isEmpty(Model.getPid()))return null;
        if(!Database.isDBOpened())return null;
        if(!Database.getDB().getSQLiteDatabase().getPath().contains(Model.getPid()))return  null;
        if(MultiEventMode.isMultieventMode())return null;
        // Single quotes are doubled so the name stays inside the SQL string literal
        String sql = "SELECT type, value, resolution FROM " + TABLE_NAME + " WHERE (os='android' OR os='all') AND " +
                "name='" + (resourceName == null ? null : resourceName.replace("'", "''")) + "'";

        Cursor result = null;
        SqliteDB db = Database.getDB();
        // The table check lets a project database without a theme table fall back to resources
        // instead of failing the query.
        if(db != null && SqliteDB.tableExists(db, TABLE_NAME)) {
            try {
                result = db.query(sql);
            } catch (Exception e) {
                Log.e(TAG, "Error while retrieving theme resource from DB. resourceName=" + resourceName, e);
            }
        }
        return result;
    }


    /**
     * Same as getDrawableSelector(String resourceName,false) but return a default drawable if the resource doesn't exist.
     *
     * @param resId         Resource for the `<selector>` drawable
     * @return  The StateListDrawable or the drawable of {@code resId}
     */
    public static Drawable getDrawableSelector(Context context, @DrawableRes int resId) {
        // The entry name of resId, such as "btn_bg", is used as the theme base name; the resource
        // itself is used only when no state variant exists in the theme.
        String resourceEntryName = getResourceEntryName(resId);
        Drawable stateListDrawable = getDrawableSelector(context, resourceEntryName, false);

        if (stateListDrawable == null) {
            stateListDrawable = Reflect.getResourceDrawable(context, resId);
        }

        return stateListDrawable;
    }

    /**
     * Get the drawableselector from resources according to the state:
     *-disabled, normal, checked, pressed, selected, focused
     * @param resourceName The name of the resource in the theme, without the state
     * @param defaultToResources If true and the resourceName doesn't exist in theme,
     * look in the android resources instead.
     * @return The stateListDrawable
     */
    public static StateListDrawable getDrawableSelector(Context context, String resourceName, boolean defaultToResources) {
        // Looks up name_pressed, name_checked, name_selected, name_focused, name_disabled and
        // name_normal in that order. A StateListDrawable picks the first state set that matches,
        // so this order sets which variant wins when several states hold at once.
        StateListDrawable drawable = new StateListDrawable();

        boolean added = false;

        // Check if resources exist for all the different UI state
        Drawable pressedDrawable = getDrawable(resourceName + "_" + "pressed", defaultToResources);
        if (pressedDrawable != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            added = true;
        }

        Drawable checkedDrawable = getDrawable(resourceName + "_" + "checked", defaultToResources);
        if (checkedDrawable != null) {
            drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            added = true;
        }

        Drawable selectedDrawable = getDrawable(resourceName + "_" + "selected", defaultToResources);
        if (selectedDrawable != null) {
            drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            added = true;
        }

        Drawable focusedDrawable = getDrawable(resourceName + "_" + "focused", defaultToResources);
        if (focusedDrawable != null) {
            drawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
            added = true;
        }

        Drawable disabledDrawable = getDrawable(resourceName + "_" + "disabled", defaultToResources);
        if (disabledDrawable != null) {
            // The negated attribute matches whenever the view is not enabled.
            drawable.addState(new int[]{-android.R.attr.state_enabled}, disabledDrawable);
            added = true;
        }

        Drawable normalDrawable = getDrawable(resourceName + "_" + "normal", defaultToResources);
        if (normalDrawable != null) {
            // The empty state set matches every state, so it is added last as the catch-all.
            drawable.addState(new int[]{}, normalDrawable);
            added = true;
        }

        // Returns null rather than an empty selector, which lets callers such as the resId
        // overload detect that nothing was found.
        if(!added) {
            drawable = null;
        }

        return drawable;
    }

    /**
     * Returns null when Controller has no context yet, and that null then flows into the
     * name-based lookups.
     */
    public static String getResourceEntryName(int id){
        String result = null;
        Context context = Controller.getContext();
        if(context != null){
            result = context.getResources().getResourceEntryName(id);
        }
        return result;
    }

    public static String getResourceTypeName(Context context, int id){
        return context.getResources().getResourceTypeName(id);
    }

    /**
     * Resolution order: the memory cache, then the theme row (a color, or an image given as a URL
     * or resource name), then, if defaultToResources is set, a local drawable and finally a local
     * color of the same name. Any non-null result is cached under the orientation-specific key.
     */
    public static Drawable getDrawable(String resourceName, boolean defaultToResources) {
        Context context = Controller.getContext();

        // First compare with the memory cache
        Drawable drawable = FileCache.getMemoryDrawable(context, resourceName + getOrientationPostFix());
        if(drawable == null && !TextUtils.isEmpty(resourceName)) {
            Cursor cursor = getTypeValue(resourceName);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String type = cursor.getString(0);
                        String value = cursor.getString(1);
                        String resolution = cursor.getString(2);
                        if (TYPE.color.toString().equals(type)) {
                            int color = 0;
                            try {
                                // Theme colors are stored without the '#', so "FF0000" parses to
                                // 0xFFFF0000.
                                color = Color.parseColor("#" + value);
                            } catch (IllegalArgumentException e) {
                                Log.e(TAG, "getDrawable", e);
                            }
                            // A parsed value of 0, for example from "00000000", is treated like a
                            // missing color and gives no drawable.
                            if (color != 0) {
                                drawable = new ColorDrawable(color);
                            }
                        } else if (TYPE.image.toString().equals(type)) {
                            // Delegates to the three-argument overload, which decides between a
                            // URL and a local resource name.
                            drawable = getDrawable(context, value, resolution);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            // This runs whether the theme had no row or had a row that produced nothing, such as
            // an unparsable color.
            if (defaultToResources) {
                if (drawable == null) {
                    drawable = Reflect.getResourceDrawable(context, resourceName);
                }
                if (drawable == null) {
                    Integer color = Reflect.getResourceColor(context, resourceName);
                    if (color != null && color != 0) {
                        drawable = new ColorDrawable(color);
                    }
                }
            }

        }

        if(drawable != null) {
            FileCache.addMemoryDrawable(context, resourceName + getOrientationPostFix(), drawable);
        }

        return drawable;
    }

    private static String getOrientationPostFix() {
        int orientation = Controller.getContext().getResources().getConfiguration().orientation;
        return PRE_ORIENTATION + orientation;
    }

    /**
     * URL values are resolved through getBitmapCached and converted with ImageUtil; any other
     * value is taken as the name of a drawable bundled with the app.
     */
    private static Drawable getDrawable(Context context, String value, String resolution) {
        Drawable result = null;

        if(value.startsWith("http://") || value.startsWith("https://")) {
            Bitmap bitmap = getBitmapCached(context, value, resolution);
            if(bitmap != null) result = ImageUtil.bitmapToDrawable(context, bitmap);
        }else{
            result = Reflect.getResourceDrawable(context, value);
        }

        return result;
    }

    /**
     * Returns null when the URL is null, when no cached file is found, or when decoding throws.
     */
    private static Bitmap getBitmapCached(Context context, String url, String resolution){
        Bitmap result = null;
        if(url != null){
            File file = FileCache.getInstance().getFileCached(url);
            if(file != null) {
                int density = 240;
                int applyDensity = 0;
                // Catching Throwable also turns errors such as running out of memory while
                // decoding into a null result.
                try {
                    result = ImageUtil.decodeBitmap(context, file, density, applyDensity);
                } catch (Throwable t) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * The theme value is used only when the row is typed string; otherwise the same name is looked
     * up among the app's string resources.
     */
    public static String getString(Context context, String resourceName) {
        String string = null;
        Cursor cursor = getTypeValue(resourceName);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                String type = cursor.getString(0);
                String value = cursor.getString(1);

                if (TYPE.string.toString().equals(type)) {
                    string = value;
                }
            }
            cursor.close();
        }

        if(string == null) {
            string = Reflect.getResourceString(resourceName);
        }

        return string;
    }

    @Deprecated
    public static Integer getColor(Context context, String resourceName) {
        return getColor(context, resourceName, true);
    }

    /**
     * Returns the theme color when the row is typed color and parses. Otherwise, with searchLocal,
     * it returns the app's color of the same name, and null when neither exists.
     */
    public static Integer getColor(Context context, String resourceName, boolean searchLocal) {
        Integer color = null;
        Cursor cursor = getTypeValue(resourceName);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                String type = cursor.getString(0);
                String value = cursor.getString(1);

                if (TYPE.color.toString().equals(type)) {
                    try {
                        // A malformed value is only logged, so color stays null and the local
                        // fallback can still apply.
                        color = Color.parseColor("#" + value);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, "getColor", e);
                    }
                }
            }
            cursor.close();
        }

        if(color == null && searchLocal) {
            color = Reflect.getResourceColor(context, resourceName);
        }

        return color;
    }


    /**
     * The theme is searched without the local name fallback, because resId itself is the fallback;
     * the Integer is unboxed to int on return.
     */
    public static int getColor(Context context, @ColorRes int resId){
        String entryName = getResourceEntryName(resId);

        // Use the values in theme (but still fallback to `resId` if missing)
        Integer color = getColor(context, entryName, false);
        if (color == null) {
            color = context.getResources().getColor(resId);
        }
        return color;
    }

    /**
     * Gets the dimension of <tt>resourceName</tt>.
     * It should be regarded as a scaled pixel dimension.
     * <br />
     * <p>
     *     Searched in the following hierarchy:<br>
     *     - No 1: Check if <tt>resourceName</tt> exist in theme<br>
     *     - No 2: Look in the local resources using <tt>resourceName</tt><br>
     *     - No 3: Returns <tt>spResId</tt> in `sp` units
     * </p>
     *
     * @param resourceName          The name of the resource.
     * @param spResId               The spDimension resource id to fall back on.
     * @return                      The scaled pixel dimension corresponding to the specified <tt>resourceName</tt>.
     */
    public static float getDimensionSp(String resourceName, @DimenRes int spResId) {
        // Converts spResId to pixels first; a theme or local value is returned as stored, and only
        // this default is converted.
        int dimensionPixel = Controller.getContext().getResources().getDimensionPixelSize(spResId);

        // Re-interpret the `dimens` as if they were `sp_dimens`
        float spValue = Util.pixelsToSp(dimensionPixel);
        // For example, if spResId gives 32 px at a scaled density of 2, the default is 16,
        // returned only when the name exists neither in the theme nor locally.
        return getDimensionFloat(resourceName, spValue);
    }

    /**
     * Gets the (float) dimension of <tt>resourceName</tt>.
     * No conversion is being made.
     *
     * @param resourceName          The name of the resource.
     * @param searchLocal           Whether or not to search locally (in the `dimen` resource folder).
     * @return                      The scaled pixel dimension corresponding to the specified <tt>resourceName</tt>.
     */
    @Nullable
    public static Float getDimensionFloat(String resourceName, boolean searchLocal) {
        Float dimension = null;
        Cursor cursor = getTypeValue(resourceName);
        if(cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String type = cursor.getString(0);
                    // The value column is read as a float even when the type turns out not to be
                    // dimen; it is used only after the type check.
                    float value = cursor.getFloat(1);

                    if(TYPE.dimen.toString().equals(type)) {
                        dimension = value;
                    }
                }
            }finally {
                cursor.close();
            }
        }

        // A theme value of the wrong type counts as missing here, so a row typed color with this
        // name still falls through to the local float.
        if(dimension == null & searchLocal) {
            dimension = Reflect.getResourceFloat(resourceName);
        }

        return dimension;
    }

    /**
     * Gets the (integer) dimension of <tt>resourceName</tt>.
     * No conversion is being made.
     *
     * @param resourceName          The name of the resource.
     * @param searchLocal           Whether or not to search locally (in the `dimen` resource folder).
     * @return                      The scaled pixel dimension corresponding to the specified <tt>resourceName</tt>.
     */
    @Nullable
    public static Integer getDimensionInt(String resourceName, boolean searchLocal) {
        Integer dimension = null;
        Cursor cursor = getTypeValue(resourceName);
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                String type = cursor.getString(0);
                // getInt reads the value column as an integer, so the result can differ from
                // getDimensionFloat for a fractional value stored in the theme.
                int value = cursor.getInt(1);

                if(TYPE.dimen.toString().equals(type)) {
                    dimension = value;
                }
            }
            cursor.close();
        }

        if(dimension == null & searchLocal) {
            dimension = Reflect.getResourceInt(resourceName);
        }

        return dimension;
    }

    /**
     * Gets the dimension of <tt>resourceName</tt>.
     *
     * @param resourceName          The name of the resource.
     * @param defaultDimension      The dimension value to fall back on.
     * @return                      The scaled pixel dimension corresponding to the specified <tt>resourceName</tt>.
     */
    public static float getDimensionFloat(String resourceName, float defaultDimension) {

        Float dimension = null;
        // Passing true also searches local resources, so the default is used only when both the
        // theme and the resources lack the name.
        dimension = getDimensionFloat(resourceName, true);
        if(dimension == null){
            dimension = defaultDimension;
        }

        return dimension;
    }

    /**
     * Gets the dimension of <tt>resourceName</tt>.
     *
     * @param resourceName          The name of the resource.
     * @param defaultDimension      The dimension value to fall back on.
     * @return                      The scaled pixel dimension corresponding to the specified <tt>resourceName</tt>.
     */
    public static int getDimensionInt(String resourceName, int defaultDimension) {

        Integer dimension = null;
        dimension = getDimensionInt(resourceName, true);
        if(dimension == null){
            dimension = defaultDimension;
        }

        return dimension;
    }

    /**
     * Gets the dimension of <tt>resourceName</tt>.
     *
     * @param resourceName          The name of the resource.
     * @param dimensionResId        The {@code @integer} dimension resource to fall back on.
     * @return                      The scaled pixel dimension corresponding to the specified <tt>resourceName</tt>.
     */
    public static int getDimensionIntRes(String resourceName, @IntegerRes int dimensionResId) {
        // The default comes from an @integer resource, not from dimens.
        int defaultDimension = Controller.getContext().getResources().getInteger(dimensionResId);
        return getDimensionInt(resourceName, defaultDimension);
    }

    /**
     * Gets the dimension named after the entry name of <tt>dimensionResId</tt> in the theme.
     *
     * @param dimensionResId        The {@code @integer} dimension resource to fall back on.
     * @return                      The scaled pixel dimension corresponding to the resource entry name.
     */
    public static int getDimensionIntRes(@IntegerRes int dimensionResId) {
        int defaultDimension = Controller.getContext().getResources().getInteger(dimensionResId);
        // The theme name is the entry name of dimensionResId, so an integer resource named
        // title_lines is overridden by a theme row named title_lines.
        String resName = Theme.getResourceEntryName(dimensionResId);
        return getDimensionInt(resName, defaultDimension);
    }

    /**
     * Tint the drawable with a color taken from the resources or theme.
     * @param color             Resource of a color.
     */
    public static void tintDrawableWithColor(Context context, Drawable drawable, int color) {
        // The color goes through getColor(Context, int), so a theme row named after the color
        // resource takes precedence over the resource value.
        ViewUtil.tintDrawableWithColor(drawable, Theme.getColor(context, color));
    }

    /**
     * Get the text style value.
     * @param context           Context object.
     * @param textStyle         Text style key.
     * @param defaultRes        Default {@code @integer} resource identifier.
     * @return The text style value.
     */
    public static int getTextStyle(Context context, String textStyle, int defaultRes) {
        // The text style is stored as an integer theme dimension named textStyle, with defaultRes
        // as the fallback; context is not used.
        return Theme.getDimensionIntRes(textStyle, defaultRes);
    }

    /**
     * Builder for a dimension search: with, then name or res, then optional prefix, suffix and
     * defaultFloat, then one of the getters. Names are tried in the order they were added.
     */
    public static class GetDimension {

        ArrayList<String> mResourceNames = new ArrayList<>();
        String mResourcePrefix = "";
        String mResourceSuffix = "";
        int mRes;
        /**
         * Left null unless defaultFloat is called, so getDimensionFloat and getDimensionSp can
         * tell "no default" from 0.
         */
        Float mDefaultFloat;
        private String mResourceEntryName;
        Context mContext;

        private GetDimension(Context context) {
            mContext = context;
        }

        public static GetDimension with(Context context) {
            return new GetDimension(context);
        }

        @Deprecated
        public GetDimension name(String name) {
            mResourceNames.add(name);
            return this;
        }

        public GetDimension defaultFloat(float defaultFloat) {
            mDefaultFloat = defaultFloat;
            return this;
        }

        public GetDimension res(int res) {
            mRes = res;
            // A res of 0 adds no name but still sets mRes to 0, which re-enables local lookups by
            // plain name in the getters.
            if(res != 0) {
                mResourceEntryName = Theme.getResourceEntryName(res);
                mResourceNames.add(mResourceEntryName);
            }

            return this;
        }

        public GetDimension prefix(String prefix) {
            mResourcePrefix = prefix;
            return this;
        }

        public GetDimension suffix(String suffix) {
            mResourceSuffix = suffix;
            return this;
        }

        /**
         * For each name: the prefixed or suffixed name in the theme and then locally, then the
         * plain name in the theme. The plain name is searched locally only when no res was given.
         * After the names come defaultFloat, then res read as a dimension.
         */
        public Float getDimensionFloat() {
            Float dimension = null;
            for (String resourceName : mResourceNames) {
                // The decorated name is tried only when a prefix or suffix is set; otherwise it
                // would equal the plain name.
                if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
                    dimension = Theme.getDimensionFloat(mResourcePrefix + resourceName + mResourceSuffix, true);
                }
                if(dimension == null) {
                    // With a res set, the plain name is not searched locally because res itself is
                    // the later fallback. For example, prefix "home_" and res entry "title_size"
                    // try "home_title_size" in the theme and locally, then "title_size" only in
                    // the theme.
                    dimension = Theme.getDimensionFloat(resourceName, mRes == 0);
                }
                if(dimension != null) break;
            }

            if(dimension == null && mDefaultFloat != null){
                dimension = mDefaultFloat;
            }

            if(dimension == null && mRes != 0){
                // getDimension returns the resource's value in pixels as a float.
                dimension = mContext.getResources().getDimension(mRes);
            }

            return dimension;
        }

        public Integer getDimensionInt() {
            Integer dimension = null;
            for (String resourceName : mResourceNames) {
                if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
                    dimension = Theme.getDimensionInt(mResourcePrefix + resourceName + mResourceSuffix, true);
                }
                if(dimension == null) {
                    Float dimensionFloat = Theme.getDimensionFloat(resourceName, mRes == 0);
                    if(dimensionFloat != null){
                        // The plain-name lookup goes through the float getter and truncates, so a
                        // theme value of 12.7 becomes 12.
                        dimension = (int) (float) dimensionFloat;
                    }
                }
                if(dimension != null) break;
            }

            if(dimension == null && mRes != 0){
                dimension = mContext.getResources().getInteger(mRes);
            }

            return dimension;
        }

        /**
         * Same search as getDimensionFloat. Only the res fallback is converted from pixels to sp;
         * theme, local and default values are returned as they are.
         */
        public Float getDimensionSp() {
            Float dimension = null;
            for (String resourceName : mResourceNames) {
                if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
                    dimension = Theme.getDimensionFloat(mResourcePrefix + resourceName + mResourceSuffix, true);
                }
                if(dimension == null) {
                    dimension = Theme.getDimensionFloat(resourceName, mRes == 0);
                }
                if(dimension != null) break;
            }

            if(dimension == null && mDefaultFloat != null){
                dimension = mDefaultFloat;
            }

            if(dimension == null && mRes != 0){
                dimension = Util.pixelsToSp(mContext.getResources().getDimensionPixelSize(mRes));
            }

            return dimension;
        }

        /**
         * Truncates toward zero, returns 0 when nothing was found, and inherits the pixel
         * conversion of the res fallback.
         */
        public int getDimensionPixels() {
            Float dimension = getDimensionFloat();
            return dimension == null ? 0 : (int) (float) dimension;
        }

    }

    /**
     * Builder for a color search: the prefixed or suffixed name first, then the plain name, and
     * finally the color of the res id.
     */
    public static class GetColor {

        ArrayList<String> mResourceNames = new ArrayList<>();
        String mResourcePrefix = "";
        String mResourceSuffix = "";
        int mDefaultRes;
        Context mContext;

        private GetColor(Context context) {
            mContext = context;
        }

        public static GetColor with(Context context) {
            return new GetColor(context);
        }

        @Deprecated
        public GetColor name(String name) {
            mResourceNames.add(name);
            return this;
        }

        /**
         * The entry name of res becomes a search name, and res also serves as the final fallback.
         */
        public GetColor res(int res) {
            mDefaultRes = res;
            mResourceNames.add(Theme.getResourceEntryName(res));

            return this;
        }

        public GetColor prefix(String prefix) {
            mResourcePrefix = prefix;
            return this;
        }

        public GetColor suffix(String suffix) {
            mResourceSuffix = suffix;
            return this;
        }

        @Nullable
        public Integer getColor() {
            Integer color = null;
            for (String resourceName : mResourceNames) {
                if (!TextUtils.isEmpty(mResourcePrefix) || !TextUtils.isEmpty(mResourceSuffix)) {
                    color = Theme.getColor(mContext, mResourcePrefix + resourceName + mResourceSuffix, true);
                }
                if(color == null) {
                    // Local resources are searched by plain name only when no res was given;
                    // otherwise res is the local fallback.
                    color = Theme.getColor(mContext, resourceName, mDefaultRes == 0);
                }
                if(color != null) break;
            }

            if(color == null) {
                // This call is made whenever no name produced a color, including when mDefaultRes
                // is 0.
                color = Reflect.getResourceColor(mContext, mDefaultRes);
            }

            return color;
        }
    }

    /**
     * Builder that resolves a drawable from theme names with an optional prefix and suffix, falls
     * back to the resource id, and can tint the result.
     */
    public static class DrawableBuilder {

        private ArrayList<String> mResourceNames = new ArrayList<>();
        private String mResourcePrefix = "";
        private String mResourceSuffix = "";
        @DrawableRes private int mResId;
        private int mColorTint;
        private Context mContext;
        private String mResourceEntryName;

        private DrawableBuilder(Context context) {
            mContext = context;
        }

        public static DrawableBuilder with(Context context) {
            return new DrawableBuilder(context);
        }

        /**
         * Uses the controller's context, so it needs Controller to hold one, which
         * getResourceEntryName also relies on.
         */
        public static DrawableBuilder with(String resourceName) {
            DrawableBuilder builder = new DrawableBuilder(Controller.getContext());
            builder.name(resourceName);
            return builder;
        }

        public static DrawableBuilder with(@DrawableRes int resId) {
            DrawableBuilder builder = new DrawableBuilder(Controller.getContext());
            builder.res(resId);
            return builder;
        }

        public DrawableBuilder res(@DrawableRes int resId) {
            mResId = resId;
            if(resId != 0) {
                mResourceEntryName = Theme.getResourceEntryName(resId);
                mResourceNames.add(mResourceEntryName);
            }

            return this;
        }

        public DrawableBuilder name(String resourceName) {
            mResourceNames.add(resourceName);
            return this;
        }

        public DrawableBuilder prefix(String prefix) {
            mResourcePrefix = prefix;
            return this;
        }

        public DrawableBuilder suffix(String suffix) {
            mResourceSuffix = suffix;
            return this;
        }

        public DrawableBuilder tint(int colorTint){
            mColorTint = colorTint;
            return this;
        }

        public Drawable build() {
            String resourceType = null;
            // The resource type, such as "drawable" or "color", decides below whether the plain
            // name may fall back to local resources and how mResId is loaded.
            if(mResId != 0){
                resourceType = Theme.getResourceTypeName(mContext, mResId);
            }
            Drawable result = null;
            for (String resourceName : mResourceNames) {

                // Null prefix or suffix values from the setters are normalized so the
                // concatenation does not produce the text "null".
                if(mResourcePrefix == null) mResourcePrefix = "";
                if(mResourceSuffix == null) mResourceSuffix = "";

                String resource = mResourcePrefix + resourceName + mResourceSuffix;

                // The memory cache is checked with the decorated name, and a hit returns at once,
                // before the tint step.
                result = FileCache.getMemoryDrawable(mContext, resource);
                if(result != null)return result;

                // Prioritize the theme resource name with prefix and suffix
                result = Theme.getDrawable(resource, true);

                // If not found, try the plain resource name
                if(result == null) {
                    // The plain name may use local resources only when mResId names a color or no
                    // res was given. For a drawable res, mResId is loaded directly after the loop
                    // instead.
                    boolean defIfMissing =
                            TextUtils.equals(resourceType, "color") ||
                            mResourceEntryName == null;

                    result = Theme.getDrawable(resourceName, defIfMissing);
                }

                if(result != null) break;
            }

            // The resource type chooses the loader; any other type leaves the result null.
            if(result == null && mResId != 0){
                if(TextUtils.equals(resourceType, "drawable")){
                    result = Reflect.getResourceDrawable(mContext, mResId);
                }else if(TextUtils.equals(resourceType, "color")){
                    Integer color = Reflect.getResourceColor(mContext, mResId);
                    if(color != null) result = new ColorDrawable(color);
                }
            }

            if(result != null && mColorTint != 0){
                // mutate gives this drawable its own state, so the tint does not carry over to
                // other drawables that share the same resource state.
                result.mutate();
                ViewUtil.tintDrawableWithColor(result, mColorTint);
            }

            return result;
        }
    }


}
