// Content side of the stand-in server: builds each event's database from the data folder and answers the api.php calls.
package standin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer.Request;
import standin.StandInServer.Response;

class EventData {

    /** A database built from schema.sql, data.sql and the changelists, and the files' state it was built from. */
    static class Built {
        long signature;
        File file;
        int baseVersion;
        int version;
    }

    private final File mDataFolder;
    private final String mServerRoot;
    private final Map<String, Built> mBuilt = new HashMap<>();
    /** live gallery ratings: story id -> rater -> rating */
    private final Map<String, Map<String, Integer>> mRatings = new HashMap<>();

    EventData(File dataFolder, String serverRoot) {
        mDataFolder = dataFolder;
        mServerRoot = serverRoot;
    }

    File getDataFolder() {
        return mDataFolder;
    }

    String getServerRoot() {
        return mServerRoot;
    }

    Response api(Request r) throws Exception {
        String method = String.valueOf(r.param("method"));
        if (method.equals("pid_featured_category_json")) {
            return Response.json(catalogue());
        } else if (method.equals("pid_list")) {
            return Response.json(catalogue().getJSONArray("events"));
        } else if (method.equals("pid_category_json")) {
            return Response.json(inCategory(Integer.parseInt(r.param("category"))));
        }
        File dir = eventFolder(r.param("pid"));
        if (dir == null) {
            return Response.error(404, "unknown pid " + r.param("pid"));
        }
        switch (method) {
            case "db_version":
                return Response.text(200, "text/plain", String.valueOf(build(dir).version));
            case "db_size":
                return Response.text(200, "text/plain", String.valueOf(build(dir).file.length()));
            case "db_content":
                Built built = build(dir);
                Response response = new Response();
                response.file = built.file;
                response.type = "application/x-sqlite3";
                response.headers.put("ETag", "\"" + dir.getName() + "-" + built.version + "-" + built.signature + "\"");
                return response;
            case "db_with_version":
                return Response.text(200, "text/plain", changelist(dir, Integer.parseInt(r.param("v"))));
            case "rss_stories":
                return Response.text(200, "application/rss+xml; charset=utf-8", rss(dir, r.param("cid"), r.param("type")));
            default:
                return Response.error(400, "unknown method " + method);
        }
    }

    /** The folder of an event: the pid as given, or without its language suffix ("_en"). */
    File eventFolder(String pid) {
        if (pid == null || pid.isEmpty() || pid.contains("..")) {
            return null;
        }
        File dir = new File(mDataFolder, "events/" + pid);
        if (!dir.isDirectory() && pid.matches(".+_[a-z]{2}")) {
            dir = new File(mDataFolder, "events/" + pid.substring(0, pid.length() - 3));
        }
        return dir.isDirectory() ? dir : null;
    }

    synchronized Built build(File dir) throws IOException {
        long signature = signature(dir) * 31 + new File(mDataFolder, "schema.sql").lastModified();
        Built old = mBuilt.get(dir.getName());
        if (old != null && old.signature == signature && old.file.isFile()) {
            return old;
        }
        Built built = new Built();
        built.signature = signature;
        built.file = File.createTempFile("standin-" + dir.getName() + "-", ".sqlite");
        built.file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(built.file, null);
        db.beginTransaction();
        try {
            execFile(db, new File(mDataFolder, "schema.sql"));
            execFile(db, new File(dir, "data.sql"));
            Cursor c = db.rawQuery("SELECT db_version FROM info WHERE serial = 1", null);
            built.baseVersion = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            built.version = built.baseVersion;
            List<String> change;
            while ((change = changeStatements(dir, built.version + 1)) != null) {
                exec(db, change);
                built.version++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        if (old != null) {
            old.file.delete();
        }
        mBuilt.put(dir.getName(), built);
        return built;
    }

    synchronized void deleteBuilds() {
        for (Built built : mBuilt.values()) {
            built.file.delete();
        }
        mBuilt.clear();
    }

    /** "DO NOTHING", the statements from version v to the current one split by ";;;;;", or "FULL DOWNLOAD". */
    private String changelist(File dir, int v) throws IOException {
        Built built = build(dir);
        if (v == built.version) {
            return "DO NOTHING";
        } else if (v < built.baseVersion || v > built.version) {
            return "FULL DOWNLOAD";
        }
        List<String> all = new ArrayList<>();
        for (int n = v + 1; n <= built.version; n++) {
            all.addAll(changeStatements(dir, n));
        }
        return android.text.TextUtils.join("\n;;;;;\n", all);
    }

    /** The statements of changes/N.sql, ending with the version update, or null when there is no such file. */
    private List<String> changeStatements(File dir, int n) throws IOException {
        File file = new File(dir, "changes/" + n + ".sql");
        if (!file.isFile()) {
            return null;
        }
        List<String> list = statements(read(file));
        list.add("UPDATE info SET db_version = " + n + " WHERE serial = 1");
        return list;
    }

    void execFile(SQLiteDatabase db, File file) throws IOException {
        exec(db, statements(read(file)));
    }

    private static void exec(SQLiteDatabase db, List<String> statements) {
        for (String sql : statements) {
            db.execSQL(sql);
        }
    }

    /** Splits SQL text on the semicolons outside quotes, dropping "--" comments. */
    private List<String> statements(String sql) {
        List<String> list = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);
            if (quote == 0 && ch == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
                continue;
            }
            if (quote == 0 && (ch == '\'' || ch == '"')) {
                quote = ch;
            } else if (ch == quote) {
                quote = 0;
            }
            if (quote == 0 && ch == ';') {
                addStatement(list, current);
            } else {
                current.append(ch);
            }
        }
        addStatement(list, current);
        return list;
    }

    private void addStatement(List<String> list, StringBuilder current) {
        String statement = current.toString().trim();
        if (!statement.isEmpty()) {
            list.add(statement.replace("{server_root}", mServerRoot));
        }
        current.setLength(0);
    }

    private static long signature(File file) {
        long sum = file.lastModified() + file.length();
        if (file.isDirectory()) {
            for (File child : StandInServer.sortedFiles(file)) {
                sum = sum * 31 + signature(child);
            }
        }
        return sum;
    }

    static String read(File file) throws IOException {
        return new String(StandInServer.readAll(new FileInputStream(file)), StandInServer.UTF8);
    }

    static JSONObject readObject(File file) throws IOException, JSONException {
        return file.isFile() ? new JSONObject(read(file)) : new JSONObject();
    }

    // Multi-event catalogue
    // -----------------------------------------------------------------------------

    /** {"featured":[pid..], "events":[pid..], "categories":[cat..]} from the events' event.json and categories.json. */
    private JSONObject catalogue() throws IOException, JSONException {
        JSONArray featured = new JSONArray();
        JSONArray events = new JSONArray();
        Map<Integer, Integer> counts = new HashMap<>();
        for (File dir : StandInServer.sortedFiles(new File(mDataFolder, "events"))) {
            if (dir.isDirectory()) {
                JSONObject pid = readObject(new File(dir, "event.json"));
                pid.put("id", dir.getName());
                if (!pid.has("active")) {
                    pid.put("active", 1);
                }
                events.put(pid);
                if (pid.optInt("featured") == 1) {
                    featured.put(pid);
                }
                int category = pid.optInt("category", -1);
                counts.put(category, counts.containsKey(category) ? counts.get(category) + 1 : 1);
            }
        }
        File categoriesFile = new File(mDataFolder, "categories.json");
        JSONArray categories = categoriesFile.isFile() ? new JSONArray(read(categoriesFile)) : new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            Integer count = counts.get(category.optInt("id"));
            category.put("count", count == null ? 0 : count);
        }
        return new JSONObject().put("featured", featured).put("events", events).put("categories", categories);
    }

    private JSONArray inCategory(int category) throws IOException, JSONException {
        JSONArray events = catalogue().getJSONArray("events");
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).optInt("category", -1) == category) {
                result.put(events.getJSONObject(i));
            }
        }
        return result;
    }

    /** The pid objects of the events whose original_code is in the list. */
    JSONArray eventsByCode(JSONArray codes) throws IOException, JSONException {
        JSONArray events = catalogue().getJSONArray("events");
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            for (int j = 0; codes != null && j < codes.length(); j++) {
                if (codes.getString(j).equals(events.getJSONObject(i).optString("original_code"))) {
                    result.put(events.getJSONObject(i));
                }
            }
        }
        return result;
    }

    /** The event's meetings (web.json) as the meetings API sends them: {"meetings": [...]}. */
    Response meetings(Request r) throws IOException, JSONException {
        File dir = eventFolder(r.param("pid"));
        if (dir == null) {
            return Response.error(404, "unknown pid " + r.param("pid"));
        }
        JSONArray meetings = readObject(new File(dir, "web.json")).optJSONArray("meetings");
        return Response.json(new JSONObject().put("meetings", meetings == null ? new JSONArray() : meetings));
    }

    // Live gallery
    // -----------------------------------------------------------------------------

    /** RSS 2.0 of the event's stories (web.json), newest first, or best rated first for type=popular. */
    private String rss(File dir, String cid, String type) throws IOException, JSONException {
        JSONArray array = readObject(new File(dir, "web.json")).optJSONArray("stories");
        List<JSONObject> stories = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject story = array.getJSONObject(i);
            Integer rating = averageRating(story.getString("id"));
            if (rating != null) {
                story.put("rating", rating);
            }
            stories.add(story);
        }
        final boolean popular = "popular".equals(type);
        Collections.sort(stories, (a, b) -> popular ? b.optInt("rating") - a.optInt("rating")
                : b.optString("date").compareTo(a.optString("date")));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
                .append("<title>").append(escape(dir.getName())).append("</title><link>").append(mServerRoot).append("</link>")
                .append("<description>live gallery</description>\n");
        for (JSONObject story : stories) {
            String base = mServerRoot + "event/" + cid + "/" + dir.getName() + "/live/" + story.getString("id") + "/";
            xml.append("<item><title>").append(escape(story.optString("title"))).append("</title>")
                    .append("<link>").append(escape(base + "full")).append("</link>")
                    .append("<guid>").append(escape(story.getString("id"))).append("</guid>")
                    .append("<pubDate>").append(rfc822(story.optString("date"))).append("</pubDate>")
                    .append("<id>").append(escape(story.getString("id"))).append("</id>")
                    .append("<description>").append(escape(story.optString("description"))).append("</description>")
                    .append("<author>").append(escape(story.optString("author"))).append("</author>")
                    .append("<count_comments>").append(story.optInt("count_comments")).append("</count_comments>")
                    .append("<rating>").append(story.optInt("rating")).append("</rating>")
                    .append("<image_url>").append(escape(base + "full")).append("</image_url>")
                    .append("<thumbnail_url>").append(escape(base + "thumb")).append("</thumbnail_url></item>\n");
        }
        return xml.append("</channel></rss>\n").toString();
    }

    /** iphone_processor.php: keeps the rater's rating of a story and answers the story's average. */
    Response rateStory(Request r) {
        String id = r.param("id");
        if (id == null || r.param("rating") == null) {
            return Response.text(400, "text/plain", "-1");
        }
        if (!mRatings.containsKey(id)) {
            mRatings.put(id, new HashMap<String, Integer>());
        }
        mRatings.get(id).put(String.valueOf(r.param("user_id")), Integer.parseInt(r.param("rating")));
        return Response.text(200, "text/plain", String.valueOf(averageRating(id)));
    }

    private Integer averageRating(String id) {
        Map<String, Integer> ratings = mRatings.get(id);
        if (ratings == null || ratings.isEmpty()) {
            return null;
        }
        int sum = 0;
        for (int rating : ratings.values()) {
            sum += rating;
        }
        return Math.round((float) sum / ratings.size());
    }

    private static String rfc822(String iso) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat out = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("UTC"));
            return out.format(in.parse(iso));
        } catch (Exception e) {
            return "";
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
