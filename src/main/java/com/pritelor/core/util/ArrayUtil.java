package com.pritelor.core.util;

import android.support.annotation.NonNull;

import java.util.Arrays;

public final class ArrayUtil {

    /**
     * @return a new array holding the items of array followed by item
     */
    @NonNull
    public static <T> T[] add(@NonNull T[] array, T item) {
        final T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = item;
        return result;
    }
}
