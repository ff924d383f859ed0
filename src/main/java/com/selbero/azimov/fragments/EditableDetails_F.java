package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovButton;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Extension of DynamicDetails_F which adds a dynamic edit mode.
 * <p/>
 * EditableDetails_F are composed of data objects and details displays
 * <p/>
 */
@Deprecated
public abstract class EditableDetails_F extends DynamicDetails_F {

    /**
     * Boolean argument key. When the key is absent, the fragment is in view mode.
     */
    public static final String KEY_IS_EDIT_MODE = "KEY_IS_EDIT_MODE";


    /**
     * Returns true if we're in edit mode, false if we're on view mode
     *
     * @return boolean The edit mode state
     */
    protected boolean isEditMode() {

        // Read from the arguments on every call, so the mode is fixed for this fragment instance.
        // It defaults to false when there are no arguments.
        boolean isEditMode = false;

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(KEY_IS_EDIT_MODE)) {
            isEditMode = bundle.getBoolean(KEY_IS_EDIT_MODE);
        }

        return isEditMode;
    }

    /**
     * Populate the given section based on the context of the data set
     * Specified by section id
     *
     * @param section Cursor that serves as the data source for an adapter
     * @param i       Id of the adapter to populate
     */
    @Override
    protected void populateSection(Cursor section, int i) {

        // In edit mode, an empty data extension section is replaced by one blank row. This lets
        // its fields still render and be filled in. View mode keeps the empty cursor.
        Adapter adapter = mAdapters.get(i);

        // Handle zero record tables
        if (isEditMode() && section.getCount() == 0 && adapter instanceof DataExtensionAdapter) {

            // Build column
            String[] cols = new String[]{"_id", "value", "title", "subtitle", "link", "picture_url", "table_name", "serial_ref", "serial"};
            // Exactly one placeholder row is added.
            int rows = 1;
            MatrixCursor mc = new MatrixCursor(cols, rows);

            // Build row
            ArrayList<Object> row = new ArrayList<Object>();
            // Values must follow the order and count of cols. MatrixCursor.addRow throws
            // IllegalArgumentException when the row size differs from the column count.
            row.add(Integer.valueOf(-1)); // _id
            row.add(""); // value
            row.add(""); // title
            row.add(""); // subtitle
            row.add(""); // link
            row.add(""); // picture_url
            row.add(""); // table_name
            row.add(Integer.valueOf(-1)); // serial_ref
            row.add(Integer.valueOf(-1)); // serial

            // Add row to the cursor
            mc.addRow(row);

            // Set the section with the filled matrix cursor
            section = mc;
        }

        super.populateSection(section, i);
    }

    /**
     * Get a Cursor to query the records from the details_display table
     * to display the details of the editable details based on the set of
     * Display format available.
     *
     * @return Cursor The cursor to query
     */
    @Override
    protected Cursor getDetailsDisplaysForDataObjCursor() {
        // The edit mode flag is passed so the details displays are selected for the current mode.
        return DetailsDisplay.getDetailsDisplaysForDataObjCursor(getApplicationContext(), mDataObj, isEditMode(), mDetailsDisplayStylesIn);
    }

    /**
     * Return a data extension adapter to be used for the given section of the display
     *
     * @param tableName     The name of the data extension table the information is to be
     *                      retrieved from
     * @param style         The detailed display style to be used when displaying the data.
     * @param formatOptions Format options for the Display.Styles values
     * @return DataExtension Adapter.
     */
    @Override
    protected DataExtensionAdapter getDataExtensionAdapter(String tableName, DetailsDisplay.IStyle style, String formatText, JSONObject formatOptions) {
        DataExtensionAdapter adapter = super.getDataExtensionAdapter(tableName, style, formatText, formatOptions);

        if (isEditMode()) {
            // Every data extension adapter built by this fragment follows the fragment's mode.
            adapter.switchToEditMode();
        }

        return adapter;
    }

    /**
     * Creates and populate the header view of the object's details
     *
     * @param options format options currently used for the display
     * @return View that represent the header view, if null it will not be added to the
     * details view
     */
    @Override
    protected View getHeaderView(final JSONObject options) {

        View headerView;

        // Edit mode replaces the header entirely. View mode keeps the base header and, when
        // editable, stacks an edit button under it.
        if (isEditMode()) {
            headerView = getEditHeaderView(options);
        } else {
            headerView = super.getHeaderView(options);

            // You should be able to edit this item
            if (isEditable()) {
                // The header must be a single view, so the header and button are wrapped in a
                // vertical container.
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setOrientation(LinearLayout.VERTICAL);

                linearLayout.addView(headerView);
                addEditButton(linearLayout);

                // Set the container as the header view
                headerView = linearLayout;
            }
        }

        // Return the header view
        return headerView;
    }

    protected void addEditButton(LinearLayout linearLayout) {

        AzimovButton button = new AzimovButton(getActivity());
        button.setText(getEditBtnTextResId());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchEditMode();
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 10dp on every side, converted to pixels for the screen density.
        int padding = Util.dpToPixel(10);
        layoutParams.setMargins(padding, padding, padding, padding);

        linearLayout.addView(button, layoutParams);
    }

    /**
     * Subclasses override this to change the button label.
     */
    protected int getEditBtnTextResId() {
        return R.string.edit;
    }

    /**
     * Return if this DataObject should be editable or not
     *
     * @return true if the edit button should be shown
     */
    protected boolean isEditable() {
        // Defaults to true. Override it to hide the edit button in view mode.
        return true;
    }

    /**
     * Launch the edit mode for this editable details fragment.
     */
    public abstract void launchEditMode();

    /**
     * Obtain the edit mode header
     *
     * @param options The format options to display
     * @return View Containing the view of the header
     */
    protected abstract View getEditHeaderView(JSONObject options);

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clearing after super drops every item the base class added, leaving only Save and Cancel
        // in edit mode.
        if (isEditMode()) {
            // Clear the menu
            menu.clear();

            addSaveMenuItem(menu);

            addCancelMenuItem(menu);
        }
    }

    protected void addCancelMenuItem(Menu menu) {
        // Add the 'cancel' option
        MenuItem cancelItem = menu.add(R.string.cancel);
        cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Edit mode is left only after confirmation. "No" simply dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.cancel)
                        .setMessage(R.string.cancel_edit_confirm)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close edit mode
                                closeEditMode();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();

                return true;
            }
        });

        // Both actions always sit in the action bar with their text.
        MenuItemCompat.setShowAsAction(cancelItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    protected void addSaveMenuItem(Menu menu) {
        // Add the 'save' option
        MenuItem saveItem = menu.add(R.string.save);
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The keyboard is hidden first, using the window token of the fragment's view.
                Util.hideKeyboard(getActivity(), getView().getWindowToken());

                saveProfile();
                return true;
            }
        });

        MenuItemCompat.setShowAsAction(saveItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Save the detail fragment when in edit mode
     */
    public abstract void saveProfile();

    protected void closeEditMode() {
        // Leaving edit mode means returning to the previous screen, because the mode is fixed by
        // the arguments.
        DualScreenUtils.goToPreviousScreen(getActivity());
    }
}
