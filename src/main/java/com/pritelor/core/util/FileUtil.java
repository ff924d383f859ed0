package com.pritelor.core.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * File helpers: the app's folders, reading/writing files and assets, copying, moving and deleting.
 */
public final class FileUtil {
    private static final int BUFFER_SIZE = 8192;

    /**
     * @return the folder the app keeps its persistent files in
     */
    @Nullable
    public static File getAppFolder(@NonNull Context context) {
        return context.getFilesDir();
    }

    /**
     * @return the folder the app keeps files it can recreate
     */
    @Nullable
    public static File getAppCacheFolder(@NonNull Context context) {
        return context.getCacheDir();
    }

    /**
     * delete a file, or a folder with everything in it
     */
    public static void delete(@NonNull File file) throws IOException {
        if (file.isDirectory()) {
            deleteContents(file);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
    }

    /**
     * delete everything inside a folder, leaving the folder
     */
    public static void deleteContents(@NonNull File folder) throws IOException {
        final File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    public static void copy(@NonNull File src, @NonNull File dest) throws IOException {
        final InputStream in = new FileInputStream(src);
        try {
            write(dest, in);
        } finally {
            in.close();
        }
    }

    public static void move(@NonNull File src, @NonNull File dest) throws IOException {
        if (dest.exists()) {
            delete(dest);
        }
        if (!src.renameTo(dest)) { // e.g. across file systems
            copy(src, dest);
            delete(src);
        }
    }

    public static void copyAsset(@NonNull Context context, @NonNull String assetName, @NonNull File dest) throws IOException {
        final InputStream in = context.getAssets().open(assetName);
        try {
            write(dest, in);
        } finally {
            in.close();
        }
    }

    @NonNull
    public static byte[] readAsset(@NonNull Context context, @NonNull String assetName) throws IOException {
        final InputStream in = context.getAssets().open(assetName);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    @NonNull
    public static byte[] read(@NonNull File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    public static void write(@NonNull File file, @NonNull byte[] data) throws IOException {
        makeParentFolder(file);
        final OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    @Nullable
    public static Object readObject(@NonNull File file) throws IOException, ClassNotFoundException {
        final ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void writeObject(@NonNull File file, @NonNull Object object) throws IOException {
        makeParentFolder(file);
        final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
    }

    @NonNull
    private static byte[] read(@NonNull InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void write(@NonNull File file, @NonNull InputStream in) throws IOException {
        makeParentFolder(file);
        final OutputStream out = new FileOutputStream(file);
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    private static void makeParentFolder(@NonNull File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
    }
}
