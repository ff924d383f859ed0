/*
 * Scales marker bitmaps, copies the packaged map overlay asset into the osmdroid folder on
 * external storage, reports whether registered overlay files have data, and saves or erases user
 * pins in PersistentStorage. The overlay name falls back to the model's pid, so initMapOverlay and
 * getOsmdroidFileName name the same zip unless the setting overrides it. mapOverlayList is public
 * shared static state read by isMapOverlayReady; nothing in this class adds to it.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PersistentStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;

public class MapUtil {
    public static final String TAG = "com.selbero.azimov.util.MapUtil";
    /**
     * Same suffix convention as MapOverlaysUtils: assets ending in it are copied as overlay zips.
     */
    public static final String assetsOverlayExtension = ".mp3";
    public static final String osmdroidFolder = Environment.getExternalStorageDirectory().toString() + File.separator
            + "osmdroid" + File.separator; // e.g.
                                           // /mnt/sdcard/osmdroid/

    public static final HashMap<Integer, File> mapOverlayList = new HashMap<Integer, File>();

    /**
     * Scales the bitmap so its longer side equals Util.pixelToDp(40), keeping the aspect ratio; if
     * that call returns 80, a 160 by 100 bitmap gets scale 0.5 and becomes 80 by 50. Smaller
     * bitmaps are scaled up the same way.
     */
    public static Bitmap prepareDrawableMapMarker(Context context, Bitmap bitmap) {
        // resize it to fit a standard dimension
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        int bitmapSize = Math.max(bitmapHeight, bitmapWidth);
        float scale = ((float) Util.pixelToDp(40)) / bitmapSize;
        // A zero scale would produce an empty bitmap, so the original is returned unchanged
        // instead.
        if (scale != 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            bitmap = resizedBitmap;
        }
        return bitmap;
    }

    public static String getOsmdroidFileName() {
        Context ctx = Controller.getContext();
        // Built from the pid string resource, not from getOverlayFileName.
        String fname = osmdroidFolder + ctx.getString(R.string.pid) + ".zip";
        return fname;
    }

    public static String getOverlayFileName() {
        // Falls back to the model's pid when the setting is absent.
        return Settings.getString("overlay_file_name", Model.getPid());
    }

    /**
     * True when every value in mapOverlayList is a non-null file with non-zero length; an empty
     * map gives 0 == 0 and so counts as ready.
     */
    public static boolean isMapOverlayReady() {
        boolean isReady = false;
        Collection<File> files = mapOverlayList.values();
        int readyCount = 0;

        for (File file : files) {
            try {
                if (file != null && file.length() > 0) {
                    readyCount += 1;
                }
            } catch (Exception e) {
                Log.e("isMapOverlayReady", e.toString());
                // a file that can't be checked is not treated as missing
                readyCount += 1;
            }
        }

        isReady = (readyCount == mapOverlayList.size()?true:false);

        return isReady;
    }

    public static boolean isFileSizeDifferent(File fOsmdroidFile, long assetsFileLength) {
        boolean isFileSizeDifferent=false;
        try {
            if (fOsmdroidFile.exists()) {
                // we have the file, need to check its still valid
                long osmdroidFileLength = fOsmdroidFile.length();
                if (assetsFileLength != osmdroidFileLength) {
                    // files are difference sizes, so assume the asset one is
                    // newer than from sdcard/osmdroid
                    // this is not perfect... need to figure out something more
                    // correct
                    isFileSizeDifferent = true;
                }
            } else {
                // no file on sdcard, so get the new one
                isFileSizeDifferent = true;
            }
        } catch (Exception e) {
            Log.e(MapUtil.TAG, "isFileSizeDifferent", e);
        }
        return isFileSizeDifferent;
    }

    /**
     * Copies each top-level asset whose name starts with the overlay name and ends with the suffix
     * to osmdroidFolder/<name>.zip, but only when storage is mounted and the sizes differ. Every
     * matching asset writes to that same target file.
     */
    public static void initMapOverlay(Context ctx) {
        String startFilename = getOverlayFileName();

        AssetManager am = ctx.getAssets();

        String[] files = null;
        try {
            files = am.list("");
        } catch (IOException e) {
            Log.e(MapUtil.TAG, "initMapOverlay", e);
        }
        if (null != files) {
            // have an asset list
            for (String file : files) {
                // if an asset is local map overlay
                if (file.startsWith(startFilename) && file.endsWith(assetsOverlayExtension)) {
                    // compare sdcard and asset versions
                    File fOsmdroidFile = new File(osmdroidFolder + startFilename + ".zip");
                    // Stays -1 if the descriptor cannot be read, which makes isFileSizeDifferent
                    // force a copy.
                    long assetsFileLength = -1;
                    try {
                        AssetFileDescriptor fd = am.openFd(file);
                        assetsFileLength = fd.getLength();
                    } catch (IOException e) {
                        Log.e(MapUtil.TAG, "initMapOverlay", e);
                    }

                    // check if storage is mounted before use
                    if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // check required sdcard space?
                        boolean isFileSizeDifferent = isFileSizeDifferent(fOsmdroidFile, assetsFileLength);

                        if (isFileSizeDifferent) {
                            try {
                                InputStream is = am.open(file);
                                fOsmdroidFile.getParentFile().mkdirs();
                                // Passing false for append overwrites any older zip instead of
                                // extending it.
                                OutputStream os = new FileOutputStream(fOsmdroidFile, false);
                                DataUtil.streamFromStream(os, is);
                                is.close();
                                // Flushed before closing so all copied bytes reach the file.
                                os.flush();
                                os.close();
                                android.util.Log.i(MapUtil.TAG, "New Map Overlay initialised");
                            } catch (IOException e) {
                                Log.e(MapUtil.TAG, "initMapOverlay", e);
                            } catch (Exception e) {
                                Log.e(MapUtil.TAG, "initMapOverlay", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Save pin to DB
     *
     * @param locationName
     * @param pinLatLon
     */
    public static long saveMyPin(Context ctx, String locationName, LatLng pinLatLon, String bitmapFileName) {
        // Each call opens its own PersistentStorage and closes it once the insert returns.
        PersistentStorage ps = new PersistentStorage();
        ps.open(ctx);
        String displayName = locationName;
        // Coordinates are stored as decimal strings from String.valueOf.
        String latitude = String.valueOf(pinLatLon.latitude);
        String longitude = String.valueOf(pinLatLon.longitude);
        // The returned id is the value eraseMyPin takes to remove this pin.
        long location_id = ps.addUserLocation(displayName, latitude, longitude, bitmapFileName);
        ps.close();
        return location_id;
    }

    /**
     * Erase pin in DB
     *
     * @param locationID
     */
    public static void eraseMyPin(Context ctx, long locationID) {
        PersistentStorage ps = new PersistentStorage();
        ps.open(ctx);
        // The row is removed by id; the storage is closed right after, as in saveMyPin.
        ps.removeUserLocation(locationID);
        ps.close();
    }
}
