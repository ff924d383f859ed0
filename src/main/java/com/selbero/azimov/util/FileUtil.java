package com.selbero.azimov.util;

import android.content.Context;
import android.os.Environment;

import com.selbero.azimov.interfaces.OnProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: deleting trees, writing streams to files, zip packages.
 */
public final class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    private FileUtil() {
    }

    /**
     * Delete a file, or a folder with all its content.
     *
     * @return true when nothing is left
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Write the stream to the file (replacing it) and close the stream.
     */
    public static void writeInputToFile(InputStream input, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream output = new FileOutputStream(file, false);
        try {
            DataUtil.streamFromStream(output, input);
        } finally {
            output.close();
            input.close();
        }
    }

    /**
     * @return the folder of that name on the external storage (created if needed)
     */
    public static File getSdcardDir(Context context, String name) {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * @return the name of the top folder of the zip package read from the stream (the stream is closed), or null
     */
    public static String getZipFolderName(InputStream input) {
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
        try {
            ZipEntry entry = zip.getNextEntry();
            return entry == null ? null : topFolder(entry.getName());
        } catch (IOException e) {
            Log.e(TAG, "getZipFolderName", e);
            return null;
        } finally {
            try {
                zip.close();
            } catch (IOException e) {
                Log.e(TAG, "getZipFolderName", e);
            }
        }
    }

    /**
     * @return the name of the top folder of the zip package, or null
     */
    public static String getZipFolderName(File zipFile) {
        try {
            return getZipFolderName(new FileInputStream(zipFile));
        } catch (IOException e) {
            Log.e(TAG, "getZipFolderName " + zipFile, e);
            return null;
        }
    }

    private static String topFolder(String entryName) {
        int slash = entryName.indexOf('/');
        return slash > 0 ? entryName.substring(0, slash) : null;
    }

    /**
     * Unzip a package into a folder (the stream is closed).
     *
     * @param nbEntries number of entries of the package, used for the progress (0 if unknown)
     * @param listener  progress listener (entries done / nbEntries), may be null
     * @return the top folder of the package when it has one, else the destination folder
     */
    public static File unzip(InputStream input, File destination, long nbEntries, OnProgressListener listener)
            throws IOException {
        destination.mkdirs();
        String top = null;
        boolean singleTop = true;
        long done = 0;
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(input));
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(destination, entry.getName());
                String destPath = destination.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                    throw new IOException("Entry outside of the destination folder: " + entry.getName());
                }
                String entryTop = topFolder(entry.getName());
                if (top == null && done == 0) {
                    top = entryTop;
                }
                if (entryTop == null || !entryTop.equals(top)) {
                    singleTop = false;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    OutputStream output = new FileOutputStream(file);
                    try {
                        DataUtil.streamFromStream(output, zip);
                    } finally {
                        output.close();
                    }
                }
                done++;
                if (listener != null) {
                    listener.onProgressChange(done, nbEntries);
                }
            }
        } finally {
            zip.close();
        }
        return singleTop && top != null ? new File(destination, top) : destination;
    }

    /**
     * Unzip a package file into a folder.
     */
    public static File unzip(File zipFile, File destination, long nbEntries, OnProgressListener listener)
            throws IOException {
        return unzip(new FileInputStream(zipFile), destination, nbEntries, listener);
    }
}
