/*
 * Performs one HTTP or HTTPS request per object through HttpURLConnection and keeps the outcome
 * (status, message, headers, body or file, checksum, redirect) in instance fields for callers to
 * read after `exec()` returns. Callers first set the headers, body, handlers, output file, cache
 * and pin key, then call `exec()`. It asks the cache, opens the connection, applies pinning and
 * headers, writes any body, records status and headers, and dispatches by status code. Bodies are
 * read by `readToResponseData`, which can resume into a `.tmp` file when an expected ETag is set.
 * Redirects and ETag mismatches set `mRedirectUrl`, and `exec` then calls itself on that URL.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PublicKeyPinningTrustManager;
import com.selbero.azimov.util.DataUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;

/**
 * Instances hold both request settings and response results, so one object describes a single
 * request and its latest outcome.
 */
public final class HttpRequest {
    private static final String TAG = "eb.HttpRequest";
    /**
     * Matches the -1 that `String.indexOf` returns when nothing is found, as used in `getMaxAge`.
     */
    private static final int NOT_FOUND = -1;
    /**
     * CRLF, "--" and the boundary build the multipart body: the boundary goes in the Content-Type
     * header and between parts, and a final "--" closes the body.
     */
    private static final String LINEEND = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY = "**********";

    public static final String CACHE_CONTROL_NO_CACHE = "no-cache";
    public static final String CACHE_CONTROL_MAX_AGE = "max-age";
    public static final String CACHE_CONTROL_NO_STORE = "no-store";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_CONTENT_TYPE   = "Content-Type";
    public static final String HEADER_CONTENT_MD5    = "Content-MD5";
    public static final String HEADER_CACHE_CONTROL  = "Cache-Control";
    public static final String HEADER_ETAG           = "ETag";
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    public static final String HEADER_EXPIRES = "Expires";
    public static final String HEADER_LOCATION       = "Location";
    public static final String HEADER_USER_AGENT     = "User-Agent";

    public static final String ACCEPT_ALL = "*/*";
    public static final String ENCODING_GZIP = "gzip";
    public static final String REQUEST_METHOD_PUT = "PUT";
    public static final String REQUEST_METHOD_POST = "POST";

    /**
     * Holds the part of the user agent that does not change, built on the first call to the
     * user-agent builder below and reused afterwards.
     */
    private static String sEventbaseUserAgent = null;
    private static final String AMPERSAND = "&";
    private static final String EQUALS            = "=";
    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Gets the fraction of the body read so far; it is called only while Content-Length is known
     * and nonzero.
     */
    public interface ProgressHandler {
        void handleProgress(HttpRequest request, float progress);
    }
    /**
     * When set, it replaces the default body reading completely, so no `mResponseData`, size,
     * checksum or cache write is produced by this class.
     */
    public interface DataHandler {
        void handleData(HttpRequest request, HttpURLConnection conn) throws IOException;
    }

    /**
     * Returning false skips the status-code dispatch, so no body is read and no redirect is
     * followed for that response.
     */
    public interface ResponseHeadersHandler {
        boolean handleResponseHeaders(HttpRequest request, HttpURLConnection conn) throws IOException;
    }

    /**
     * Returning false stops the Location header from being followed, which ends the redirect chain
     * at this hop.
     */
    public interface RedirectHandler {
        boolean handleRedirect(HttpRequest request, HttpURLConnection conn) throws IOException;
    }


    private final URL mUrl;
    private final int mTimeout;
    /**
     * Copied onto the connection in `exec`; Accept and User-Agent get defaults only when absent
     * here.
     */
    private Map<String, String> mRequestHeaders = new HashMap<>();
    private Object mPostData = null;
    private Map<String, String> mPostValues = new HashMap<>();

    /**
     * Filled from the live connection in `exec`, or replaced by `loadFromCachedResponse`, which
     * may set it to null.
     */
    private Map<String, String> mResponseHeaders = new HashMap<>();
    private int mResponseCode;
    private String mResponseMessage;
    private byte[] mResponseData;
    private URL mRedirectUrl;
    private File mOutputPath;
    /**
     * Set only when an output path and an expected ETag are both present; it then receives the raw
     * bytes before they are copied to the final path.
     */
    private File mTempOutputPath;
    private HttpCache mCache;
    private boolean mIsFromCache;
    private String mSslPublicKey;
    private long mSizeRead;
    /**
     * Starts as Content-Length and becomes the number of bytes read when that header is missing or
     * zero.
     */
    private long mSizeTotal;
    private String mChecksumAlgorithm;
    private String mChecksum;
    private ProgressHandler mProgressHandler;
    private DataHandler mDataHandler;
    private ResponseHeadersHandler mResponseHeadersHandler;
    private RedirectHandler mRedirectHandler;
    /**
     * OR-combined with the cache's own policy in `getCachePolicy`.
     */
    private int mCachePolicy;
    private String mRequestMethod;
    private String mExpectedEtag;

    /**
     * The timeout is in milliseconds and is used for both connecting and reading.
     */
    public HttpRequest(@NonNull final URL url, final int timeout) {
        super();
        mUrl = url;
        mTimeout = timeout;
    }
    public HttpRequest(@NonNull final URL url) {
        // The default timeout is 15000 ms, so 15 seconds each for connect and read.
        this(url, 15000);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + mUrl;
    }

    public URL getUrl() {
        return mUrl;
    }

    public void setResponseHeadersHandler(@Nullable ResponseHeadersHandler headersHandler) {
        mResponseHeadersHandler = headersHandler;
    }
    public void setRedirectHandler(@Nullable RedirectHandler handler) {
        mRedirectHandler = handler;
    }
    public void setDataHandler(@Nullable DataHandler handler) {
        mDataHandler = handler;
    }
    public void setProgressHandler(@Nullable ProgressHandler handler) {
        mProgressHandler = handler;
    }
    /**
     * A null value removes a header set earlier, so callers can clear it without another method.
     */
    public void addRequestHeader(@NonNull String key, @Nullable String value) {
        if (value == null) {
            mRequestHeaders.remove(key);
        }
        else {
            mRequestHeaders.put(key, value);
        }
    }
    public void setRequestMethod(@Nullable String requestMethod) {
        mRequestMethod = requestMethod;
    }
    public void setSslPublicKey(@Nullable String sslPublicKey) {
        mSslPublicKey = sslPublicKey;
    }
    /**
     * The body is sent according to runtime type: HttpEntity and File are streamed, String is sent
     * as bytes, and a Map becomes multipart; any non-null value switches the request to a
     * body-sending method.
     */
    public void setPostData(@Nullable Object postData) {
        mPostData = postData;
    }
    /**
     * Form values are sent only when the post data is null or of a type none of the branches in
     * `exec` handle; a non-empty map alone is enough to make the request send a body.
     */
    public void setPostValue(@NonNull String key, @Nullable String value) {
        if (value == null) {
            mPostValues.remove(key);
        } else {
            mPostValues.put(key, value);
        }
    }
    /**
     * An empty name is stored as null, which turns checksum computing off.
     */
    public void setChecksumAlgorithm(@Nullable String value) {
        if (value == null || value.length() == 0) {
            value = null;
        }
        mChecksumAlgorithm = value;
    }
    /**
     * A non-empty ETag turns on resumable downloads through a `.tmp` file and a Range header; an
     * empty value is stored as null and turns them off.
     */
    public void setExpectedEtag(@Nullable String value) {
        if (value == null || value.length() == 0) {
            value = null;
        }
        mExpectedEtag = value;
    }


    public HttpCache getCache() {
        return mCache;
    }
    public void setCache(final HttpCache cache) {
        mCache = cache;
    }

    /**
     * The flags are combined bit by bit, e.g. cache policy 0x1 and request policy 0x2 give 0x3;
     * without a cache, only the request's own flags apply.
     */
    public int getCachePolicy() {
        return mCache != null ? mCache.getPolicy() | mCachePolicy : mCachePolicy;
    }
    public void setCachePolicy(final int policy) {
        mCachePolicy = policy;
    }
    public boolean isFromCache() {
        return mIsFromCache;
    }

    public void setOutputPath(@Nullable File outputPath) {
        mOutputPath = outputPath;
    }
    @NonNull
    public static File calcTempOutputPath(@NonNull File outputPath) {
        return new File(outputPath + ".tmp");
    }

    @NonNull
    public String postValuesString() {
        StringBuilder sb = new StringBuilder();
        for (String key : mPostValues.keySet()) {
            String urlEncodedKey = StringUtil.urlEncode(mPostValues.get(key));
            if (sb.length() > 0) {
                sb.append(AMPERSAND);
            }
            sb.append(key).append(EQUALS).append(urlEncodedKey);
        }
        return sb.toString();
    }

    public int getResponseCode() {
        return mResponseCode;
    }
    @Nullable
    public String getResponseMessage() {
        return mResponseMessage;
    }
    @Nullable
    public byte[] getResponseData() {
        return mResponseData;
    }
    @Nullable
    public String getResponseString() {
        // Decodes the buffered body as UTF-8; a response written to a file leaves `mResponseData`
        // unset.
        return StringUtil.utf8(mResponseData);
    }

    public boolean hasResponseHeaders() {
        // Checks for null because a cached response can install a null header map.
        return mResponseHeaders != null && mResponseHeaders.size() > 0;
    }
    @Nullable
    public String getResponseHeader(String name) {
        // Exact, case-sensitive lookup in a HashMap keyed by the names the connection or cache
        // supplied.
        String value = mResponseHeaders.get(name);
        return value;
    }
    @NonNull
    public Map<String, String> copyResponseHeaders() {
        return new HashMap<>(mResponseHeaders);
    }

    @Nullable
    public URL getRedirectUrl() {
        return mRedirectUrl;
    }
    public long getContentLength() {
        String value = mResponseHeaders.get(HttpRequest.HEADER_CONTENT_LENGTH);
        // A missing or empty header gives 0, which `readToResponseData` treats as unknown length;
        // a non-numeric value throws NumberFormatException.
        return value != null && value.length() != 0 ? Long.parseLong(value) : 0;
    }
    @Nullable
    public String getMaxAge() {
        String maxAge = null;
        String header = mResponseHeaders.get(HEADER_CACHE_CONTROL);
        header = header != null ? header.toLowerCase() : "";
        int posMaxAge = header.indexOf(CACHE_CONTROL_MAX_AGE);
        if (posMaxAge != NOT_FOUND) {
            int posEq = header.indexOf(EQUALS, posMaxAge);
            if (posEq != NOT_FOUND) {
                int posEnd = header.indexOf(',', posEq);
                maxAge = header.substring(posEq + 1, posEnd != NOT_FOUND ? posEnd : header.length()).trim();
            }
        }
        return maxAge;
    }
    /**
     * A max-age in seconds is turned into an absolute time, e.g. "60" gives now + 60000 ms;
     * without one, the Expires header is parsed as RFC 1123, and null is returned when neither is
     * present.
     */
    public Date getExpiryDateForMaxAge(@Nullable String maxAge) {
        Date expirationDate = null;
        if (maxAge == null || maxAge.length() == 0) {
            maxAge = getMaxAge();
        }

        if (maxAge != null && maxAge.length() != 0) {
            expirationDate = new Date(System.currentTimeMillis() + Long.parseLong(maxAge.trim()) * 1000L);
        }
        else {
            String expires = mResponseHeaders.get(HEADER_EXPIRES);
            if (expires != null && expires.length() > 0) {
                expirationDate = DateUtil.dateFromRFC1123(expires);
            }
        }
        return expirationDate;
    }

    @Nullable
    public String getChecksum() {
        return mChecksum;
    }

    /**
     * Picks the destination in this order: the temp file if set, then memory if there is no output
     * path, then the output file. It streams the body there while updating size, progress and an
     * optional digest, then lets the cache store the result.
     */
    private void readToResponseData(@NonNull HttpURLConnection conn) throws Exception {
        if (mDataHandler != null) {
            mDataHandler.handleData(this, conn);
        }
        else {
            InputStream is = conn.getInputStream();
            if (is != null) {
                String encoding = conn.getHeaderField(HEADER_CONTENT_ENCODING);
                boolean wantsGzip = ENCODING_GZIP.equals(encoding);
                // gzipped downloads to a temp file are unzipped when copied to the final path
                boolean deferGzip = wantsGzip && mTempOutputPath != null;
                // When gzip is decoded here, the digest and `mSizeRead` count decoded bytes; when
                // it is deferred, they count the compressed bytes stored in the temp file.
                if (wantsGzip && !deferGzip) {
                    is = new GZIPInputStream(is);
                }
                OutputStream os = null;
                try {
                    if (mTempOutputPath != null) {
                        // Appends only for 206 Partial Content, so resumed bytes follow those
                        // already in the temp file; any other status rewrites it from the start.
                        os = new FileOutputStream(mTempOutputPath, mResponseCode == HttpURLConnection.HTTP_PARTIAL);
                    }
                    else if (mOutputPath == null) {
                        os = new ByteArrayOutputStream();
                    } else {
                        os = new FileOutputStream(mOutputPath);
                    }

                    MessageDigest md = null;
                    if (mChecksumAlgorithm != null) {
                        try {
                            md = MessageDigest.getInstance(mChecksumAlgorithm);
                            md.reset();
                        } catch (NoSuchAlgorithmException e) {
                            // An unknown algorithm is logged and the download goes on with no
                            // checksum, leaving `mChecksum` unchanged.
                            com.selbero.azimov.util.Log.e(TAG, mChecksumAlgorithm, e);
                        }
                    }

                    mSizeRead = 0;
                    mSizeTotal = getContentLength();
                    byte[] bytes = new byte[1024];
                    int count;
                    // `read` returns -1 at end of stream, which ends the loop.
                    while ((count = is.read(bytes)) > 0) {
                        os.write(bytes, 0, count);
                        if (md != null) {
                            md.update(bytes, 0, count);
                        }
                        mSizeRead += count;
                        if (mProgressHandler != null && mSizeTotal != 0) {
                            // For example, 512 bytes read of a 2048-byte Content-Length reports
                            // 0.25.
                            mProgressHandler.handleProgress(this, (float)mSizeRead / mSizeTotal);
                        }
                    }
                    if (os instanceof ByteArrayOutputStream) {
                        mResponseData = (((ByteArrayOutputStream) os).toByteArray());
                    }
                    if (mSizeTotal == 0) {
                        mSizeTotal = mSizeRead;
                    }
                    if (md != null) {
                        // The digest covers only the bytes read in this call, so on a resumed
                        // download it leaves out the part already in the temp file.
                        mChecksum = StringUtil.hex(md.digest());
                    }

                    if (mCache != null) {
                        // The cache is given this request after the response fields are filled, so
                        // it can read data, headers and paths through the getters.
                        mCache.cacheResponseForRequest(this);
                    }
                }
                finally {
                    // Close errors are logged and not rethrown, so a body already read is not
                    // lost.
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.w(TAG, "read input close", e);
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            Log.w(TAG, "read output close", e);
                        }
                    }
                }

                // Copies the finished temp file to the final path, decompressing it here when gzip
                // was deferred; any old output file is deleted first.
                if (mTempOutputPath != null && mOutputPath != null) {
                    if (mOutputPath.exists()) {
                        FileUtil.delete(mOutputPath);
                    }
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(mTempOutputPath);
                        if (wantsGzip && deferGzip) {
                            in = new GZIPInputStream(in);
                        }
                        out = new FileOutputStream(mOutputPath);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                    finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                Log.e(TAG, "close " + mTempOutputPath, e);
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                                Log.e(TAG, "close " + mOutputPath, e);
                            }
                        }
                    }

                }
            }
        }
    }
    /**
     * Lets the cache fill this request as if it had been fetched; a checksum is recomputed only
     * for in-memory data, so file-backed cached responses get none.
     */
    void loadFromCachedResponse(int responseCode, @Nullable URL redirectUrl, @Nullable Map<String, String> responseHeaders, @Nullable File outputPath, @Nullable byte[] responseData) {
        mResponseCode = responseCode;
        mRedirectUrl = redirectUrl;
        mResponseHeaders = responseHeaders;
        mOutputPath = outputPath;
        mResponseData = responseData;

        if (responseData != null && mChecksumAlgorithm != null) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(mChecksumAlgorithm);
                md.reset();
                md.update(responseData, 0, responseData.length);
                mChecksum = StringUtil.hex(md.digest());
            } catch (NoSuchAlgorithmException e) {
                com.selbero.azimov.util.Log.e(TAG, mChecksumAlgorithm, e);
            }
        }
    }

    /**
     * Fetches `url` into the response fields and then calls itself for `mRedirectUrl` when a hop
     * sets one. Failures are turned into a response code and message instead of being thrown.
     */
    private void exec(@Nullable URL url) {
        if (url == null) {
            Log.e(TAG, Log.currentMethodName() + " tried to exec null url");
            return;
        }
        // Asks the cache before any network work; when `loadRequest(this, true)` returns true, the
        // whole network step is skipped.
        mIsFromCache = mCache != null && mCache.loadRequest(this, true);
        if (!mIsFromCache) {
            HttpURLConnection conn = null;
            // Cleared so a redirect left from an earlier hop cannot cause the recursive call at
            // the end.
            mRedirectUrl = null;
            try {
                // Installs a new in-memory CookieManager that accepts all cookies as the
                // process-wide default before the connection is opened.
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                conn = (HttpURLConnection) url.openConnection();
                // Redirects are handled by hand below so the RedirectHandler and the cache see
                // each hop.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(mTimeout);
                conn.setReadTimeout(mTimeout);

                // Must run before the connection connects, since it replaces the socket factory.
                setupSslPinning(conn, mSslPublicKey);

                for (String key : mRequestHeaders.keySet()) {
                    String value = mRequestHeaders.get(key);
                    conn.setRequestProperty(key, value);
                }
                if (!mRequestHeaders.containsKey(HEADER_ACCEPT)) {
                    conn.setRequestProperty(HEADER_ACCEPT, ACCEPT_ALL);
                }
                if (!mRequestHeaders.containsKey(HEADER_USER_AGENT)) {
                    conn.setRequestProperty(HEADER_USER_AGENT, getEventbaseUserAgent());
                }

                File outputPath = mOutputPath;
                // Without an explicit output path, the cache's data path is used as the target for
                // resuming.
                if (mCache != null && outputPath == null) {
                    outputPath = mCache.dataPathForUrl(url);
                }
                if (outputPath != null && mExpectedEtag != null) {
                    mTempOutputPath = calcTempOutputPath(outputPath);
                    if (mTempOutputPath.exists()) {
                        // Asks only for the missing tail, e.g. a 4096-byte temp file sends
                        // "bytes=4096-".
                        conn.setRequestProperty(HEADER_RANGE, "bytes=" + mTempOutputPath.length() + "-");
                    }
                }
                OutputStream outputStream;
                byte[] data = null;
                if (mPostData != null || !mPostValues.isEmpty()) {
                    // Defaults to POST unless a method such as PUT was set.
                    conn.setRequestMethod(mRequestMethod != null ? mRequestMethod : REQUEST_METHOD_POST);
                    conn.setDoOutput(true);
                    // The entity's own Content-Type is copied onto the request and its content is
                    // streamed straight into the connection.
                    if (mPostData instanceof HttpEntity) {
                        HttpEntity httpEntity = (HttpEntity) mPostData;
                        String contentType = httpEntity.getContentType().getValue();
                        conn.setRequestProperty(HEADER_CONTENT_TYPE, contentType);
                        InputStream is = httpEntity.getContent();
                        OutputStream os = conn.getOutputStream();
                        DataUtil.streamFromStream(os, is);
                    }
                    else if (mPostData instanceof File) {
                        File file = (File) mPostData;
                        // Octet-stream is used only when the caller has not already set a
                        // Content-Type.
                        if (conn.getRequestProperty(HEADER_CONTENT_TYPE) == null) {
                            conn.setRequestProperty(HEADER_CONTENT_TYPE, "application/octet-stream");
                        }
                        InputStream is = new BufferedInputStream(new FileInputStream(file));
                        OutputStream os = conn.getOutputStream();
                        DataUtil.streamFromStream(os, is);
                    }
                    else {
                        if (mPostData instanceof String) {
                            data = ((String) mPostData).getBytes();
                        } else if (mPostData instanceof Map) {
                            // The body is laid out as "--" + boundary, then for each part CRLF,
                            // headers, blank line, content, CRLF, "--" + boundary, and it ends
                            // with "--" CRLF. Values that are neither Bitmap nor String are
                            // skipped.
                            conn.setRequestProperty(HEADER_CONTENT_TYPE, "multipart/form-data; charset=UTF-8; boundary=" + BOUNDARY);
                            DataOutputStream output = new DataOutputStream(conn.getOutputStream());
                            Map<String, Object> params = (Map<String, Object>) mPostData;

                            output.writeBytes(TWO_HYPHENS);
                            output.writeBytes(BOUNDARY);

                            for (String key : params.keySet()) {
                                Object object = params.get(key);

                                if (object instanceof Bitmap) {
                                    Bitmap image = (Bitmap)object;
                                    byte[] imageBytes = getBitmapMultipartBytes(key, image);
                                    output.write(imageBytes);
                                } else if (object instanceof String) {
                                    String value = (String)object;
                                    byte[] imageBytes = getStringMultipartBytes(key, value);
                                    output.write(imageBytes);
                                }
                            }
                            output.writeBytes(TWO_HYPHENS);
                            output.writeBytes(LINEEND);

                            output.flush();
                            output.close();
                        } else if (!mPostValues.isEmpty()) {
                            // Form fields are encoded as UTF-8 bytes.
                            data = postValuesString().getBytes("UTF-8");
                        }
                        if (data != null) {
                            outputStream = conn.getOutputStream();
                            outputStream.write(data);
                        }
                    }
                }
                // When `getOutputStream` has already opened the connection, HttpURLConnection
                // ignores this call.
                conn.connect();

                mResponseCode = conn.getResponseCode();
                mResponseMessage = conn.getResponseMessage();
                // Keeps the last value for each header name; the null key that HttpURLConnection
                // uses for the status line is copied as well.
                for (String key : conn.getHeaderFields().keySet()) {
                    String value = conn.getHeaderField(key);
                    mResponseHeaders.put(key, value);
                }

                if (mCache != null) {
                    // A second cache check runs once the status and headers are known; when it
                    // returns true, the body below is not read.
                    mIsFromCache = mCache.loadRequest(this, false);
                }

                boolean doPhaseII = true;
                if (mResponseHeadersHandler != null) {
                    doPhaseII = mResponseHeadersHandler.handleResponseHeaders(this, conn);
                }

                if (doPhaseII && !mIsFromCache) {
                    switch (mResponseCode) {
                        case HttpURLConnection.HTTP_PARTIAL:
                            String eTag = conn.getHeaderField(HEADER_ETAG);
                            // The partial body is rejected when no temp file was set up or the
                            // ETag differs from the expected one (a missing ETag is accepted). The
                            // temp file is deleted and the same URL is requested again, this time
                            // without a Range header.
                            if (mTempOutputPath == null || eTag != null && !eTag.equals(mExpectedEtag)) {
                                mRedirectUrl = mUrl;
                                Log.d(TAG, "Resume expected etag '" + mExpectedEtag + "' Got '" + eTag + "'");
                                if (mTempOutputPath != null) {
                                    FileUtil.delete(mTempOutputPath);
                                }
                            }
                            else {
                                readToResponseData(conn);
                            }
                            break;
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_MULT_CHOICE:
                            // Covers 300, 301 and 302: Location is followed unless the handler
                            // returns false, and no Location header ends the chain.
                            boolean doHandleRedirect = true;
                            if (mRedirectHandler != null) {
                                doHandleRedirect = mRedirectHandler.handleRedirect(this, conn);
                            }
                            if (doHandleRedirect) {
                                String redirect = mResponseHeaders.get(HEADER_LOCATION);
                                if (redirect != null) {
                                    // Location must be an absolute URL; a relative one throws
                                    // MalformedURLException, which is caught below.
                                    mRedirectUrl = new URL(redirect);
                                }
                            }
                            break;
                        case HttpURLConnection.HTTP_CREATED:
                        case HttpURLConnection.HTTP_OK:
                            readToResponseData(conn);
                            break;
                        default:
                            // Other statuses still try to read the body. For codes of 400 and
                            // above, HttpURLConnection throws from `getInputStream`, which leads
                            // into the IOException branch.
                            readToResponseData(conn);
                            Log.w(TAG, "Accessing " + mUrl + ": HTTP Error " + mResponseCode + " - " + mResponseMessage);
                    }
                }
            } catch (SocketTimeoutException e) {
                Log.w(TAG, "msg: timed out runRequest( " + mUrl + " ), throw: " + e);
                mResponseMessage = "Connection timed out";
            } catch (MalformedURLException e) {
                Log.w(TAG, "msg: malformed URL: " + mUrl + ", throw: " + e);
                mResponseMessage = "Connection timed out";
            } catch (IOException e) {
                Log.w(TAG, "msg: error runRequest( " + mUrl + " ), throw: " + e);
                if (conn != null) {
                    try {
                        // Asks the connection for the status again so that callers see, for
                        // example, 404 instead of 0.
                        mResponseCode = conn.getResponseCode();
                    } catch (IOException ioe) {
                        Log.e(TAG, Log.currentMethodName(), ioe);
                    }
                }

                mResponseMessage = e.getMessage();
                // The body is read again only when there is a status or a message to go with it;
                // errors during that read are logged, not thrown.
                if (mResponseCode != 0 || !TextUtils.isEmpty(mResponseMessage)) {
                    if (conn != null) {
                        try {
                            readToResponseData(conn);
                        } catch (Exception rde) {
                            Log.e(TAG, Log.currentMethodName(), rde);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error", t);
                Log.w(TAG, "exec( " + url + " )", t);
                mResponseMessage = t.getMessage();
                // When the connection never opened and the error had no message, a generic message
                // is set so callers still get text.
                if (conn == null && mResponseMessage == null) {
                    mResponseMessage = "Connection timed out";
                }

            } finally {
                if (conn != null) {
                    // Runs after every outcome, so each hop releases its connection before any
                    // redirect is followed.
                    conn.disconnect();
                }
            }
        }
        // Each hop runs the whole cycle again, including the cache lookup and resetting
        // `mRedirectUrl`; the chain stops at the first hop that sets no redirect.
        if (mRedirectUrl != null) {
            exec(mRedirectUrl);
        }
    }
    /**
     * The entry point for callers; it starts at the URL given to the constructor.
     */
    public void exec() {
        exec(mUrl);
    }

    /**
     * Writes one file part named after the key, e.g. key "photo" gives filename "photo.jpg", with
     * the bitmap encoded as JPEG at quality 100, followed by the closing boundary line.
     */
    protected byte[] getBitmapMultipartBytes(String key, Bitmap bitmap) throws IOException {
        String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"";
        ByteArrayOutputStream writeStream = new ByteArrayOutputStream();
        writeStream.write(LINEEND.getBytes());
        writeStream.write(contentDisposition.getBytes());
        writeStream.write(LINEEND.getBytes());
        writeStream.write(LINEEND.getBytes());
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, writeStream);
        writeStream.write(LINEEND.getBytes());
        writeStream.write(TWO_HYPHENS.getBytes());
        writeStream.write(BOUNDARY.getBytes());
        byte[] buffer = writeStream.toByteArray();
        return buffer;
    }

    /**
     * Same layout as the bitmap part, with the value as UTF-8 text and no filename.
     */
    protected byte[] getStringMultipartBytes(String key, String value) throws UnsupportedEncodingException {
        String contentDisposition = "Content-Disposition: form-data; name=\"" + key + "\";";
        byte[] bytes = (LINEEND + contentDisposition + LINEEND + LINEEND + value + LINEEND + TWO_HYPHENS + BOUNDARY).getBytes("UTF-8");
        return bytes;
    }

    /**
     * Returns the common string used as a user agent in requests to eventbase.
     *
     * This includes device platform, device id, package id, product version and unique ids for the
     * client and the database.
     *
     * @return  string as described above.
     */
    @NonNull
    public static String getEventbaseUserAgent() {
        Context context = Controller.getContext();
        // The device, platform and build fields are built once and cached in the static field.
        if (sEventbaseUserAgent == null) {
            sEventbaseUserAgent = "Eventbase (DeviceID=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                    "; Platform=Android" +
                    "; PlatformVersion=" + Build.VERSION.RELEASE +
                    "; Device=" + Build.DEVICE +
                    "; AppID=" + context.getPackageName() +
                    "; ProductVersion=" + context.getString(R.string.product_version) +
                    "; Build=" + Util.version(context) + "; ";
        }
        // The account and database-version fields are appended on each call and not cached,
        // followed by the closing " )".
        String userAgent = sEventbaseUserAgent + "CID=" + Model.getCID(context) +
                "; PID=" + Model.getPid() +
                "; Schedule=" + Database.getDatabaseVersion(context) +
                "; Attendees=" + AttendeeApi.getInstance().getCurrentDBVersion(context) +
                "; )";
        return userAgent;
    }

    /**
     * Lets connections made outside this class send the same user agent.
     */
    public static void setEventbaseUserAgent(@NonNull HttpURLConnection conn) {
        conn.setRequestProperty(HEADER_USER_AGENT, getEventbaseUserAgent());
    }

    public static void setupSslPinning(@Nullable HttpURLConnection conn, @Nullable String publicKey) {
        // Non-HTTPS connections, and null, are left as they are.
        if (conn instanceof HttpsURLConnection) {
            if (TextUtils.isEmpty(publicKey)) {
                // nothing to pin against: keep the platform's default certificate and hostname checks
                return;
            }
            HttpsURLConnection connSSL = (HttpsURLConnection) conn;
            try {
                // The TLS context gets a single trust manager that checks the pinned public key,
                // with default key managers and randomness.
                final SSLContext mySSLContext = SSLContext.getInstance("TLS");
                TrustManager[] myTrustMangers;
                if (Prefs.sharedInstance().getDebugModeOrBuild() && Prefs.sharedInstance().getDebugDisableSslPinning()) {
                    // pinning disabled: keep the platform's default certificate and hostname checks
                    return;
                } else {
                    myTrustMangers = new TrustManager[]{new PublicKeyPinningTrustManager(publicKey)};
                }

                mySSLContext.init(null, myTrustMangers, null);
                // Replaces the socket factory for this connection only; other connections keep the
                // platform default.
                connSSL.setSSLSocketFactory(mySSLContext.getSocketFactory());
            } catch (Exception ignored) {
                Log.e(TAG, "onConfigureConnection", ignored);
            }
        }
    }
}
