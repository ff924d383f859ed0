/*
 * Turns the details screen into an edit form whose menu holds only Cancel and Save. Save merges
 * the edit maps of all editable sections, header last, and closes at once when nothing changed.
 * Otherwise it sends the map to AttendeeApi behind a loading dialog, and on success copies every
 * value into Sync and closes. Cancel asks for confirmation before closing. Closing pops one
 * back-stack entry, or finishes the activity when the stack is empty.
 */
package com.selbero.azimov.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.R;
import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.factories.EditableDetailsSectionFactory;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.pojo.sections.EditableSection;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

public class EditableDetailsController extends DetailsControllerImpl {

    public EditableDetailsController(DetailsView view) {
        super(view);
    }

    @Override
    protected DetailsSectionFactory getDetailsSectionFactory() {

        // Sections are built with the editable factory from the inherited data object, view and
        // callback; subclasses swap in their own factory.
        return new EditableDetailsSectionFactory(mDataObject, mView,
                mView.getCallBack());
    }

    protected void addCancelMenuItem(Menu menu) {

        MenuItemCompat
                .setShowAsAction(
                        menu.add(R.string.cancel).setOnMenuItemClickListener(
                                new MenuItem.OnMenuItemClickListener() {

                                    @Override
                                    public boolean onMenuItemClick(
                                            MenuItem item) {
                                        // A confirmation dialog sits between the tap and closing;
                                        // choosing No just dismisses it, and no edits are sent.
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle(R.string.cancel)
                                                .setMessage(
                                                        R.string.cancel_edit_confirm)
                                                .setPositiveButton(
                                                        android.R.string.yes,
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                closeEditMode();
                                                            }
                                                        })
                                                .setNegativeButton(
                                                        android.R.string.no,
                                                        null).create().show();
                                        return true;
                                    }
                                }), MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                        | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * add a save menu item
     * 
     * @param menu
     *            the menu to add the save item to
     */
    protected void addSaveMenuItem(Menu menu) {

        MenuItemCompat.setShowAsAction(
                menu.add(R.string.save).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {


                                // The keyboard is hidden and DetailsView_Fragment's static reload
                                // flag is set before saving, even when nothing turns out to be
                                // modified.
                                Util.hideKeyboard(mView.getActivity(), mView.getWindowToken());
                                DetailsView_Fragment.sReloadFlag = true;
                                saveProfile();
                                return true;
                            }
                        }), MenuItemCompat.SHOW_AS_ACTION_ALWAYS
                        | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Save the edited profile
     */
    private void saveProfile() {

        Map<String, String> attendeeDataMap = new HashMap<String, String>();

        // Maps are merged in section order, so a later section overwrites an earlier one's value
        // for the same key.
        for (DetailsSection section : mSections) {
            if (section instanceof EditableSection) {


                EditableSection editableSection = (EditableSection) section;
                Map<? extends String, ? extends String> editMap = editableSection.getEditMap();
                attendeeDataMap.putAll(editMap );

            }
        }

        // The header is merged last, so its values win on duplicate keys. For example, if a
        // section and the header both edit the same field, the header's value is sent.
        if (mHeaderSection != null && mHeaderSection instanceof EditableSection) {
            EditableSection editableHeaderSection = (EditableSection) mHeaderSection;
            attendeeDataMap.putAll(editableHeaderSection.getEditMap());
        }

        // An empty map means no field was edited, so nothing is sent and the edit screen just
        // closes.
        if (attendeeDataMap.isEmpty()) {// If nothing modified
            closeEditMode();
        } else {
            submitProfile(attendeeDataMap);
        }
    }

    protected void submitProfile(final Map<String, String> attendeeDataMap) {
        // The dialog is dismissed through Util.runOnUiThread whatever the result. On failure, an
        // alert is shown and the edit screen stays open.
        final DialogFragment progressDialog = DialogController
                .showLoadingDialog();
        AttendeeApi.getInstance().updateAttendeeProfile(mView.getActivity(), attendeeDataMap, null,
                new OnFinishListener() {

                    @Override
                    public void onFinish(Boolean success) {
                        Util.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // dismiss dialog: loading...
                                progressDialog.dismiss();
                            }
                        });
                        if (success) {
                            // The submitted values are copied into Sync key by key only after the
                            // API reports success.
                            for (String key : attendeeDataMap.keySet()) {
                                Sync.setUserData(key, attendeeDataMap.get(key));
                            }
                            closeEditMode();
                        } else {
                            ViewUtil.displayAlertMsgOnUI(mView.getActivity(),
                                        R.string.attendee_saving_failed);

                        }

                    }
                });
    }

    /**
     * close the edit mode
     */
    protected void closeEditMode() {
        // The stack is popped when it has entries; otherwise the whole activity is finished.
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if(manager.getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else{
            manager.popBackStack();
        }
    }

    @Override
    public void createMenu(Menu menu) {

        // Clearing first means Cancel and Save are the only items on the menu.
        menu.clear();
        addCancelMenuItem(menu);
        addSaveMenuItem(menu);
    }

}
