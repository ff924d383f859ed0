/*
 * Builds a screen listing schedule data objects, sorted by date and with no filter set, inside a
 * HeaderFooterLayout. onCreate subscribes the fragment to data-object change notifications and to
 * the bus. onCreateView builds the list once and sends taps to the shared Controller for
 * navigation. The change callback has an empty body.
 */
package com.pritelor.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritelor.core.adapter.DataObjectArrayAdapter;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.DataObjectStatus;
import com.pritelor.core.model.Schedule;
import com.pritelor.core.row.DataObjectRow;
import com.pritelor.core.view.HeaderFooterLayout;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.pojo.Nav;

public class TestSchedule_Fragment extends AzimovFragmentImpl implements DataObjectStatus.IListener {

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);

        // Subscribing makes dataObjectChanged below receive notifications about changed data
        // objects.
        DataObjectStatus.registerNotify (this);
        registerForBus ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity ();

        HeaderFooterLayout hfView = new HeaderFooterLayout (context, 0);

        ListView listView = new ListView (context);
        // Declared final so the click listener can look up the tapped item. Each row is inflated
        // by DataObjectRow.Factory from data_object_row.
        final DataObjectArrayAdapter adapter = new DataObjectArrayAdapter (new DataObjectRow.Factory (context, R.layout.data_object_row));
        listView.setAdapter (adapter);

        listView.setOnItemClickListener (new AdapterView.OnItemClickListener () {

            @Override
            public void onItemClick (AdapterView <?> adapterView, View view, int position, long id) {

                Object obj = adapter.getItem (position);
                // Only DataObject items are navigated to. A null or non-DataObject item fails
                // instanceof and is ignored.
                if (obj instanceof DataObject) {

                    Controller.sharedInstance ().handleNav (new Nav ((DataObject)obj));
                }
            }
        });

        // Passing a null FilterSet adds no favourite restriction, unlike the favourites screen.
        // SORT_DATE still orders the rows by date.
        DataObject objects [] = Schedule.helper ().listForFilters (null, DataObject.Sort.SORT_DATE);
        adapter.setRows (objects);

        hfView.setContentScroll (listView);
        return hfView;
    }

    @Override
    public void dataObjectChanged (DataObject dataObject) {
    }
}
