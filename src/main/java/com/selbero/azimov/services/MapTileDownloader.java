package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Places_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Shared queue of tile-package downloads. It tracks which URIs already have a task so that
 * repeated requests attach to the running download instead of starting another.
 */
public class MapTileDownloader extends WorkQueue {

    private static final String TAG = MapTileDownloader.class.getName();

    private static MapTileDownloader instance;

    /**
     * @return the instance of this workQueue
     */
    public static MapTileDownloader getInstance() {
        // Created lazily on first call. All callers share the same instance and its list of URIs
        // in progress.
        if (instance == null) {
            instance = new MapTileDownloader();
        }
        return instance;
    }

    /**
     * A listener with callbacks defined for state changes
     */
    public interface MapOverlayDownloadListener {
        /**
         * This event is triggered for the global download progress in a workQueue
         *
         * @param taskLeft    the number of tasks left
         * @param taskInQueue the total of tasks in the queue
         */
        public void onUpdate(int taskLeft, int taskInQueue);

        /**
         * This event is triggered when progress is changing during a single file
         * download
         *
         * @param uri      the uri of the file being downloaded
         * @param progress the progress of the download (an integer between 0 and
         *                 100)
         */
        public void onDownloadProgress(String uri, int progress);

        /**
         * This event is triggered when progress is changing during a single file
         * unzip
         *
         * @param uri      the uri of the file being downloaded
         * @param progress the progress of the unzip (an integer between 0 and 100)
         */
        public void onUnzipProgress(String uri, int progress);
    }

    /**
     * The listeners attached to this workQueue of MapTile
     */
    private ArrayList<MapOverlayDownloadListener> mListeners = new ArrayList<MapOverlayDownloadListener>();

    /**
     * The Uri from which we already have a task to download the resource
     */
    private final ArrayList<String> mUriInProgress;

    /**
     * Constructor
     */
    private MapTileDownloader() {
        super(0, 1);
        mUriInProgress = new ArrayList<String>();
    }

    /**
     * Add a listener
     *
     * @param listener the listener
     */
    public void addListener(MapOverlayDownloadListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove a listener
     *
     * @param listener the listener
     */
    public void removeListener(MapOverlayDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Notify listeners
     */
    public void notifyListeners() {
        for (MapOverlayDownloadListener listener : mListeners) {
            listener.onUpdate(getActive(), getNumTasksInQueue());
        }
    }

    /**
     * Notify listeners
     */
    public void notifyListenersHack() {
        // Reports the active count minus one. In this class it is called only from the download
        // finish callback, so the finishing task is left out of the count.
        for (MapOverlayDownloadListener listener : mListeners) {
            listener.onUpdate(getActive() - 1, getNumTasksInQueue());
        }
    }

    /**
     * Helper static function to search for an overlay and download it
     *
     * @param context  the context
     * @param uri      the uri of the tilePackage
     * @param listener the listener fired when the url is ready
     */
    public static void downloadTilePackage(Context context, String uri,
            OnStringListener listener) {
        getInstance().download(context, uri, listener);
    }

    /**
     * Search for an overlay for this event and download it
     *
     * @param context   the context
     * @param uri       the uri of the tilePackage
     * @param listener  the listener fired when the url is ready
     */
    public void download(final Context context, final String uri,
            final OnStringListener listener) {
        // A second request for a URI already queued does not start a download. It only swaps the
        // finish listener on the existing downloader.
        synchronized (mUriInProgress) {
            // Check if we have a task scheduled to download this uri
            if (mUriInProgress.contains(uri)) {
                // Theres is already a download pending, re-attach the listener
                // to the existing fileDownloader
                FileDownloader downloader = FileDownloader
                        .getFileDownloaderTask(uri);
                if (downloader != null) {
                    File file = getOverlayFile(context, uri);
                    if (file != null) {
                        downloader.setOnFinishListener(getOnFinishListener(
                                context, file, uri, listener));
                    }
                }
                // Returns even when no downloader or file is found for the URI. In that case the
                // listener given here is never called.
                return;
            }
        }

        // See if we already have the tiles downloaded
        final String PREFS_TILES_DOWNLOADED = getTilesDownloadedPref(uri);
        URL tilesUrl;
        try {
            tilesUrl = new URL(uri);
        } catch (MalformedURLException e) {
            // Notifies listeners & exit
            if (listener != null) {
                // An unparsable URI is reported as a failure, with no download and no toast.
                listener.onStringReady(false, null, false);
            } // end if
            notifyListeners();
            return;
        }

        if (Prefs.getInstance().contains(PREFS_TILES_DOWNLOADED)) {

            // Tiles are already downloaded
            String tilesFolder = Prefs.getInstance().get(PREFS_TILES_DOWNLOADED,
                    null);
            // Notifies listeners & exit
            if (listener != null) {
                listener.onStringReady(true, tilesFolder, false);
            } // end if
            notifyListeners();

        } else if (!NetworkUtil.isInternetConnected(context)) {
            // Notifies listeners & exit
            if (listener != null) {
                // The toast is shown only when the context is an Activity. The listener is told of
                // the failure either way.
                if (context instanceof Activity) {
                    ViewUtil.displayMsgOnUI(
                            (Activity) context,
                            Settings.getString(
                                    "SEMANTICS_map_overlay_unavailable_toast",
                                    context.getString(R.string.map_overlay_unavailable_toast)),
                            Style.ALERT);
                }
                listener.onStringReady(false, null, false);
            } // end if
            notifyListeners();
        } else {
            // Download the file
            // Create the listener which will report about the progress of the
            // Download
            OnProgressListener progressListener = new OnProgressListener() {
                public void onProgressChange(long current, long total) {
                    for (MapOverlayDownloadListener listener : mListeners) {
                        // Percent is computed in long arithmetic, and total must be non-zero. For
                        // example, 512 of 2048 bytes gives 25.
                        listener.onDownloadProgress(uri,
                                (int) (100 * current / total));
                    }
                }
            };
            // Find the destination file
            File file = getOverlayFile(context, tilesUrl);
            // Create a downloader
            FileDownloader downloader = new FileDownloader(file, uri,
                    progressListener);
            downloader.setOnFinishListener(getOnFinishListener(context, file,
                    uri, listener));
            // addTask also records the URI as in progress, which is what the duplicate check above
            // relies on.
            addTask(downloader);
            // Notify listeners
            notifyListeners();
        }
    }

    /**
     * Find the downloaded overlay file
     * 
     * @param context
     *            the context
     * @param uri
     *            the overlay URI
     * @return the overlay file
     */
    private File getOverlayFile(Context context, String uri) {
        // A malformed URI yields null rather than an exception. Callers skip re-attaching in that
        // case.
        URL url = null;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
        } // end try
        if (url != null) {
            return getOverlayFile(context, url);
        }
        return null;
    }

    /**
     * Find the downloaded overlay file
     * 
     * @param context
     *            the context
     * @param url
     *            the overlay URL
     * @return the overlay file
     */
    private File getOverlayFile(Context context, URL url) {
        // url.getFile() includes any query string, so the local name is the last path segment plus
        // the query. For example, "/packs/city.zip" gives "city.zip".
        String overlayPackage = (new File(url.getFile())).getName();
        // Plain string concatenation, so the overlays folder path must end with a separator.
        return new File(MapOverlaysUtils.getOverlaysFolder(context)
                + overlayPackage);
    }

    /**
     * Get the on finish listener
     * 
     * @param context
     *            the context
     * @param file
     *            the file to extract
     * @param overlayUrl
     *            the overlay url
     * @param listener
     *            the listener fired when the tiles folder is ready
     * @return the finish listener
     */
    private OnFinishListener getOnFinishListener(final Context context,
            final File file, final String overlayUrl,
            final OnStringListener listener) {
        return new OnFinishListener() {

            /**
             * {@inheritDoc}
             * 
             */
            @Override
            public void onFinish(Boolean success) {
                // Unzip the file
                String unzipFilePath = null;
                // Unzipping runs only after a successful download. Otherwise unzipFilePath stays
                // null and the listener receives a failure.
                if (success) {
                    unzipFilePath = unzipOverlay(context, file,
                            new OnProgressListener() {
                                public void onProgressChange(long current,
                                        long total) {
                                    for (MapOverlayDownloadListener listener : mListeners) {
                                        listener.onUnzipProgress(overlayUrl,
                                                (int) (100 * current / total));
                                    }
                                }
                            }, overlayUrl);

                } // end if
                if (listener != null) {
                    // Success is judged by whether unzipping produced a folder, not only by the
                    // download result.
                    listener.onStringReady(unzipFilePath != null, unzipFilePath, true);
                } else {
                    // Without a listener, the map is asked to refresh through the bus instead.
                    BusProvider.getInstance().post(
                            new Places_F.OnMapRefresh(overlayUrl));
                } // end if

                // The URI is released only after the callbacks above have run. A download() call
                // made meanwhile still re-attaches rather than starting a new task.
                synchronized (mUriInProgress) {
                    mUriInProgress.remove(overlayUrl);
                }
                notifyListenersHack();
            }
        };
    }

    /**
     * Check if an overlay is already being downloaded
     *
     * @param overlayUrl the overlay url
     * @return a boolean true if the overlay is currently being downloaded
     */
    public static boolean isOverlayBeingDownloaded(String overlayUrl) {
        // True from addTask until the finish callback has run for that URI.
        return getInstance().mUriInProgress.contains(overlayUrl);
    }

    /**
     * Get the preference string for saving the downloaded tiles
     * information
     * 
     * @param overlayUrl
     *            the overlay URL
     * @return the preference string
     */
    public static String getTilesDownloadedPref(String overlayUrl) {
        return overlayUrl + "_tiles_downloaded";
    }

    /**
     * Unzip an overlay package
     * 
     * @param context
     *            the context needed to find the right folder
     * @param zipFile
     *            the file to unzip
     * @param updateListener
     *            the progress listener
     * @param overlayUrl
     *            the overlay url
     * @return the tiles folder path
     */
    public static String unzipOverlay(Context context, File zipFile,
            OnProgressListener updateListener, String overlayUrl) {
        String tilesFolder = null;
        try {
            InputStream zipStream = new FileInputStream(zipFile);
            // The ZipFile is opened only to count entries for progress reporting. The entries
            // themselves are read from the separate stream.
            ZipFile zip = new ZipFile(zipFile);
            tilesFolder = MapTileDownloader.unzipOverlay(context, zipStream,
                    zip.size(), updateListener, overlayUrl);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "unzipOverlay: " + overlayUrl, e);
        } catch (ZipException e) {
            Log.e(TAG, "unzipOverlay", e);
        } catch (IOException e) {
            Log.e(TAG, "unzipOverlay", e);
        } // end try
        // Any open or read failure is logged and gives null.
        return tilesFolder;
    }

    /**
     * Unzip an overlay package
     * 
     * @param context
     *            the context needed to find the right folder
     * @param zipFile
     *            the file to unzip
     * @param nbEntries
     *            the number of entries if known
     * @param updateListener
     *            the progress listener
     * @param overlayUrl
     *            the overlay url
     * @return the tiles folder path
     */
    public static String unzipOverlay(Context context, InputStream zipFile,
            long nbEntries, OnProgressListener updateListener, String overlayUrl) {
        File unzipFile = null;
        String tilesFolder = null;
        File rootFolder = new File(
                MapOverlaysUtils.getOverlaysFolder(context));
        try {
            Log.i("UNZIP", "start...");
            long ms = System.currentTimeMillis();
            // nbEntries is passed through so the unzip progress can be expressed as a fraction of
            // the entries.
            unzipFile = FileUtil
                    .unzip(zipFile, rootFolder, nbEntries, updateListener);
            Log.i("UNZIP", (System.currentTimeMillis() - ms) + "ms");
        } catch (MalformedURLException e1) {
            Log.e(TAG, "unzipOverlay Wrong url: " + overlayUrl);
        } catch (FileNotFoundException e7) {
            Log.e(TAG, "unzipOverlay File not found: " + overlayUrl);
        } catch (IOException e5) {
            Log.e(TAG, "unzipOverlay Failed to unzip: " + overlayUrl);
        } // end try
        // Only a successful unzip stores the tiles-downloaded preference. After that, download()
        // returns this folder straight away for the same URI.
        if (unzipFile != null) {
            // Save the folder
            tilesFolder = unzipFile.getAbsolutePath();
            Prefs.getInstance().put(getTilesDownloadedPref(overlayUrl),
                    tilesFolder);
        } // end if
        return tilesFolder;

    }

    /**
     * Add a task to the work queue
     *
     * @param task the FileDownloader task
     */
    public void addTask(FileDownloader task) {
        // The task is started first, and its URI is recorded as in progress afterwards.
        executeTask(task);
        synchronized (mUriInProgress) {
            mUriInProgress.add(task.uri());
        }
        notifyListeners();
    }
}
