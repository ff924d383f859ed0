/*
 * Downloads a URL into a destination file through the HttpRequest flow and saves the response
 * headers in a ".header" file next to it, so a later run can send conditional headers or resume.
 * Before the request, runRequest reads the saved headers and, if a partial file still matches the
 * remote ETag, sets a byte Range so only the remainder is fetched; a mismatch deletes the partial
 * file and fails the run. onSendHeaders then adds either that Range or the validation headers,
 * plus an Authorization token when required. onRead checks a resumed response against the saved
 * ETag, rewrites the header file, and passes the streams, the bytes already on disk and the
 * listener to StreamFromStream. Gzip-encoded bodies are written to a ".gzip" file beside the
 * destination.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.NetworkPriority;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Will download file from URL
 */
public class FileDownloader extends HttpRequest {
    private static final String TAG = "FileDownloader";
    /**
     * Appended to the destination's absolute path to name the header file, e.g. "/x/a.pdf" becomes
     * "/x/a.pdf.header".
     */
    private static final String HEADER_FILE_SUFFIX = ".header";
    /**
     * Target of the download; the header file and any ".gzip" partial file are both named from its
     * absolute path.
     */
    protected File mDestination;
    private final String mUri;
    /**
     * Given to StreamFromStream when onRead creates it; listeners added later go through
     * addFileDownloadingListener.
     */
    private OnProgressListener mFirstFileDownloadingListener;
    /**
     * When true, onSendHeaders adds an Authorization header with the token Sync returns for mPid.
     */
    private boolean mAuthRequired;
    /**
     * Created only in onRead, so it is null until a response body starts being read.
     */
    private StreamFromStream mStreamFromStream;
    /**
     * Substring the response Content-Type must contain; null or empty turns the check in
     * onReceiveHeaders off.
     */
    private String mContentType;
    private OnFinishListener mOnFinishListener;
    /**
     * Set by runRequest to "bytes=N-" when a partial file can be resumed; when non-null it
     * replaces the validation headers.
     */
    private String mRange;
    /**
     * Defaults to true; when false, a fresh (non-range) request carries neither If-Modified-Since
     * nor If-None-Match.
     */
    private boolean mSendValidationHeader;

    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener) {
        this(dest, uri, fileDownloadingListener, NetworkPriority.NONE);
    }

    /**
     * Defaults: no auth, validation headers on, no Content-Type check and no finish listener.
     */
    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener, NetworkPriority priority) {
        super(priority);
        mDestination = dest;
        mUri = uri;
        mFirstFileDownloadingListener = fileDownloadingListener;
        mAuthRequired = false;
        mSendValidationHeader = true;
    }

    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener, OnFinishListener onFinishListener) {
        this(dest, uri, fileDownloadingListener);
        mOnFinishListener = onFinishListener;
    }

    /**
     * Adds a required Authorization header and a Content-Type substring check on top of the
     * three-argument form.
     */
    public FileDownloader(File dest, String uri, OnProgressListener fileDownloadingListener, boolean authRequired, boolean checkIfContentLengthSame, String contentType) {
        this(dest, uri, fileDownloadingListener);
        mAuthRequired = authRequired;
        mContentType = contentType;
    }

    /**
     * Forwards to the current StreamFromStream; before onRead has created one, the call does
     * nothing.
     */
    public void addFileDownloadingListener(OnProgressListener fileDownloadingListener) {
        if (mStreamFromStream != null) {
            mStreamFromStream.addFileDownloadingListener(fileDownloadingListener);
        }
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    public void setSendValidationHeader(boolean sendValidationHeader) {
        this.mSendValidationHeader = sendValidationHeader;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    protected boolean runRequest() {
        // Resume is tried only when a header file exists with a non-empty ETag and a positive
        // Content-Length; otherwise the request goes out as a full download.
        Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
        if (headerFieldsLocal != null) {
            String localHeaderETag = getHeaderFieldString(headerFieldsLocal, "ETag");
            Integer localHeaderContentLength = MathUtil.parseInteger(getHeaderFieldString(headerFieldsLocal, "Content-Length"), null);
            if (!TextUtils.isEmpty(localHeaderETag) && localHeaderContentLength != null && localHeaderContentLength > 0) {
                // The saved Content-Encoding decides which file holds the partial body, because
                // gzip responses are written to the ".gzip" companion, not the destination.
                boolean isGZip = isContentEncodingGZip(headerFieldsLocal);
                File currentDownloadedFile;
                if (isGZip) {
                    currentDownloadedFile = new File(mDestination.getAbsolutePath() + ".gzip");
                } else {
                    currentDownloadedFile = mDestination;
                }
                if (currentDownloadedFile.exists()) {
                    long localFileLength = currentDownloadedFile.length();
                    // Only a file shorter than the saved Content-Length counts as partial.
                    // Example: saved length 5000 and 2000 bytes on disk gives Range "bytes=2000-".
                    // A file at or past that length is left alone and no Range is sent.
                    if (localHeaderContentLength > localFileLength) {
                        // A HEAD request confirms the server still serves the same entity. If the
                        // HEAD fails or its ETag differs, the partial file is deleted and this run
                        // returns false without downloading.
                        HttpHeadRequest.HeadParams headerFieldsRemote = HttpHeadRequest.getHttpHead(uri());
                        if (headerFieldsRemote != null && headerFieldsRemote.eTag != null && localHeaderETag.equalsIgnoreCase(headerFieldsRemote.eTag)) {
                            mRange = "bytes=" + localFileLength + "-";
                        } else {
                            currentDownloadedFile.delete();
                            return false;
                        }
                    }
                }
            }
        }
        // Hands over to the shared HttpRequest flow, with mRange possibly set for onSendHeaders.
        return super.runRequest();
    }

    /**
     * Case-insensitive match on the first Content-Encoding value; a missing header counts as not
     * gzip.
     */
    private boolean isContentEncodingGZip(Map<String, List<String>> headerFieldsLocal) {
        boolean isGZip = false;
        String localHeaderContentEncoding = getHeaderFieldString(headerFieldsLocal, "Content-Encoding");
        if (localHeaderContentEncoding != null) {
            isGZip = localHeaderContentEncoding.equalsIgnoreCase("gzip");
        }
        return isGZip;
    }

    /**
     * Returns the first value stored for the field, or null when the map is null, the key is
     * absent or its list is empty. The lookup is an exact HashMap key match, so the header name's
     * case must match the saved key.
     */
    private String getHeaderFieldString(Map<String, List<String>> headerFields, String field) {
        String eTag = null;
        if (headerFields != null) {
            List<String> eTagLocal = headerFields.get(field);
            if (eTagLocal != null && eTagLocal.size() > 0) {
                eTag = eTagLocal.get(0);
            }
        }
        return eTag;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        // Gzip is requested on every call, so a response may arrive compressed and onRead must
        // route it to the ".gzip" file.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        // Range and conditional headers are mutually exclusive: a resume sends only Range, and a
        // fresh request sends validation headers if they are enabled.
        if (mRange == null) {
            if (mSendValidationHeader) {
                sendValidationHeaders(conn);
            }
        } else {
            conn.setRequestProperty("Range", mRange);
        }
        if (mAuthRequired) {
            // The token is set as the whole Authorization value; no scheme prefix is added here.
            String token = Sync.getToken(Controller.getContext(), mPid);
            conn.setRequestProperty("Authorization", token);
        }
        return super.onSendHeaders(conn);
    }

    /**
     * Builds a conditional GET from local state. If-Modified-Since is set only when the
     * destination exists, taken from the saved Last-Modified header or, with no header file, from
     * the file's modification time in GMT form. If-None-Match comes from the saved ETag. With no
     * header file and no destination, neither header is added.
     */
    protected void sendValidationHeaders(HttpURLConnection conn) {
        Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
        if (mDestination.exists()) {
            String lastModified;
            if (headerFieldsLocal != null) {
                lastModified = getHeaderFieldString(headerFieldsLocal, "Last-Modified");
            } else {
                lastModified = new Date(mDestination.lastModified()).toGMTString();
            }
            conn.setRequestProperty("If-Modified-Since", lastModified);
        }

        String localETag = getHeaderFieldString(headerFieldsLocal, "ETag");
        if (localETag != null) {
            conn.setRequestProperty("If-None-Match", localETag);
        }
    }

    @Override
    protected boolean onResponseCode(int response_code, HttpURLConnection conn) throws IOException {
        return super.onResponseCode(response_code, conn);
    }

    @Override
    public void onRead(HttpURLConnection conn) throws IOException {
        // The body is read only when the base class has recorded no error response.
        if (TextUtils.isEmpty(errorResponse())) {
            FileOutputStream output = null;
            InputStream input = null;

            try {
                input = conn.getInputStream();
                final int contentLength = conn.getContentLength();
                final String headerContentEncoding = conn.getHeaderField("Content-Encoding");
                final String headerContentMD5 = conn.getHeaderField("Content-MD5");
                final String headerETag = conn.getHeaderField("ETag");
                // 206 Partial Content means the server honoured the Range, so the body must be
                // appended and must belong to the same entity as the bytes already on disk.
                boolean isResuming = conn.getResponseCode() == 206;
                // A resumed response without an ETag, or with one that differs from the saved
                // ETag, is dropped before anything is written, so the partial file and header file
                // stay as they were.
                if (isResuming && headerETag == null) {
                    return;
                }
                if (isResuming) {
                    String localETag = null;
                    Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
                    if (headerFieldsLocal != null) {
                        localETag = getHeaderFieldString(headerFieldsLocal, "ETag");
                    }
                    if (localETag == null || !localETag.equalsIgnoreCase(headerETag)) {
                        return;
                    }
                }
                // The headers are saved only after the resume check passes, so the header file
                // keeps describing the partial file until a matching response replaces it.
                Map<String, List<String>> headerFieldsRemote = conn.getHeaderFields();
                saveHeadersToFile(headerFieldsRemote);

                File fileOutputStreamDestination = mDestination;
                final boolean isGzip;

                // Routing follows the live Content-Encoding, the same choice runRequest made from
                // the saved headers.
                isGzip = "gzip".equalsIgnoreCase(headerContentEncoding);
                if (isGzip) {
                    fileOutputStreamDestination = new File(mDestination.getAbsolutePath() + ".gzip");
                }
                if (!fileOutputStreamDestination.exists()) {
                    fileOutputStreamDestination.createNewFile();
                }
                // Measured before the stream opens; the append flag is true only for a 206, so any
                // other response overwrites the file from its start.
                final long contentDownloaded = fileOutputStreamDestination.length();
                output = new FileOutputStream(fileOutputStreamDestination, isResuming);

                // On a 206, contentLength is the length of the remaining part, not the whole file;
                // resuming at 2000 of 5000 bytes gives contentDownloaded 2000 and contentLength
                // 3000.
                mStreamFromStream = new StreamFromStream(output, input, mFirstFileDownloadingListener, contentDownloaded, contentLength, mDestination);
                if (isGzip) {
                    // StreamFromStream also gets the compressed file, while mDestination remains
                    // the final target.
                    mStreamFromStream.setGzipDownload(fileOutputStreamDestination);
                }
                mStreamFromStream.setContentMD5(headerContentMD5);
                // The finally block closes both streams as soon as start() returns.
                mStreamFromStream.start();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "onRead could not close output", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "onRead could not close input", e);
                    }
                }
            }
        }
    }

    /**
     * Copies the headers into a HashMap and writes it with Java serialization to the destination
     * path plus ".header". Errors are logged only; with no header file, a later run has no saved
     * ETag or Last-Modified to work from.
     */
    private void saveHeadersToFile(Map<String, List<String>> headerFields) {
        Map<String, List<String>> headerFieldsSerializeable = new HashMap<String, List<String>>();
        headerFieldsSerializeable.putAll(headerFields);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveHeadersToFile", e);
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(fos);
            out.writeObject(headerFieldsSerializeable);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "saveHeadersToFile", e);
        }

    }

    /**
     * Returns null when the header file is absent or cannot be read back, otherwise a fresh
     * HashMap copy of the stored headers. Read errors are logged and treated like a missing file.
     */
    private Map<String, List<String>> loadHeadersFromFile() {
        HashMap<String, List<String>> stringListMapTemp = null;
        Map<String, List<String>> map = null;
        String fileHeaderPath = mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX;
        if (new File(fileHeaderPath).exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileHeaderPath);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "loadHeadersFromFile", e);
            }
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(fis);
                stringListMapTemp = (HashMap<String, List<String>>) in.readObject();
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "loadHeadersFromFile", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "loadHeadersFromFile", e);
            }
        }
        if (stringListMapTemp != null) {
            map = new HashMap<String, List<String>>();
            map.putAll(stringListMapTemp);
        }
        return map;
    }

    /**
     * Removes the file and its header file so the next download has no validation or resume data;
     * a ".gzip" companion file is not removed here.
     */
    public static void deleteFileAndHeader(String absoluteFilePath) {
        new File(absoluteFilePath).delete();
        new File(absoluteFilePath + HEADER_FILE_SUFFIX).delete();
    }


    @Override
    protected void onFinish(boolean success) {
        // Reports the base class's result to the optional finish listener.
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(success);
        }
    }

    @Override
    protected boolean onReceiveHeaders(HttpURLConnection conn) throws IOException {
        // Rejects the response when mContentType is set and Content-Type is missing or does not
        // contain it; "application/pdf" passes for "application/pdf; charset=binary". With no
        // expected type, every response passes.
        boolean success = true;
        if (!TextUtils.isEmpty(mContentType)) {
            String headerField = conn.getHeaderField("Content-Type");
            if (headerField == null || !headerField.contains(mContentType)) {
                setErrorMessage("incompatible file content");
                success = false;
            }
        }
        return success;
    }

    /**
     * Return a HttpQueue Task that is scheduled for a url
     */
    public static FileDownloader getFileDownloaderTask(final String downloadUrl) {
        // Null when nothing is scheduled for the URL or the scheduled task is of another type.
        FileDownloader fileDownloader = null;
        Task taskRunning = HttpQueue.getInstance().getTaskScheduled(downloadUrl);
        if (taskRunning != null && taskRunning instanceof FileDownloader) {
            fileDownloader = (FileDownloader) taskRunning;
        }
        return fileDownloader;
    }
}
