package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.Settings;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Ticket availability of the events sold on Eventbrite, read from the tickets file of the web API:
 * {"eventbrite id": "buy" | "rush", ...}.
 */
public class EventbriteApi {

    private static final String TAG = EventbriteApi.class.getSimpleName();

    public enum TicketAvailability {
        BUY, RUSH
    }

    /**
     * Posted on the bus once the ticket availabilities are updated
     */
    public static class OnEventbriteSynced {
    }

    private static EventbriteApi sInstance;

    private final Map<String, TicketAvailability> mAvailabilities = new HashMap<String, TicketAvailability>();

    public static synchronized EventbriteApi getInstance() {
        if (sInstance == null) {
            sInstance = new EventbriteApi();
        }
        return sInstance;
    }

    public static boolean isEnabled() {
        return Settings.getBoolean("CONFIG_eventbrite_enable", false);
    }

    /**
     * @return the availability of the event's tickets, null when unknown
     */
    public synchronized TicketAvailability getTicketAvailability(String eventbriteId) {
        return eventbriteId == null ? null : mAvailabilities.get(eventbriteId);
    }

    public void sync(Context context) {
        EbApiRequest.with(context, EbApiEndpoint.eventbrite_tickets)
                .asGet()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        if (success && response != null) {
                            update(response);
                            BusProvider.getInstance().post(new OnEventbriteSynced());
                        }
                    }
                })
                .startRequest();
    }

    private synchronized void update(JSONObject response) {
        mAvailabilities.clear();
        Iterator<String> ids = response.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            try {
                mAvailabilities.put(id, TicketAvailability.valueOf(response.optString(id).toUpperCase(Locale.US)));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unknown availability for " + id + ": " + response.optString(id));
            }
        }
    }
}
