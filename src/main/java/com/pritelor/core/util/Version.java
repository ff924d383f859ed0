package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A dotted version such as "2.4.1.120" (see Util.version), compared part by part.
 * Parts that are missing or not numeric count as 0.
 */
public final class Version implements Comparable<Version> {
    @NonNull
    private final int[] mParts;

    public Version(@Nullable String version) {
        final String[] strings = (version == null || version.length() == 0) ? StringUtil.EMPTY_ARRAY : version.split(StringUtil.SLASHDOT);
        mParts = new int[strings.length];
        for (int ii = 0; ii < strings.length; ++ii) {
            mParts[ii] = leadingNumber(strings[ii]);
        }
    }

    private static int leadingNumber(@NonNull String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            ++end;
        }
        return (end == 0) ? 0 : StringUtil.intValue(part.substring(0, end), 0);
    }

    private int getPart(int index) {
        return (index < mParts.length) ? mParts[index] : 0;
    }

    public int getMajor() {
        return getPart(0);
    }

    @Override
    public int compareTo(@NonNull Version other) {
        final int count = Math.max(mParts.length, other.mParts.length);
        for (int ii = 0; ii < count; ++ii) {
            final int diff = getPart(ii) - other.getPart(ii);
            if (diff != 0) {
                return diff < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
