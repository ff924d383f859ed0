// Stand-in for the event content server (the legacy "Xomo" api.php protocol) and the Eventbase web API (v1/...), which can't be reached here.
package standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 serving one data folder:
 * <pre>
 * schema.sql                     CREATE TABLE statements of the event database
 * categories.json                event categories of the multi-event picker [{id, title, thumb_image}]
 * users.json                     {"token_seconds": n, "users": [{id, user, pass, attendee_id, profile{}, ...}]}
 * events/PID/event.json          the event's entry in the catalogue (title, dates, city, category, featured...)
 * events/PID/data.sql            the event's content (INSERTs, info.db_version = base version)
 * events/PID/changes/N.sql       the changelist that takes the database from version N-1 to N
 * events/PID/web.json            live content: polls, stories (live gallery), game sections, meetings
 * www/...                        static files (images), served by path
 * </pre>
 * "{server_root}" in the SQL files becomes http://127.0.0.1:PORT/.
 * Requests are handled one at a time on the server's thread; users and their data live in memory.
 */
public class StandInServer {

    private static final String TAG = StandInServer.class.getSimpleName();
    public static final int DEFAULT_PORT = 8089;
    static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer mServer;
    private final EventData mEvents;
    private final WebApi mWebApi;
    private final List<String> mUploads = new java.util.ArrayList<>();

    private StandInServer(File dataFolder, int port) throws IOException {
        String root = "http://127.0.0.1:" + port + "/";
        mEvents = new EventData(dataFolder, root);
        mWebApi = new WebApi(dataFolder, mEvents);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public static StandInServer start(File dataFolder, int port) throws IOException {
        StandInServer server = new StandInServer(dataFolder, port);
        server.mServer.start();
        Log.i(TAG, "serving " + dataFolder + " on port " + port);
        return server;
    }

    /** The user of users.json with this id, as the server keeps it. */
    public JSONObject user(long id) {
        return mWebApi.user(id);
    }

    /** The bodies of the live gallery photo uploads received (multipart forms), oldest first. */
    public List<String> uploads() {
        return mUploads;
    }

    public void stop() {
        mServer.stop(0);
        mEvents.deleteBuilds();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInServer DATA_FOLDER [PORT]");
            return;
        }
        start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    }

    /** One request: method, path without slashes at the ends, parameters of query and form body, JSON body. */
    static class Request {
        String method;
        String path;
        Map<String, String> params = new HashMap<>();
        JSONObject json;
        String authorization;
        String body;

        String param(String name) {
            if (json != null && json.has(name) && !json.isNull(name)) {
                return json.opt(name).toString();
            }
            return params.get(name);
        }

        /** A parameter holding JSON (sent as a form value or inside the JSON body), or null. */
        Object jsonParam(String name) {
            Object inJson = json == null ? null : json.opt(name);
            if (inJson instanceof JSONObject || inJson instanceof JSONArray) {
                return inJson;
            }
            String value = param(name);
            try {
                if (value != null && value.trim().startsWith("[")) {
                    return new JSONArray(value);
                } else if (value != null && value.trim().startsWith("{")) {
                    return new JSONObject(value);
                }
            } catch (Exception e) {
                Log.w(TAG, "bad JSON in " + name + ": " + value);
            }
            return null;
        }
    }

    /** A response: status, content type, body and extra headers. */
    static class Response {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        File file;
        Map<String, String> headers = new HashMap<>();

        static Response text(int code, String type, String text) {
            Response response = new Response();
            response.code = code;
            response.type = type;
            response.body = text.getBytes(UTF8);
            return response;
        }

        static Response json(Object json) {
            return text(200, "application/json; charset=utf-8", json.toString());
        }

        static Response error(int code, String message) {
            return text(code, "application/json; charset=utf-8",
                    "{\"error_code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = readRequest(exchange);
            if (request.path.equals("api.php")) {
                response = mEvents.api(request);
            } else if (request.path.equals("api/meetings")) {
                response = mEvents.meetings(request);
            } else if (request.path.equals("iphone_processor.php")) {
                response = mEvents.rateStory(request);
            } else if (request.path.matches("event/[^/]+/[^/]+/live/upload") && request.method.equals("POST")) {
                mUploads.add(request.body);
                response = Response.text(200, "text/plain", "1");
            } else if (request.path.equals("indoor/track")) {
                // indoor footfall positions (CONFIG_indoor_footfall_track_url): accepted and logged
                Log.i(TAG, "footfall " + request.params.keySet() + " " + request.json);
                response = Response.json(new JSONObject().put("status", "success"));
            } else {
                response = mWebApi.handle(request);
            }
            if (response == null) {
                response = staticFile(request);
            }
            Log.d(TAG, request.method + " /" + request.path + " -> " + response.code);
        } catch (Exception e) {
            Log.e(TAG, "handle " + exchange.getRequestURI(), e);
            response = Response.error(500, String.valueOf(e));
        }
        send(exchange, response);
    }

    private Request readRequest(HttpExchange exchange) throws IOException, JSONException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        request.path = path.replaceAll("^/+|/+$", "");
        request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        String body = new String(readAll(exchange.getRequestBody()), UTF8).trim();
        request.body = body;
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (body.startsWith("{")) {
            request.json = new JSONObject(body);
        } else if (!body.isEmpty() && !type.contains("json")) {
            parseForm(body, request.params);
        }
        return request;
    }

    /** Form or query values; a repeated name keeps its last non-empty value. Query strings may come unencoded. */
    private static void parseForm(String form, Map<String, String> into) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!value.isEmpty() || !into.containsKey(name)) {
                into.put(name, value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private Response staticFile(Request request) {
        File file = new File(mEvents.getDataFolder(), "www/" + request.path);
        if (request.path.contains("..") || !file.isFile()) {
            return Response.error(404, "not found: /" + request.path);
        }
        Response response = new Response();
        response.file = file;
        String name = file.getName();
        response.type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        return response;
    }

    /** Sends the response; a file is sent whole, or from the offset of a "Range: bytes=N-" request. */
    private static void send(HttpExchange exchange, Response response) throws IOException {
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        byte[] body = response.body;
        if (response.file != null) {
            long from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), response.file.length());
                response.code = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (response.file.length() - 1) + "/" + response.file.length());
            }
            RandomAccessFile in = new RandomAccessFile(response.file, "r");
            body = new byte[(int) (response.file.length() - from)];
            in.seek(from);
            in.readFully(body);
            in.close();
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(response.code, -1);
        } else {
            exchange.sendResponseHeaders(response.code, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    static List<File> sortedFiles(File dir) {
        java.util.ArrayList<File> files = new java.util.ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            java.util.Collections.addAll(files, list);
            java.util.Collections.sort(files);
        }
        return files;
    }
}
