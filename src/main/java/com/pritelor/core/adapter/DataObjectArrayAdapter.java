/*
 * Feeds an array of DataObject rows to an Android list view and leaves building each row's view to
 * the supplied row factory. The factory is handed the adapter itself so it can read items back by
 * position. setRows swaps the array and tells the view to refresh.
 */
package com.pritelor.core.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pritelor.core.model.DataObject;
import com.pritelor.core.row.IRowFactory;

public class DataObjectArrayAdapter extends BaseAdapter {
    
    // members
    
    private DataObject[] mRows;
    private final IRowFactory mRowFactory;

    public DataObjectArrayAdapter( IRowFactory rowFactory ) {
        mRowFactory = rowFactory;
    }
    
    // impl
    
    public void setRows( DataObject[] rows ) {
        // The array is held by reference, and a null array shows as zero rows.
        mRows = rows;
        this.notifyDataSetChanged();
    }
    
    @Override
    public int getItemViewType( int position ) {
        // -1 is Android's ignore view type, so adapter views do not keep these rows for recycling.
        return -1;
    }
 
    @Override
    public Object getItem( int position ) {
        // Null when no rows are set or when the position is at or past the end.
        if ( mRows != null && position < mRows.length )
            return mRows[position];
        
        return null;
    }
    
    @Override
    public int getCount() {
        return (mRows == null) ? 0 : mRows.length;
    }
    
    @Override
    public long getItemId(final int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return mRowFactory.getRow( this, position, convertView, parent );
    }
}
