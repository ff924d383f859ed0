package com.selbero.azimov;

import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Finding what a screen shows, for the tests.
 */
public final class Views {

    private Views() {
    }

    /** @return the first visible view under root showing the text, or null */
    public static View withText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the first visible view under root of the class, or null */
    public static <T extends View> T ofClass(View root, Class<T> klass) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (klass.isInstance(root)) {
            return klass.cast(root);
        }
        if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = ofClass(group.getChildAt(i), klass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** @return the row of the list showing the text, laid out by the list's adapter, or null */
    public static View row(AdapterView<?> list, String text) throws Exception {
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        // some rows are filled by a background thread
        AppTestCase.settle();
        for (View row : rows) {
            if (withText(row, text) != null) {
                return row;
            }
        }
        return null;
    }

    /** Taps a list row as RowAdapter rows take taps: on their content layout. */
    public static void clickRow(View row) {
        View content = row.findViewById(R.id.content_layout);
        (content != null ? content : row).performClick();
    }

    /** Clicks the view or its nearest parent that listens for clicks. */
    public static void click(View view) {
        while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** @return the action bar button of the menu item with this title under root, or null */
    public static View menuButton(View root, String title) {
        if (root instanceof ActionMenuItemView && title.equals(((ActionMenuItemView) root).getItemData().getTitle())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = menuButton(((ViewGroup) root).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
