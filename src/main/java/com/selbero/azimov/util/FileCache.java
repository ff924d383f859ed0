package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Disk cache of downloaded files (one file per URL, named after the MD5 of the URL) and a memory
 * cache of decoded bitmaps and drawables.
 */
public class FileCache {

    private static final String TAG = FileCache.class.getSimpleName();

    private static final String CACHE_FOLDER = "filecache";
    private static final String FILE_EXTENSION = ".dat";
    private static final int MEMORY_CACHE_ENTRIES = 64;

    /**
     * Called once a requested file is in the cache (fileDownloaded null on failure).
     */
    public interface Listener {
        void resourceLoaded(String uri, File fileDownloaded, String errorMsg, boolean newThread);
    }

    /**
     * Called once a requested bitmap is loaded (null on failure).
     */
    public interface ListenerBitmap {
        void resourceLoaded(String uri, Bitmap bitmap, boolean newThread);
    }

    private static FileCache sInstance;

    private static final LruCache<String, Bitmap> sMemoryBitmaps = new LruCache<String, Bitmap>(MEMORY_CACHE_ENTRIES);
    private static final LruCache<String, Drawable> sMemoryDrawables = new LruCache<String, Drawable>(MEMORY_CACHE_ENTRIES);

    private final File mFolder;
    private final Map<String, List<Listener>> mPendingListeners = new HashMap<String, List<Listener>>();

    private FileCache(Context context) {
        mFolder = new File(context.getCacheDir(), CACHE_FOLDER);
        mFolder.mkdirs();
    }

    public static synchronized FileCache getInstance() {
        if (sInstance == null) {
            sInstance = new FileCache(Controller.getContext());
        }
        return sInstance;
    }

    /**
     * @return the cache file of the URL (may not exist yet)
     */
    public File getPath(String url) {
        return new File(mFolder, md5(url) + FILE_EXTENSION);
    }

    public boolean fileExists(String url) {
        return url != null && getPath(url).exists();
    }

    /**
     * @return the cached file of the URL, or null when it is not cached
     */
    public File getFileCached(String url) {
        return fileExists(url) ? getPath(url) : null;
    }

    /**
     * @return the cached file of the URL; when not cached yet, null is returned, the file is downloaded
     * and the listener called on the download thread
     */
    public File getFile(final String url, Listener listener) {
        File cached = getFileCached(url);
        if (cached != null || url == null) {
            return cached;
        }
        synchronized (mPendingListeners) {
            List<Listener> listeners = mPendingListeners.get(url);
            if (listeners != null) {
                if (listener != null) {
                    listeners.add(listener);
                }
                return null;
            }
            listeners = new ArrayList<Listener>();
            if (listener != null) {
                listeners.add(listener);
            }
            mPendingListeners.put(url, listeners);
        }

        final File destination = getPath(url);
        final File part = new File(destination.getAbsolutePath() + ".part");
        final FileDownloader downloader = new FileDownloader(part, url, null);
        downloader.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                File result = null;
                if (success != null && success && part.exists() && part.renameTo(destination)) {
                    result = destination;
                    FileDownloader.deleteFileAndHeader(part.getAbsolutePath());
                }
                List<Listener> listeners;
                synchronized (mPendingListeners) {
                    listeners = mPendingListeners.remove(url);
                }
                if (listeners != null) {
                    for (Listener pending : listeners) {
                        pending.resourceLoaded(url, result, result == null ? downloader.errorResponse() : null, true);
                    }
                }
            }
        });
        HttpQueue.addTask(downloader);
        return null;
    }

    /**
     * Put the stream's content in the cache as the file of the URL (the stream is closed).
     */
    public File addFileToCache(String url, InputStream input) {
        return addDatFileToCache(getPath(url).getName(), input);
    }

    /**
     * Put a file already named as a cache file (e.g. shipped in the assets) in the cache.
     */
    public File addDatFileToCache(String fileName, InputStream input) {
        File file = new File(mFolder, fileName);
        try {
            FileUtil.writeInputToFile(input, file);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "addDatFileToCache " + fileName, e);
            file.delete();
            return null;
        }
    }

    /**
     * Save a bitmap to a file.
     *
     * @param toExternalStorage true: in the public pictures folder; false: in the cache
     */
    public File save(boolean toExternalStorage, Bitmap bitmap, String fileName, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        File folder = toExternalStorage
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : mFolder;
        folder.mkdirs();
        File file = new File(folder, fileName);
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            bitmap.compress(format, quality, output);
            return file;
        } catch (IOException e) {
            Log.e(TAG, "save " + fileName, e);
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e(TAG, "save", e);
                }
            }
        }
    }

    public static Bitmap getMemoryBitmap(Context context, String key) {
        return key == null ? null : sMemoryBitmaps.get(key);
    }

    public static void addMemoryBitmap(Context context, String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            sMemoryBitmaps.put(key, bitmap);
        }
    }

    public static Drawable getMemoryDrawable(Context context, String key) {
        return key == null ? null : sMemoryDrawables.get(key);
    }

    public static void addMemoryDrawable(Context context, String key, Drawable drawable) {
        if (key != null && drawable != null) {
            sMemoryDrawables.put(key, drawable);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
