package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Cache helpers
 * 
 */
public class Cache {

    private static final String TAG = "com.selbero.azimov.model.Cache";

    /**
     * Get a string from the cache
     * 
     * @param context the context
     * @param fullPath the path to the file, can be full path if true, else just
     *            the filename
     * @param isFullPath true if is a full specified path
     * @return the cached string, empty if no path given, null if the file is missing
     */
    public static String getString(Context context, String fullPath, boolean isFullPath) {

        // Result rules: null when the file is missing or cannot be opened, an empty string when
        // fullPath is null, otherwise the file content.
        String cache = null;
        String result = "";

        // load json
        if (fullPath != null) {
            String filename = fullPath;
            if (!isFullPath) {
                // A bare name is stored in the app folder under the MD5 of the name, so the same
                // name always maps to the same file.
                filename = Model.getAppFolder(context) + MathUtil.md5(fullPath);
            }
            final File jsonCache = new File(filename);

            // if cache exists, load it
            if (jsonCache.exists()) {
                try {
                    BufferedReader in = new BufferedReader(new FileReader(jsonCache));
                    String buffer = "";
                    try {
                        // Lines are joined with no separator, so line breaks in the file do not
                        // appear in the result.
                        for (buffer = in.readLine(); buffer != null; buffer = in.readLine()) {
                            result += buffer;
                        }
                    }
                    catch (IOException e) {
                        // A read error stops reading, but the text read so far is still returned.
                        Log.e(TAG, "getString", e);
                    }
                    finally {
                        try {
                            in.close();
                        }
                        catch (IOException e) {
                            Log.e(TAG, "getString", e);
                        }
                    }
                    cache = result;
                }
                catch (FileNotFoundException e) {
                    Log.e(TAG, "getString", e);
                }
            }
        } else {
            cache = result;
        }

        return cache;
    }

    /**
     * Saves a string to a cache file
     * 
     * @param context the context
     * @param data the data to be saved
     * @param fullPath the path to the file, can be full path if true, else just
     *            the filename
     * @param isFullPath true if is a full specified path
     * @return true if the save succeeded
     */
    public static boolean saveString(Context context, String data, String fullPath, boolean isFullPath) {

        // the file
        final String filename = isFullPath ? fullPath : Model.getAppFolder(context)
                + MathUtil.md5(fullPath);
        final File jsonCache = new File(filename);

        // if does not exist, make new file
        if (!jsonCache.exists()) {
            try {
                // createNewFile returns false when the file already exists by now; the save is
                // then reported as failed.
                if (!jsonCache.createNewFile()) {
                    return false;
                }
            }
            catch (IOException e) {
                Log.e(TAG, "saveString:createNewFile", e);
                return false;
            }
        }

        // write cache
        try {
            // False means the file is overwritten, not appended to.
            FileWriter f = new FileWriter(jsonCache, false);
            f.write(data);
            f.flush();
            f.close();
            return true;
        }
        catch (IOException e) {
            Log.e(TAG, "saveString:FileWriter", e);
        }

        return false;
    }

    /**
     * Saves a serializable to a cache file
     * 
     * @param context the context
     * @param object the object to be cached
     * @param fullPath the path to the file, can be full path if true, else just
     *            the filename
     * @param isFullPath true if is a full specified path
     * @return true if success
     */
    public static boolean saveSerializable(Context context, Object object, String fullPath, boolean isFullPath) {

        // the file
        final String filename = isFullPath ? fullPath : Model.getAppFolder(context)
                + MathUtil.md5(fullPath);

        // try saving
        FileOutputStream fout = null;
        ObjectOutputStream out = null;
        boolean success = false;
        try {
            // Creates the file or truncates an existing one.
            fout = new FileOutputStream(filename);
            out = new ObjectOutputStream(fout);
            out.writeObject(object);
            // Success is set before closing, so a failing close is logged but the save is still
            // reported as successful.
            success = true;
        }
        catch (IOException e) {
            Log.e(TAG, "saveSerializable:FileOutputStream", e);
        }

        // close
        try {
            // The object stream is closed before the file stream it wraps. Either may be null if
            // opening failed.
            if (out != null) {
                out.close();
            }
        }
        catch (IOException ioe) {
            Log.e(TAG, "saveSerializable:out:close", ioe);
        }

        try {
            if (fout != null) {
                fout.close();
            }
        }
        catch (IOException ioe) {
            Log.e(TAG, "saveSerializable:fout:close", ioe);
        }

        return success;
    }

    /**
     * Gets a serializable object from the cache
     * 
     * @param context the context
     * @param fullPath the path to the file, can be full path if true, else just
     *            the filename
     * @param isFullPath true if is a full specified path
     */
    public static Object getSerializable(Context context, String fullPath, boolean isFullPath) {

        // the file
        final String filename = isFullPath ? fullPath : Model.getAppFolder(context)
                + MathUtil.md5(fullPath);

        // try to load
        Object o = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(filename);
            ois = new ObjectInputStream(fis);
            // Any read or class-loading failure, including a missing file, leaves null as the
            // result.
            o = ois.readObject();
        }
        catch (IOException e) {
            Log.e(TAG, "getSerializable:FileInputStream", e);
        }
        catch (ClassNotFoundException e) {
            Log.e(TAG, "getSerializable:FileInputStream", e);
        }

        // cleanup
        try {
            if (ois != null) {
                ois.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "getSerializable:ois.close", e);
        }

        try {
            if (fis != null) {
                fis.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "getSerializable:fis.close", e);
        }

        return o;
    }
}
