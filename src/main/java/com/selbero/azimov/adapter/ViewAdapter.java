/*
 * Serves a caller-filled list of ready-made views instead of inflating rows from a cursor. getView
 * returns the stored view at the position and ignores convertView. getCount reports the list size,
 * or zero while hidden. hideAdapter only sets the flag. showAdapter clears it and swaps in a
 * one-row cursor built from the database.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.model.Database;

import java.util.ArrayList;

//------------------------------------------------------------------------------------------------
//
//  Adapter for displaying views
//
//----------------------------------------------------------------------------------------------*/
public class ViewAdapter extends RowAdapter {

    private ArrayList<View> mLayoutViews = new ArrayList<View>();
    private boolean mHideAdapter = false;

    public ViewAdapter(Context context) {
        super(context, null, null);
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        // No layout is needed, because getView is overridden and never inflates.
        return 0;
    }

    public void addLayoutView(View layoutView) {
        addLayoutView(layoutView, true);
    }

    /**
     * Null views are ignored. Passing false adds the view without notifying, so the list stays
     * stale until a later notify.
     */
    public void addLayoutView(View layoutView, boolean showAdapter) {
        if (layoutView != null) {
            this.mLayoutViews.add(layoutView);

            if (showAdapter) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Does not notify, so a bound list keeps its old count until the next change notification.
     */
    public void removeAllView() {
        this.mLayoutViews.clear();
    }

    public View getFirstLayoutView() {
        return getLayoutView(0);
    }

    public View getLayoutView(int position) {
        // Throws IndexOutOfBoundsException for a bad position, including getFirstLayoutView on an
        // empty list.
        return this.mLayoutViews.get(position);
    }

    public void replaceLayoutView(int position, View newView) {
        this.mLayoutViews.set(position, newView);
        this.notifyDataSetChanged();
    }


    public void showAdapter() {
        this.mHideAdapter = false;
        Cursor cursor = getHideShowQuery(this.mContext, true);
        changeCursor(cursor);
        cursor.close();
    }


    public void hideAdapter() {
        // The views are kept; only the reported count drops to zero.
        this.mHideAdapter = true;
        notifyDataSetChanged();
    }

    private static Cursor getHideShowQuery(Context context, boolean show) {
        // "WHERE 1" yields one row with _id 1 and "WHERE 0" yields none; only the true case is
        // used here.
        return Database.getDB(context).query("SELECT 1 AS _id WHERE " + (show ? "1" : "0"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mLayoutViews.get(position);
    }

    @Override
    public int getCount() {
        // Hiding keeps the list intact, so showing again restores the same views.
        return mHideAdapter ? 0 : mLayoutViews.size();
    }

    /**
     * Reports the stored views even while hidden, unlike getCount.
     */
    public int getCountViews() {
        return mLayoutViews.size();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
    }
}
