/*
 * Lists the active leads from a cursor loader, with a bottom bar offering a manual sync and the
 * time of the last one. When the view is created, onCreateView stores the bottom bar. When
 * initDataset runs, it combines a lead adapter and a hidden empty-message adapter and wires
 * clicks, selection and the sync bar item. Each onStart restarts the loader. onLoadFinished swaps
 * in the cursor, shows or hides the empty message and replaces the progress view with the list.
 * Between onResume and onPause the fragment is on the Otto bus, and a BadgeUpdate reloads the list
 * and rebuilds the bottom bar.
 */
package com.selbero.azimov.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.LeadAdapter;
import com.selbero.azimov.builders.RelativeDateFormatter;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.otto.BadgeUpdate;
import com.selbero.azimov.services.LeadSyncApi;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Displays the list of leads to the user
 */
public class LeadList_Fragment extends AzimovList_F {

    /**
     * The lead adapter
     */
    private LeadAdapter mLeadAdapter;

    /**
     * The empty view
     */
    private EmptyViewAdapter mEmptyViewAdapter;

    /**
     * The bottom bar layout
     */
    private LinearLayout mBottomBar;

    /**
     * Called after a lead sync; reloads the list and the bottom bar
     * @param data - update
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onLeadSync(BadgeUpdate data) {

        // Restarting the loader re-queries the leads, so the list matches whatever the finished
        // sync stored.
        launchLoader();

        // reset bottom bar
        resetBottomBar();
    }

    /**
     * Reset the bottom bar
     */
    private void resetBottomBar() {

        // remove all views
        mBottomBar.removeAllViews();

        // add the sync bar
        addLeadSyncToBottomBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A server sync is requested once per fragment creation, before any view exists, so it
        // must not touch the list or the bottom bar directly.
        super.onCreate(savedInstanceState);

        // do a sync of the leads with the server when the fragment is created
        LeadSyncApi.getInstance().syncLeads();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means layout params declared on the layout's root element
        // are not applied.
        View myView = inflater.inflate(R.layout.fragment_bottom_bar_list, null);
        // mBottomBar must be set here, before initDataset, onLeadSync or the bar helpers run,
        // because all of them write into it.
        mBottomBar = BottomBarUtil.getBottomBar(myView);

        // style the bottom bar
        BottomBarUtil.styleBottomBar(mBottomBar);

        return myView;
    }

    /**
     * Setup the list view states
     *
     * @param shown yes/no
     */
    public void setListShown(boolean shown) {

        // Relies on getView(), so it may only be called while the fragment's view exists; if
        // either view is missing the call does nothing.
        View progress = getView().findViewById(R.id.empty_progress);
        View list = getView().findViewById(android.R.id.list);

        // the 2 views must exist
        if (progress != null && list != null) {

            // not shown
            if (!shown) {

                list.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

            }
            else {

                progress.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
        }

    }


    protected void initDataset() {

        // The merge adapter is subclassed only to report stable ids; ListView.getCheckedItemIds
        // returns row ids only when the adapter does, and the multi-select delete and export
        // depend on those ids.
        MergeAdapter mergeAdapter = new MergeAdapter() {
            @Override
            public boolean hasStableIds() {
                return true;
            }
        };

        // lead adapter
        mLeadAdapter = new LeadAdapter(this);
        // The lead adapter is added first, so its rows come before the empty-message row.
        mergeAdapter.addAdapter(mLeadAdapter);

        // empty view adapter
        mEmptyViewAdapter = new EmptyViewAdapter(getString(R.string.lead_gen_no_leads));
        // The empty-message adapter starts hidden and is shown only by toggleEmptyView after a
        // load returns no rows.
        mEmptyViewAdapter.hide();
        mergeAdapter.addAdapter(mEmptyViewAdapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only rows with a positive id open a lead; other rows, such as one with id 0 or
                // -1, are ignored.
                if (id > 0) {
                    Lead lead = new Lead(id);
                    ReplaceInfoUtil.post(lead);
                }
            }
        });

        // for android 3.0+ use CAB
        if (Reflect.isApiLevelAtLeast(11)) {
            // CHOICE_MODE_MULTIPLE_MODAL and its listener exist only from API 11, so older devices
            // fall back to the per-row context menu.
            setMultiSelection();
        }
        else {

            // register for the context menu
            registerForContextMenu(getListView());
        }

        // set adapter
        setListAdapter(mergeAdapter);

        // set list shown
        setListShown(false);

        // add the leads sync to the bottom bar
        addLeadSyncToBottomBar();
    }

    @Override
    public void onStart() {
        // Because the loader restarts on every onStart, returning to the fragment always
        // re-queries rather than reusing an old cursor.
        super.onStart();

        // launch the loader
        launchLoader();
    }

    @Override
    public void onResume() {

        // otto register
        BusProvider.register(this);

        // Registering here and unregistering in onPause limits bus events to the resumed state, so
        // onLeadSync never runs against a paused fragment.
        super.onResume();
    }

    @Override
    public void onPause() {

        // otto
        BusProvider.unregister(this);

        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.lead_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info is the long-pressed row, and info.id is its adapter id, the lead id used
        // by both actions.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            // A single delete still asks for confirmation; the plural is given a count of 1 so the
            // message uses its singular form.
            case R.id.menu_item_delete:

                // confirm delete
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.lead_gen_menu_delete)
                        .setMessage(getResources().getQuantityString(
                                R.plurals.lead_gen_delete_confirm, 1, 1))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // The lead is deleted only if the user confirms; choosing "no" just
                            // closes the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // delete
                                deleteLeads(new long[]{info.id});
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).create().show();

                return true;
            // Export runs at once, without a confirmation dialog.
            case R.id.menu_item_export:

                // export
                Lead.exportLeads(getActivity(), new long[]{info.id});

                return true;
        }

        // Items this menu does not handle are passed to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * The multi-selection module
     */
    @TargetApi(11)
    private void setMultiSelection() {

        // With the modal mode, a long press starts an action mode that can check several rows at
        // once.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                MenuInflater inflater = actionMode.getMenuInflater();
                if (inflater != null) {
                    inflater.inflate(R.menu.lead_menu, menu);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {

                if (menuItem.getItemId() == R.id.menu_item_delete) {

                    // The checked ids are read when the item is tapped, so the dialog deletes
                    // exactly the rows that were selected at that moment.
                    final long checked[] = getListView().getCheckedItemIds();

                    // confirm delete
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.lead_gen_menu_delete)
                            .setMessage(getResources().getQuantityString(
                                    R.plurals.lead_gen_delete_confirm, checked.length, checked.length))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Finishing the action mode after the delete closes the bar and
                                // clears the selection.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // delete
                                    deleteLeads(checked);

                                    // close
                                    actionMode.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).create().show();
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_item_export) {

                    // export
                    Lead.exportLeads(getActivity(), getListView().getCheckedItemIds());

                    // close
                    actionMode.finish();

                    return true;
                }
                // Returning false for other items lets the framework treat them as unhandled.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {

                // The title follows the live count; checking a third row, for example, picks the
                // plural form for 3 and shows it.
                int count = getListView().getCheckedItemCount();
                String title = getResources().getQuantityString(R.plurals.lead_gen_list_selected, count, count);
                actionMode.setTitle(title);
            }
        });
    }

    /**
     * Delete the data
     *
     * @param leadIds the lead ids
     */
    private void deleteLeads(long[] leadIds) {

        // Local rows are removed first, then a sync sends the change to the server, then the
        // loader restarts so the deleted rows disappear from the list.
        Lead.deleteLeads(getApplicationContext(), leadIds);

        // do a sync with the server
        LeadSyncApi.getInstance().syncLeads();

        // relaunch loader
        launchLoader();
    }

    /**
     * Launch the loader for all the leads
     */
    private void launchLoader() {

        // restartLoader drops any running load for LOADER_ADAPTER and builds a fresh loader
        // through onCreateLoader.
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The list shows only what getAllActiveLeads selects.
        return Lead.getAllActiveLeads(getApplicationContext());
    }

    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Order matters: the cursor is swapped in before toggleEmptyView checks its count, and the
        // progress view gives way to the list only after both steps.
        super.onLoadFinished(cursorLoader, cursor);

        // swap in the new cursor
        mLeadAdapter.swapCursor(cursor);

        // empty view check
        toggleEmptyView(cursor);

        setListShown(true);
    }

    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }


    /// BOTTOM BAR

    /**
     * This will add the information to the bottom bar.
     *
     */
    private void addLeadSyncToBottomBar() {

        // the title
        String title = getString(R.string.sync);

        // the sync date span
        SpannableStringBuilder sb = new SpannableStringBuilder(title);

        // last date of sync
        Date lastSyncDate = LeadSyncApi.getInstance().lastSyncTime();

        // only when there was a previous sync
        if (lastSyncDate != null) {

            // Describes the span from the last sync to now, with DAYS as the interval limit and
            // the given pattern for the full timestamp form.
            String lastSyncStr = new RelativeDateFormatter.Builder()

                    .setTimeStampFormat(new SimpleDateFormat("MMMM dd 'at' h:mm a", Locale.getDefault()))

                    .setLimitDateInterval(RelativeDateFormatter.DateInterval.DAYS)

                    .setStartTimeOfSpan(lastSyncDate.getTime())

                    .build().formatTimeSpan(System.currentTimeMillis());

            // The newline puts the last-sync text on a second line, and the span starts at
            // title.length() + 1 so it skips the newline; for a 4-character title it starts at
            // index 5 and shrinks only that second line to 75%.
            sb.append("\n");
            sb.append(getString(R.string.favorites_last_synced, lastSyncStr));

            // span last sync at
            sb.setSpan(
                    new RelativeSizeSpan(0.75f),
                    title.length() + 1, sb.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // add new sync bar item builder
        new BarItem.BarItemBuilder(sb, null)
                .onClickListener(new Runnable() {
                    // The sync starts only when the connectivity check returns true.
                    @Override
                    public void run() {
                        // if connected to internet
                        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {

                            // sync the leads
                            LeadSyncApi.getInstance().syncLeads();
                        }
                    }
                })
                .addToBar(mBottomBar).build();
    }

    /**
     * Add the export to the bottom bar
     */
    private void addExportAllToBottomBar() {

        // clear the bottom bar
        mBottomBar.removeAllViews();

        // make visible
        mBottomBar.setVisibility(View.VISIBLE);

        // add the view
        new BarItem.BarItemBuilder(getString(R.string.lead_gen_export_all), null).onClickListener(

                new Runnable() {
                    @Override
                    public void run() {
                        // Exports every lead, not just the checked rows.
                        Lead.exportAllLeads(getActivity());
                    }
                })
                .addToBar(mBottomBar).build();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        // The fragment is placed in the master position.
        return FragmentPlacement.MASTER;
    }

    /**
     * Toggle empty view
     *
     * @param cursor the cursor
     */
    private void toggleEmptyView(Cursor cursor) {

        // A null cursor is treated like an empty one. Both null checks on the adapter cover a load
        // that finishes before initDataset has created it.
        if (cursor == null || cursor.getCount() <= 0) {

            // show the empty view
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.show();
            }
        }
        else {

            // show the list view
            if (mEmptyViewAdapter != null) {
                mEmptyViewAdapter.hide();
            }
        }
    }
}
