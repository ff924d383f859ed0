package com.selbero.azimov.live;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Finds the row of a list that shows a text, as the user would.
 */
public class ListRows {

    /** The row view of the list showing the text, or null. */
    public static View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // row adapters set their texts through the main looper
            shadowOf(Looper.getMainLooper()).idle();
            if (shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row as RowAdapter rows take taps: on their content layout. */
    public static void click(View row) {
        View content = row.findViewById(com.selbero.azimov.R.id.content_layout);
        (content != null ? content : row).performClick();
    }

    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
