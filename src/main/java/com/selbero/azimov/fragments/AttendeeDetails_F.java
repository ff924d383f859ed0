/*
 * Shows one attendee's profile on top of EditableDetails_F and adds a category section, a
 * messaging section, profile editing and photo changes. The attendee serial comes from the
 * fragment arguments and becomes mDataObj. isCurrentAttendee decides the rest: the signed-in
 * attendee gets opt-in checkboxes, editing and a change-photo overlay, while other attendees get
 * email and direct-message buttons in the bottom bar. saveProfile compares the edited views with
 * mDataObj and sends only the changed fields to AttendeeApi. The edit-source and photo dialogs
 * reload mDataObj from the current attendee id and call initDataset when their API call finishes.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment displaying an attendee details
 */
@Deprecated
public class AttendeeDetails_F extends EditableDetails_F {

    /**
     * Returns the serial stored under the Attendee serial key in the arguments, or null when there
     * are no arguments or the key is absent. The stored value is read as a primitive long, so a
     * present key always gives a non-null result.
     */
    @Override
    public Long getSerial() {
        Long serial = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("com.selbero.azimov.model.Attendee.KEY_SERIAL")) {
            serial = args.getLong("com.selbero.azimov.model.Attendee.KEY_SERIAL");
        }

        return serial;
    }

    /**
     * The attendee DB is attached before anything else, and mDataObj is set before super.onCreate
     * runs, so the Attendee exists by the time the base class creates its content. When getSerial
     * returns null, mDataObj is not assigned here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // attach DB
        AttendeeApi.getInstance().attachDB(getActivity(), false);

        Long serial = getSerial();
        if (serial != null) {
            mDataObj = new Attendee(serial);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * attachDB is called again here and its boolean result gates the first section. When it
     * reports false, this method returns without calling the base implementation, so no section is
     * launched by this call.
     */
    @Override
    protected void launchFirstSection() {
        // only launch once the attendee DB is attached
        if (!AttendeeApi.getInstance().attachDB(getActivity(), false)) {
            return;
        }
        // super
        super.launchFirstSection();
    }

    /**
     * Editing needs both conditions: the shown attendee must be the current one, and the
     * profile-editing setting must be true. The setting defaults to false when it is absent, so
     * editing stays off unless it is configured.
     */
    @Override
    protected boolean isEditable() {
        return isCurrentAttendee() && Settings.getBoolean("CONFIG_attendees_enable_profile_editing", false);
    }

    /**
     * Returning null instead of the base notes view leaves out the notes section for the current
     * attendee only. Other attendees still get whatever the base class provides.
     */
    @Override
    protected View getNotesView() {
        // we do not add the notes the profile page if it is the current attendee
        return isCurrentAttendee() ? null : super.getNotesView();
    }

    /**
     * Compares the serial from the arguments with the current attendee id from AttendeeApi.
     * Editing, notes, favorites, the messaging section and the change-photo overlay all branch on
     * this result, so changing it changes all five.
     */
    private boolean isCurrentAttendee() {
        return (getSerial() == AttendeeApi.getInstance()
                .getCurrentAttendeeId(getActivity()));
    }

    /**
     * Favorites are offered for every attendee except the current one, which is the same result
     * negated.
     */
    @Override
    protected boolean isAddFavoriteEnabled() {
        return !isCurrentAttendee(); // no add favorite option for the current attendee
    }

    /**
     * Handles the two attendee-specific styles itself and passes every other style to the base
     * class. A null return for the messaging style means no section is shown. For other attendees
     * getMessagingView always returns null, but it adds the bottom-bar buttons first, so the call
     * has an effect even though nothing is displayed.
     */
    @Override
    protected CursorAdapter getAdapterForStyle(int view_id,
                                     String displayName,
                                     String headerToDisplay,
                                     DetailsDisplay.IStyle styleObj,
                                     JSONObject options) {
        CursorAdapter adapterCursor;

        // attendee categories
        if (styleObj.equals(DetailsDisplay.EStyle.ATTENDEE_CATEGORIES)) {
            // The optional header goes in before the category view. saveProfile relies on this
            // order because it reads the category view as the adapter's last layout view.
            ViewAdapter adapterView = new ViewAdapter(getActivity());
            adapterCursor = adapterView;

            //	 add header
            if (!TextUtils.isEmpty(headerToDisplay)) {
                adapterView.addLayoutView(getSectionHeaderView(headerToDisplay));
            }

            // category view
            View category_view = getCategoryView();

            // add view
            adapterView.addLayoutView(category_view);
        }
        // attendee messaging
        else if (styleObj.equals(DetailsDisplay.EStyle.ATTENDEE_MESSAGING)) {
            // Returns null both for other attendees and for a current attendee without messaging
            // permissions or with opt-in settings already stored, which leads to the null adapter
            // below.
            View messaging_view = getMessagingView();

            // add data to adapter
            if (messaging_view != null) {
                ViewAdapter adapterView = new ViewAdapter(getActivity());
                adapterCursor = adapterView;

                //	 add header
                if (!TextUtils.isEmpty(headerToDisplay)) {
                    adapterView.addLayoutView(getSectionHeaderView(headerToDisplay));
                }

                // add view
                adapterView.addLayoutView(messaging_view);
            } else {
                adapterCursor = null;
            }
        }
        // super
        else {
            adapterCursor = super
                    .getAdapterForStyle(view_id, displayName, headerToDisplay, styleObj, options);
        }

        return adapterCursor;
    }

    /**
     * @return the category view
     */
    private View getCategoryView() {
        // The edit layout holds a spinner and the read-only layout holds a title, and each branch
        // below touches only the widgets of its own layout. Both layouts are expected to contain
        // thumbnail and subtitle ids, because those lookups run without a null check.
        int layout_id = (isEditMode() ? R.layout.edit_attendee_category
                : R.layout.row_2lines_inverted);
        View category_view = View.inflate(getActivity(), layout_id, null);

        // hide the thumbnail
        View thumb = category_view.findViewById(R.id.thumbnail);
        thumb.setVisibility(View.GONE);

        // change subtitle
        String header = Settings.getString(
                "SEMANTICS_detail_attendee_cell_subtitle_categories",
                R.string.attendee_profile_categories);
        ((TextView) category_view.findViewById(R.id.subtitle)).setText(header);

        // ajust category
        Attendee attendee = (Attendee) mDataObj;
        // The category is fetched once and used for the spinner selection in edit mode or for the
        // title text otherwise.
        AttendeeCategory attendee_category = attendee.getCategory(getActivity());
        if (isEditMode()) {
            // get all categories
            List<AttendeeCategory> all_categories = AttendeeCategory
                    .getAllCategories(getActivity());

            // spinner
            Spinner spinner = (Spinner) category_view.findViewById(R.id.spinner);
            // The spinner lists every category from AttendeeCategory.getAllCategories. Its
            // selected item is what saveProfile later casts back to AttendeeCategory.
            ArrayAdapter<AttendeeCategory> category_adapter = new ArrayAdapter<AttendeeCategory>(
                    getActivity(), android.R.layout.simple_spinner_dropdown_item,
                    android.R.id.text1, all_categories);
            spinner.setAdapter(category_adapter);

            // set selection
            if (attendee_category != null) {
                // The position is found with indexOf, so it depends on AttendeeCategory equality.
                // It is applied only when the attendee has a category; otherwise the spinner keeps
                // its default selection.
                spinner.setSelection(all_categories.indexOf(attendee_category));
            }
        } else {
            // set title
            TextView cat_title = (TextView) category_view.findViewById(R.id.title);
            // In read-only mode the title shows the category name, or the no-category string when
            // the attendee has none.
            cat_title.setText(attendee_category != null ? attendee_category.name()
                    : getString(R.string.attendee_profile_no_category));
        }

        // apply theme
        applyTheme(category_view);

        return category_view;
    }

    /**
     * @return the messaging view
     */
    private View getMessagingView() {
        // For the current attendee, the checkbox section appears only when at least one of the two
        // messaging permissions is granted and neither opt-in setting is already stored in
        // Settings_F. For any other attendee, messaging is offered through bottom-bar buttons
        // instead of a section, so the method returns null after adding them.
        View messaging_view;

        // if current attendee then validate he has email and shows the view to allow receiving
        // email/direct msg
        if (isCurrentAttendee()) {
            messaging_view = null;

            // check if any allowed
            if ((AttendeeMessagingApi
                    .hasCurrentAttendeeDirectMessagePermission(getApplicationContext()) ||
                    AttendeeMessagingApi
                            .hasCurrentAttendeeEmailPermission(getApplicationContext()))
                    && !Settings_F.hasDirectMessagingOptInSetting(getApplicationContext())
                    && !Settings_F.hasEmailOptInSetting(getApplicationContext())) {
                // The theme is applied only to the view built here, because the other paths return
                // null and produce no view.
                messaging_view = getMessagingAllowCheckboxes();
                applyTheme(messaging_view);
            }
        }
        // show action buttons for random attendees
        else {
            addMessagingButtons();
            messaging_view = null;
        }

        return messaging_view;
    }

    /**
     * Allow/Disallow checkboxes and associated header
     * @return View
     */
    private View getMessagingAllowCheckboxes() {
        // context for preference checks
        final Context context = getApplicationContext();

        // inflate a row with two check boxes
        View messaging_view = View.inflate(isBlurredBackgroundEnabled()
                ? new ContextThemeWrapper(
                getActivity(),
                R.style.Theme_AzimovTheme) : getActivity(),
                R.layout.attendee_messaging_allow, null);

        // edit mode
        boolean editMode = isEditMode();

        // add header
        LinearLayout header_layout = (LinearLayout) messaging_view
                .findViewById(R.id.header_layout);
        // The header is added inside this view's own header layout, separate from any section
        // header the adapter may add.
        header_layout.addView(getSectionHeaderView(getString(R.string.attendee_profile_messaging)));

        // email
        CheckBox cb_email = (CheckBox) messaging_view.findViewById(R.id.allow_email);
        if (AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(getApplicationContext())) {
            cb_email.setVisibility(View.VISIBLE);
            cb_email.setText(getString(R.string.attendee_email_allow));
            // The checked state comes from stored data. setSaveEnabled(false) stops Android's
            // saved view state from overwriting it when the view is recreated.
            cb_email.setChecked(
                    AttendeeMessagingApi.hasAllowedEmailMessages(context, (Attendee) mDataObj));
            cb_email.setEnabled(editMode);
            cb_email.setSaveEnabled(false);
            setTitleTextColor(cb_email, context);

            // default SDK checkbox
            if (!editMode) {
                // Outside edit mode the checkbox acts as a plain indicator: a checkmark drawable
                // when allowed and no button drawable at all when not, so an unchecked box shows
                // only its label.
                if (cb_email.isChecked()) {
                    cb_email.setButtonDrawable(
                            Theme.DrawableBuilder.with(context).res(R.drawable.checkmark_regular)
                                    .build()
                    );
                } else {
                    cb_email.setButtonDrawable(null);
                }
            }
        } else {
            cb_email.setVisibility(View.GONE);
        }

        // direct msg
        CheckBox cb_direct_msg = (CheckBox) messaging_view
                .findViewById(R.id.allow_direct_message);
        if (AttendeeMessagingApi
                .hasCurrentAttendeeDirectMessagePermission(getApplicationContext())) {
            cb_direct_msg.setVisibility(View.VISIBLE);
            cb_direct_msg.setText(getString(R.string.attendee_direct_message_allow));
            // Same rules as the email checkbox, using the direct-message permission and allowance
            // instead.
            cb_direct_msg.setChecked(
                    AttendeeMessagingApi.hasAllowedDirectMessages(context, (Attendee) mDataObj));
            cb_direct_msg.setEnabled(editMode);
            cb_direct_msg.setSaveEnabled(false);
            setTitleTextColor(cb_direct_msg, context);

            // default SDK checkbox
            if (!editMode) {
                if (cb_direct_msg.isChecked()) {
                    cb_direct_msg.setButtonDrawable(
                            Theme.DrawableBuilder.with(context).res(R.drawable.checkmark_regular)
                                    .build());
                } else {
                    cb_direct_msg.setButtonDrawable(null);
                }
            }
        } else {
            cb_direct_msg.setVisibility(View.GONE);
        }

        return messaging_view;
    }

    /**
     * Adds Email and Direct message buttons to the fragment's bottom bar when the current attendee
     * may use them. getView() is dereferenced directly, so this must run only after the fragment's
     * view exists.
     */
    private void addMessagingButtons() {
        // context for class usage
        final Context context = getApplicationContext();

        // check available features
        boolean email_available = AttendeeMessagingApi
                .hasCurrentAttendeeEmailPermission(context) &&
                AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(context);
        // A feature counts as available only when the current attendee has the permission and has
        // also allowed that kind of message. For example, permission without their own allowance
        // still hides the button.
        boolean direct_msg_available = AttendeeMessagingApi
                .hasCurrentAttendeeDirectMessagePermission(context) &&
                AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages(context);
        boolean show_bottom_bar = email_available || direct_msg_available;
        // When neither feature is available, the method returns before showBottomBar, so the bar
        // is never shown for this attendee.
        if (!show_bottom_bar) {
            return;
        }
        showBottomBar();

        // get container
        LinearLayout lin_bottom_bar = (LinearLayout) (getView()
                .findViewById(R.id.lin_bottom_bar));
        // The container is cleared before items are added, so calling this again rebuilds the bar
        // instead of adding duplicate buttons.
        lin_bottom_bar.removeAllViews();

        // style container
        BottomBarUtil.styleBottomBar(lin_bottom_bar);

        // add email button
        if (AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(context) &&
                AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(context)) {
            // add action
            final String label = getString(R.string.email);
            // Checks run in this order on click. First, if the current attendee has no email but
            // has a profile, they are sent to edit it or warned. Next, it checks whether the shown
            // attendee has an email, then whether they opted out. Only if all checks pass is the
            // popup shown. A current attendee with no email and no profile skips the first branch
            // and goes on to the receiver checks.
            new BarItem.BarItemBuilder(label, null).onClickListener(new Runnable() {
                @Override
                public void run() {
                    // current attendee does not have email
                    if (!AttendeeMessagingApi.getInstance().hasCurrentAttendeeEmail(context) &&
                            AttendeeApi.getInstance().hasProfileCreated(context)) {
                        // edit
                        if (Settings.getBoolean("CONFIG_attendees_enable_profile_editing", false)) {
                            // The edit offer appears only when profile editing is enabled.
                            // Otherwise the same situation produces only an alert, since the
                            // attendee would have no way to add an email.
                            AlertDialog errorAD = new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.attendee_email_sender_no_email_edit))
                                    .setNegativeButton(R.string.cancel, null)
                                    .setPositiveButton(R.string.attendee_edit_profile,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Opens the details page of the current attendee,
                                                    // not the attendee being viewed, so the sender can
                                                    // add their own email.
                                                    Attendee.launchDetailsPageFromAttendeeSerial(
                                                            AttendeeApi.getInstance()
                                                                    .getCurrentAttendeeId(context));
                                                }
                                            }
                                    ).create();
                            errorAD.show();
                        }
                        // no edit
                        else {
                            ViewUtil.showCroutonAlert(getActivity(),
                                    getString(R.string.attendee_email_sender_no_email));
                        }
                    }
                    // selected attendee has no email
                    else if (!AttendeeMessagingApi.hasAttendeeEmail(context, (Attendee) mDataObj)) {
                        ViewUtil.showCroutonAlert(getActivity(), getString(
                                R.string.attendee_email_receiver_no_email, mDataObj.name()));
                    }
                    // selected attendee opted out
                    else if (!AttendeeMessagingApi
                            .hasAllowedEmailMessages(context, (Attendee) mDataObj)) {
                        ViewUtil.showCroutonAlert(getActivity(), getString(
                                R.string.attendee_email_receiver_opted_out, mDataObj.name()));
                    }
                    // user can email
                    else {
                        showEmailPopup();
                    }
                }
            }).addToBar(lin_bottom_bar).build();
        }

        // add direct message button
        if (AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(context) &&
                AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages(context)) {
            // add action
            final String label = getString(R.string.bottom_direct_message);
            // Only the receiver's opt-in is checked on click, because the sender's permission and
            // allowance were already required to add this button.
            new BarItem.BarItemBuilder(label, null).onClickListener(new Runnable() {
                @Override
                public void run() {
                    // selected attendee opted out
                    if (!AttendeeMessagingApi
                            .hasAllowedDirectMessages(context, (Attendee) mDataObj)) {
                        ViewUtil.showCroutonAlert(getActivity(), getString(
                                R.string.attendee_direct_message_receiver_opted_out,
                                mDataObj.name()));
                    }
                    // can send message
                    else {
                        // The conversation is opened with the shown attendee's serial.
                        DirectMessageConversation_Fragment.launch(mDataObj.serial());
                    }
                }
            }).addToBar(lin_bottom_bar).build();
        }
    }

    /**
     * Show the popup to send email
     */
    private void showEmailPopup() {
        // inflate view
        final View messagePopupView = View.inflate(getActivity(), R.layout.message_popup, null);

        // build alert dialog
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.attendee_email_popup_title, mDataObj.name()))
                .setView(messagePopupView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.message_popup_send, null)
                .create();
        // override OK button
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, which is why its
                // listener is replaced in onShow. The null listener given to the builder would let
                // the dialog close on any click. The replacement keeps it open until a send
                // succeeds.
                Button btOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                assert (btOK != null);
                btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // check for internet availability
                        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
                            // check for a message body
                            TextView etBody = (TextView) messagePopupView
                                    .findViewById(R.id.message_body);
                            String messageBody = etBody.getText().toString().trim();
                            // The body is trimmed, so a whitespace-only body counts as empty and
                            // gets a field error without sending. The subject has no such check
                            // and may be sent empty.
                            if (TextUtils.isEmpty(messageBody)) {
                                etBody.setError(getString(R.string.attendee_email_body_mandatory));
                            }
                            // send mail in progress
                            else {
                                // ui
                                final ProgressDialog progressDialog = new ProgressDialog(
                                        getActivity());
                                progressDialog.setProgressStyle(
                                        ProgressDialog.STYLE_SPINNER);
                                progressDialog
                                        .setMessage(getString(R.string.attendee_email_sending));
                                // The progress dialog cannot be cancelled by the user. It is
                                // dismissed in onFinish whatever the outcome.
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                // get subject
                                TextView etSubject = (TextView) messagePopupView
                                        .findViewById(R.id.message_subject);
                                String subject = etSubject.getText().toString().trim();
                                // send
                                AttendeeMessagingApi.getInstance()
                                        .sendEmail(getActivity(), mDataObj.serial(), subject,
                                                messageBody, new OnFinishListener() {
                                                    @Override
                                                    public void onFinish(Boolean success) {
                                                        progressDialog.dismiss();
                                                        // Only success closes the email dialog. On failure
                                                        // the dialog and its text stay open, so the user can
                                                        // retry.
                                                        if (success) {
                                                            alertDialog.dismiss();
                                                            ViewUtil.displayInfoMsgOnUI(
                                                                    getActivity(),
                                                                    R.string.attendee_email_sent_success);
                                                        } else {
                                                            ViewUtil.displayAlertMsgOnUI(
                                                                    getActivity(),
                                                                    R.string.attendee_email_sent_failed);
                                                        }
                                                    }
                                                });
                            }
                        }
                    }
                });
            }
        });
        alertDialog.show();
    }

    @Override
    public void launchEditMode() {
        // The config value defaults to "manual". When it is exactly that single token, manual
        // editing starts without a dialog. Any other value, such as "manual,facebook", shows a
        // choice dialog with one entry per token.
        String sourcesCSV = Settings
                .getString("CONFIG_import_profile_sources", "manual");
        if (sourcesCSV.equals(EditProfileSource.MANUAL.toString().toLowerCase())) {
            launchManualEditMode();
        } else {
            showEditDialog(sourcesCSV);
        }
    }

    /**
     * Lists the configured sources and runs the one the user picks. dialogActionsText and
     * dialogActionType are filled in the same loop, so index "which" from the dialog refers to the
     * same entry in both.
     */
    private void showEditDialog(String sourcesCSV) {
        final String[] sources = sourcesCSV.split(",");
        final List<String> dialogActionsText = new ArrayList<String>();
        final List<EditProfileSource> dialogActionType = new ArrayList<EditProfileSource>();
        for (String source : sources) {
            // Each token gives a label resource named "edit_profile_" plus the token.
            // EditProfileSource.valueOf throws IllegalArgumentException unless the upper-cased
            // token, including any surrounding spaces, is an exact constant name.
            dialogActionsText.add(Reflect.getResourceString("edit_profile_" + source));
            dialogActionType.add(EditProfileSource.valueOf(source.toUpperCase(Locale.US)));
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_profile_dialog_title)
                .setItems(
                        dialogActionsText.toArray(
                                new CharSequence[dialogActionsText.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs after an import finishes, whether or not it succeeded. It
                                // reloads mDataObj from the current attendee id and rebuilds the
                                // sections with initDataset on the UI thread.
                                OnFinishListener onFinishListener = new OnFinishListener() {
                                    @Override
                                    public void onFinish(Boolean success) {
                                        Util.runOnUiThread(AttendeeDetails_F.this,
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mDataObj = new Attendee(AttendeeApi
                                                                .getInstance()
                                                                .getCurrentAttendeeId(
                                                                        getApplicationContext()));
                                                        initDataset(null);
                                                    }
                                                });
                                    }
                                };
                                EditProfileSource action = dialogActionType.get(which);
                                if (action == EditProfileSource.MANUAL) {
                                    launchManualEditMode();
                                } else {
                                    // The edit source is mapped to SocialNetwork by constant name,
                                    // so each non-manual EditProfileSource needs a SocialNetwork
                                    // constant with the same name.
                                    SocialNetwork socialNetwork = SocialNetwork.valueOf(action
                                            .name());
                                    AttendeeApi.getInstance().importProfileFromSocialNetwork(
                                            getActivity(), socialNetwork, onFinishListener);
                                }
                            }
                        }
                ).create();
        dialog.show();
    }

    /**
     * Within this class the only call here is GATrackEvent.
     */
    private void launchManualEditMode() {
        // notify GA
        GATrackEvent("Edit", "AttendeeDetails", 0);
    }

    @Override
    protected int getEditBtnTextResId() {
        return R.string.attendee_edit_profile;
    }

    /**
     * Builds the editable header with first and last name fields filled from mDataObj. saveProfile
     * finds these fields by id in the header adapter's first layout view. The themed wrapper is
     * used only when the blurred background is enabled, matching getMessagingAllowCheckboxes.
     */
    @Override
    protected View getEditHeaderView(JSONObject options) {
        // get the header
        View header_view = View.inflate(isBlurredBackgroundEnabled()
                ? new ContextThemeWrapper(
                getActivity(),
                R.style.Theme_AzimovTheme) : getActivity(), R.layout.attendee_edit_details_header,
                null);
        Attendee attendee_obj = (Attendee) mDataObj;

        // set the attendee's info
        EditText firstName = (EditText) header_view.findViewById(R.id.first_name);
        firstName.setText(attendee_obj.firstName());
        firstName.requestFocus(); // set the focus on that edit text
        EditText lastName = (EditText) header_view.findViewById(R.id.last_name);
        lastName.setText(attendee_obj.lastName());

        // set the default header color
        Reflect.setViewBackgroundDrawable(header_view,
                Theme.DrawableBuilder.with(getActivity()).res(R.color.details_header_bg).build()
        );

        // set the default header text color
        int details_text_color = Theme.GetColor.with(getActivity())
                .res(R.color.details_header_textColor).getColor();
        firstName.setTextColor(details_text_color);
        lastName.setTextColor(details_text_color);

        // header image
        ImageView header_image;
        // With the "title" header type, the picture background is hidden and initHeaderImage
        // receives a null image view, so no picture is loaded. Any other type loads into the thumb
        // view.
        if (getHeaderType(options).equals("title")) {
            // do not load picture
            header_image = null;

            // hide picture bg
            View detail_picture = header_view.findViewById(R.id.detail_picture_bg);
            detail_picture.setVisibility(View.GONE);
        } else {
            header_image = (ImageView) header_view.findViewById(R.id.thumb);
        }

        // init header
        initHeaderImage(header_image, null);

        return header_view;
    }

    /**
     * Walks every section adapter in mAdapters. The map key is the section position and is used to
     * look up its style in mDisplayedStyles. Changed data-extension values, names and messaging
     * flags go into mapToUpdate, and a changed category goes into inputCategory. When nothing
     * changed, edit mode closes at once with no API call.
     */
    @Override
    public void saveProfile() {
        Map<String, String> mapToUpdate = new HashMap<String, String>();
        AttendeeCategory inputCategory = null;

        // iterate the containers to save displayed edits
        for (Map.Entry<Integer, Adapter> adapterE : mAdapters.entrySet()) {
            int position = adapterE.getKey();
            Adapter adapter = adapterE.getValue();

            // data extension
            if (adapter instanceof DataExtensionAdapter) {
                DataExtensionAdapter dataExtensionAdapter = (DataExtensionAdapter) adapter;
                String dataExtension_key = dataExtensionAdapter.getKey();
                TextView title_tv = dataExtensionAdapter.getTitleTV();
                // The old value comes from the data extension with the same key as the adapter,
                // and the new value is compared against it below.
                String oldValue = mDataObj.getDataExtensionByKey(dataExtension_key);
                String newValue;

                // text specific code
                if (title_tv != null) {
                    // get the new value
                    newValue = title_tv.getText().toString().trim();
                    // conform input for web links
                    if (mDisplayedStyles.get(position).equals(DetailsDisplay.EStyle.ACTION_WEB) &&
                            !newValue.startsWith("http://") && !newValue.startsWith("https://")) {
                        // add http by default
                        newValue = "http://" + newValue;
                    }
                }
                // other like photoGallery
                else {
                    // Non-text sections such as photo galleries reuse the old value, so the change
                    // test below never records them.
                    newValue = oldValue;
                }

                // check if model change and need to be updated
                if (!(TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(newValue)) &&
                        ((!TextUtils.isEmpty(oldValue) && TextUtils.isEmpty(newValue)) ||
                        (TextUtils.isEmpty(oldValue) && !TextUtils.isEmpty(newValue)) ||
                        (!oldValue.equals(newValue)))) {
                    // save to map
                    mapToUpdate.put(dataExtension_key, newValue);
                }
            }
            // edit first/last name in the header
            else if (mDisplayedStyles.get(position).equals(DetailsDisplay.EStyle.HEADER) &&
                    adapter instanceof ViewAdapter) {
                // The header names are compared with the first_name and last_name data extensions
                // and use the same change test as the values above.
                ViewAdapter editHeaderViewAdapter = (ViewAdapter) adapter;
                // get header view
                View editHeaderView = editHeaderViewAdapter.getFirstLayoutView();

                // get old values
                String oldFirstName = mDataObj
                        .getDataExtensionByKey("first_name");
                String oldLastName = mDataObj
                        .getDataExtensionByKey("last_name");

                // get new values
                EditText firstNameET = (EditText) editHeaderView.findViewById(R.id.first_name);
                String newFirstName = firstNameET.getText().toString().trim();
                EditText lastNameET = (EditText) editHeaderView.findViewById(R.id.last_name);
                String newLastName = lastNameET.getText().toString().trim();

                // save first name
                if (!(TextUtils.isEmpty(oldFirstName) && TextUtils.isEmpty(newFirstName)) &&
                        ((!TextUtils.isEmpty(oldFirstName) && TextUtils.isEmpty(newFirstName)) ||
                        (TextUtils.isEmpty(oldFirstName) && !TextUtils.isEmpty(newFirstName)) ||
                        (!oldFirstName.equals(newFirstName)))) {
                    // save to map
                    mapToUpdate.put("first_name", newFirstName);
                }

                // save last name
                if (!(TextUtils.isEmpty(oldLastName) && TextUtils.isEmpty(newLastName)) &&
                        ((!TextUtils.isEmpty(oldLastName) && TextUtils.isEmpty(newLastName)) ||
                        (TextUtils.isEmpty(oldLastName) && !TextUtils.isEmpty(newLastName)) ||
                        (!oldLastName.equals(newLastName)))) {
                    // save to map
                    mapToUpdate.put("last_name", newLastName);
                }

            }
            // edit category
            else if (mDisplayedStyles.get(position).equals(DetailsDisplay.EStyle.ATTENDEE_CATEGORIES) &&
                    adapter instanceof ViewAdapter) {
                // get category view
                ViewAdapter category_adapter = (ViewAdapter) adapter;
                // The category view is the last layout view because getAdapterForStyle adds the
                // optional header before it.
                View category_view = category_adapter
                        .getLayoutView(category_adapter.getCountViews() - 1);

                // get the spinner
                Spinner spinner = (Spinner) category_view.findViewById(R.id.spinner);
                inputCategory = (AttendeeCategory) spinner.getSelectedItem();
                AttendeeCategory oldCategory = ((Attendee) mDataObj).getCategory(getActivity());

                // save category
                if ((oldCategory != null && oldCategory.serial() == inputCategory.serial())) {
                    inputCategory = null;
                }
            } else if (mDisplayedStyles.get(position).equals(DetailsDisplay.EStyle.ATTENDEE_MESSAGING) &&
                    adapter instanceof ViewAdapter) {
                // check allow_email value
                ViewAdapter messaging_adapter = (ViewAdapter) adapter;
                // A flag is saved only when its checkbox is visible and differs from the stored
                // allowance. It is written as "1" or "0". The direct-message flag uses the key
                // allow_instant.
                CheckBox cb_email = (CheckBox) messaging_adapter.getFirstLayoutView().findViewById(R.id.allow_email);
                boolean inputAllowEmail = cb_email.isChecked();
                boolean oldAllowEmail =
                        AttendeeMessagingApi
                                .hasAllowedEmailMessages(getApplicationContext(),
                                        (Attendee) mDataObj);
                if (cb_email.getVisibility() == View.VISIBLE && inputAllowEmail != oldAllowEmail) {
                    mapToUpdate.put("allow_email", inputAllowEmail ? "1" : "0");
                }

                // check allow_direct_message value
                CheckBox cb_direct_msg = (CheckBox) messaging_adapter
                        .getFirstLayoutView().findViewById(R.id.allow_direct_message);
                boolean inputAllowDirectMsg = cb_direct_msg.isChecked();
                boolean oldAllowDirectMsg = AttendeeMessagingApi
                        .hasAllowedDirectMessages(getApplicationContext(), (Attendee) mDataObj);
                if (cb_direct_msg.getVisibility() == View.VISIBLE && inputAllowDirectMsg != oldAllowDirectMsg) {
                    mapToUpdate.put("allow_instant",
                            inputAllowDirectMsg ? "1" : "0");
                }
            }
        }

        // save
        if (!mapToUpdate.isEmpty()) {
            // The dialog cannot be cancelled, so the user waits for updateAttendeeProfile to
            // finish.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setCancelable(false);
            progressDialog.show();
            OnFinishListener onFinishListener = new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    // Only the dismissal is posted to the UI thread. closeEditMode and the failure
                    // alert are called directly from the callback.
                    Util.runOnUiThread(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    if (success) {
                        closeEditMode();
                    } else {
                        ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.attendee_saving_failed);
                    }
                }
            };
            AttendeeApi.getInstance()
                    .updateAttendeeProfile(getActivity(), mapToUpdate, inputCategory,
                            onFinishListener);
        } else {
            closeEditMode();
        }
    }

    /* *************  */
    /* *** HEADER *** */
    /* *************  */
    @Override
    protected View getHeaderView(JSONObject options) {
        // For the current attendee only, a change-photo overlay is added to the base header. This
        // needs a non-empty change_photo_sources config and a non-null current attendee. Without
        // these, the base header is returned unchanged.
        View view = super.getHeaderView(options);
        if (isCurrentAttendee()) {
            final String sourcesCSV = Settings.getString("CONFIG_change_photo_sources");
            if (!TextUtils.isEmpty(sourcesCSV)) {
                final Attendee currentAttendee = AttendeeApi.getInstance()
                        .getCurrentAttendee(getApplicationContext());
                if (currentAttendee != null) {
                    RelativeLayout detail_picture = (RelativeLayout) view
                            .findViewById(R.id.detail_picture_bg);
                    View changePhotoView = LayoutInflater
                            .from(getApplicationContext())
                            .inflate(R.layout.change_photo, detail_picture, false);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // The overlay spans the picture background's width and is pinned to its bottom
                    // edge.
                    detail_picture.addView(changePhotoView, layoutParams);
                    changePhotoView
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Builds a list of photo actions on each click.
                                    // hasAlreadyPhoto is true when picture_url is empty, so the
                                    // remove entry appears only when a picture URL exists. For
                                    // example, with a picture and sources "facebook,linkedin", the
                                    // items are remove, facebook import and linkedin import, and
                                    // which 2 selects LINKEDIN.
                                    final List<String> dialogActionsText = new ArrayList<String>();
                                    final List<Enum> dialogActionType = new ArrayList<Enum>();
                                    boolean hasAlreadyPhoto = TextUtils
                                            .isEmpty(currentAttendee.picture_url());
                                    if (!hasAlreadyPhoto) {
                                        dialogActionsText
                                                .add(getString(R.string.change_photo_remove));
                                        dialogActionType.add(ChangePhotoAction.REMOVE);
                                    }
                                    final String[] sources = sourcesCSV.split(",");
                                    for (String source : sources) {
                                        dialogActionsText.add(Reflect
                                                .getResourceString("change_photo_import_"
                                                        + source));
                                        // Each token gives a label resource named
                                        // "change_photo_import_" plus the token.
                                        // SocialNetwork.valueOf throws unless the upper-cased
                                        // token is a constant name.
                                        dialogActionType.add(SocialNetwork.valueOf(source
                                                .toUpperCase(Locale.US)));
                                    }
                                    Dialog dialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.change_photo_dialog_title)
                                            .setItems(
                                                    dialogActionsText.toArray(
                                                            new CharSequence[dialogActionsText
                                                                    .size()]),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                int which) {
                                                            // As with profile import, the callback reloads
                                                            // mDataObj from the current attendee id and
                                                            // refreshes the sections on the UI thread whether or
                                                            // not the call succeeded.
                                                            OnFinishListener onFinishListener = new OnFinishListener() {
                                                                @Override
                                                                public void onFinish(Boolean success) {
                                                                    Util.runOnUiThread(
                                                                            AttendeeDetails_F.this,
                                                                            new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    mDataObj = new Attendee(
                                                                                            AttendeeApi
                                                                                                    .getInstance()
                                                                                                    .getCurrentAttendeeId(
                                                                                                            getApplicationContext()));
                                                                                    initDataset(
                                                                                            null);
                                                                                }
                                                                            });
                                                                }
                                                            };
                                                            Enum action = dialogActionType
                                                                    .get(which);
                                                            // The entry's type decides what runs: the
                                                            // ChangePhotoAction entry removes the photo, and
                                                            // SocialNetwork entries import from that network.
                                                            if (action instanceof ChangePhotoAction) {
                                                                switch ((ChangePhotoAction) action) {
                                                                case REMOVE:
                                                                    AttendeeApi.getInstance()
                                                                            .removePhoto(
                                                                                    getActivity(),
                                                                                    onFinishListener);
                                                                    break;
                                                                }
                                                            } else if (action instanceof SocialNetwork) {
                                                                AttendeeApi
                                                                        .getInstance()
                                                                        .importPhoto(
                                                                                getActivity(),
                                                                                (SocialNetwork) action,
                                                                                onFinishListener);
                                                            }
                                                        }
                                                    }).create();
                                    dialog.show();
                                }
                            });
                }
            }
        }
        return view;
    }

    /**
     * Photo actions that are not imports. They share dialogActionType with SocialNetwork values,
     * so that list is typed as Enum.
     */
    private static enum ChangePhotoAction {
        REMOVE
    }

    /**
     * Profile edit sources. Their lower-cased names are the tokens in
     * CONFIG_import_profile_sources and the suffixes of the edit_profile_ label resources.
     */
    private static enum EditProfileSource {
        MANUAL, FACEBOOK, LINKEDIN
    }
}
