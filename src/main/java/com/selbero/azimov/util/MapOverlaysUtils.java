/*
 * Copies packaged tile zips out of the app's assets, and tile packages named by overlay URLs, into
 * the osmdroid folder on external storage, downloads or unzips tile packages off the UI thread,
 * reads a package's zoom range from its folder layout, and adds Google Map tile overlays that read
 * local PNG tiles or paint plain white ones. initMapOverlays feeds each matching asset or cached
 * URL file into one of the two copyZipToOsmdroidFolder overloads, and the File overload hands off
 * to the stream one. Results of the asynchronous paths reach callers only through listener
 * callbacks. Besides the two static path constants, the class keeps its record of what is already
 * present in Prefs and FileCache entries.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFileDownloadedListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.OverlayMap;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MapOverlaysUtils {
   
    private static final String TAG = "com.selbero.azimov.util.MapOverlaysUtils";
    
    /**
     * Asset names ending with this suffix are handled as overlay zip packages; initMapOverlays
     * matches on it, and the URL pass appends it to build an asset name.
     */
    public static final String assetsOverlayExtension = ".mp3";
    /**
     * Built once at class load from the external storage root and always ends with a separator, so
     * callers append file names to it directly.
     */
    public static final String osmdroidFolder = Environment.getExternalStorageDirectory().toString() + File.separator
            + "osmdroid" + File.separator; // e.g.
                                           // /mnt/sdcard/osmdroid/
    
    /**
     * Creates the overlays folder inside the app folder if missing
     * 
     * @return path of the overlays folder
     */
    public static String getOverlaysFolder(Context context) {
        String result = Model.getAppFolder(context) + File.separator + "overlays" + File.separator;

        File folder = new File(result);
        if (!folder.exists()) {
            // A failed mkdirs is only logged and the path is returned either way, so callers must
            // cope with a folder that may not exist.
            if (!folder.mkdirs()) {
                Log.e(TAG, "getOverlaysFolder failed to create folder: " + result);
            }
        }
        return result;
    }
    
    /**
     * Creates the osmdroid folder if missing
     * 
     * @return path of the osmdroid folder
     */
    public static String getOsmdroidFolder() {
        File folder = new File(osmdroidFolder);
        if (!folder.exists()) {
            // As in getOverlaysFolder, a failed mkdirs is only logged and the path is still
            // returned.
            if (!folder.mkdirs()) {
                Log.e(TAG, "getOsmdroidFolder failed to create folder: " + osmdroidFolder);
            }
        }
        return osmdroidFolder;
    }
    
    public static String getOverlayFileName() {
        // The "cid" setting is the prefix initMapOverlays matches asset names against, and also
        // the base of the .zip name it compares sizes with.
        return Settings.getString("cid");
    }
    
    /**
     * Returns true when the local file is missing or its length differs from the given length;
     * length is the only thing compared, so a different file of equal size counts as unchanged. A
     * length of -1, passed when the asset descriptor could not be read, differs from any existing
     * file and so forces a copy. An exception during the check is logged and yields false.
     */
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
            Log.e(TAG, "isFileSizeDifferent", e);
        }
        return isFileSizeDifferent;
    }
    
    /**
     * Initializes all the map overlays (tile zips)
     * 
     * @param context
     */
    public static void initMapOverlays(Context context) {
        String overlayFileNameNoExtension = getOverlayFileName();

        AssetManager am = context.getAssets();

        String[] assetsList = null;
        try {
            // Lists only the top level of the assets, so overlay packages in asset subfolders are
            // not found.
            assetsList = am.list("");
        } catch (IOException e) {
            Log.e(TAG, "initMapOverlays", e);
        }
        
        // If listing failed, the asset pass is skipped and only the URL pass below runs.
        if (null != assetsList) {
            // have an asset list
            for (String assetFileName : assetsList) {
                // if an asset is local map overlay
                if (assetFileName.startsWith(overlayFileNameNoExtension) && assetFileName.endsWith(assetsOverlayExtension)) {

                    // Stays -1 if the descriptor cannot be opened (openFd fails, for example, on
                    // compressed assets), which makes the size check below report a difference.
                    long assetsFileLength = -1;
                    try {
                        AssetFileDescriptor descriptor = am.openFd(assetFileName);
                        assetsFileLength = descriptor.getLength();
                    } catch (IOException e) {
                        Log.e(TAG, "initMapOverlays", e);
                    }

                    // check if storage is mounted before use
                    if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        // check required sdcard space?
                        File fZipFileOsmdroidFile = new File(osmdroidFolder + overlayFileNameNoExtension + ".zip");
                        // The size check is against the cid-named zip, while the copy below writes
                        // under the folder name read from inside the zip.
                        boolean isFileSizeDifferent = isFileSizeDifferent(fZipFileOsmdroidFile, assetsFileLength);
                        if (isFileSizeDifferent) {
                            InputStream is = null;
                            InputStream isFolderParse = null;
                            try {
                                is = am.open(assetFileName);
                                // One stream goes to getZipFolderName and a second, untouched one
                                // is copied, so the copy starts from the first byte.
                                isFolderParse = am.open(assetFileName);
                            } catch (IOException e) {
                                Log.e(TAG, "initMapOverlays", e);
                            }
                            // If either open failed, nothing is copied for this asset.
                            if ((is != null) && (isFolderParse != null)) {
                                String zipFolderName = FileUtil.getZipFolderName(isFolderParse);
                                copyZipToOsmdroidFolder(is, zipFolderName);
                            }
                        }
                    }
                }
            }
        }
        
        //init map overlays from urls
        Cursor cuOverlays = OverlayMap.overlaysUrls();
        // A null cursor skips the loop entirely; column 0 of each row holds an overlay URL.
        while (cuOverlays != null && cuOverlays.moveToNext()) {
            String overlayUrl = cuOverlays.getString(0);
            
            //if not already downloaded before
            if (!FileCache.getInstance().fileExists(overlayUrl)) {
                // Example: a URL ending in "/city.zip" maps to the asset name "city.zip.mp3".
                String overlayFileNameInAssets = new File(overlayUrl).getName() + assetsOverlayExtension;
                
                //try to open it from assets
                InputStream inputStream = null;
                try {
                    inputStream = am.open(overlayFileNameInAssets);
                } catch (IOException e) {
                    Log.e(TAG, "initMapOverlays", e);
                }
                // A URL with no matching asset is logged above and skipped here.
                if (null != inputStream) {
                    //put it to cache
                    File iOverlayFile = FileCache.getInstance().addFileToCache(overlayUrl, inputStream);
                    //unzip it
                    copyZipToOsmdroidFolder(iOverlayFile);
                }
            }
        }
        // Closed only after every row has been processed.
        if (null != cuOverlays) {
            cuOverlays.close();
        }
    }
    
    /**
     * Copying a zip file from file to sdcard/osmdroid
     * 
     * @param overlayFile
     */
    public static File copyZipToOsmdroidFolder(File overlayFile) {
        // Returns null when the file is null or cannot be opened; otherwise returns whatever the
        // stream overload returns.
        File result = null;
        if (null != overlayFile) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(overlayFile);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "copyZipToOsmdroidFolder", e);
            }

            if (null != fileInputStream) {
                // The folder name is read from the file itself rather than from the stream opened
                // above, so that stream reaches the copy unread.
                String zipFolderName = FileUtil.getZipFolderName(overlayFile);
                result = copyZipToOsmdroidFolder(fileInputStream, zipFolderName);
            }
        }
        return result;
    }
    
    /**
     * Copying a zip file from InputStream to sdcard/osmdroid
     * 
     * @param inputStream
     *            the stream to copy from (and a source of the zip)
     * @param zipFolderName
     *            the name of the zip file
     */
    public static File copyZipToOsmdroidFolder(InputStream inputStream, String zipFolderName) {
        // Returns null when zipFolderName is null, leaving the stream untouched, or when writing
        // fails. On success the returned File points at osmdroidFolder/zipFolderName without the
        // .zip suffix, while the data lands in zipFolderName.zip.
        File result = null;
        if (zipFolderName != null) {
            File fZipFileOsmdroidFile = new File(osmdroidFolder, zipFolderName + ".zip");
            // Creates the osmdroid folder, and any subfolders named in zipFolderName, before
            // writing.
            fZipFileOsmdroidFile.getParentFile().mkdirs();

            FileWriter fWriter;
            try {
                // An empty .nomedia file makes Android's media scanner skip the folder, so tile
                // images stay out of galleries; it is rewritten as empty on every copy.
                fWriter = new FileWriter(osmdroidFolder + ".nomedia");
                fWriter.close();

                FileUtil.writeInputToFile(inputStream, fZipFileOsmdroidFile);
                result = new File(osmdroidFolder, zipFolderName);
                // Logged under MapUtil's tag rather than this class's.
                android.util.Log.i(MapUtil.TAG, "New map overlay initialised: " + fZipFileOsmdroidFile.getName());
            } catch (IOException e) {
                Log.e(TAG, "copyZipToOsmdroidFolder", e);
            }
        }
        return result;
    }
    
    /**
     * Unzips a cached tile package into the osmdroid folder on external storage on a background
     * thread, then reports the result to the listener on the UI thread. Every failure is logged
     * and reported as a null File, and the second callback argument is always false here. As with
     * any AsyncTask, this must be called from the UI thread.
     */
    public static void unzipTilesPackage(final Context context, final File zipFileCache, final OnFileDownloadedListener listener) {
        final AsyncTask<File, Void, File> unzippingTask = new AsyncTask<File, Void, File>() {
            @Override protected File doInBackground(File... params) {
                File sdcardOsmdroidFile = FileUtil.getSdcardDir(context, "osmdroid");
                
                File result = null;
                try {
                    // unzip zip file to sdcard/osmdroid
                    result = FileUtil.unzip(new FileInputStream(zipFileCache), sdcardOsmdroidFile, 0, null);
                    
                } catch (MalformedURLException e) {
                    Log.e("MapUtil.downloadTilesPackage", "Wrong url: " + zipFileCache.getPath());
                } catch (FileNotFoundException e) {
                    Log.e("MapUtil.downloadTilesPackage", "File not found: " + zipFileCache.getPath());
                } catch (IOException e) {
                    Log.e("MapUtil.downloadTilesPackage", "Failed to unzip from: " + zipFileCache.getPath());
                }
                return result;
            }

            @Override protected void onPostExecute(File result) {
                // Runs on the UI thread after doInBackground returns, so the listener may touch
                // views.
                listener.onFileDownloaded(result, false);
            }
        };
        
        unzippingTask.execute(zipFileCache);
    }
    
    /**
     * Download map overlay
     */
    @Deprecated
    public static void downloadTilesPackage(final Activity activity, final String tilesUrl, final OnStringListener stringListener) {
        // Prefs key marking this URL as downloaded; its value is the package name without .zip, so
        // a later call for the same URL answers from Prefs with no network access.
        final String PREFS_TILES_DOWNLOADED = tilesUrl + "_tiles_downloaded";
        
        URL url = null;
        try {
            // Parsing checks the URL's form and later supplies its file part for the local name.
            url = new URL(tilesUrl);
        } catch (MalformedURLException e) {
            // if url is wrong, quit right away
            if (stringListener != null) {
                // The third callback argument is false on every path that starts no download and
                // true only from onFinish.
                stringListener.onStringReady(false, null, false);
            }
            return;
        }
        
        //if already downloaded
        if (Prefs.getInstance().contains(PREFS_TILES_DOWNLOADED)) {
            String overlayFileNameNoExtension = Prefs.getInstance().get(PREFS_TILES_DOWNLOADED, null);
            if (stringListener != null) {
                stringListener.onStringReady(true, overlayFileNameNoExtension, false);
            }
        }
        else {
            // Without a connection the user sees a message and the callback reports failure;
            // nothing is queued.
            if (!NetworkUtil.isInternetConnected(activity)) {
                ViewUtil.displayMsgOnUI(activity, "An internet connection is required to view this area in details", Style.INFO);
                if (stringListener != null) {
                    stringListener.onStringReady(false, null, false);
                }
            }
            else {
                //progress dialog
                final ProgressDialog progressDialogDownload = new ProgressDialog(activity);
                progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialogDownload.setTitle("Downloading map overlay...");
                // Not cancelable, so the user waits until onFinish dismisses it.
                progressDialogDownload.setCancelable(false);
                progressDialogDownload.show();
                
                //FileDownloader task that will be executed asynchronously
                final OnProgressListener fileDownloadingListener = new OnProgressListener() {
                    
                    @Override public void onProgressChange(long downloadedSize, long totalSize) {
                        // Percent from byte counts, computed in long before the int cast: 512 of
                        // 2048 bytes gives 100*512/2048 = 25.
                        progressDialogDownload.setProgress((int)(100 * downloadedSize / totalSize));
                    }

                };
                
                // Example: a URL path /tiles/city.zip gives "city.zip" and the name "city";
                // replace removes every ".zip" in the name, not only a trailing one.
                String overlayFileName = new File(url.getFile()).getName();
                final String overlayFileNameNoExtension = overlayFileName.replace(".zip", "");
                
                // Saved straight into the osmdroid folder, which getOsmdroidFolder creates if
                // missing.
                File fLocalFile = new File(MapOverlaysUtils.getOsmdroidFolder() + overlayFileName);
                final FileDownloader fileDownloader = new FileDownloader(fLocalFile, tilesUrl, fileDownloadingListener) {

                    @Override public void onFinish(boolean success) {
                        if (progressDialogDownload.isShowing()) {
                            progressDialogDownload.dismiss();
                        }
                        if (success) {
                            // Only a successful download is recorded, so a failed one is tried
                            // again on the next call.
                            Prefs.getInstance().put(PREFS_TILES_DOWNLOADED, overlayFileNameNoExtension);
                            // The zoom bounds for this URL are requested right after the package
                            // is recorded.
                            OverlayMap.getOverlayMinMaxZooms(activity, tilesUrl);
                            if (stringListener != null) {
                                stringListener.onStringReady(true, overlayFileNameNoExtension, true);
                            }
                        }
                        else {
                            if (stringListener != null) {
                                stringListener.onStringReady(false, null, true);
                            }
                        }
                    }
                };
                
                //execute download
                HttpQueue.addTask(fileDownloader);
            }
        }
    }
    
    /**
     * Return greatest and smallest google zoom for osmdroid zoom from zip.
     * Assuming osmdroid zoom is in range [0..18]
     * @param overlayFile
     * @return integer array, where [0] is min zoom, [1] is max zoom
     */
    public static int[] getOverlayMinMaxZoom(File overlayFile){
        // Min starts at 19 and max at 0 so the first parsed folder sets both; if no zoom folder is
        // found the result stays [19, 0], with min above max.
        int osmdroidMinZoom = 19; 
        int osmdroidMaxZoom = 0; 
        
        try {
            InputStream inputStream = new FileInputStream(overlayFile);
            
            ZipInputStream zin = new ZipInputStream(inputStream);
            ZipEntry ze = null;

            String zipFileName = null;
            // The first entry's name, such as "city/", is taken as the package root, and that
            // entry is not itself checked as a zoom folder.
            ze = zin.getNextEntry();
            if (ze != null) {
                zipFileName = ze.getName();
            }
            while ((null != zipFileName) && ((ze = zin.getNextEntry()) != null)) {
                if (ze.isDirectory()) {
                    String entryName = ze.getName();
                    
                    // split drops the trailing empty part, so "city/13/" gives ["city", "13"]
                    // (length 2), while deeper entries like "city/13/4100/" give 3 parts and are
                    // ignored.
                    String[] f = entryName.split("/");
                    // is this a zoom folder?
                    if (f.length == 2 && entryName.startsWith(zipFileName)) {
                        
                        int osmdroidZoom = 0;
                        boolean isZoomParsed = false;
                        try {
                            // Folder numbers are reduced by one: folders "13" and "14" give zooms
                            // 12 and 13, so the result is [12, 13].
                            osmdroidZoom = Integer.parseInt(f[1]) - 1;
                            isZoomParsed = true;
                        } catch (NumberFormatException e) {
                            // A non-numeric folder name is logged and skipped.
                            Log.e(TAG, "getOverlayMinMaxZoom", e);
                        }
                        
                        if (isZoomParsed) {
                            if (osmdroidZoom < osmdroidMinZoom) {
                                osmdroidMinZoom = osmdroidZoom;
                            }
                            
                            if (osmdroidZoom > osmdroidMaxZoom) {
                                osmdroidMaxZoom = osmdroidZoom;
                            }
                        }
                    }
                }
            }
        } catch (FileNotFoundException e1) {
            // Errors opening or reading the zip are logged, and the bounds found so far are
            // returned.
            Log.e(TAG, "getOverlayMinMaxZoom", e1);
        } catch (IOException e) {
            Log.e(TAG, "getOverlayMinMaxZoom", e);
        }
        
        int[] res = new int[2];
        res[0] = osmdroidMinZoom;
        res[1] = osmdroidMaxZoom;
        return res;
    }
    
    //setup overlay part
    /**
     * Initialize local tile cache. Overlay will use that images instead of standard
     * 
     * @param map
     * @param overlaysFolder
     * @return the added tile overlay
     */
    public static TileOverlay setTileOverlay(GoogleMap map, String overlaysFolder) {
        // Tiles are read as local PNG files laid out zoom/x/y under overlaysFolder.
        final String overlayURL = "file://" + overlaysFolder + "/%d/%d/%d.png";

        // Tiles are 256 by 256 pixels.
        TileProvider provider = new UrlTileProvider(256 * 1, 256 * 1) {
            @Override synchronized public URL getTileUrl(int x, int y, int zoom) {
                // osmdroid is tms (down to top) google are mercator (top to
                // bottem)
                int googleY = ((1 << zoom) - y) - 1;

                // Locale.US keeps the numbers in ASCII digits whatever the device locale.
                String s = String.format(Locale.US, overlayURL, zoom, x, googleY);
                URL url = null;
                try {
                    url = new URL(s);
                } catch (MalformedURLException ex) {
                    // A URL that fails to parse is thrown as an AssertionError instead of being
                    // returned as null.
                    throw new AssertionError(ex);
                }
                return url;
            }
        };
        // The overlay is added to the map at once; the returned handle lets the caller remove it
        // later.
        TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
        return overlay;
    }
    
    /**
     * Initialize empty (white) tile cache. Overlay will use that images instead of standard.
     * 
     * @param map
     * @return the added tile overlay
     */
    public static TileOverlay setTileOverlayBackground(GoogleMap map) {
        //white tile
        final byte[] whiteTile = getWhiteBitmapBytes();
        
        // Every tile at every position and zoom shares the one PNG byte array built above.
        TileProvider provider = new TileProvider() {
            @Override public Tile getTile(int x, int y, int zoom) {
                return new Tile(256, 256, whiteTile);
            }
        };
        TileOverlay overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
        return overlay;
    }
    
    /**
     * Encodes a 256 by 256 white bitmap as PNG bytes; RGB_565 has no alpha channel, so the tile is
     * fully opaque.
     */
    private static byte[] getWhiteBitmapBytes() {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFFFFFFF);
        
        // get compressed bitmap
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        
        byte[] result = stream.toByteArray();
        // The bitmap is recycled only after its bytes have been copied out into the returned
        // array.
        bitmap.recycle();
        
        return result;
    }
}
