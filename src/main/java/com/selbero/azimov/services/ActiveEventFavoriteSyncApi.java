/*
 * Keeps the user's favorite sessions in step with the ActiveEvent conference schedule, once the
 * parent sync has run. Locally changed favorites are pushed one request each to addSession.do or
 * removeSession.do. Only when none are pending is mySchedule.do fetched. If its sessions differ
 * from the local ones, they replace every local favorite. All requests carry the configured API
 * token, with the stored external token as userKey.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.database.Cursor;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.util.Log;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveEventFavoriteSyncApi extends FavoriteSyncApi {
    private static final String TAG = "SapFavoriteSyncApi";

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isAutoSyncOnFavoriteEnabled() {
        return true;
    }

    @Override
    protected boolean useResponse() {
        return false;
    }


    @Override
    public void syncFavorites(final Activity activity, final OnFinishListener onFinishListener) {
        // The external steps run after the parent's sync has reported, whatever its success flag.
        super.syncFavorites(activity, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                // Pending changes take priority: a single pass either pushes or pulls, so a pull
                // waits for a later sync in which the queue is empty.
                Cursor unSynchronised = EventFavorites.getUnSynchronisedExt();

                try {
                    if ( unSynchronised.getCount()>0 )
                        send(activity, unSynchronised);
                    else
                        get(activity);
                } finally {
                    // send reads every row before it returns, and its callbacks use only the
                    // captured id. The cursor can therefore be closed here while requests are
                    // still pending.
                    if ( unSynchronised!=null )
                        try {
                            unSynchronised.close();
                        } catch(Exception e){
                            Log.e(TAG,"",e);
                        }
                }
            }
        });
    }


    private void send(final Activity activity, Cursor unSynchronised) {

        // Falls back to an empty string when no external token is stored, and that value is then
        // sent as userKey.
        String userToken = PrefsGlobal.getInstance().get("external_token", "");

        String baseUrl = Settings.getString("API_active_conf_baseUrl");
        String activeConfToken = Settings.getString("API_active_conf_token");

        String urlAdd = baseUrl+"addSession.do";
        String urlRemove = baseUrl+"removeSession.do";

        String postString = "apiToken=%s&userKey=%s&sessionTimeID=%s&format=json";

        while (unSynchronised.moveToNext()) {
            // Each row gets its own request. The id is captured as final so the callback marks
            // just that row as synchronised.
            final int id = unSynchronised.getInt(unSynchronised.getColumnIndex("_id"));
            final long serial = unSynchronised.getLong(unSynchronised.getColumnIndex("serial"));
            final Event event = new Event(serial);

            String originalSerial = event.original_serial();
            // An active value of 1 means the session was favorited and goes to addSession.do; any
            // other value is sent as a removal.
            boolean isActive = unSynchronised.getInt(unSynchronised.getColumnIndex("active")) == 1;
            String urlRequest = isActive?urlAdd:urlRemove;

            // The server is sent the session's original serial, mapped from the local serial
            // through Event.
            String requestPostString = String.format(postString, activeConfToken,
                    userToken, originalSerial);

            ApiRequest.with(activity, urlRequest)
                    .withPostString(requestPostString)
                    .withoutXomoTokenAuth()
                    .withoutXomoTokenAuth()
                    .withCastArrayToObject(true)
                    .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                        @Override
                        public void onJsonObjectReady(boolean success, JSONObject json) {
                            // A failed request leaves the row unsynchronised, so it is picked up
                            // again by the next sync.
                            if ( success ) {
                                EventFavorites.setSynchronisedExt(Collections.singletonList(id));
                            }
                        }
                    })
                    .startRequest();
        }

    }


    public void get(final Activity activity) {
        String userToken = PrefsGlobal.getInstance().get("external_token", "");

        String baseUrl = Settings.getString("API_active_conf_baseUrl");
        String activeConfToken = Settings.getString("API_active_conf_token");

        String urlRequest =  baseUrl+"mySchedule.do";
        String postString = "apiToken=%s&userKey=%s&format=json";

        postString = String.format(postString, activeConfToken, userToken);

        // The snapshot is taken before the request, so the reply is compared with the favorites as
        // they stood when it was sent.
        final Long[] currentSerials = EventFavorites.getActiveEventSerials();

        ApiRequest.with(activity, urlRequest)
                .withPostString(postString)
                .withoutXomoTokenAuth()
                .withoutXomoTokenAuth()
                .withRootObjectKey("schedule")
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, JSONArray json) {

                        if ( success ) {
                            try {
                                //parse the array
                                Long[] newSerials = new Long[json.length()];
                                // Each schedule entry's sessiontime-id is mapped back to a local
                                // serial, keeping the server's order.
                                for ( int i = 0 ; i < json.length() ; ++i ) {
                                    JSONObject eventJson = json.getJSONObject(i);
                                    String sessionOriginalId = eventJson.getString("sessiontime-id");
                                    newSerials[i] = Event.getSerial_from_originalSerial(sessionOriginalId);
                                }

                                // Arrays.equals compares element by element, so order matters. For
                                // example, current [5, 7] and new [7, 5] count as different and
                                // trigger a full rebuild.
                                if ( !Arrays.equals(currentSerials, newSerials) ) {
                                    //different serials proceed with sync
                                    EventFavorites.removeAllEvents();

                                    for ( Long aNewSerial : newSerials ) {
                                        // Each session is stored with the synchronised_ext flag
                                        // set to 1, and a favorite-change event with value 1 is
                                        // sent for it.
                                        EventFavorites.addEvent(activity, aNewSerial, 1  , "synchronised_ext", 1, null);
                                        sendFavoriteChangeEvent(new Event(aNewSerial), 1);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "", e);
                            }

                        }

                    }
                })

                .startRequest();

    }

}
