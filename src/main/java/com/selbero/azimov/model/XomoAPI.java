/*
 * Builds the URLs for the content API and the embedded page, map, banner and gallery endpoints,
 * and queues the version, changelist and content downloads on HttpQueue. Most methods end in
 * buildUrlWithApiRoot, which appends a method query to getApiRoot(). That root is the admin-tools
 * endpoint when the config flag is set, otherwise buildServerRoot() plus "api.php".
 * buildServerRoot() in turn prefers a non-empty DEBUG_API_ROOT over the server_root resource.
 * Async methods only build a URL and add a downloader to the queue, and results reach the caller
 * through the listeners.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

public final class XomoAPI {
  public static String USER_AGENT = "xomoandroidapp";
  public static String DEBUG_PID = null;

  // Version, database and content
  // -----------------------------------------------------------------------------
  public static String db_version_uri(Context ctx, String pid, String cid) {
    // We check if the method is API defined
    String res = ctx.getString(R.string.API_version_uri);
    // If not we build from default route
    if (res.equals(""))
      res = buildUrlWithApiRoot("method=db_version&cid=" + cid + "&pid=" + pid);
    // When the API_version_uri resource is the empty string, the URL is built from the API root
    // instead; here the pid gets no language suffix, unlike the changelist and content URLs.
    return res;
  }

  /**
   * Launch an asynchronous version check
   * 
   * @param ctx the context
   * @param sPid the product id
   * @param cid the customer id
   * @param listener the listener to be notified
   */
  public static void dbVersionAsync(Context ctx, String sPid, String cid, OnStringListener listener) {
    // The download is only queued here; the result reaches listener through the StringDownloader.
    String url = db_version_uri(ctx, sPid, cid);
    StringDownloader downloader = new StringDownloader(url, listener);
    HttpQueue.addTask(downloader);
  }

  /**
   * A StringDownloader whose URL is the db_size method for the given pid and cid.
   */
  public static class dbSize extends StringDownloader {

    public dbSize(Context ctx, String pid, String cid) {
      super(db_size_uri(ctx, pid, cid));
    }
  }

  public static String dbChangelistUri(Context ctx, String pid, String cid, int version) {
    // Example: version 12, cid "c1", pid "guide" and default language "fr" give the root followed
    // by method=db_with_version&v=12&cid=c1&pid=guide_fr.
    return buildUrlWithApiRoot("method=db_with_version&v=" + version + "&cid=" + cid + "&pid=" + addLanguageSupport(pid));
  }

  /**
   * Launch an asynchronous change list download
   * 
   * @param ctx the context
   * @param sPid the product id
   * @param cid the customer id
   * @param version the database version
   * @param listener the listener to be notified
   */
  public static void dbChangeListAsync(Context ctx, String sPid, String cid, int version, OnStringListener listener) {
    String url = dbChangelistUri(ctx, sPid, cid, version);
    StringDownloader downloader = new StringDownloader(url, listener);
    HttpQueue.addTask(downloader);
  }

  public static String db_size_uri(Context ctx, String pid, String cid) {
    return buildUrlWithApiRoot("method=db_size&cid=" + cid + "&pid=" + pid);
  }

  public static String db_content_uri(Context ctx, String pid, String cid, boolean initial) {
    String res = ctx.getString(R.string.API_content_uri);
    // The language suffix is added before the resource check, yet a non-empty API_content_uri
    // resource is returned unchanged and ignores pid and cid.
    pid = addLanguageSupport(pid);
    // We check if the method is API defined
    if (res.equals(""))
      res = buildUrlWithApiRoot("method=db_content&cid=" + cid + "&pid=" + pid);
    return res;
  }

  private static String addLanguageSupport(String sPid) {
    // Include default locale
    if (!sPid.contains("_")) {
      // Any underscore counts as already localized, so "guide_fr" stays as is and "guide" becomes
      // "guide_en" under an English default locale.
      sPid = sPid + "_" + Locale.getDefault().getLanguage();
    }
    return sPid;
  }

  public static void dbContentAsync(Context ctx, String pid, String cid,
                                    boolean partial,
                                    OnProgressListener downloadListener, OnFinishListener finishListener) {
    // The file is written to the temporary database path; partial is passed as db_content_uri's
    // initial argument.
    FileDownloader downloader = new FileDownloader(
        Database.getTempDbPath(ctx),
        db_content_uri(ctx, pid, cid, partial),
        downloadListener, finishListener) {

      // Overridden to send no validation headers for content downloads.
      @Override
      protected void sendValidationHeaders(HttpURLConnection connection) {
        // No validation headers are sent for content downloads
      }
    };
    HttpQueue.addTask(downloader);
  }

  // -----------------------------------------------------------------------------

  public static String getApiRoot() {
    // Reads the config flag through the static Controller context, so the choice is made again on
    // every call.
    if (Controller.getContext().getResources().getBoolean(R.bool.CONFIG_new_admin_tools)) {
      return EbApiEndpoint.database_content.getUrl();
    }
    return buildServerRoot() + "api.php";
  }

  public static String buildUrlWithApiRoot(String requestString) {
    String url = getApiRoot();

    // A root that already has a query string gets "&", otherwise "?", so "…/api.php" becomes
    // "…/api.php?method=…".
    url += url.contains("?") ? "&" : "?";

    return url + requestString;
  }

  public static String DEBUG_API_ROOT = null;

  public static String buildServerRoot() {
    // A non-empty debug root overrides the server_root resource.
    if (!TextUtils.isEmpty(DEBUG_API_ROOT)) {
      return DEBUG_API_ROOT;
    }
    return Controller.getInstance().getString(R.string.server_root);
  }

  public static String buildEmbeddedPageRoot(Context ctx) {
    // The suffix is appended with no separator, so the server root must end with "/" to give
    // ".../event/".
    return buildServerRoot() + "event/";
  }

  public static String buildMapsRoot(Context ctx) {
    return buildServerRoot() + "data/stories/";
  }

  public static String buildPidListUrl(Context ctx, String cid) {
    // Unlike the version and size URLs, cid is URL-encoded here.
    return buildUrlWithApiRoot("method=pid_list&cid=" + URLEncoder.encode(cid));
  }

  public static String buildMultiEventCatalogUrl(Context ctx, String cid) {
    String serverRoot;
    // With the admin-tools flag set, the is_live_api setting (default true) picks the live or
    // staging catalog endpoint.
    if (ctx.getResources().getBoolean(R.bool.CONFIG_new_admin_tools)) {
      if(Settings.getBoolean("is_live_api", true)){
        serverRoot = "https://webservice.example/v1/admin/info/cluster/guides";
      }else{
        serverRoot = "https://staging-webservice.example/v1/admin/info/cluster/guides";
      }
    } else {
      serverRoot = getApiRoot();
    }
    String lang;

    Locale aLocaleEN = Locale.getDefault();
    // Chinese locales map to script codes: zh_CN gives "zhhans", zh_TW and zh_HK give "zhhant";
    // any other locale uses its language code, such as "fr" for fr_FR.
    if (aLocaleEN.toString().equals("zh_CN")) {
      lang = "zhhans";
    } else if (aLocaleEN.toString().equals("zh_TW"))
      lang = "zhhant";
    else if (aLocaleEN.toString().equals("zh_HK"))
      lang = "zhhant";
    else
      lang = aLocaleEN.getLanguage();


    // Starts the query with "?" directly rather than through buildUrlWithApiRoot.
    return  serverRoot + "?legacy=0&method=pid_featured_category_json&cid=" + URLEncoder.encode(cid)+"&lang="+ lang;
  }

  public static String buildMultiEventCatalogByCategoryUrl(Context ctx, String cid, int category) {
    return buildUrlWithApiRoot("method=pid_category_json&cid=" + URLEncoder.encode(cid) + "&category=" + category);
  }

  public static String buildMultiEventBannerUrl(Context ctx, String cid) {
    String bannersUrl;
    // The is_live_api setting (default true) picks the host; the file name embeds the encoded cid.
    if(Settings.getBoolean("is_live_api", true)){
      bannersUrl ="http://webservice.example/v1/static/banners_cid_" + URLEncoder.encode(cid) + ".json";
    }else{
      bannersUrl ="http://staging-webservice.example/v1/static/banners_cid_" + URLEncoder.encode(cid) + ".json";
    }

    return bannersUrl;
  }


  public static String db_list_uri(Context ctx, String productCid) {
    // Sends the full default locale string, such as en_US, rather than only the language.
    return buildUrlWithApiRoot("method=list_products_cluster&cid=" + productCid + "&locale=" + Locale.getDefault().toString());
  }

  public static String embedded_page(Context ctx, String path, String cid, String pid) {
    // Gives the server root followed by event/<cid>/<pid>/<path>.
    StringBuilder buf = new StringBuilder(buildEmbeddedPageRoot(ctx));
    buf.append(cid).append("/");
    buf.append(pid).append("/");
    buf.append(path);
    return buf.toString();
  }

  public static String map_uri(Context ctx, String cid, String pid) {
    // Gives the server root followed by data/stories/<cid>/<pid>/Tiles.
    StringBuilder buf = new StringBuilder(buildMapsRoot(ctx));
    buf.append(cid).append("/");
    buf.append(pid).append("/");
    buf.append("Tiles");
    return buf.toString();
  }

  public static String buildLiveXpGalleryRssUrl(Context context, boolean loadRecentGallery) {
    Resources r = context.getResources();
    // Reads the server_root resource directly, so neither DEBUG_API_ROOT nor the admin-tools
    // endpoint applies; cid and pid are lowercased before encoding.
    String serverRoot = r.getString(R.string.server_root);
    String cid = r.getString(R.string.cid);
    String pid = Model.getPid();
    // Recent galleries use type "default", others "popular".
    String type = loadRecentGallery ? "default" : "popular";

    StringBuilder buffer = new StringBuilder(serverRoot + "api.php?method=rss_stories");
    buffer.append("&cid=").append(URLEncoder.encode(cid.toLowerCase()));
    buffer.append("&pid=").append(URLEncoder.encode(pid.toLowerCase()));
    buffer.append("&version=1.0");
    buffer.append("&type=").append(URLEncoder.encode(type));

    return buffer.toString();
  }
}
