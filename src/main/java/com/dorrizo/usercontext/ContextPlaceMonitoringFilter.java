package com.dorrizo.usercontext;

import com.ralrelix.protocol.Place;

/**
 * A callback interface for filtering out places that do not need to be monitored currently.
 * It is up to the implementing client's discretion as to how a client filters the places.
 */
public interface ContextPlaceMonitoringFilter {
    /**
     * Whether the given <code>Place</code> should be monitored by User Context.
     *
     * @param place A place candidate
     * @return true if User Context should monitor it
     */
    public boolean shouldMonitor(Place place);

}
