package com.selbero.azimov.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elrozo.CloudService;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.PrefsGlobal;

import org.json.JSONArray;

import java.util.UUID;

/**
 * Facade over the Elrozo event capture service: events are handed to com.elrozo.CloudService,
 * which queues them and sends them to the capture server of the app's Elrozo API key.
 */
public class Elrozo {

    private static final String TAG = Elrozo.class.getSimpleName();

    /**
     * Settings holding the Elrozo account of the app
     */
    private static final String SETTING_API_KEY = "AUTH_elrozo_api_key";
    private static final String SETTING_PROPERTY_SLUG = "AUTH_elrozo_property_slug";

    private static final String PREF_BROWSER_ID = "com.selbero.azimov.util.Elrozo.BROWSER_ID";
    private static final String PREF_COUNTER = "com.selbero.azimov.util.Elrozo.COUNTER";

    /**
     * Event value types understood by CloudService
     */
    private static final String TYPE_STRING = "S";
    private static final String TYPE_TAGS = "T";

    private static final String EVENT_KEY_TAG = "tag";

    /**
     * Minimum number of queued events before they are sent
     */
    private static final int SAMPLE_RATE = 10;

    private static Elrozo sInstance;

    private final Context mContext;

    private Elrozo(Context context) {
        mContext = context;
    }

    public static synchronized Elrozo getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Elrozo(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return true when the app has an Elrozo API key, so events can be recorded
     */
    public boolean isSetupComplete() {
        return !TextUtils.isEmpty(getApiKey());
    }

    /**
     * Records a tag event, e.g. {"Sharing", "Twitter"}
     */
    public void tag(String[] tags) {
        JSONArray array = new JSONArray();
        for (String tag : tags) {
            array.put(tag);
        }
        send(EVENT_KEY_TAG, array.toString(), TYPE_TAGS);
    }

    /**
     * Records a key/value event, e.g. a profile property
     */
    public void setEvent(String key, String value) {
        send(key, value, TYPE_STRING);
    }

    private void send(String key, String value, String type) {
        if (!isSetupComplete()) {
            Log.d(TAG, "not set up, event " + key + " dropped");
            return;
        }

        PrefsGlobal prefs = PrefsGlobal.getInstance();
        int counter = prefs.get(PREF_COUNTER, 0) + 1;
        prefs.put(PREF_COUNTER, counter);

        String slug = Settings.getString(SETTING_PROPERTY_SLUG, "");

        Intent intent = new Intent(mContext, CloudService.class);
        intent.putExtra("message_type", 1);
        intent.putExtra("api_key", getApiKey());
        intent.putExtra("browser_id", getBrowserId());
        intent.putExtra("event_key", key);
        intent.putExtra("event_value", value);
        intent.putExtra("event_type", type);
        intent.putExtra("property_slug", slug == null ? "" : slug);
        intent.putExtra("enable_debug", false);
        intent.putExtra("sample_rate", SAMPLE_RATE);
        intent.putExtra("counter", counter);
        mContext.startService(intent);
    }

    private String getApiKey() {
        return Settings.getString(SETTING_API_KEY, "");
    }

    /**
     * @return the id of this installation, made once
     */
    private String getBrowserId() {
        PrefsGlobal prefs = PrefsGlobal.getInstance();
        String browserId = prefs.get(PREF_BROWSER_ID, (String) null);
        if (browserId == null) {
            browserId = UUID.randomUUID().toString();
            prefs.put(PREF_BROWSER_ID, browserId);
        }
        return browserId;
    }
}
