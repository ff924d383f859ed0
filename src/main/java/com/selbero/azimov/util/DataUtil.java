package com.selbero.azimov.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers on strings and streams.
 */
public final class DataUtil {

    private static final int BUFFER_SIZE = 8 * 1024;

    private DataUtil() {
    }

    /**
     * @return true when the string is null or holds only white space
     */
    public static boolean isStringEmpty(String string) {
        return string == null || string.trim().length() == 0;
    }

    /**
     * Copy everything from the input stream to the output stream (neither is closed).
     */
    public static void streamFromStream(OutputStream os, InputStream is) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        os.flush();
    }
}
