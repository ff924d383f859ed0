package com.pritelor.core.util;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.Model;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Http caching object - provides infra for caching and retrieving cached images
 * and data.
 */
public final class HttpCache {
    // Caching policies for request objects - a set of flags that are
    // checked against in order to determine the proper caching behavior
    // for a requested URL and whether it should be returned from the cache or
    // rather fetched from the server (and subsequently cached).
    /**
     * Default policy, always use cache whenever possible.
     */
    public static final int POLICY_DEFAULT = 0x00000000;
    /**
     * Never read a request from the cache.
     */
    public static final int POLICY_DONT_READ = 0x00000001;
    /**
     * Never write a request to the cache.
     */
    public static final int POLICY_DONT_WRITE = 0x00000002;
    /**
     * Do not serve a request from the cache before the server's response
     * headers are known.
     */
    public static final int POLICY_ASK_ALWAYS = 0x00000004;
    /**
     * Accept stale data from the cache, skipping the ETag, Last-Modified and
     * expiry checks.
     */
    public static final int POLICY_ACCEPT_STALE = 0x00000008;
    /**
     * Ignore cached files if the request fails (no response code or an error
     * response code).
     */
    public static final int POLICY_IGNORE_ON_FAILURE = 0x00000010;
    /**
     * Respect any server cacheing 'no-cache' parameters if they are sent.
     */
    public static final int POLICY_RESPECT_SERVER_CACHE_CONTROL = 0x00000020;
    /**
     * Controls whether the cached data is read when a request is loaded from
     * the cache; the file path is passed on in any case.
     */
    public static final int POLICY_DONT_LOAD_DATA = 0x00000040;

    private static final String TAG = "eb.HttpCache";

    private static final String HEADERS_EXT = ".hdr";
    /**
     * Synthetic entries written into the stored header map next to the server's own headers, and
     * read back by loadRequest.
     */
    private static final String EXPIRY_HEADER = "X-HTTPRequest-Expires";
    private static final String PRAGMA = "Pragma";
    private static final String REDIRECT_HEADER = "X-HTTPRequest-Redirect";
    private static final String STATUS_CODE_HEADER = "X-HTTPRequest-Status-Code";

    /**
     * Guards the read and write sequences so that a url's header file and data file are changed
     * together.
     */
    private final Object mSync = new Object();
    private final File mFolder;
    private final int mPolicy;
    /**
     * Keys are query parameter names left out of the cache file name. The value only mirrors the
     * key.
     */
    private final HashMap<String, String> mNonCachedParams = new HashMap<>();

    /**
     * Constructor
     *
     * @param context  Any valid context.
     * @param policy   The policy with which to serve requests.
     * @param subfolder Possible subfolder within the cache.
     */
    public HttpCache(final Context context, final int policy, final String subfolder) {
        mPolicy = policy;
        // mFolder is null when the cache folder could not be created.
        mFolder = cacheFolderForSubfolder(context, subfolder);
    }

    /**
     * Return the policy with which a particular cache serves data.
     *
     * @return The policy with which a particular cache serves data.
     */
    public int getPolicy() {
        return mPolicy;
    }

    /**
     * Resolves to <app cache>/HttpCache/<subfolder>. Returns null when there is no app cache
     * folder or the directory cannot be created.
     */
    @Nullable
    private static File cacheFolderForSubfolder(final Context context, final String subfolder) {
        final File cacheFolder = FileUtil.getAppCacheFolder(context);
        if (cacheFolder != null) {
            final File result = new File(
                                    cacheFolder.toString()
                                    + File.separator
                                    + "HttpCache"
                                    + File.separator
                                    + subfolder);
            // mkdirs() returns false when the directory already exists, so isDirectory() covers
            // the case of a folder from an earlier run.
            if (result.mkdirs() || result.isDirectory()) {
                return result; // created now or already present
            }
        }
        Log.wtf(TAG, "Could not create cache folder");
        return null;
    }

    /**
     * Returns true if there is a file cached for a URL.
     *
     * @param  url The url to check.
     * @return     true if there is a file cached for the
     *             url.
     */
    public boolean containsUrl(@Nullable final URL url) {
        final File file = dataPathForUrl(url);
        return file != null && file.exists();
    }

    /**
     * Remove the file for the url.
     *
     * @param  url The url for which we want to remove the file.
     * @return     true if a cached data file existed for the url.
     */
    public boolean removeFileForUrl(@Nullable final URL url) {
        // Reports only whether the data file existed. The header file is removed even when the
        // data file is missing.
        synchronized (mSync) {
            File file;
            boolean result;

            file = dataPathForUrl(url);
            result = file != null && file.exists();
            if (result) {
                try {
                    FileUtil.delete(file);
                } catch (final Exception ex) {
                    Log.e(TAG, Log.currentMethodName(), ex);
                }
            }
            // Both files come from the same data path, so a null data path also yields a null
            // header path.
            file = headerPathForDataPath(file);
            if (file != null && file.exists()) {
                try {
                    FileUtil.delete(file);
                } catch (final Exception ex) {
                    Log.e(TAG, Log.currentMethodName(), ex);
                }
            }
            return result;
        }
    }

    /**
     * Given a URL string, return the file path to the cached data file.
     *
     * @param  url A valid url string.
     * @return     The path to the cached data.
     */
    @Nullable
    public File dataPathForUrlString(@Nullable final String url) {
        // A null or malformed url string is logged and gives null.
        File result = null;

        try {
            result = dataPathForUrl(new URL(url));
        } catch (final Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }
        return result;
    }

    /**
     * Given a valid URL, return the local file path to the cached
     * data file.
     *
     * @param  url The url to inspect.
     * @return     The cached data file path.
     */
    @Nullable
    public File dataPathForUrl(@Nullable final URL url) {
        // Maps a url to <folder>/<NAME><ext>. Urls that differ only in non-cached parameters share
        // one file. For example, with "t" ignored, ".../a.png?t=1&x=2" and ".../a.png?t=9&x=2" map
        // to the same file.
        File result;

        if (url != null) {
            String urlStr = url.toString();
            // drop the non-cached query parameters
            if (mNonCachedParams.size() > 0) {
                try {
                    final String query = url.getQuery();
                    if (query != null) {
                        final Uri.Builder uri =
                            Uri.parse(urlStr.substring(0, urlStr.indexOf("?"))).buildUpon();
                        final String[] params = query.split("&");
                        for (final String param : params) {
                            final String[] p = param.split("=");
                            // Parameters without exactly one '=' (such as "flag" or "a=b=c") are
                            // dropped from the key along with the ignored ones.
                            if (p.length == 2 && (!mNonCachedParams.containsKey(p[0]))) {
                                uri.appendQueryParameter(p[0], p[1]);
                            }
                        }
                        urlStr = uri.build().toString();
                    }
                } catch (final Exception ex) {
                    Log.e(TAG, Log.currentMethodName(), ex);
                    // A url that cannot be rebuilt has no cache file.
                    return null;
                }
            }
            // replace any trailing /
            if (urlStr.endsWith("/")) {
                urlStr = urlStr.substring(0, urlStr.length() - 1);
            }
            // The file name is the upper-cased result of StringUtil.md5 on the normalized url
            // string.
            String name = StringUtil.md5(urlStr);
            if (name != null) {
                name = name.toUpperCase();
            }
            // The extension comes from the last path segment of the unfiltered url.
            // "/img/logo.png" gives ".png", while "/v1.2/items" gives ".html" because that dot
            // comes before the last slash.
            String ext = ".html";
            final int extPos = url.getPath().lastIndexOf(".");
            if (extPos != -1 && extPos > url.getPath().lastIndexOf("/")) {
                ext = url.getPath().substring(extPos);
            }
            result = new File(mFolder.toString() + File.separator + name + ext);
        } else {
            result = null;
        }
        return result;
    }

    @Nullable
    private File dataPathForRequest(@NonNull final HttpRequest request) {
        return dataPathForUrl(request.getUrl());
    }

    @Nullable
    private File headerPathForDataPath(@Nullable final File dataPath) {
        // For example, "ABC.png" becomes "ABC.png.hdr".
        return dataPath == null ? null : new File(dataPath.toString() + HEADERS_EXT);
    }

    @Nullable
    private byte[] cachedDataForDataPath(@Nullable final File dataPath) {
        byte[] result = null;

        if (dataPath != null) {
            try {
                result = FileUtil.read(dataPath);
            } catch (final Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
        return result;
    }

    /**
     * Null data deletes the file. Errors are logged, not thrown.
     */
    private void setCachedData(@Nullable final byte[] data, @Nullable final File dataPath) {

        try {
            if (dataPath != null) {
                if (data == null) {
                    FileUtil.delete(dataPath);
                } else {
                    FileUtil.write(dataPath, data);
                }
            }
        } catch (final Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }
    }

    /**
     * Null when the file is missing or cannot be read back as an object. The cast to a string map
     * is unchecked.
     */
    @Nullable
    private Map<String, String> cachedHeadersForPath(@Nullable final File path) {
        Map<String, String> result = null;

        if (path != null && path.exists()) {
            try {
                result = (Map<String, String>) FileUtil.readObject(path);
            } catch (final Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
        return result;
    }

    /**
     * Null headers delete the header file. Errors are logged, not thrown.
     */
    private void cacheHeaders(@Nullable final Map<String, String> headers, @Nullable final File path) {
        try {
            if (path != null) {
                if (headers == null) {
                    FileUtil.delete(path);
                } else {
                    FileUtil.writeObject(path, headers);
                }
            }
        } catch (final Exception ex) {
            Log.e(TAG, Log.currentMethodName(), ex);
        }
    }

    void updateExpiryForRequest(@NonNull final HttpRequest request) {
        updateExpiryForRequest(request, null);
    }

    /**
     * Only rewrites the stored expiry, and only when a header file already exists and a date can
     * be derived. The data file is not touched.
     */
    void updateExpiryForRequest(@NonNull final HttpRequest request, final String expires) {
        final Date date = request.getExpiryDateForMaxAge(expires);
        if (date != null) {
            final File headerPath = headerPathForDataPath(dataPathForRequest(request));
            final Map<String, String> headers = cachedHeadersForPath(headerPath);
            if (headers != null) {
                headers.put(EXPIRY_HEADER, DateUtil.dateToISO(date));
                cacheHeaders(headers, headerPath);
            }
        }
    }

    boolean serverAllowsCaching(@NonNull final HttpRequest request) {
        boolean result;
        String response;

        result = true;
        response = request.getResponseHeader("Cache-Control");
        if (response != null) {
            response = response.toLowerCase();
            if (response.contains("no-cache") || response.contains("no-store")) {
                result = false;
                return result;
            }
        }
        response = request.getResponseHeader(PRAGMA);
        if ("no-cache".equalsIgnoreCase(response)) {
            result = false;
        }
        return result;
    }

    /**
     * Caches a request to the object cache.
     *
     * @param request Request to cache.
     */
    public void cacheResponseForRequest(@NonNull final HttpRequest request) {
        cacheResponseForRequest(request, null);
    }

    /**
     * Caches a request to the object cache.
     *
     * @param request Request to cache
     * @param expires Max age used to compute the expiry date
     */
    void cacheResponseForRequest(@NonNull final HttpRequest request, @Nullable final String expires) {
        // The request's own policy decides here, not mPolicy.
        final int policy = request.getCachePolicy();
        if (((policy & POLICY_DONT_WRITE) == 0)) {
            int code;
            boolean ok;

            code = request.getResponseCode();
            // Success, redirects (301, 302, 303, 307) and 304 are cached. Error responses never
            // are. 307 is a bare number because HttpURLConnection has no constant for it.
            ok = (code == HttpURLConnection.HTTP_OK
                  || code == HttpURLConnection.HTTP_MOVED_PERM
                  || code == HttpURLConnection.HTTP_MOVED_TEMP
                  || code == HttpURLConnection.HTTP_SEE_OTHER
                  || code == HttpURLConnection.HTTP_NOT_MODIFIED
                  || code == 307);
            if (ok) {
                // Server cache headers are consulted only when POLICY_RESPECT_SERVER_CACHE_CONTROL
                // is set.
                ok = ((policy & POLICY_RESPECT_SERVER_CACHE_CONTROL) == 0);
                if (!ok) {
                    ok = serverAllowsCaching(request);
                }
                if (ok) {
                    synchronized (mSync) {
                        Map<String, String> headers;
                        File dataPath;
                        String value;
                        Date date;
                        URL url;

                        headers = request.copyResponseHeaders();
                        dataPath = dataPathForRequest(request);
                        // Only the exact value "gzip" is removed, so a replayed response is not
                        // marked as gzip-encoded. Other encodings stay.
                        value = headers.get("Content-Encoding");
                        // ok is reused here and no longer gates the write.
                        ok = "gzip".equals(value);
                        if (ok) {
                            headers.remove("Content-Encoding");
                        }
                        date = request.getExpiryDateForMaxAge(expires);
                        if (date != null) {
                            headers.put(EXPIRY_HEADER, DateUtil.dateToISO(date));
                        }
                        // A 304 is stored as 200, so a later cache load reports success rather
                        // than not-modified.
                        if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            code = HttpURLConnection.HTTP_OK;
                        }
                        headers.put(STATUS_CODE_HEADER, Integer.toString(code));
                        // Stored so that loadRequest can hand the redirect target back to the
                        // request.
                        url = request.getRedirectUrl();
                        if (url != null) {
                            headers.put(REDIRECT_HEADER, url.toString());
                        }
                        // Headers are written even when there is no body. A null body leaves any
                        // older data file in place beside the new headers.
                        cacheHeaders(headers, headerPathForDataPath(dataPath));
                        final byte[] data = request.getResponseData();
                        if (data != null) {
                            setCachedData(data, dataPath);
                        }
                    }
                }
            }
        }
    }

    /**
     * Load a request from the object cache.
     *
     * @param  request        The request to fill with values from the cache.
     * @param  loadingHeaders true if the response headers are not known yet.
     * @return <code>true</code> on success.
     **/
    boolean loadRequest(@NonNull final HttpRequest request, final boolean loadingHeaders) {
        // Called before the headers are known (loadingHeaders true, status treated as 0) and
        // after. POLICY_DONT_READ blocks both. POLICY_ASK_ALWAYS blocks only the first.
        // POLICY_IGNORE_ON_FAILURE blocks the second when the status is 0 or 400 and above.
        boolean ok;
        int policy, status;

        ok = false;
        policy = request.getCachePolicy();
        if ((policy & POLICY_DONT_READ) == 0) {
            if (!loadingHeaders || (policy & POLICY_ASK_ALWAYS) == 0) {
                status = loadingHeaders ? 0 : request.getResponseCode();
                if (loadingHeaders
                    || (status != 0 && status < HttpURLConnection.HTTP_BAD_REQUEST)
                    || (policy & POLICY_IGNORE_ON_FAILURE) == 0) {
                    synchronized (mSync) {
                        File dataPath, headerPath;
                        Map<String, String> headers;

                        dataPath = dataPathForRequest(request);
                        if (dataPath != null && dataPath.exists()) {
                            headerPath = headerPathForDataPath(dataPath);
                            headers = cachedHeadersForPath(headerPath);
                            if (headers != null) {
                                // A 304 or POLICY_ACCEPT_STALE serves the entry without
                                // validation.
                                if (status == HttpURLConnection.HTTP_NOT_MODIFIED
                                    || (policy & POLICY_ACCEPT_STALE) != 0) {
                                    ok = true;
                                } else {
                                    String str;
                                    final boolean responseOK;

                                    ok = true;
                                    responseOK = request.hasResponseHeaders();
                                    // Validators apply only to 2xx responses whose headers are
                                    // known. ETag is checked first, and Last-Modified only when
                                    // the ETag matches or is absent. A header the server did not
                                    // send counts as a match.
                                    if (responseOK && status >= HttpURLConnection.HTTP_OK && status < HttpURLConnection.HTTP_MULT_CHOICE) {
                                        str = request.getResponseHeader("ETag");
                                        if (str != null && !str.equals(headers.get("ETag"))) {
                                            ok = false;
                                        } else {
                                            str = request.getResponseHeader("Last-Modified");
                                            if (str != null && !str.equals(headers.get("Last-Modified"))) {
                                                ok = false;
                                            }
                                        }
                                    }
                                    // The stored expiry is checked only under
                                    // POLICY_RESPECT_SERVER_CACHE_CONTROL. An entry whose stored
                                    // expiry parses to null stays valid.
                                    if (ok && (policy & POLICY_RESPECT_SERVER_CACHE_CONTROL) != 0) {
                                        final Date date = DateUtil.dateFromISO(headers.get(EXPIRY_HEADER));
                                        if (date != null && date.compareTo(Model.systemDateTime()) < 0) {
                                            ok = false;
                                        }
                                    }
                                }
                            } else if ((policy & POLICY_ACCEPT_STALE) != 0) {
                                ok = true;
                            }
                            if (ok) {
                                // Under POLICY_DONT_LOAD_DATA the request gets the file path but
                                // null data.
                                final byte[] data = ((policy & POLICY_DONT_LOAD_DATA) == 0)
                                                ? cachedDataForDataPath(dataPath)
                                                : null;
                                final String str = headers == null ? null : headers.get(REDIRECT_HEADER);
                                URL url;

                                // A stored redirect that no longer parses is logged, and the entry
                                // is loaded without a redirect url.
                                try {
                                    url = str == null ? null : new URL(str);
                                } catch (final Exception ex) {
                                    url = null;
                                    Log.e(TAG, Log.currentMethodName(), ex);
                                }
                                // Missing or empty headers are reported as 200.
                                status = (headers == null || headers.size() == 0)
                                         ? HttpURLConnection.HTTP_OK
                                         : Integer.parseInt(headers.get(STATUS_CODE_HEADER));
                                request.loadFromCachedResponse(status,
                                                               url,
                                                               headers,
                                                               dataPath,
                                                               data);
                            }
                        }
                    }
                }
            }
        }
        return ok;
    }

    /**
     * Remove the data for the specified request from the object cache.
     *
     * @param  request The request for which to remove cached data.
     */
    void removeRequest(@NonNull final HttpRequest request) {
        // Uses the same url mapping as caching, so ignored parameters do not matter here.
        removeFileForUrl(request.getUrl());
    }

    /**
     * Clear the cache - removing all cached objects.
     */
    public void clear() {
        // Deletes the folder's contents but keeps the folder itself, so later writes still have
        // their directory.
        synchronized (mSync) {
            try {
                FileUtil.deleteContents(mFolder);
            } catch (final Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
    }

    /**
     * Add a query parameter that is ignored when mapping a url to its cache file.
     * @param param The parameter name.
     */
    public void addNonCachedParam(final String param) {
        // Changes the mapping for all later lookups. Entries cached earlier under the full url are
        // no longer found.
        mNonCachedParams.put(param, param);
    }
}
