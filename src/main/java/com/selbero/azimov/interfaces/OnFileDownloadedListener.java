package com.selbero.azimov.interfaces;

import java.io.File;

/**
 * Notified when a file is downloaded (or unpacked); the file is null on failure.
 */
public interface OnFileDownloadedListener {

    void onFileDownloaded(File file, boolean fromCache);
}
