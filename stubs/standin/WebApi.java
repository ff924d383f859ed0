// Web API side of the stand-in server: accounts, tokens and the user-data sync calls, kept in memory per server.
package standin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

class WebApi {

    /** A signed-in user on one event: the token, the refresh token and when the token expires. */
    static class Session {
        JSONObject user;
        String pid;
        String token;
        String refresh;
        long expires;
    }

    /** What one user keeps on one event. */
    static class UserData {
        JSONObject user;
        String pid;
        Map<String, Map<String, JSONObject>> favorites = new TreeMap<>();
        Map<String, Map<String, JSONObject>> notes = new TreeMap<>();
        Map<String, JSONObject> feedback = new LinkedHashMap<>();
        Map<String, JSONObject> leads = new LinkedHashMap<>();
        int favoritesVersion;
        int notesVersion;
        int feedbackVersion;
        int leadsVersion;
        Map<String, JSONArray> pollAnswers = new HashMap<>();
        List<JSONObject> actions = new ArrayList<>();
    }

    private final File mDataFolder;
    private final EventData mEvents;
    private final int mTokenSeconds;
    private final List<JSONObject> mUsers = new ArrayList<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Session> mRefreshTokens = new HashMap<>();
    private final Map<String, UserData> mUserData = new LinkedHashMap<>();
    private final List<JSONObject> mMessages = new ArrayList<>();
    private final List<JSONObject> mEmails = new ArrayList<>();
    private final List<JSONObject> mStream = new ArrayList<>();
    private final Map<String, Set<Long>> mRadar = new HashMap<>();
    private final List<JSONObject> mQuizSubmissions = new ArrayList<>();
    private int mAttendeeVersion = 1;

    WebApi(File dataFolder, EventData events) throws IOException {
        mDataFolder = dataFolder;
        mEvents = events;
        try {
            JSONObject users = EventData.readObject(new File(dataFolder, "users.json"));
            mTokenSeconds = users.optInt("token_seconds", 3600);
            JSONArray list = users.optJSONArray("users");
            for (int i = 0; list != null && i < list.length(); i++) {
                mUsers.add(list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("users.json", e);
        }
    }

    /** Answers a v1/ or v2/ call, or null when the path is none of the API's. */
    Response handle(Request r) throws Exception {
        if (!r.path.matches("v\\d/.*")) {
            return null;
        }
        if (r.path.equals("v1/live/authenticate") || r.path.equals("v1/live/add-identity")) {
            return authenticate(r);
        } else if (r.path.equals("v1/quiz/submit")) {
            return submitQuiz(r);
        }
        Session session = session(r);
        if (session == null) {
            return Response.error(401, "token missing, unknown or expired");
        }
        UserData d = data(session.user, session.pid);
        switch (r.path) {
            case "v1/live/logout":
                mSessions.remove(session.token);
                mRefreshTokens.remove(session.refresh);
                return Response.json(new JSONObject().put("success", true));
            case "v1/favorite/sync":
                if (mergeLists(d.favorites, asObject(r.jsonParam("favorites"))) > 0) {
                    d.favoritesVersion++;
                }
                return Response.json(new JSONObject().put("version", d.favoritesVersion).put("favorites", lists(d.favorites)));
            case "v1/note/sync":
                if (mergeLists(d.notes, asObject(r.jsonParam("notes"))) > 0) {
                    d.notesVersion++;
                }
                return Response.json(new JSONObject().put("version", d.notesVersion).put("notes", lists(d.notes)));
            case "v2/feedback/sync":
                if (merge(d.feedback, asArray(r.jsonParam("feedback")), "object_id", "question_set_id", "question_id") > 0) {
                    d.feedbackVersion++;
                }
                return Response.json(new JSONObject().put("version", d.feedbackVersion).put("feedback", new JSONArray(d.feedback.values())));
            case "v1/lead/sync":
                if (merge(d.leads, asArray(r.jsonParam("leads")), "uuid") > 0) {
                    d.leadsVersion++;
                }
                return Response.json(new JSONObject().put("version", d.leadsVersion).put("leads", new JSONArray(d.leads.values())));
            case "v1/message/sync":
                return messageSync(r, session);
            case "v1/message/email":
                return messageEmail(r, session);
            case "v1/stream/sync":
                return streamSync(r, session);
            case "v1/poll/sync":
                return pollSync(r, d);
            case "v1/radar/join":
            case "v1/radar/leave":
                return radar(r, session);
            case "v1/radar/details":
                return radarDetails(r, session);
            case "v1/session/info":
                return sessionInfo(r, session);
            case "v1/profile/matches":
                return matches(d);
            case "v1/friend/share":
                return friendShare(r, session);
            case "v1/profile/get-data":
                return attendeeData(r);
            case "v1/profile/update":
                return profileUpdate(r, session);
            case "v1/attendee-list/get-updates":
                return attendeeListUpdates(r, session);
            case "v1/attendee-list/database":
                return attendeeDatabase();
            case "v1/action/get-sections":
                return Response.json(withUses(gameSections(session.pid), uses(d)));
            case "v1/action/get-rank":
                return Response.json(rank(d));
            case "v1/action/leaderboard":
                return leaderboard(r, session.pid);
            case "v1/action/add-actions":
                return addActions(r, d);
            case "v1/myevents":
                return myEvents(session);
            case "v1/user/registered-sessions":
                return Response.json(new JSONObject().put("sessions", registeredSessions(session)));
            case "v1/user/event-context":
                return Response.json(new JSONObject().put("user_id", session.user.getLong("id")).put("pid", session.pid)
                        .put("roles", array(session.user, "roles")).put("registered_sessions", registeredSessions(session)));
            default:
                return Response.error(404, "no such API call: /" + r.path);
        }
    }

    // Accounts
    // -----------------------------------------------------------------------------

    /** Login by {user, pass, pid}, or a new token for {refresh, pid}; answers token, seconds, refresh and the user. */
    private Response authenticate(Request r) throws JSONException {
        Session old = r.param("refresh") == null ? null : mRefreshTokens.remove(r.param("refresh"));
        JSONObject user = null;
        if (r.param("refresh") != null) {
            if (old == null) {
                return Response.error(401, "unknown refresh token");
            }
            mSessions.remove(old.token);
            user = old.user;
        } else {
            for (JSONObject candidate : mUsers) {
                if (candidate.optString("user").equalsIgnoreCase(String.valueOf(r.param("user")))
                        && candidate.optString("pass").equals(r.param("pass"))) {
                    user = candidate;
                }
            }
            if (user == null) {
                return Response.json(new JSONObject().put("error_code", 1).put("message", "wrong user name or password"));
            }
        }
        Session session = new Session();
        session.user = user;
        session.pid = r.param("pid") != null ? r.param("pid") : old != null ? old.pid : "";
        session.token = UUID.randomUUID().toString();
        session.refresh = UUID.randomUUID().toString();
        session.expires = System.currentTimeMillis() + mTokenSeconds * 1000L;
        mSessions.put(session.token, session);
        mRefreshTokens.put(session.refresh, session);
        JSONObject json = new JSONObject()
                .put("token", session.token)
                .put("seconds", mTokenSeconds)
                .put("refresh", session.refresh)
                .put("permissions", array(user, "permissions").toString())
                .put("roles", array(user, "roles").toString())
                .put("game_role", user.optString("game_role"))
                .put("user", new JSONObject().put("id", user.getLong("id")).put("ua_tags", array(user, "ua_tags")).put("profile", profile(user)));
        Response response = Response.json(json);
        response.headers.put("X-Session-Info", UUID.nameUUIDFromBytes(session.token.getBytes()).toString());
        return response;
    }

    private Session session(Request r) {
        String token = r.authorization == null ? null : r.authorization.replaceFirst("^Bearer ", "");
        Session session = token == null ? null : mSessions.get(token);
        return session == null || session.expires < System.currentTimeMillis() ? null : session;
    }

    private UserData data(JSONObject user, String pid) {
        String key = user.optLong("id") + "/" + pid;
        if (!mUserData.containsKey(key)) {
            UserData d = new UserData();
            d.user = user;
            d.pid = pid;
            mUserData.put(key, d);
        }
        return mUserData.get(key);
    }

    JSONObject user(long id) {
        for (JSONObject user : mUsers) {
            if (user.optLong("id") == id) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject data = user.optJSONObject("profile");
        return new JSONObject().put("populated", data != null).put("data", data == null ? new JSONObject() : data);
    }

    private static JSONArray array(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    private Response profileUpdate(Request r, Session session) throws JSONException {
        JSONObject data = session.user.optJSONObject("profile");
        if (data == null) {
            data = new JSONObject();
            session.user.put("profile", data);
        }
        JSONObject fields = r.json == null ? new JSONObject(r.params)
                : r.json.optJSONObject("data") != null ? r.json.optJSONObject("data") : r.json;
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, fields.get(key));
        }
        mAttendeeVersion++;
        return Response.json(new JSONObject().put("profile", profile(session.user)));
    }

    // Favorites, notes, feedback, leads: entries merged by key, the newer timestamp wins
    // -----------------------------------------------------------------------------

    private static int mergeLists(Map<String, Map<String, JSONObject>> store, JSONObject incoming) throws JSONException {
        int changed = 0;
        for (Iterator<String> names = incoming == null ? null : incoming.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            if (!store.containsKey(name)) {
                store.put(name, new LinkedHashMap<String, JSONObject>());
            }
            changed += merge(store.get(name), incoming.optJSONArray(name), "object_id");
        }
        return changed;
    }

    private static int merge(Map<String, JSONObject> store, JSONArray items, String... keyFields) throws JSONException {
        int changed = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            StringBuilder key = new StringBuilder();
            for (String field : keyFields) {
                key.append(item.optString(field)).append('/');
            }
            JSONObject old = store.get(key.toString());
            if (old == null || time(item.optString("timestamp")) >= time(old.optString("timestamp"))) {
                if (old == null || !old.toString().equals(item.toString())) {
                    changed++;
                }
                store.put(key.toString(), item);
            }
        }
        return changed;
    }

    private static JSONObject lists(Map<String, Map<String, JSONObject>> store) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Map<String, JSONObject>> list : store.entrySet()) {
            json.put(list.getKey(), new JSONArray(list.getValue().values()));
        }
        return json;
    }

    private static String iso8601(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new java.util.Date(time));
    }

    private static long time(String iso8601) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(iso8601).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject asObject(Object json) {
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    private static JSONArray asArray(Object json) {
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    private static int version(Request r) {
        try {
            return Integer.parseInt(r.param("version"));
        } catch (Exception e) {
            return 0;
        }
    }

    // Direct messages and session-live streams: kept in arrival order, the version is the last one seen
    // -----------------------------------------------------------------------------

    private Response messageSync(Request r, Session session) throws JSONException {
        long me = session.user.getLong("id");
        add(mMessages, asArray(r.jsonParam("messages")), new JSONObject().put("sender_id", me).put("pid", session.pid));
        JSONArray mine = new JSONArray();
        for (JSONObject message : after(mMessages, version(r))) {
            if (message.getString("pid").equals(session.pid)
                    && (message.optLong("sender_id") == me || message.optLong("recipient_id") == me)) {
                mine.put(message);
            }
        }
        return Response.json(new JSONObject().put("version", mMessages.size()).put("messages", mine));
    }

    private Response messageEmail(Request r, Session session) throws JSONException {
        JSONObject recipient = user(Long.parseLong(String.valueOf(r.param("recipient_id"))));
        if (recipient == null) {
            return Response.error(404, "unknown recipient " + r.param("recipient_id"));
        }
        mEmails.add(new JSONObject().put("from", session.user.optString("user")).put("to", recipient.optString("user"))
                .put("subject", r.param("subject")).put("message", r.param("message")));
        return Response.json(new JSONObject().put("success", true).put("sent", mEmails.size()));
    }

    private Response streamSync(Request r, Session session) throws JSONException {
        String stream = session.pid + "/" + r.param("stream_id");
        add(mStream, asArray(r.jsonParam("messages")), new JSONObject().put("sender_id", session.user.getLong("id"))
                .put("stream", stream).put("status", "allowed").put("visible", 1));
        JSONArray messages = new JSONArray();
        for (JSONObject message : after(mStream, version(r))) {
            if (message.getString("stream").equals(stream)) {
                messages.put(message);
            }
        }
        return Response.json(new JSONObject().put("version", mStream.size()).put("messages", messages));
    }

    /** Appends the messages whose uuid is new, with the given fields set on each. */
    private static void add(List<JSONObject> list, JSONArray messages, JSONObject fields) throws JSONException {
        Set<String> uuids = new HashSet<>();
        for (JSONObject message : list) {
            uuids.add(message.optString("uuid"));
        }
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (uuids.add(message.optString("uuid"))) {
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    message.put(key, fields.get(key));
                }
                list.add(message);
            }
        }
    }

    private static List<JSONObject> after(List<JSONObject> list, int version) {
        return list.subList(Math.min(Math.max(version, 0), list.size()), list.size());
    }

    // Polls and radar
    // -----------------------------------------------------------------------------

    private Response pollSync(Request r, UserData d) throws Exception {
        JSONArray answers = asArray(r.jsonParam("answers"));
        for (int i = 0; answers != null && i < answers.length(); i++) {
            d.pollAnswers.put(answers.getJSONObject(i).getString("poll_id"), answers.getJSONObject(i).getJSONArray("answers"));
        }
        JSONArray polls = new JSONArray();
        JSONArray mine = new JSONArray();
        for (JSONObject poll : polls(d.pid, r.param("session_id"))) {
            String id = poll.getString("id");
            int options = poll.getJSONArray("options").length();
            int[] results = new int[options];
            int users = 0;
            for (UserData other : mUserData.values()) {
                JSONArray chosen = other.pid.equals(d.pid) ? other.pollAnswers.get(id) : null;
                users += chosen == null ? 0 : 1;
                for (int j = 0; chosen != null && j < chosen.length(); j++) {
                    if (chosen.getInt(j) >= 0 && chosen.getInt(j) < options) {
                        results[chosen.getInt(j)]++;
                    }
                }
            }
            polls.put(new JSONObject(poll.toString()).put("results", new JSONArray(results).toString()).put("num_users", users));
            if (d.pollAnswers.containsKey(id)) {
                mine.put(new JSONObject().put("poll_id", poll.getInt("id")).put("answers", d.pollAnswers.get(id)));
            }
        }
        return Response.json(new JSONObject().put("version", d.pollAnswers.size()).put("polls", polls).put("answers", mine));
    }

    /** The polls of web.json asked during a session ("table:::serial"). */
    private List<JSONObject> polls(String pid, String sessionId) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        File dir = mEvents.eventFolder(pid);
        JSONArray polls = dir == null ? null : EventData.readObject(new File(dir, "web.json")).optJSONArray("polls");
        for (int i = 0; polls != null && i < polls.length(); i++) {
            if (polls.getJSONObject(i).optString("session_id").equals(sessionId)) {
                list.add(polls.getJSONObject(i));
            }
        }
        return list;
    }

    private Set<Long> radarUsers(Request r, Session session) {
        String key = session.pid + "/" + r.param("session_id");
        if (!mRadar.containsKey(key)) {
            mRadar.put(key, new HashSet<Long>());
        }
        return mRadar.get(key);
    }

    private Response radar(Request r, Session session) throws JSONException {
        Set<Long> users = radarUsers(r, session);
        if (r.path.endsWith("join")) {
            users.add(session.user.getLong("id"));
        } else {
            users.remove(session.user.getLong("id"));
        }
        return Response.json(new JSONObject().put("success", true).put("users", users.size()));
    }

    private Response radarDetails(Request r, Session session) throws JSONException {
        JSONArray joined = new JSONArray();
        for (long id : radarUsers(r, session)) {
            JSONObject data = user(id).optJSONObject("profile");
            joined.put(new JSONObject(data == null ? "{}" : data.toString()).put("id", id).put("user_id", id)
                    .put("active", 1).put("modified", iso8601(System.currentTimeMillis())));
        }
        return Response.json(joined);
    }

    private Response sessionInfo(Request r, Session session) throws Exception {
        int messages = 0;
        for (JSONObject message : mStream) {
            messages += message.getString("stream").equals(session.pid + "/" + r.param("session_id")) ? 1 : 0;
        }
        return Response.json(new JSONObject().put("users", radarUsers(r, session).size()).put("messages", messages)
                .put("polls", polls(session.pid, r.param("session_id")).size()));
    }

    // Networking: matches, friends' schedules, attendee data and the attendee database
    // -----------------------------------------------------------------------------

    /** The other users of the event who favorited the same sessions, most in common first: {type, serial, match{type, ...}}. */
    private Response matches(UserData d) throws JSONException {
        Set<String> mine = favorited(d, "schedule_list");
        List<JSONObject> matches = new ArrayList<>();
        for (UserData other : mUserData.values()) {
            Set<String> common = favorited(other, "schedule_list");
            common.retainAll(mine);
            if (other != d && other.pid.equals(d.pid) && !common.isEmpty()) {
                JSONObject data = other.user.optJSONObject("profile");
                matches.add(new JSONObject().put("type", "attendee").put("serial", other.user.getLong("id"))
                        .put("match", new JSONObject(data == null ? "{}" : data.toString())
                        .put("type", "tag").put("id", other.user.getLong("id")).put("common", new JSONArray(common))));
            }
        }
        Collections.sort(matches, (a, b) -> b.optJSONObject("match").optJSONArray("common").length()
                - a.optJSONObject("match").optJSONArray("common").length());
        return Response.json(new JSONArray(matches));
    }

    private static Set<String> favorited(UserData d, String list) {
        Set<String> ids = new HashSet<>();
        Map<String, JSONObject> favorites = d.favorites.get(list);
        for (JSONObject favorite : favorites == null ? new ArrayList<JSONObject>() : favorites.values()) {
            if (favorite.optInt("value") > 0) {
                ids.add(favorite.optString("object_id"));
            }
        }
        return ids;
    }

    /** The favorites of the friends (by social network id) who share their schedule. */
    private Response friendShare(Request r, Session session) throws JSONException {
        JSONArray ids = asArray(r.jsonParam("ids"));
        JSONObject shared = new JSONObject();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject user : mUsers) {
                JSONObject data = user.optJSONObject("profile");
                if (user.optString("social_id").equals(ids.getString(i)) && data != null
                        && data.optString("share_my_schedule").equals("1")) {
                    shared.put(ids.getString(i), lists(data(user, session.pid).favorites));
                }
            }
        }
        return Response.json(shared);
    }

    private Response attendeeData(Request r) throws JSONException {
        JSONObject user = user(Long.parseLong(String.valueOf(r.param("profile_user_id"))));
        if (user == null) {
            return Response.error(404, "unknown attendee " + r.param("profile_user_id"));
        }
        JSONObject data = user.optJSONObject("data");
        return Response.json(data == null ? new JSONObject() : data);
    }

    private Response attendeeListUpdates(Request r, Session session) throws JSONException {
        String content = version(r) == mAttendeeVersion ? ""
                : mEvents.getServerRoot() + "v1/attendee-list/database?pid=" + session.pid;
        return Response.json(new JSONObject().put("content", content).put("version", mAttendeeVersion));
    }

    /** The attendee database (attached by the app as "attendees"), built from the visible users. */
    private Response attendeeDatabase() throws Exception {
        File file = File.createTempFile("standin-attendees-", ".sqlite");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            mEvents.execFile(db, new File(mDataFolder, "attendee-schema.sql"));
            db.execSQL("INSERT INTO info (key, value) VALUES ('version', '" + mAttendeeVersion + "')");
            for (JSONObject user : mUsers) {
                JSONObject data = user.optJSONObject("profile");
                if (data == null || data.optString("profile_visible", "1").equals("0")) {
                    continue;
                }
                ContentValues row = new ContentValues();
                row.put("serial", user.getLong("id"));
                row.put("first_name", data.optString("first_name"));
                row.put("last_name", data.optString("last_name"));
                row.put("subtitle", data.optString("title"));
                row.put("picture_url", data.optString("picture_url"));
                row.put("active", 1);
                // the details screen of the attendees: the event's details_display rows of type "a"
                row.put("details_display_type", "a");
                db.insert("attendee", null, row);
                JSONObject extensions = user.optJSONObject("data");
                for (Iterator<String> keys = extensions == null ? null : extensions.keys(); keys != null && keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject extension = extensions.getJSONObject(key);
                    ContentValues values = new ContentValues();
                    values.put("serial_ref", user.getLong("id"));
                    values.put("key", key);
                    for (String column : new String[]{"value", "title", "subtitle", "link", "picture_url", "sort_order"}) {
                        values.put(column, extension.optString(column, null));
                    }
                    db.insert("data_extensions", null, values);
                }
            }
        } finally {
            db.close();
        }
        Response response = new Response();
        response.type = "application/x-sqlite3";
        response.body = StandInServer.readAll(new java.io.FileInputStream(file));
        file.delete();
        return response;
    }

    // Game
    // -----------------------------------------------------------------------------

    private JSONArray gameSections(String pid) throws Exception {
        File dir = mEvents.eventFolder(pid);
        JSONArray sections = dir == null ? null : EventData.readObject(new File(dir, "web.json")).optJSONArray("game_sections");
        return sections == null ? new JSONArray() : sections;
    }

    private static Map<String, Integer> uses(UserData d) {
        Map<String, Integer> uses = new HashMap<>();
        for (JSONObject action : d.actions) {
            String key = action.optString("key");
            uses.put(key, uses.containsKey(key) ? uses.get(key) + 1 : 1);
        }
        return uses;
    }

    /** A copy of the sections where each action the user has done carries "user": {uses, points}. */
    private static JSONArray withUses(JSONArray sections, Map<String, Integer> uses) throws JSONException {
        JSONArray copy = new JSONArray(sections.toString());
        List<Object> todo = new ArrayList<Object>(Collections.singletonList(copy));
        while (!todo.isEmpty()) {
            Object node = todo.remove(0);
            if (node instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) node).length(); i++) {
                    todo.add(((JSONArray) node).get(i));
                }
            } else if (node instanceof JSONObject) {
                JSONObject object = (JSONObject) node;
                Integer count = object.has("key") ? uses.get(object.getString("key")) : null;
                if (count != null) {
                    object.put("user", new JSONObject().put("uses", count).put("points", count * object.optInt("value")));
                }
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    todo.add(object.get(keys.next()));
                }
            }
        }
        return copy;
    }

    /** The action of the sections with this key, or null. */
    private static JSONObject gameAction(Object node, String key) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (key.equalsIgnoreCase(object.optString("key"))) {
                return object;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                JSONObject found = gameAction(object.get(keys.next()), key);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject found = gameAction(((JSONArray) node).get(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Response addActions(Request r, UserData d) throws Exception {
        JSONArray actions = asArray(r.jsonParam("actions"));
        JSONArray results = new JSONArray();
        JSONArray sections = gameSections(d.pid);
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            JSONObject definition = gameAction(sections, action.optString("key"));
            Integer used = uses(d).get(action.optString("key"));
            if (definition == null) {
                results.put(new JSONObject().put("error", "unknown").put("info", "No such action: " + action.optString("key")));
            } else if (definition.has("max_uses") && used != null && used >= definition.getInt("max_uses")) {
                results.put(new JSONObject().put("error", "max_uses").put("info", "Already done " + used + " times"));
            } else {
                d.actions.add(action.put("points", definition.optInt("value")));
                results.put(new JSONObject().put("info", "+" + definition.optInt("value") + " points"));
            }
        }
        return Response.json(new JSONObject().put("rank", rank(d)).put("request", results));
    }

    private static int points(UserData d) {
        int points = 0;
        for (JSONObject action : d.actions) {
            points += action.optInt("points");
        }
        return points;
    }

    private List<UserData> players(String pid) {
        List<UserData> players = new ArrayList<>();
        for (UserData d : mUserData.values()) {
            if (d.pid.equals(pid) && !d.actions.isEmpty()) {
                players.add(d);
            }
        }
        Collections.sort(players, (a, b) -> points(b) - points(a));
        return players;
    }

    private JSONObject rank(UserData d) throws JSONException {
        List<UserData> players = players(d.pid);
        return new JSONObject().put("points", points(d)).put("rank", players.indexOf(d) + 1)
                .put("players", players.size()).put("actions", d.actions.size());
    }

    private Response leaderboard(Request r, String pid) throws JSONException {
        JSONArray leaders = new JSONArray();
        List<UserData> players = players(pid);
        for (int i = 0; i < players.size(); i++) {
            JSONObject leader = new JSONObject().put("rank", i + 1).put("points", points(players.get(i)))
                    .put("user_id", players.get(i).user.getLong("id"));
            JSONObject data = players.get(i).user.optJSONObject("profile");
            if ("1".equals(r.param("show_names")) && data != null) {
                leader.put("name", (data.optString("first_name") + " " + data.optString("last_name")).trim());
            }
            leaders.put(leader);
        }
        return Response.json(leaders);
    }

    // Events of the user, registered sessions, quiz submissions
    // -----------------------------------------------------------------------------

    private Response myEvents(Session session) throws Exception {
        JSONArray events = mEvents.eventsByCode(session.user.optJSONArray("events"));
        JSONArray mine = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            mine.put(new JSONObject().put("EventID", event.getString("original_code")).put("pid", event.getString("id"))
                    .put("title", event.optString("title")));
        }
        return Response.json(mine);
    }

    private JSONArray registeredSessions(Session session) {
        JSONObject registered = session.user.optJSONObject("registered_sessions");
        JSONArray sessions = registered == null ? null : registered.optJSONArray(session.pid);
        return sessions == null ? new JSONArray() : sessions;
    }

    private Response submitQuiz(Request r) throws JSONException {
        JSONObject submission = r.json != null ? r.json : new JSONObject(r.params);
        mQuizSubmissions.add(submission);
        return Response.json(new JSONObject().put("success", 1).put("submissions", mQuizSubmissions.size()));
    }
}
