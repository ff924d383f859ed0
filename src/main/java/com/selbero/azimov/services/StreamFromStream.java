package com.selbero.azimov.services;

import android.text.TextUtils;
import android.util.Base64;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Copies a download stream into its destination, reporting progress; a gzip download is
 * unpacked into the destination file and a Content-MD5 is checked when given.
 */
public class StreamFromStream {

    private static final String TAG = StreamFromStream.class.getSimpleName();
    private static final int BUFFER_SIZE = 16 * 1024;

    private final OutputStream mOutput;
    private final InputStream mInput;
    private final List<OnProgressListener> mListeners = new ArrayList<OnProgressListener>();
    private final long mAlreadyDownloaded;
    private final long mTotalLength;
    private final File mDestination;
    private File mGzipFile;
    private String mContentMD5;

    /**
     * @param contentDownloaded bytes of the file already on disk (resumed download)
     * @param contentLength     length of the content still to be read, -1 if unknown
     * @param destination       the final file
     */
    public StreamFromStream(OutputStream output, InputStream input, OnProgressListener listener,
                            long contentDownloaded, int contentLength, File destination) {
        mOutput = output;
        mInput = input;
        if (listener != null) {
            mListeners.add(listener);
        }
        mAlreadyDownloaded = contentDownloaded;
        mTotalLength = contentLength < 0 ? -1 : contentDownloaded + contentLength;
        mDestination = destination;
    }

    public void addFileDownloadingListener(OnProgressListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * The data read is gzip content written to gzipFile; it is unpacked into the destination once read.
     */
    public void setGzipDownload(File gzipFile) {
        mGzipFile = gzipFile;
    }

    /**
     * Base64 MD5 digest the downloaded file must have (null: no check).
     */
    public void setContentMD5(String contentMD5) {
        mContentMD5 = contentMD5;
    }

    /**
     * Copy the whole stream (on the calling thread).
     */
    public void start() throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long downloaded = mAlreadyDownloaded;
        int read;
        while ((read = mInput.read(buffer)) != -1) {
            mOutput.write(buffer, 0, read);
            downloaded += read;
            notifyProgress(downloaded, mTotalLength);
        }
        mOutput.flush();

        File downloadedFile = mGzipFile != null ? mGzipFile : mDestination;
        if (!TextUtils.isEmpty(mContentMD5) && !mContentMD5.equals(md5Base64(downloadedFile))) {
            downloadedFile.delete();
            throw new IOException("Content-MD5 mismatch for " + mDestination);
        }
        if (mGzipFile != null) {
            gunzip(mGzipFile, mDestination);
            mGzipFile.delete();
        }
    }

    private void notifyProgress(long current, long total) {
        synchronized (mListeners) {
            for (OnProgressListener listener : mListeners) {
                listener.onProgressChange(current, total);
            }
        }
    }

    private static void gunzip(File source, File destination) throws IOException {
        InputStream input = new GZIPInputStream(new FileInputStream(source));
        OutputStream output = new FileOutputStream(destination);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    private static String md5Base64(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            } finally {
                input.close();
            }
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "md5Base64", e);
            return null;
        }
    }
}
