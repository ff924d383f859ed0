package com.pritelor.core.row;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Interface for objects that can create row views.
 */
public interface IRowFactory {
  /**
   * Fill in view for the provided position.
   *
   * @param adapter     Adapter to get items from.
   * @param position    Position to add to view.
   * @param convertView The old view to reuse, if possible. May be null.
   * @param parent      The parent that this view will eventually be attached to.
   * @return A View corresponding to the data at the specified position.
   */
  public View getRow(BaseAdapter adapter, int position, View convertView, ViewGroup parent);
}
