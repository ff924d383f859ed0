package com.selbero.azimov.services;

import android.content.Context;

import com.selbero.azimov.model.PrefsGlobal;
import com.urbanairship.UAirship;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's push service, on Urban Airship. The device's tags and the user's push switch are kept in
 * the global preferences; the rich push inbox is Urban Airship's.
 */
public class UrbanAirship extends PushServiceAdapter {

    private static final String PREF_TAGS = "UrbanAirship_tags";
    private static final String PREF_PUSH_ENABLED = "UrbanAirship_push_enabled";

    private UAirship mAirship;

    @Override
    public void init(Context ctx) {
        mAirship = UAirship.shared();
        if (getTags().isEmpty()) {
            setInitialTags();
        }
    }

    @Override
    public boolean isStarted() {
        return mAirship != null;
    }

    @Override
    public boolean hasRichPush() {
        return isStarted() && mAirship.getRichPushManager() != null;
    }

    /**
     * @return null: no push channel has been registered for the device
     */
    @Override
    public String getDevicePushId() {
        return null;
    }

    @Override
    public Set<String> getTags() {
        return new HashSet<String>(PrefsGlobal.getInstance().getSharedPrefs().getStringSet(PREF_TAGS, new HashSet<String>()));
    }

    @Override
    protected void setTags(Set<String> tags) {
        PrefsGlobal.getInstance().getSharedPrefs().edit().putStringSet(PREF_TAGS, new HashSet<String>(tags)).apply();
    }

    @Override
    public void addTag(String tag) {
        Set<String> tags = getTags();
        tags.add(tag);
        setTags(tags);
    }

    @Override
    public void addTags(Set<String> newTags) {
        Set<String> tags = getTags();
        tags.addAll(newTags);
        setTags(tags);
    }

    @Override
    public void removeTags(Set<String> oldTags) {
        Set<String> tags = getTags();
        tags.removeAll(oldTags);
        setTags(tags);
    }

    @Override
    public boolean isPushEnabled() {
        return PrefsGlobal.getInstance().get(PREF_PUSH_ENABLED, false);
    }

    @Override
    protected void togglePush(boolean enabled) {
        PrefsGlobal.getInstance().put(PREF_PUSH_ENABLED, enabled);
    }
}
