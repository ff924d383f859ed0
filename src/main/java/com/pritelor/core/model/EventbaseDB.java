/*
 * Finds, opens, versions and deletes SQLite database files kept per pid and per kind (attendee or
 * schedule). Static helpers build a per-pid folder and a revision-numbered file path inside it.
 * openWithTypeAndPid combines that path with the revision and stored key from Prefs, hands them to
 * the SqliteDB base class and opens the connection. Version queries differ by kind because each
 * kind keeps its info table in a different shape. cleanupRevisions and deleteDatabaseForTypeAndPid
 * work on the same per-pid folder, removing older revision files or every file.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.io.File;

public class EventbaseDB extends SqliteDB {
    private static final String TAG = "eb.EventbaseDB";
    
    // Fields
    private final Type mType;
    private final String mPid;
    
    /**
     * Attempts to open the database stored in the filesystem for the selected pid,
     * using the revision recorded in the preferences.
     */
    @Nullable public static EventbaseDB openWithTypeAndPid(@NonNull final Context context, @NonNull final Type type, @NonNull final String pid) {
        // All db files are in their own folders
        int revision = Prefs.sharedInstance().getPidRevision(type, pid);
        // The path helper also creates the pid folder when it is missing, so this call can leave
        // an empty folder even when no database exists; a null path means the folder could not be
        // made.
        final File dataFile = EventbaseDB.pathForTypePidAndRevision(context, type, pid, revision);
        
        EventbaseDB db = null;
        if (dataFile != null && dataFile.exists()) {
            final String key = Prefs.sharedInstance().getPidEncryptionKey(type, pid);
            db = new EventbaseDB(type, pid, dataFile, key);
            db.open();
            // A file that exists but fails to open yields null rather than a half-working
            // instance, so callers need only a null check.
            if (!db.goodConnection()) {
                db = null;
            }
        }
        return db;
    }
    
    /**
     * Each uid forms part of the folder and file names, so changing one would separate the code
     * from the files already on disk.
     */
    public enum Type {
        ATTENDEE("attendee", "Attendees", "attendee_db"),
        SCHEDULE("schedule", "Schedule", "schedule_db");
        
        private String mUid;
        private String mName;
        private String mAlias;
        
        Type( final String uid, final String name, final String alias ) {
            mUid = uid;
            mName = name;
            mAlias = alias;
        }
        
        public String getUid() {
            return mUid;
        }
        public String getName() {
            return mName;
        }
        public String getAlias() {
            return mAlias;
        }
    }
    
    public EventbaseDB(final Type type, @NonNull final String pid, @NonNull final File file, @Nullable final String password) {
        // The three enum strings go to the base class in uid, name, alias order.
        super(type.getUid(), type.getName(), type.getAlias(), file, password);
        mType = type;
        mPid = pid;
    }
    
    // Standard functions
    public Type getType() {
        return mType;
    }
    @Override
    public String getVersion() {
        String version;
        switch (mType) {
            case ATTENDEE:
                // Attendee databases hold their version as a key/value row.
                version = getString("SELECT value FROM info WHERE key = ?", "version");
                break;
            case SCHEDULE:
            default:
                // Schedule databases may hold several info rows; the highest db_version is taken.
                version = getString("SELECT info.db_version FROM info ORDER BY db_version DESC LIMIT 1");
                break;
        }
        return version;
    }
    
    public int getVersionInt() {
        int i = 0;
        // Only SCHEDULE versions are parsed. ATTENDEE always yields 0, and a version that does not
        // parse as an integer is logged and also yields 0.
        switch (mType) {
            case ATTENDEE:
                break;
            case SCHEDULE: {
                try {
                    i = Integer.parseInt(getVersion());
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }
                break;
            }
        }
        return i;
    }
    
    public boolean isSeedDatabase() {
        // A schedule database whose version string is exactly "0" counts as the seed; attendee
        // databases never do.
        return getType() == Type.SCHEDULE && "0".equals(getVersion());
    }
    
    @NonNull public String getPid() {
        return mPid;
    }
    
    // Utilities
    @Nullable static public File folderForTypeAndPid(final Context context, final Type type, final String pid) {
        File file = FileUtil.getAppFolder(context);
        if (null != file) {
                // For pid p7 and SCHEDULE this gives <app folder>/databases/p7_schedule/.
                file = new File(file.getAbsolutePath()+File.separator+"databases"+File.separator+pid+"_"+type.getUid()+File.separator);
            if (!file.exists()) {
                boolean created = file.mkdirs();
                if (!created) {
                    Log.e(TAG, Log.currentMethodName() + " could not create " + file);
                    file = null;
                }
            }
        }
        return file;
    }
    @Nullable static public File pathForTypePidAndRevision(final Context context, final Type type, final String pid, final int revision) {
        final File folder = folderForTypeAndPid(context, type, pid);
        // Continuing the example, revision 2 gives p7_schedule_2.sqlite inside that folder.
        // cleanupRevisions relies on the revision being the last underscore-separated part before
        // the extension.
        return null == folder ? null : new File(folder.getAbsolutePath()+File.separator+pid+"_"+type.getUid()+"_"+Integer.toString(revision)+".sqlite");
    }
    
    @Nullable static public String getEncryptionKey(final Type type, String key) {
        if (key != null) {
            int algorithm = 0;
            // A stored key "1:::abc" splits into algorithm 1 and key "abc". A key with no
            // separator, or with more than one, keeps algorithm 0 and is returned unchanged.
            final String[] keyParts = key.split(":::");
            if (keyParts.length==2) {
                try {
                    algorithm = Integer.parseInt(keyParts[0]);
                    key = keyParts[1];
                } catch (Exception e) {
                    // leave as defaults
                    Log.e(TAG, Log.currentMethodName(), e);
                }
            }
            switch (algorithm) {
                case 0: { // no encryption
                    break;
                }
                case 1: { // use encryption
                    final String dbEncryptionSecret = Product.getInstance().getDbEncryptionSecret();
                    if (dbEncryptionSecret != null && dbEncryptionSecret.length() > 0) {
                        // the stored key acts as a salt, the product's secret turns it into the real key
                        key = StringUtil.md5(dbEncryptionSecret + ":::" + key);
                    }
                    else {
                        // Without a secret, the stripped salt itself is returned as the key.
                        Log.e(TAG, "getEncryptionKeyForPid ProductCustom.getDbEncryptionSecret() must be defined to use encryption");
                    }
                    break;
                }
                default: {
                    // For an unknown algorithm the key after the separator is returned as it
                    // stands.
                    Log.e(TAG, "getEncryptionKeyForPid Unknown algorithm " + algorithm);
                    break;
                }
            }
        }
        return key;
    }
    
    /**
     * Only looks up the default pid's current schedule file; the method returns false both when
     * that file exists and when it does not.
     */
    static boolean initDbToDocsIfNecessary( final Context context ) {
        final String pid = ConfigReader.getDefaultPid(context);
        if (pid != null) {
            final Type type = Type.SCHEDULE;
            final int revision = Prefs.sharedInstance().getPidRevision(type, pid);
            final File scheduleDBFile = EventbaseDB.pathForTypePidAndRevision(context, type, pid, revision);

            if (scheduleDBFile != null && scheduleDBFile.exists()) {
                return false;
            }
        }
        return false;
    }
    
    static void deleteDatabaseForTypeAndPid( final Context context, final EventbaseDB.Type dbType, final String pid ) {
        final File folder = EventbaseDB.folderForTypeAndPid(context, dbType, pid);
        if (null != folder) {
            final File contents[] = folder.listFiles();
            // delete every file
            int rev = contents.length;
            // Counts down through the listing; a failed delete is logged and the remaining files
            // are still tried.
            while (rev-- > 0) {
                try {
                    FileUtil.delete(contents[rev]);
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName(), e);
                }
            }
        }
    }
    
    public static void cleanupRevisions( final Context context, Type dbType, String pid, int currentRevision ) {
        final File folder = EventbaseDB.folderForTypeAndPid(context, dbType, pid);
        File files[];
        if (null == folder) {
            files = null;
        }
        else {
            files = folder.listFiles();
        }
        if (files != null) {
            // Get rid of all revisions of the pid db before revision
            for (File f : files) {
                String fileName = f.getName();
                if (fileName.endsWith(".sqlite")) {
                    String[] result = fileName.split("\\.");
                    fileName = result[0];
                    result = fileName.split("_");
                    int rev = 0;
                    if (result.length>0) {
                        // For "p7_schedule_3.sqlite" the name before the first dot is
                        // "p7_schedule_3", whose last underscore part gives revision 3.
                        rev = Integer.parseInt(result[result.length-1]);
                    }
                    // With currentRevision 5, revisions 1 to 4 are deleted; the current revision,
                    // newer ones and revision 0 stay.
                    if (rev>0 && rev<currentRevision) {
                        try {
                            FileUtil.delete(f);
                        } catch (Exception e) {
                            Log.e(TAG, Log.currentMethodName(), e);
                        }
                    }
                }
            }
        }
    }
}
