/*
 * Stores messages (instant, stream, email, PSN) in three SQLite tables: one for the message rows,
 * one for hashtags and one for likes. migrate creates these tables. The factories build unsaved
 * drafts in memory that are already marked hydrated. Instances made from a uid load their row
 * once, on the first getter call, through hydrate. save writes every field back with REPLACE and
 * then rewrites the hashtag rows. cursorForFilters turns a FilterSet into one SQL query that lists
 * message uids. Likes keep a cached "liked by me" flag beside the table rows, and per-master
 * version strings are kept in Prefs under keys built from the master table and the type code.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Locally stored message: instant, stream, email or PSN, with its hashtags and likes.
 */
public class Message extends DataObject {

    /**
     * Used for logging in static methods; instance methods pass this to Log instead.
     */
    private static final String TAG = "eb.Message";

    /**
     * Subfolder of the app cache folder where PSN images are kept, one file per message named by
     * its uid with a .png suffix.
     */
    private static final String PSN_IMAGE_CACHE_FOLDER = "psn";

    /**
     * These values are stored in the type column and also index MESSAGE_TYPE_NAMES, so they must
     * stay 0 to 3 in this order.
     */
    public static final int MESSAGE_TYPE_INSTANT = 0;
    public static final int MESSAGE_TYPE_STREAM = 1;
    public static final int MESSAGE_TYPE_EMAIL = 2;
    public static final int MESSAGE_TYPE_PSN = 3;

    /**
     * One-letter type codes used by getMessagesVersionKey, indexed by the type constants; a type
     * outside 0 to 3 throws ArrayIndexOutOfBoundsException there.
     */
    private static String MESSAGE_TYPE_NAMES[] = { "I", "S", "E", "P" };

    /**
     * Stored in the status column; messagesMarkRead moves RECEIVED to READ, and the messageUnread
     * filter treats any status other than READ as unread.
     */
    public static final int MESSAGE_STATUS_DRAFT = 0;
    public static final int MESSAGE_STATUS_PENDING = 1;
    public static final int MESSAGE_STATUS_RECEIVED = 2;
    public static final int MESSAGE_STATUS_READ = 3;

    /**
     * Stored in the moderation column; updateModeration clears visibility for REJECTED and
     * DELETED, and MODERATOR makes getDisplayName show the moderator name.
     */
    public static final int MESSAGE_MODERATION_UNMODERATED = 0;
    public static final int MESSAGE_MODERATION_ALLOWED = 1;
    public static final int MESSAGE_MODERATION_REJECTED = 2;
    public static final int MESSAGE_MODERATION_MODERATOR = 3;
    public static final int MESSAGE_MODERATION_DELETED = 4;

    /**
     * Type name (getDbTypeName, such as "msg") and uid of the object the message belongs to;
     * getMasterType turns the pair back into an object.
     */
    private String mMasterObjType;
    private String mMasterObjUid;
    private int mType;
    private String mSenderUid;
    private String mRecipientUid;
    private String mSubject;
    private String mBody;
    private int mStatus;
    private int mModeration;
    private Date mTimestamp;
    private boolean mVisible;
    private boolean mSynced;
    /**
     * Uid of the message this one replies to; null for top-level messages, which cursorForFilters
     * selects by default with parent_uid IS NULL.
     */
    private String mParentUid;
    private boolean mAnonymous;
    private String mPictureUrl;
    private String mPictureBigUrl;
    /**
     * x holds the width and y the height, matching the column order used by hydrate and save.
     */
    private Point mPictureSize;
    private Point mPictureBigSize;
    /**
     * Null until getHashTags first reads the message_hashtag rows; it is assigned only there.
     */
    private HashSet<String> mHashTags;
    private int mLikesCount;
    /**
     * Boolean rather than boolean so null can mean not looked up yet; getLikedByMe fills it from
     * the database, and setLikes resets it to null.
     */
    private Boolean mLikedByMe;
    /**
     * Set by setLikeByMe to the liked value of the most recent call that stored the like as
     * unsynced.
     */
    private boolean mLikeUnsynced;
    /**
     * Loaded from the row; getReplies overwrites it in memory with the number of replies found,
     * but only when there is at least one.
     */
    private int mCommentsCount;

    /**
     * Creates each table and its indexes only when the table is missing, so existing tables are
     * never altered and a column added to a CREATE statement reaches only new databases. Any
     * exception is logged and swallowed, so a failure on one table skips the tables after it until
     * the next call.
     */
    static void migrate(Store store) {
        try {
            if (!store.tableExists("message")) {
                String sql = "CREATE TABLE message ("
                        + "uid               VARCHAR PRIMARY KEY NOT NULL,"
                        + "master_obj_type   VARCHAR NOT NULL,"
                        + "master_obj_uid    VARCHAR NOT NULL,"
                        + "type              INTEGER DEFAULT 0," // 0 = instant, 1 = streams, 2 = email, 3 = psn
                        + "sender            VARCHAR DEFAULT NULL," // Attendee or null.
                        + "recipient         VARCHAR DEFAULT NULL," // Attendee or null.
                        + "subject           VARCHAR DEFAULT NULL," // Usually only used by email.
                        + "body              VARCHAR DEFAULT NULL,"
                        + "status            INTEGER DEFAULT NULL,"
                        + "moderation        INTEGER DEFAULT NULL,"
                        + "timestamp         TIME DEFAULT NULL,"
                        + "visible           BOOL DEFAULT 0,"
                        + "synced            BOOL DEFAULT 0,"
                        + "parent_uid        VARCHAR DEFAULT NULL,"
                        + "anonymous         BOOL DEFAULT 0,"
                        + "picture_url       VARCHAR DEFAULT NULL,"
                        + "picture_big_url   VARCHAR DEFAULT NULL,"
                        + "picture_size_height       INTEGER DEFAULT 0,"
                        + "picture_size_width        INTEGER DEFAULT 0,"
                        + "picture_big_size_height   INTEGER DEFAULT 0,"
                        + "picture_big_size_width    INTEGER DEFAULT 0,"
                        + "likes_count       INTEGER DEFAULT 0,"
                        + "comments_count    INTEGER DEFAULT 0"
                        + ")";
                store.execute(sql);
                // The index on the master pair serves the master-object filters and
                // messagesMarkRead; the parent_uid index serves reply lookups.
                sql = "CREATE INDEX message_master_obj ON message(master_obj_type,master_obj_uid)";
                store.execute(sql);
                sql = "CREATE INDEX message_parent_uid ON message(parent_uid)";
                store.execute(sql);
            }
            // The unique index on hashtag and message_uid lets save REPLACE each tag without
            // creating duplicate rows.
            if (!store.tableExists("message_hashtag")) {
                String sql = "CREATE TABLE message_hashtag ("
                        + "hashtag         VARCHAR NOT NULL,"
                        + "message_uid     VARCHAR NOT NULL"
                        + ")";
                store.execute(sql);
                sql = "CREATE UNIQUE INDEX message_hashtag_unique ON message_hashtag(hashtag,message_uid)";
                store.execute(sql);
            }
            // The unique pair of message_uid and sender makes REPLACE in setLikeByMe and setLikes
            // overwrite a sender's earlier like row rather than add another.
            if (!store.tableExists("message_likes")) {
                String sql = "CREATE TABLE message_likes ("
                        + "message_uid     VARCHAR NOT NULL,"
                        + "sender          VARCHAR DEFAULT NULL,"
                        + "sender_name     VARCHAR NOT NULL,"
                        + "value           INTEGER DEFAULT 0,"
                        + "synced          BOOL DEFAULT 0"
                        + ")";
                store.execute(sql);
                sql = "CREATE UNIQUE INDEX message_likes_unique ON message_likes(message_uid,sender)";
                store.execute(sql);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    /**
     * Returns the cached instance for the uid, creating it if needed.
     */
    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // With a store this acts as an identity map: the same uid returns the same cached object.
        // A null uid is never cached. Without a store, each call returns a new, unhydrated
        // instance.
        Store store = getStore();
        DataObject result = null;
        if (store != null) {
            result = store.getCachedObject(uid, getDbTypeName());
            if (result == null) {
                result = new Message(uid);
                if (uid != null) {
                    store.setCachedObject(result);
                } else {
                    // A null uid has no row to load; marking it hydrated stops the getters from
                    // running a query with a null uid.
                    result.mHydrated = true;
                }
            }
        } else {
            result = new Message(uid);
        }
        return result;
    }

    /**
     * Binds the instance to the model's local store, which may be null; the rest of the class
     * checks for that before every query.
     */
    protected Message(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    /**
     * Builds a message written by the current user with a fresh uuid. It sets the sender to my
     * attendee, the status to DRAFT, moderation to UNMODERATED, the timestamp to now, and makes
     * the message visible. It is marked hydrated so the getters do not look for a row that does
     * not exist yet. Nothing is written until save is called.
     */
    @NonNull
    public static Message createAsUserMessageOfType(int messageType, String body, String subject,
                                                    String recipientUid, DataObject parentObj,
                                                    Message parentMessage, boolean anonymous,
                                                    String pictureUrl, String pictureBigUrl,
                                                    int likesCount, int commentsCount) {
        // This check only logs; the message is still created, with null master fields when
        // parentObj is null.
        if ( parentObj==null || parentObj.getDbTypeName()==null || !parentObj.isReal() ) {
            Log.e(TAG, "Must associate messages with a well defined, real object");
        }
        Message result = new Message(StringUtil.uuid());
        // The master type is the type name ("msg" for a Message parent), not the table name;
        // getMasterType and the masterType filter depend on this.
        result.mMasterObjType = parentObj==null ? null : parentObj.getDbTypeName();
        result.mMasterObjUid = parentObj==null ? null : parentObj.getUid();
        if ( parentMessage!=null ) {
            result.mParentUid = parentMessage.getUid();
        }
        result.mType = messageType;
        result.mSenderUid = Attendee.myAttendeeUid();
        result.mRecipientUid = recipientUid;
        result.mSubject = subject;
        result.mBody = body;
        result.mStatus = MESSAGE_STATUS_DRAFT;
        result.mModeration = MESSAGE_MODERATION_UNMODERATED;
        result.mTimestamp = Model.currentDateTime();
        result.mVisible = true;
        result.mAnonymous = anonymous;
        result.mPictureUrl = pictureUrl;
        result.mPictureBigUrl = pictureBigUrl;
        result.mLikesCount = likesCount;
        result.mCommentsCount = commentsCount;
        result.mHydrated = true;
        return result;
    }

    /**
     * Returns the shared prototype used by the static methods for the store, the table name and
     * the list queries.
     */
    @NonNull
    public static DataObject helper() {
        return DataObject.helper(Message.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return "message";
    }

    /**
     * The type name "msg" is what master_obj_type holds; the table name "message" is used for SQL
     * and for version keys, so the two must not be swapped.
     */
    @Override
    @Nullable
    public String getDbTypeName() {
        return "msg";
    }

    /**
     * Checks only whether a row exists; it is false for a null uid or a missing store.
     */
    @Override
    public boolean existsInDb(@Nullable String uid) {
        boolean result = false;
        SqliteDB store = getStore();
        if ( uid!=null && store != null) {
            result = store.getString("SELECT uid FROM message WHERE uid = ?", uid) != null;
        }
        return result;
    }

    // Factory methods.

    @NonNull
    public static Message createAsEmailMessage(String title, String body, String recipientUid) {
        // subject, body, to
        String subject = title;
        // Email messages attach to the currently loaded data set, and the title becomes the
        // subject.
        return Message.createAsUserMessageOfType(MESSAGE_TYPE_EMAIL, body, subject, recipientUid, Model.sharedInstance().getLoadedDataSet(), null, false, null, null, 0, 0);
    }

    /**
     * Same path as email, but with no subject; the message is addressed to recipientUid under the
     * loaded data set.
     */
    @NonNull
    public static Message createAsInstantMessage(String body, String recipientUid) {
        // body, to
        return Message.createAsUserMessageOfType(MESSAGE_TYPE_INSTANT, body, null, recipientUid, Model.sharedInstance().getLoadedDataSet(), null, false, null, null, 0, 0);
    }

    /**
     * A stream message addressed to a recipient, attached to the loaded data set with no parent
     * message.
     */
    @NonNull
    public static Message createAsStreamMessage(String body, String recipientUid) {
        // body, to
        return Message.createAsUserMessageOfType(MESSAGE_TYPE_STREAM, body, null, recipientUid, Model.sharedInstance().getLoadedDataSet(), null, false, null, null, 0, 0);
    }

    /**
     * A stream post on an object rather than to a person: the recipient is null and the caller
     * chooses anonymity.
     */
    @NonNull
    public static Message createAsStreamMessage(String body, DataObject parentObj, boolean anonymous) {
        // body, master object
        return Message.createAsUserMessageOfType(MESSAGE_TYPE_STREAM, body, null, null, parentObj, null, anonymous, null, null, 0, 0);
    }

    /**
     * Passing parentMessage sets the parent uid, so the default filters leave this reply out of
     * top-level lists and getReplies finds it.
     */
    @NonNull
    public static Message createAsStreamReply(String body, DataObject parentObj, Message parentMessage) {
        // body, master object, parent stream message
        return Message.createAsUserMessageOfType(MESSAGE_TYPE_STREAM, body, null, null, parentObj, parentMessage, false, null, null, 0, 0);
    }

    /**
     * The base factory takes no sizes, so they are set on the result afterwards; x is the width
     * and y the height.
     */
    @NonNull
    public static Message createAsPSNMessage(String body, DataObject parentObj, String pictureUrl,
                                             String pictureBigUrl, Point pictureSize, Point pictureBigSize) {
        // body, master object, picture url, big picture url, picture size, big picture size
        Message result = Message.createAsUserMessageOfType(MESSAGE_TYPE_PSN, body, null, null, parentObj, null, false, pictureUrl, pictureBigUrl,0, 0);
        result.mPictureSize = pictureSize;
        result.mPictureBigSize = pictureBigSize;
        return result;
    }

    /**
     * Attaches the reply to the same master object as its parent. parentMessage must not be null
     * because it is dereferenced. If the parent's master cannot be resolved, the base factory only
     * logs it.
     */
    @NonNull
    public static Message createAsPSNReply(String body, Message parentMessage) {
        // body, parent message
        return Message.createAsUserMessageOfType(MESSAGE_TYPE_PSN, body, null, null, parentMessage.getMasterType(), parentMessage, false, null,null, 0, 0);
    }

    // Mem cacheable attribute accessors.

    @Override
    protected void hydrate() {
        // Loads the row at most once. mValid stays false unless a row is found, so a uid with no
        // row ends up hydrated but invalid, with default fields. With no store the object is still
        // marked hydrated, so the getters do not retry on every call.
        if ( !mHydrated ) {
            mValid = false; // turned on when we find it.
            SqliteDB store = getStore();
            if ( store==null ) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
                return;
            }
            String sql = "SELECT master_obj_type, master_obj_uid, type, sender, recipient, subject, body, status, moderation, timestamp, visible, synced, parent_uid, anonymous, picture_url, picture_big_url, picture_size_width, picture_size_height, picture_big_size_width, picture_big_size_height, likes_count, comments_count FROM message WHERE uid = ?";
            Cursor cursor = null;
            try {
                // uid is the primary key, so there is at most one row, and the loop stops after
                // the first.
                cursor = store.query(sql, mUid);
                while ( cursor.moveToNext() ) {
                    mMasterObjType = SqliteDB.string(cursor, 0, null);
                    mMasterObjUid = SqliteDB.string(cursor, 1, null);
                    mType = SqliteDB.integer(cursor, 2);
                    mSenderUid = SqliteDB.string(cursor, 3, null);
                    mRecipientUid = SqliteDB.string(cursor, 4, null);
                    mSubject = SqliteDB.string(cursor, 5, null);
                    mBody = SqliteDB.string(cursor, 6, null);
                    mStatus = cursor.getInt(7);
                    mModeration = cursor.getInt(8);
                    mTimestamp = SqliteDB.date(cursor, 9);
                    mVisible = SqliteDB.bool(cursor, 10, false);
                    mSynced = SqliteDB.bool(cursor, 11, false);
                    mParentUid = SqliteDB.string(cursor, 12, null);
                    mAnonymous = SqliteDB.bool(cursor, 13, false);
                    mPictureUrl = SqliteDB.string(cursor, 14, null);
                    mPictureBigUrl = SqliteDB.string(cursor, 15, null);
                    // Width comes from column 16 and height from column 17, matching the SELECT
                    // order and the x and y order used in save.
                    mPictureSize = SqliteDB.point(cursor, 16, 17);
                    mPictureBigSize = SqliteDB.point(cursor, 18, 19);
                    mLikesCount = cursor.getInt(20);
                    mCommentsCount = cursor.getInt(21);

                    mValid = true;
                    break;
                }
            } catch (Exception e) {
                // A failed query is only logged; mHydrated is still set below, so the fields keep
                // their defaults and nothing retries.
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            mHydrated = true;
        }
    }

    /**
     * Turns the stored type name and uid back into an object through DataObject.objectForType; the
     * result may be null.
     */
    @Override
    @Nullable
    public DataObject getMasterType() {
        if ( !mHydrated ) hydrate();
        return DataObject.objectForType(mMasterObjType, mMasterObjUid);
    }

    public int getType() {
        if ( !mHydrated ) hydrate();
        return mType;
    }

    @Nullable
    public String getSenderUid() {
        if ( !mHydrated ) hydrate();
        return mSenderUid;
    }

    @Nullable
    public String getRecipientUid() {
        if ( !mHydrated ) hydrate();
        return mRecipientUid;
    }

    @Nullable
    public String getSubject() {
        if ( !mHydrated ) hydrate();
        return mSubject;
    }

    @Nullable
    public String getBody() {
        if ( !mHydrated ) hydrate();
        return mBody;
    }

    public int getStatus() {
        if ( !mHydrated ) hydrate();
        return mStatus;
    }

    public int getModeration() {
        if ( !mHydrated ) hydrate();
        return mModeration;
    }

    @Nullable
    public Date getTimestamp() {
        if ( !mHydrated ) hydrate();
        return mTimestamp;
    }

    public boolean isSynced() {
        if ( !mHydrated ) hydrate();
        return mSynced;
    }

    public boolean isVisible() {
        if ( !mHydrated ) hydrate();
        return mVisible;
    }

    public boolean isAnonymous() {
        if ( !mHydrated ) hydrate();
        return mAnonymous;
    }

    @Nullable
    public String getParentUid() {
        if ( !mHydrated ) hydrate();
        return mParentUid;
    }

    // Interface methods.

    @Override
    @Nullable
    public String getCellTitle() {
        return this.getSubject();
    }

    @Override
    @Nullable
    public String getCellSubtitle() {
        return this.getBody();
    }

    /**
     * Starts from the sender's name, or null when the sender cannot be resolved. A moderator
     * message then shows the moderator name, and an anonymous message shows the anonymous name
     * instead.
     */
    @Nullable
    public String getDisplayName() {
        String result = null;

        DataObject sender = this.getSender();
        if ( sender == null ) {
            result = null;

        } else {
            result = sender.getName();
        }

        // Moderation is checked first, so a moderator message that is also anonymous shows the
        // moderator name.
        if ( getModeration()==MESSAGE_MODERATION_MODERATOR ) {
            result = KV.SEMANTICS_stream_moderator_name();

        } else if ( isAnonymous() ) {
            result = KV.SEMANTICS_stream_anonymous_name();
        }
        return result;
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        if ( !mHydrated ) hydrate();
        return mPictureUrl;
    }

    @Override
    @Nullable
    public String getPictureBigUrl() {
        if ( !mHydrated ) hydrate();
        return mPictureBigUrl;
    }

    @Nullable
    public Point getPictureSize() {
        if ( !mHydrated ) hydrate();
        return mPictureSize;
    }

    @Nullable
    public Point getPictureBigSize() {
        if ( !mHydrated ) hydrate();
        return mPictureBigSize;
    }

    /**
     * Loads and caches the tags on first use. Without a store it returns the shared empty set and
     * tries again on the next call. The returned set is the cached field itself, so changing it
     * changes what save writes.
     */
    @NonNull
    public Set<String> getHashTags() {
        if ( mHashTags==null ) {
            SqliteDB store = getStore();
            if (store != null) {
                mHashTags = store.getStringSet("SELECT hashtag FROM message_hashtag WHERE message_uid = ?", getUid());
            }
        }
        return mHashTags==null ? StringUtil.EMPTY_SET : mHashTags;
    }

    // Likes

    public int getLikesCount() {
        if ( !mHydrated ) hydrate();
        return mLikesCount;
    }

    /**
     * Writes or overwrites my row in message_likes with the liked and synced flags. The in-memory
     * flag is updated and listeners are notified even when the store or my attendee is missing.
     * mLikesCount is not changed here.
     */
    public void setLikeByMe(boolean liked, boolean synced) {
        SqliteDB store = getStore();
        if ( store!=null ) {
            DataObject me = Attendee.myAttendee();
            if ( me!=null ) {
                try {
                    String sql = "REPLACE INTO message_likes( message_uid, sender, sender_name, value, synced ) VALUES ( ?, ?, ?, ?, ? )";
                    store.execute(sql, this.getUid(), me.getUid(), me.getName(), liked, synced);
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }
            }
        }
        mLikedByMe = liked;
        // Only unsynced writes update mLikeUnsynced, so a synced write leaves the earlier pending
        // value in place.
        if ( !synced ) {
            mLikeUnsynced = liked;
        }
        this.notifyChanged();
    }

    /**
     * The first call reads my row and caches value > 0 as the answer. While the store or my
     * attendee is missing, nothing is cached and the method returns false.
     */
    public boolean getLikedByMe() {
        boolean result = false;
        if ( mLikedByMe==null ) {
            SqliteDB store = this.getStore();
            if ( store!=null ) {
                DataObject me = Attendee.myAttendee();
                if ( me!=null ) {
                    mLikedByMe = store.getInt("SELECT value FROM message_likes WHERE message_uid = ? AND sender = ?", this.getUid(), me.getUid()) > 0;
                }
            }
        }
        if ( mLikedByMe !=null ) {
            result = mLikedByMe.booleanValue();
        }
        return result;
    }

    /**
     * Resolves the senders of all positive likes to attendees through listForCursor. Any exception
     * gives EMPTY_ARRAY; with no store, a null cursor is passed on.
     */
    @NonNull
    public DataObject[] likes() {
        DataObject[] result = null;
        SqliteDB store = this.getStore();
        try {
            Cursor cursor = store==null ? null : store.query("SELECT sender FROM message_likes WHERE message_uid = ? AND value > 0", this.getUid());
            result = Attendee.helper().listForCursor(cursor, true);

        } catch ( Exception e ) {
            Log.e(this, Log.currentMethodName(), e);
            result = EMPTY_ARRAY;
        }
        return result;
    }

    /**
     * Replaces the server-synced likes with the given list and keeps the local unsynced rows,
     * because only rows with synced set are deleted. For example, with my unsynced like and a list
     * of A and B, the rows end up as mine, A and B. If the list also contains me, REPLACE
     * overwrites my unsynced row with a synced one.
     */
    public void setLikes( @Nullable DataObject[] likes ) {
        // Clears the cached flag, so the next getLikedByMe reads it again from the rewritten rows.
        mLikedByMe = null;
        SqliteDB store = this.getStore();
        if ( store!=null ) {
            try {
                store.execute("DELETE FROM message_likes WHERE message_uid = ? AND synced", this.getUid());
                if ( likes!=null ) {
                    for (DataObject obj : likes) {
                        store.execute("REPLACE INTO message_likes( message_uid, sender, sender_name, value, synced ) VALUES ( ?, ?, ?, ?, ? )", this.getUid(), obj.getUid(), obj.getName(), true, true);
                    }
                }

            } catch ( Exception e ) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    // Comments

    public int getCommentsCount() {
        if ( !mHydrated ) hydrate();
        return mCommentsCount;
    }

    // DataObject interface.

    @Override
    @Nullable
    public Date getTimeStart() {
        return this.getTimestamp();
    }

    /**
     * Looks up the attendee by sender uid; a null uid gives null without a lookup.
     */
    @Nullable
    public DataObject getSender() {
        String senderUid = getSenderUid();
        DataObject result = senderUid==null ? null : Attendee.helper().findByUid(senderUid);
        return result;
    }

    @Nullable
    public DataObject getRecipient() {
        String recipientUid = getRecipientUid();
        DataObject result = recipientUid==null ? null : Attendee.helper().findByUid(recipientUid);
        return result;
    }

    /**
     * False when the sender uid is null, and also false when my attendee uid is null, since
     * equals(null) is false.
     */
    public boolean isFromMe() {
        String senderUid = getSenderUid();
        boolean result = senderUid!=null && senderUid.equals(Attendee.myAttendeeUid());
        return result;
    }

    /**
     * Matches the object's uid against either the sender or the recipient; a null object or null
     * uid gives false.
     */
    public boolean isSenderOrReceiver(@Nullable DataObject obj ) {
        String otherAttendeeUid = obj==null ? null : obj.getUid();
        boolean result = otherAttendeeUid != null &&
                (otherAttendeeUid.equals(getSenderUid()) || otherAttendeeUid.equals(getRecipientUid()));
        return result;
    }

    /**
     * Builds the key from the master's table name and the type code, not its uid, so every object
     * in one table shares a version per type. For example, a Message master with the stream type
     * gives "MESSAGE_message_S".
     */
    @NonNull
    private static String getMessagesVersionKey(@NonNull DataObject masterObj, int messageType) {
        String key = "MESSAGE_" + masterObj.getDbTableName() +
                        "_" + MESSAGE_TYPE_NAMES[messageType];
        return key;
    }

    public static String getMessagesVersion(@NonNull DataObject masterObj, int messageType) {
        return Prefs.sharedInstance().getMessagesVersion(getMessagesVersionKey(masterObj, messageType));
    }

    public static void setMessagesVersion(@NonNull DataObject masterObj, int messageType,
                                          @Nullable String version) {
        Prefs.sharedInstance().setMessagesVersion(getMessagesVersionKey(masterObj, messageType), version);
    }

    /**
     * When mDeleted is set, only the row in the message table is deleted. Otherwise the full row
     * is written with REPLACE and the hashtag rows are rewritten. Errors are logged, not thrown.
     */
    @Override
    public void save() {
        SqliteDB store = this.getStore();
        try {
            if ( store!=null ) {
                if ( mDeleted ) {
                    store.execute("DELETE FROM message WHERE uid = ?", this.getUid());

                } else {
                    // Hydrate first so an unloaded instance does not overwrite its stored row with
                    // default field values.
                    if ( !mHydrated ) hydrate();
                    String sql = "REPLACE INTO message(uid, master_obj_type, master_obj_uid, type, sender, recipient, subject, body, status, moderation, timestamp, visible, synced, parent_uid, anonymous, picture_url, picture_big_url, picture_size_width, picture_size_height, picture_big_size_width, picture_big_size_height, likes_count, comments_count) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    // Arguments must follow the column list exactly; each size is given as width
                    // then height.
                    store.execute(sql, getUid(), mMasterObjType, mMasterObjUid, mType, mSenderUid, mRecipientUid, mSubject, mBody, mStatus, mModeration, mTimestamp, mVisible, mSynced, mParentUid, mAnonymous, mPictureUrl, mPictureBigUrl,
                            mPictureSize==null ? null : mPictureSize.x,
                            mPictureSize==null ? null : mPictureSize.y,
                            mPictureBigSize==null ? null : mPictureBigSize.x,
                            mPictureBigSize==null ? null : mPictureBigSize.y,
                            mLikesCount, mCommentsCount);

                    // The tags are read before the rows are deleted, because getHashTags may load
                    // them from those very rows; with the order reversed, an unloaded tag set
                    // would be lost.
                    Set<String> hashTags = getHashTags();
                    store.execute("DELETE FROM message_hashtag WHERE message_uid = ?", getUid());
                    for ( String hashTag : hashTags ) {
                        sql = "REPLACE INTO message_hashtag(message_uid, hashtag) VALUES (?, ?)";
                        store.execute(sql, getUid(), hashTag);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    /**
     * Gives the psn folder under the app cache folder; it is not created here.
     */
    private File getCachedImageFolder() {
        String folder = FileUtil.getAppCacheFolder(Model.sharedInstance().getContext()) + File.separator + PSN_IMAGE_CACHE_FOLDER + File.separator;
        File result = new File(folder);
        return result;
    }

    public File getCachedImagePath() {
        // The File for the folder prints without its trailing separator, so the path has one
        // separator before the uid.
        String path = getCachedImageFolder() + File.separator + getUid() + ".png";
        File result = new File(path);
        return result;
    }

    /**
     * Any failure to delete is logged and ignored.
     */
    public void deleteCachedImage() {
        try {
            FileUtil.delete(getCachedImagePath());

        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    /**
     * Clears the message table only; the hashtag and like rows are left in place.
     */
    @Override
    protected void doResetTable() {
        SqliteDB store = this.getStore();
        if ( store!=null ) {
            try {
                String sql = "DELETE FROM " + this.getDbTableName() + " WHERE 1";
                store.execute(sql);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    /**
     * Hydrates first so save writes a complete row; unlike updateModeration, the synced flag is
     * not changed.
     */
    public void updateStatus(int status) {
        if ( !mHydrated ) hydrate();
        mStatus = status;
        save();
    }

    /**
     * REJECTED and DELETED make the message invisible, and any other value makes it visible.
     * synced is cleared so filters on synced = 0 pick up the change.
     */
    public void updateModeration(int moderation) {
        if ( !mHydrated ) hydrate();
        mModeration = moderation;
        mVisible = moderation!=MESSAGE_MODERATION_REJECTED && moderation!=MESSAGE_MODERATION_DELETED;
        mSynced = false;
        save();
    }

    /**
     * Marks as READ the synced, RECEIVED messages under masterObj whose sender column equals the
     * uid of the object passed as recipient. Rows with any other status are left alone.
     */
    public static void messagesMarkRead(@NonNull DataObject recipient, @NonNull DataObject masterObj) {
        DataObject helper = Message.helper();
        SqliteDB store = helper.getStore();
        if ( store!=null ) {
            try {
                String sql = "UPDATE " + helper.getDbTableName() +
                        " SET status = ? WHERE sender = ? AND master_obj_type = ? AND master_obj_uid = ? AND synced = 1 AND status = ?";
                store.execute(sql, Message.MESSAGE_STATUS_READ, recipient.getUid(), masterObj.getDbTypeName(), masterObj.getUid(), Message.MESSAGE_STATUS_RECEIVED);
            } catch ( Exception e ) {
                Log.e(TAG, Log.currentMethodName(), e);
            }
        }
    }

    /**
     * Lists the replies to this message that have a non-blank body, sorted by date: oldest first
     * when this is a PSN message, newest first otherwise. The updated count is kept in memory only
     * and is not saved.
     */
    @NonNull
    public DataObject[] getReplies() {
        FilterSet filters = new FilterSet();
        filters.messageBodyExists = true;
        filters.parentObj = this;
        DataObject[] messages = listForFilters(filters, DataObject.Sort.SORT_DATE);
        if ( messages.length > 0 ) {
            mCommentsCount = messages.length;
        }
        return messages;
    }

    /**
     * Counts unread messages of the given type under masterObj, meaning messages not from me whose
     * status is not READ. The whole list is loaded just to take its length.
     */
    public static int messagesUnreadCount(DataObject masterObj, int messageType) {
        FilterSet unreadFilters = new FilterSet();
        unreadFilters.masterType = masterObj;
        unreadFilters.messageType = messageType;
        unreadFilters.messageUnread = true;
        DataObject[] messagesUnread = Message.helper().listForFilters(unreadFilters, DataObject.Sort.SORT_NONE);
        return messagesUnread.length;
    }

    /**
     * Like the count above, but only messages where the given attendee is the sender or the
     * recipient are counted, as the attendee filter checks both columns.
     */
    public static int messagesUnreadCount(DataObject masterObj, int messageType, DataObject sender) {
        FilterSet unreadFilters = new FilterSet();
        unreadFilters.attendee = sender;
        unreadFilters.masterType = masterObj;
        unreadFilters.messageType = messageType;
        unreadFilters.messageUnread = true;
        DataObject[] messagesUnread = Message.helper().listForFilters(unreadFilters, DataObject.Sort.SORT_NONE);
        return messagesUnread.length;
    }

    /**
     * Returns every distinct hashtag across all messages, or the shared empty set when there is no
     * store.
     */
    public static HashSet<String> allHashtags() {
        SqliteDB store = Message.helper().getStore();
        return store == null ? StringUtil.EMPTY_SET : store.getStringSet("SELECT DISTINCT hashtag FROM message_hashtag");
    }

    /**
     * Finds the messages whose likes by me are still unsynced, matching them by master uid and
     * type only (the master type name is not compared). Errors and a missing store give
     * EMPTY_ARRAY.
     */
    public DataObject[] messageUnsyncedLikes(@NonNull DataObject masterObj, int messageType) {
        SqliteDB store = Message.helper().getStore();
        if ( store!=null ) {
            try {
                String sql = "SELECT DISTINCT lk.message_uid FROM message_likes AS lk LEFT JOIN message as msg ON msg.uid = lk.message_uid WHERE lk.sender = ? AND lk.synced = 0 AND msg.master_obj_uid = ? AND msg.type = ?";
                Cursor cursor = store.query(sql, Attendee.myAttendeeUid(), masterObj.getUid(), messageType);
                return Message.helper().listForCursor(cursor, false);

            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
        return DataObject.EMPTY_ARRAY;
    }

    /**
     * Builds "SELECT DISTINCT msg.uid" plus a FROM clause, joins, WHERE, GROUP BY, ORDER BY and
     * LIMIT. Each condition adds " WHERE" the first time and " AND" after that, and args must
     * follow the same order as the placeholders. Returns null with no store or on error.
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, DataObject.Sort sort, DataObject.Section section) {
        SqliteDB store = this.getStore();
        Cursor result = null;
        try {
            if ( store==null ) return result;
            String tableName = this.getDbTableName();
            String sql = "SELECT DISTINCT msg.uid";
            String whereExtra = "";
            String table = " FROM " + tableName + " AS msg";
            String joins = "";
            String groupBy = "";
            String orderBy = "";
            String limit = "";

            ArrayList<Object> args = new ArrayList<Object>();

            // Sections are not supported: these cases only log, and the query still runs without
            // sectioning.
            switch ( section ) {
                case SECTION_DEFAULT:
                case SECTION_NAME_INDEX:
                case SECTION_NAME_INDEX_FIRST_LETTER:
                case SECTION_ENTITY_NAME:
                case SECTION_WHATSON:
                    Log.e(this, "Unsupported section " + section );
                    break;
            }

            if ( filters!=null ) {
                // Takes the first non-null of parentObj, schedule, index and venue. Messages are
                // excluded, so reply lookups keep the plain message table rather than the sponsor
                // link join.
                DataObject sponsorObj = filters.parentObj;
                if ( sponsorObj==null ) sponsorObj = filters.schedule;
                if ( sponsorObj==null ) sponsorObj = filters.index;
                if ( sponsorObj==null ) sponsorObj = filters.venue;
                if ( sponsorObj != null && sponsorObj.isReal() && !(sponsorObj instanceof Message) ) {
                    table = " FROM sponsor_" + sponsorObj.getDbTableName() + "_links AS sl LEFT JOIN sponsor AS s ON sl.sponsor = s.serial";
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " sl." + sponsorObj.getDbTableName() + " = ?";
                    args.add(sponsorObj.getUid());
                }

                // Groups messages by the other party to get the latest message per conversation.
                // Because the CASE placeholder sits in the select list, ahead of the WHERE clause,
                // its argument must come before the WHERE arguments. For example, with me to A, A
                // to me and me to B, the groups are A and B, and SQLite returns the uid of the row
                // with the highest timestamp in each.
                if ( filters.recentByAttendee ) {
                    // Latest message per conversation partner.
                    String myUid = Attendee.myAttendeeUid();
                    if (myUid == null) return null;
                    sql = "SELECT msg.uid, MAX(msg.timestamp), CASE WHEN msg.sender = ? THEN msg.recipient ELSE msg.sender END AS not_me";
                    args.add(myUid);
                    groupBy = " GROUP BY not_me";
                }

                // A null body counts as empty, and so does a body made only of spaces.
                if ( filters.messageBodyExists ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " length(trim(ifnull(msg.body, ''))) > 0";
                }

                if ( filters.messageType != null ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.type = ?";
                    args.add( filters.messageType );
                }

                // A real master matches its type name and uid; a non-real one matches every
                // message on objects of that type name.
                if ( filters.masterType !=null ) {
                    if ( filters.masterType.isReal() ) {
                        whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                        whereExtra += " msg.master_obj_type = ? AND msg.master_obj_uid = ?";
                        args.add( filters.masterType.getDbTypeName() );
                        args.add( filters.masterType.getUid() );

                    } else {
                        whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                        whereExtra += " msg.master_obj_type = ?";
                        args.add( filters.masterType.getDbTypeName());
                    }
                }

                if ( filters.sender !=null && filters.sender.isReal() ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.sender = ?";
                    args.add( filters.sender.getUid() );
                }

                if ( filters.recipient !=null && filters.recipient.isReal() ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.recipient = ?";
                    args.add( filters.recipient.getUid() );
                }

                if ( filters.attendee !=null && filters.attendee.isReal() ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " (msg.sender = ? OR msg.recipient = ?)";
                    args.add( filters.attendee.getUid() );
                    args.add( filters.attendee.getUid() );
                }

                // A real parent selects its replies. Otherwise, unless includeChildren is set,
                // only top-level messages are kept.
                if ( filters.parentObj != null && filters.parentObj.isReal() ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.parent_uid = ?";
                    args.add( filters.parentObj.getUid() );
                } else if ( !filters.includeChildren ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.parent_uid IS NULL";
                }

                // Unread means not sent by me and with a status other than READ. A placeholder uid
                // stands in when my attendee is missing. A NULL sender or status makes != evaluate
                // to NULL in SQL, so such rows are left out.
                if ( filters.messageUnread ) {
                    // Unread = status is not MESSAGE_STATUS_READ AND sender is not me.
                    DataObject attendee = Attendee.myAttendee();
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.sender != ? AND msg.status != ?";
                    args.add( attendee==null ? "_nonexistent_uid_" : attendee.getUid() );
                    args.add( MESSAGE_STATUS_READ );
                }

                if ( filters.messageUnmoderated ) {
                    // Visible messages not rejected or deleted.
                    Attendee.myAttendee();
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " (msg.moderation != ? OR msg.moderation != ?) AND msg.visible = 1";
                    args.add( MESSAGE_MODERATION_REJECTED );
                    args.add( MESSAGE_MODERATION_DELETED );
                }

                // Only positive values filter here, so UNMODERATED (0) cannot be selected through
                // this filter.
                if ( filters.messageModeration > 0 ) {
                    // Find moderated messages.
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.moderation = ?";
                    args.add( filters.messageModeration );
                }

                // A leading '#' is dropped and the match ignores case, so "#Fun" matches a stored
                // "fun". The condition on mh in the WHERE clause means messages without any tag
                // drop out.
                if ( filters.hashtag != null ) {
                    joins += " LEFT JOIN message_hashtag AS mh ON mh.message_uid = msg.uid";
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " mh.hashtag = ? COLLATE NOCASE";
                    String hashtag = filters.hashtag;
                    if ( hashtag.startsWith("#") ) {
                        hashtag = hashtag.substring(1);
                    }
                    args.add(hashtag);
                }

                // Bound as the text "1" or "0"; SQLite applies the column's numeric affinity when
                // comparing, so it matches stored 1 and 0.
                if ( filters.synced != null ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.synced = ?";
                    args.add(filters.synced ? "1" : "0");
                }

                if ( filters.timeStop != null ) {
                    whereExtra += (whereExtra.length() == 0 ? " WHERE" : " AND");
                    whereExtra += " msg.timestamp < ?";
                    args.add( filters.timeStop );
                }

                // Appended as literal text, not as a bound argument.
                if ( filters.limit > 0) {
                    limit = " LIMIT " + filters.limit;
                }
            }

            // orderBy is always empty at this point, so the clause starts with " ORDER BY".
            // msg.uid breaks ties between equal timestamps so the order stays stable.
            switch ( sort ) {
                case SORT_DEFAULT:
                case SORT_DATE: {
                    if ( orderBy.length() > 0 ) {
                        orderBy += ",";
                    } else {
                        orderBy += " ORDER BY";
                    }
                    DataObject parentObj = filters == null ? null : filters.parentObj;
                    boolean streamReply = parentObj != null && parentObj.isReal() && parentObj instanceof Message;
                    boolean psnReply =  (streamReply ? ((Message) parentObj).getType() : -1) == Message.MESSAGE_TYPE_PSN;
                    String ascDesc = psnReply ? "ASC" : "DESC";
                    orderBy += " msg.timestamp " + ascDesc + ", msg.uid";
                    break;
                }

                // These sorts only log and leave the query without an ORDER BY.
                case SORT_NAME:
                case SORT_DISTANCE:
                case SORT_TIME_FROM_NOW:
                    Log.e(this, "Unsupported sort " + sort );
                    break;
            }

            // The clauses are joined in SQL order; args were collected in the same order while the
            // clauses were built.
            sql += table;
            sql += joins;
            sql += whereExtra;
            sql += groupBy;
            sql += orderBy;
            sql += limit;

            result = store.query(sql, args);

        } catch ( Exception e ) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return result;
    }
}
