/*
 * Brings a schedule database of one type up to date from the server. downloadChanges asks the
 * get-updates endpoint for the action's pid, language and version, and the JSON reply's content
 * and type decide the path. A changelist is applied to a copy of the current revision file. A full
 * SQLite file is downloaded to the cache, verified and moved in as the next revision, on a
 * background thread when a database is already loaded. Static state is shared by all callers:
 * FULL_DOWNLOADS_IN_PROGRESS stops a second update of a type while its full download runs, and the
 * prompt fields limit how often an off-wifi download is asked about.
 */
package com.pritelor.core.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionDBUpdate;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DBStatus;
import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.HttpRequest;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class EventbaseDBUpdater {
  private static final String TAG = "eb.XomoDbUpdater";
  private static final String ENCRYPTION_KEY_HEADER = "X-Db-Info";
  private static final int MAX_DECOMMISSIONED_RETRIES = 3;

  /**
   * Time after which an off-wifi update may prompt again; null until the first prompt completes,
   * then set four hours ahead by the prompt callback in downloadFull.
   */
  private static Date NEXT_DOWNLOAD_PROMPT = null;
  /**
   * Set by showDownloadPrompt; inside the four-hour window an off-wifi full download goes ahead
   * only while this is true.
   */
  private static boolean AGREED_TO_DB_DOWNLOAD = false;

  // Map of any database downloading
  private static HashMap<EventbaseDB.Type, EventbaseDB.Type> FULL_DOWNLOADS_IN_PROGRESS = new HashMap<>();

  /**
   * Receives the prompt result; downloadFull's implementation re-enters downloadFull when
   * permitted and cancels the action otherwise.
   */
  private interface DownloadPromptListener {
    void complete(boolean permitted);
  }

  /**
   * Only clears the in-progress markers so later downloadChanges calls are no longer cancelled; a
   * download thread already running is not stopped.
   */
  public static void deactivate() {
    FULL_DOWNLOADS_IN_PROGRESS.clear();
  }

  private static String queryAppVersion() {
    return null;
  }

  /**
   * The config interval is taken as minutes and converted to seconds, e.g. 30 gives a time 1800
   * seconds from now.
   */
  private static Date getNextDownloadPromptTime() {
    return DateUtil.addSeconds(new Date(), KV.CONFIG_db_download_prompt_interval() * 60);
  }

  private static boolean checkAppVersion() {
    return true;
  }

  /**
   * Moves src into the file for the next revision of the pid, skipping past revisions that already
   * exist, and records the chosen revision in Prefs so later path lookups find it. Example: action
   * revision 4 first tries 5; if 5 and 6 exist it lands on 7.
   */
  private static void reviseDbFile(File src, ActionDBUpdate action, EventbaseDB.Type dbType) throws Exception {
    String pid      = action.getPid();
    int revision    = action.getRevision() + 1;
    File dest       = EventbaseDB.pathForTypePidAndRevision(action.getContext(), dbType, pid, revision);
    int tries       = 100;

    while (dest != null && dest.exists()) {
      Log.w(TAG, "Already have DB revision " + pid + " " + Integer.toString(revision));
      dest = EventbaseDB.pathForTypePidAndRevision(action.getContext(), dbType, pid, ++revision);
      // Gives up with an exception once 100 candidate revisions in a row already exist.
      if (--tries == 0) {
        throw new Exception("Revision failure " + pid + " " + Integer.toString(revision));
      }
    }
    FileUtil.move(src, dest);
    // Recorded only after the move returns, so an exception from the move leaves the stored
    // revision unchanged.
    Prefs.sharedInstance().setPidRevision(dbType, pid, revision);
  }

  /**
   * Runs the whole changelist as one execute inside a transaction, then runs an integrity check. A
   * non-empty error becomes an AppError naming the from and to versions. The finally block closes
   * the database whether the SQL or the check fails.
   */
  private static void applyChangeList(ActionDBUpdate action, String changelist, SqliteDB db) throws Exception {
    String error = null;

    db.open();
    try {
      db.beginTransaction();
      db.execute(changelist);
      db.setTransactionSuccessful();
      db.endTransaction();
      if ( (error=db.integrityCheckError()) != null && error.length() > 0) {
        throw new AppError(error, new Exception("applyChangeList: Integrity check failed, Changelist_ " + action.getVersion() +  "_to_" + db.getVersion()));
      }
    }
    finally {
      db.close();
    }
  }

  /**
   * Works on a ".tmp" copy of the current revision file, so a failing changelist or integrity
   * check leaves the live file untouched; only a good copy is promoted to the next revision by
   * reviseDbFile.
   */
  private static void applyChangelist(String changelist, ActionDBUpdate action) throws Exception {
    EventbaseDB.Type dbType = action.getDbType();
    File src                = EventbaseDB.pathForTypePidAndRevision(action.getContext(), dbType, action.getPid(), action.getRevision());
    File dest               = (src==null) ? null : new File(src.getAbsolutePath() + ".tmp");

    if (dest == null) {
      throw new Exception("Null destination");
    }
    FileUtil.copy(src, dest);
    // Opens the copy with the action's encryption key, since it is a byte copy of the encrypted
    // source.
    SqliteDB db = new SqliteDB("", "", "", dest, action.getEncryptionKey());
    applyChangeList(action, changelist, db);
    reviseDbFile(dest, action, dbType);
  }

  /**
   * Public entry point: asks for changes since the action's current version.
   */
  public static void downloadChanges(@NonNull ActionDBUpdate action) {
    downloadChanges(action, action.getVersion());
  }

  /**
   * A null version omits the version parameter; the changelist failure fallback below calls this
   * with null.
   */
  private static void downloadChanges(@NonNull ActionDBUpdate action, @Nullable String version) {
    String url        = null;
    EventbaseDB.Type dbType  = action.getDbType();

    // A full download of this type is already running on a thread, so this request is dropped.
    if (FULL_DOWNLOADS_IN_PROGRESS.containsKey(dbType)) {
      action.cancel();
      return;
    }
    EventbaseDB db = Model.sharedInstance().getDbByType(dbType);
    // If the loaded database has the same pid and a higher numeric version than the one requested,
    // the request is stale and cancelled. For example, loaded 12 and requested 10 cancels. A
    // non-numeric or null version throws here, is logged, and the update continues.
    if (db != null && action.getPid().equals(db.getPid())) {
      try {
        int v = Integer.parseInt(db.getVersion());
        if (v > Integer.parseInt(version)) {
          action.cancel();
          return;
        }
      } catch(Exception e) {
        Log.e(TAG, "downloadChanges purge dupes", e);
      }
    }

    DBStatus.notify(dbType, DBStatus.Type.UPDATE_STARTED);

    // The version parameter is added only when non-empty, so a null or empty version asks the
    // server without one.
    url = ConfigReader.getEventbaseScheduleDbDomain(action.getContext()) + "v1/admin/product/database/get-updates/?pid=" + action.getPid() + "&lang=" + action.getAuthority().getUserDefaultLanguage();
    if (version != null && version.length() > 0) {
      url += "&version=" + version;
    }

    Log.d(TAG, "downloadChanges url: " + url);
    URL theUrl;
    try {
      theUrl = new URL(url);
    } catch (Exception e) {
      // A malformed URL ends the action as a failure before any request is made.
      action.failure(new AppError("downloadChanges could not parse " + url, e));
      return;
    }

    HttpRequest request = new HttpRequest(theUrl);
    request.addRequestHeader("User-Agent", action.getAuthority().getDefaultUserAgent());
    request.exec();
    int status       = request.getResponseCode();
    String raw       = request.getResponseString();
    Log.d(TAG, "downloadChanges received: " + raw);

    if (status == HttpURLConnection.HTTP_OK) {
      try {
        JSONObject jso = new JSONObject(raw);
        String content = JsonUtil.nullString(jso, "content");
        String type    = JsonUtil.nullString(jso, "type");

        // An empty content field means the server has nothing newer, so the action is cancelled
        // rather than failed.
        if (content == null || content.length() == 0) {
          Log.d(TAG, "downloadChanges: Schedule DB is up to date");
          DBStatus.notify(dbType, DBStatus.Type.DEBUG, "XOMO DEBUG " + raw + " CHANGELIST");
          action.cancel();
        }
        else {
          // An explicit type wins: "sqlite" means full, "changelist" means diff. Without one, a
          // content URL ending in "/" is a diff only when it contains "/diff"; anything else is
          // logged and treated as full. For example, type null with content ending "/x/diff/" is
          // loaded as a changelist.
          boolean needFullDownload = false;

          if ("sqlite".equals(type)) {
            needFullDownload = true;
          }
          else if ("changelist".equals(type)) {
            needFullDownload = false;
          }
          else if (content.endsWith("/")){
            if (content.contains("/diff")) {
              needFullDownload = false;
            }
            else {
              needFullDownload = true;
            }
          }
          else {
            Log.e(TAG, "downloadChanges: DB type not supported: " + type);
            needFullDownload = true;
          }

          if (needFullDownload) {
            downloadFull(action, content);
          } else {
            try {
              loadScheduleChangelist(action, content);
              action.success();
            } catch(Exception e) {
              Log.e(TAG, "loadScheduleChangelist", e);
              // fall back to full download if the diff fails
              downloadChanges(action, null);
            }
          }
        }
      }
      catch (Exception e) {
        // JSON parse errors and exceptions from the full download path all end in the authority's
        // failure handler.
        Log.e(TAG, Log.currentMethodName(), e);
        action.getAuthority().handleFailure(request, action, true);
      }
    }
    else {
      String error = "Changes download failed: " + status + " " + raw;
      // A status of 0 is taken as no network: a retry is scheduled for reconnect, and the failure
      // is still reported.
      if (status == 0) {
        error = "Network not available";
        Model.sharedInstance().retryDbUpdateOnReconnect(dbType);
      }
      Log.e(TAG, error);
      action.getAuthority().handleFailure(request, action, true);
    }
  }

  /**
   * Records agreement and calls the listener at once with true, so the callback runs before this
   * method returns.
   */
  private static void showDownloadPrompt(ActionDBUpdate action, final DownloadPromptListener listener) {
    AGREED_TO_DB_DOWNLOAD = true;
    listener.complete(AGREED_TO_DB_DOWNLOAD);
  }

  /**
   * Decides whether a full download may run, then runs it inline or on a new thread. Only updates
   * (non-null version) made off wifi are gated; new databases and wifi updates go straight
   * through.
   */
  private static void downloadFull(ActionDBUpdate action, final String db_url) {
    EventbaseDB.Type dbType = action.getDbType();
    boolean download = true;
    // if we're updating (versus just downloading new DB)
    // prompt about wifi
    if (action.getVersion() != null && !NetworkService.isWifiNetwork(action.getContext())) {
      // No prompt yet, or the window has passed. The callback sets the next prompt four hours
      // ahead and re-enters downloadFull. That second pass finds the window open and
      // AGREED_TO_DB_DOWNLOAD true, so it downloads instead of prompting again.
      if (NEXT_DOWNLOAD_PROMPT == null || NEXT_DOWNLOAD_PROMPT.compareTo(new Date()) < 0) {
        showDownloadPrompt(action, new DownloadPromptListener() {
          @Override
          public void complete(boolean permitted) {
            NEXT_DOWNLOAD_PROMPT = DateUtil.addHours(new Date(), 4);
            if (permitted) {
              downloadFull(action, db_url);
            } else {
              action.cancel();
            }
          }
        });
        // The listener callback continues or cancels the flow, so this call must not go on to
        // download.
        return;
      }
      // nag only every 4 hours off wifi
      else if (NEXT_DOWNLOAD_PROMPT != null && NEXT_DOWNLOAD_PROMPT.compareTo(new Date()) > 0 && AGREED_TO_DB_DOWNLOAD) {
        download = true;
      } else {
        // Inside the window without agreement, the download is skipped and the action cancelled
        // below.
        download = false;
        DBStatus.notify(dbType, DBStatus.Type.DEBUG, "skipping download - 4 hour off wifi window");
      }
    } else {
      DBStatus.notify(dbType, DBStatus.Type.DEBUG, action.getVersion() != null ? "skipping dialog - on Wifi" : "skipping dialog - new DB");
    }
    AnalyticsService.sharedInstance().onScreen("Schedule Update", "Db Download", download ? "downloadYes" : "downloadNo");
    if (!download) {
      action.cancel();
      return;
    }
    // A configured external content URL takes precedence over the URL from the server response.
    String url = KV.CONFIG_external_db_content_url();
    if (url == null || url.length() == 0) {
      url = db_url;
    }

    DBStatus.notify(dbType, DBStatus.Type.DOWNLOAD_PROGRESS, 0.0f);

    // When a database is already loaded and async is allowed, the type is marked in progress and
    // the action reports success at once, before the thread starts the download. The first
    // database is downloaded inline on the calling thread.
    if (Model.sharedInstance().hasDb() && !KV.CONFIG_db_download_async_disabled()) {
      FULL_DOWNLOADS_IN_PROGRESS.put(action.getDbType(), action.getDbType());
      action.success();
      final String theUrl = url;
      new Thread(new Runnable() {
        public void run() {
          downloadFullAsync(action, theUrl);
        }
      }).start();
    } else {
      downloadFullAsync(action, url);
    }
  }

  /**
   * Downloads the SQLite file, checks its size, MD5 and integrity, then promotes it to the next
   * revision. Failures choose between a reconnect retry, a fresh re-queue, or the failure handler.
   * The in-progress marker is removed at the end on both success and failure.
   */
  private static void downloadFullAsync(ActionDBUpdate action, String url) {
    EventbaseDB.Type dbType = action.getDbType();
    boolean maybeNetwork = false;
    int status = 0;
    HttpRequest request = null;
    try {
      // The temp file lives in the app cache dir, named from the type alias and pid with a
      // ".sqlite" suffix.
      File downloadFilePath = File.createTempFile(dbType.getAlias() + "_download_" + action.getPid(), ".sqlite", action.getContext().getCacheDir());
      request = new HttpRequest(new URL(url));
      request.addRequestHeader("Accept-Encoding", "gzip");
      request.addRequestHeader("Cache-Control", "no-cache");
      request.addRequestHeader("User-Agent", action.getAuthority().getDefaultUserAgent());
      // A stored ETag from Prefs is passed to the request as its expected ETag;
      // fakePartialDownload is what stores one.
      request.setExpectedEtag(Prefs.sharedInstance().getDownloadResumeEtagForDb(dbType));
      request.setChecksumAlgorithm("md5");
      request.setOutputPath(downloadFilePath);

      Log.d(TAG, "Url: " + url);
      request.setProgressHandler(new HttpRequest.ProgressHandler() {
        public void handleProgress(HttpRequest request, float progress) {
          DBStatus.notify(dbType, DBStatus.Type.DOWNLOAD_PROGRESS, progress);
        }
      });
      request.exec();

      status = request.getResponseCode();
      // Both 200 and 206 (partial, for a resumed download) count as success.
      if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
        throw new Exception("HTTP Response: " + status);
      }

      long size = downloadFilePath.length();
      // A file under 32 bytes is treated as incomplete. Exactly 0 bytes is flagged as a likely
      // network problem, which schedules a retry on reconnect.
      if (size < 32) {
        maybeNetwork = size == 0;
        throw new Exception("Download did not complete");
      }

      // The MD5 is compared only when the server sends a Content-MD5 header.
      String md5 = request.getResponseHeader("Content-MD5");
      if (md5 != null) {
        String actualMd5 = request.getChecksum();
        if (!md5.equals(actualMd5)) {
          throw new Exception("MD5 Expected '" + md5 + "' Got '" + actualMd5 + "'");
        }
      }

      // The header ENCRYPTION_KEY_HEADER is the encryption key if DB encrypted, otherwise not present
      String encryptionKey = request.getResponseHeader(ENCRYPTION_KEY_HEADER);
      // An empty key header counts as absent, so the file is checked and later stored as
      // unencrypted for this pid.
      if (encryptionKey != null && encryptionKey.length()==0) {encryptionKey = null;}
      // Integrity is checked with the key EventbaseDB derives from the type and the header key,
      // before the file replaces anything.
      String err = new SqliteDB("", "", "", downloadFilePath, EventbaseDB.getEncryptionKey(dbType, encryptionKey)).integrityCheckError();
      if (err != null) {
        throw new Exception(err);
      }

      reviseDbFile(downloadFilePath, action, dbType);
      // The key is saved per pid only after the file has been moved into place.
      if (encryptionKey != null) { Prefs.sharedInstance().setPidEncryptionKey(dbType, action.getPid(), encryptionKey); }
      // reviseDbFile normally moves the file away; this deletes whatever is still at the temp
      // path.
      if (downloadFilePath.exists()) {
        FileUtil.delete(downloadFilePath);
      }
      action.success();
    } catch (Exception e) {
      Log.e(TAG, Log.currentMethodName(), e);
      boolean reinvoked = false;
      // A failed 206 response drops the resume ETag and enqueues a new action copied from this
      // one. That path skips the failure handler, so the action is not reported failed while the
      // retry is pending.
      if (maybeNetwork) {
        Model.sharedInstance().retryDbUpdateOnReconnect(dbType);
      } else {
        // a failed resumed download: drop the resume ETag and start over
        if (status == HttpURLConnection.HTTP_PARTIAL) {
          Prefs.sharedInstance().setDownloadResumeEtagForDb(dbType, null);
          new ActionDBUpdate(action).enqueue();
          reinvoked = true;
        }
      }
      if (!reinvoked) {
        action.getAuthority().handleFailure(request, action, true);
      }
    }
    // Cleared after both outcomes so the next downloadChanges for this type is not cancelled by
    // the in-progress check.
    FULL_DOWNLOADS_IN_PROGRESS.remove(dbType);
  }

  // Downloads the first bytes of the file and stores its ETag so a later download can resume
  private static void fakePartialDownload(ActionDBUpdate action, String url, final File downloadPath) {
    URL theUrl;
    try {
      theUrl = new URL(url);
    } catch(Exception e) {
      return;
    }
    // Range bytes=0-1000 asks for the first 1001 bytes only.
    HttpRequest request = new HttpRequest(theUrl);
    request.addRequestHeader("Accept-Encoding", "gzip");
    request.addRequestHeader("Range", "bytes=0-1000");

    // The body goes to the temp output path HttpRequest computes for downloadPath, not to
    // downloadPath itself.
    final File tempDownloadPath = HttpRequest.calcTempOutputPath(downloadPath);
    request.setDataHandler(new HttpRequest.DataHandler(){
      @Override public void handleData(HttpRequest request, HttpURLConnection conn) throws IOException {
        InputStream input = null;
        FileOutputStream output = null;
        try {
          input = conn.getInputStream();
          output = new FileOutputStream(tempDownloadPath);
          byte[] buffer = new byte[1024];
          int readLength;
          // Copies until read returns 0 or -1.
          while ((readLength = input.read(buffer)) > 0)
            output.write(buffer, 0, readLength);
        } finally {
          // Each stream is closed in its own try, so a failing close on one still lets the other
          // close.
          if (input != null)
            try {input.close();} catch(Exception e) {Log.e(TAG, "fakePartialDownload close input", e);}
          if (output != null)
            try {output.close();} catch(Exception e) {Log.e(TAG, "fakePartialDownload close output", e);}
        }
      }
    });
    request.exec();
    int status = request.getResponseCode();
    // A reply without an ETag header stores null, which leaves no resume ETag for this type.
    if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
      String etag = request.getResponseHeader("ETag");
      Prefs.sharedInstance().setDownloadResumeEtagForDb(action.getDbType(), etag);
    }
  }

  /**
   * Fetches the changelist text, checks its MD5 when a Content-MD5 header is present, and applies
   * it. Non-200/206 statuses throw, which downloadChanges catches to retry without a version.
   */
  private static void loadScheduleChangelist(ActionDBUpdate action, String url) throws Exception {
    HttpRequest request = new HttpRequest(new URL(url));
    request.addRequestHeader("User-Agent", action.getAuthority().getDefaultUserAgent());
    request.addRequestHeader("Accept-Encoding", "gzip");
    request.setChecksumAlgorithm("md5");
    request.exec();

    int status = request.getResponseCode();
    if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL) {
      String md5 = request.getResponseHeader("Content-MD5");
      if (md5 != null) {
        String actualMd5 = request.getChecksum();
        if (!md5.equals(actualMd5)) {
          throw new Exception("MD5 Expected '" + md5 + "' Got '" + actualMd5 + "'");
        }
      }
      String changelist = request.getResponseString();

      applyChangelist(changelist, action);
    } else {
      throw new Exception("HTTP Response: " + status);
    }
  }
}
