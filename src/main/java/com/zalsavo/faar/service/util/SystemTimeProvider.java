package com.zalsavo.faar.service.util;

import com.ralrelix.android.util.TimeProvider;

/**
 * A {@link TimeProvider} giving the system current time.
 */
public final class SystemTimeProvider implements TimeProvider {
    public SystemTimeProvider() {
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
