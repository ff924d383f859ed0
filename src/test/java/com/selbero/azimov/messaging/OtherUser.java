package com.selbero.azimov.messaging;

import com.selbero.azimov.AppTestCase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * A second attendee on another device: signs in on the stand-in server and syncs its direct messages there.
 */
public class OtherUser {

    private String mToken;

    /** Signs in the user, or makes an anonymous client when user is null. */
    public OtherUser(String user, String pass) throws Exception {
        if (user == null) {
            return;
        }
        mToken = new JSONObject(call("v1/live/authenticate", new JSONObject().put("user", user).put("pass", pass)
                .put("pid", AppTestCase.PID))).getString("token");
    }

    /** Sends a message to the attendee and answers the messages of this user the server holds. */
    public JSONArray sync(long recipient, String message) throws Exception {
        JSONArray messages = new JSONArray();
        if (message != null) {
            messages.put(new JSONObject().put("recipient_id", recipient).put("message", message)
                    .put("timestamp", "2027-03-15T10:00:00Z").put("uuid", UUID.randomUUID().toString()));
        }
        return new JSONObject(call("v1/message/sync", new JSONObject().put("messages", messages))).getJSONArray("messages");
    }

    /** Calls the web API as this user and answers the body. */
    public String call(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppTestCase.PORT + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (mToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + mToken);
        }
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }
}
