package com.selbero.azimov.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads a document (e.g. a PDF) once into the app's document cache, optionally with the user's
 * web API token, and hands over the local file.
 */
public class FileCacher {

    private static final String DOCUMENTS_FOLDER = "documents";

    /**
     * Progress dialog of the document being loaded, if shown
     */
    public static ProgressDialog sDIALOG_LOAD_DOC;

    private final String mUrl;
    private final boolean mNeedsAuth;
    private final String mExtension;
    private final File mFile;

    /**
     * @param name file name to keep the document under (without extension), null to name it after the URL
     */
    public FileCacher(Context context, String url, boolean needsAuth, String extension, String name) {
        mUrl = url;
        mNeedsAuth = needsAuth;
        mExtension = extension;
        File folder = new File(context.getApplicationContext().getCacheDir(), DOCUMENTS_FOLDER);
        folder.mkdirs();
        String fileName = TextUtils.isEmpty(name) ? md5(url) : name.replaceAll("[^A-Za-z0-9._-]", "_");
        mFile = new File(folder, fileName + "." + extension);
    }

    public boolean exists() {
        return mFile.exists();
    }

    public File getFile() {
        return mFile;
    }

    /**
     * Hand over the cached document, downloading it first when needed (the listener is then called on
     * the download thread).
     */
    public void load(final FileCache.Listener listener, OnProgressListener progressListener) {
        if (exists()) {
            listener.resourceLoaded(mUrl, mFile, null, false);
            return;
        }
        final File part = new File(mFile.getAbsolutePath() + ".part");
        final FileDownloader downloader = new FileDownloader(part, mUrl, progressListener, mNeedsAuth, false, mExtension);
        downloader.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                boolean loaded = success != null && success && part.renameTo(mFile);
                FileDownloader.deleteFileAndHeader(part.getAbsolutePath());
                listener.resourceLoaded(mUrl, loaded ? mFile : null, loaded ? null : downloader.errorResponse(), true);
            }
        });
        HttpQueue.addTask(downloader);
    }

    public static void loadPdf(Context context, String url, boolean needsAuth, String name,
                               FileCache.Listener listener, OnProgressListener progressListener) {
        new FileCacher(context, url, needsAuth, "pdf", name).load(listener, progressListener);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text.hashCode());
        }
    }
}
