package com.pritelor.core.util;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewParent;

public final class ViewUtil {
    private static final String TAG = "eb.ViewUtil";

    /**
     * Find a view by id, checking it has the expected class.
     * @return the view, or null if it is missing or of another class
     */
    @Nullable
    public static <T extends View> T checkedViewById(@NonNull View parent, @IdRes int id, @NonNull Class<T> cls) {
        final View view = parent.findViewById(id);
        if (view != null && !cls.isInstance(view)) {
            Log.e(TAG, "checkedViewById: view " + id + " is a " + view.getClass().getName() + ", not a " + cls.getName());
            return null;
        }
        return cls.cast(view);
    }

    /**
     * @return the nearest ancestor of view (or view itself) of the given class, or null
     */
    @Nullable
    public static <T> T getParentWithClass(@Nullable View view, @NonNull Class<T> cls) {
        Object current = view;
        while (current != null && !cls.isInstance(current)) {
            current = ((current instanceof View) ? ((View) current).getParent() : ((ViewParent) current).getParent());
        }
        return cls.cast(current);
    }
}
