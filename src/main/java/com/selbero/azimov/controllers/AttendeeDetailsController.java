/*
 * Extends the generic details controller for attendee pages by adding email and direct-message
 * buttons to the view's bottom bar. The buttons are built in the constructor and rebuilt after
 * each section reload; the bar is cleared before each rebuild. Whether a button appears depends on
 * the current user's own permissions and opt-ins. When tapped, each button checks the other
 * attendee's settings and either shows a crouton explaining what blocks the message or opens the
 * email popup or the direct-message conversation. The email popup checks the connection and
 * requires a body, sends through AttendeeMessagingApi behind a spinner, and closes only when the
 * send succeeds.
 */
package com.selbero.azimov.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.DirectMessageConversation_Fragment;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

public class AttendeeDetailsController extends DetailsControllerImpl {

    /**
     * Bottom bar container taken from the view; the messaging buttons are added to it.
     */
    private ViewGroup bottomBar;

    public AttendeeDetailsController(DetailsView view) {
        super(view);

        // Must be set before addMessagingButtons runs, because that method writes into it.
        bottomBar = view.getBottomBar();

        addMessagingButtons();
    }

    /**
     * Can run more than once (from the constructor and from reloadSections), so it clears the bar
     * before adding buttons.
     */
    private void addMessagingButtons() {
        // don't show any messaging options for the current attendee
        if (getAttendee().serial() == AttendeeApi.getInstance().getCurrentAttendeeId(mContext)) {
            return;
        }

        boolean isEmailEnabled = isEmailEnabled();
        boolean isDirectMessagingEnabled = isDirectMessagingEnabled();

        if (isEmailEnabled || isDirectMessagingEnabled) {
            mView.showBottomBar(true);
            // Clearing first keeps a rebuild after reloadSections from adding a second copy of
            // each button.
            bottomBar.removeAllViews();

            BottomBarUtil.styleBottomBar(bottomBar);

            if (isEmailEnabled) {
                String emailText = mContext.getString(R.string.email);
                new BarItem.BarItemBuilder(emailText, null).onClickListener(new Runnable() {
                    @Override
                    public void run() {
                        // This branch covers a sender who has a profile but no email of their own.
                        // An editable profile gets a dialog that offers to edit it; otherwise only
                        // a crouton is shown. Any other sender falls through to the receiver
                        // checks below.
                        if (!AttendeeMessagingApi.getInstance().hasCurrentAttendeeEmail(mContext) &&
                            AttendeeApi.getInstance().hasProfileCreated(mContext)) {

                            if (isEditable()) {
                                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                        .setMessage(mContext.getString(R.string.attendee_email_sender_no_email_edit))
                                        .setNegativeButton(R.string.cancel, null)
                                        .setPositiveButton(
                                                R.string.attendee_edit_profile,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Opens the current user's own attendee page, so
                                                        // they can add the missing email there.
                                                        Attendee.launchDetailsPageFromAttendeeSerial(
                                                                AttendeeApi.getInstance()
                                                                        .getCurrentAttendeeId(
                                                                                mContext));
                                                    }
                                                }).create();

                                dialog.show();
                            } else {    // not editable
                                ViewUtil.showCroutonAlert(
                                        getActivity(),
                                        mContext.getString(
                                                R.string.attendee_email_sender_no_email
                                        ));
                            }
                        } else {
                            // Receiver checks run in a fixed order: a missing email is reported
                            // first, then an email opt-out, and only when both pass does the popup
                            // open.
                            if (!AttendeeMessagingApi.hasAttendeeEmail(mContext, getAttendee())) {
                                ViewUtil.showCroutonAlert(
                                        getActivity(),
                                        mContext.getString(
                                                R.string.attendee_email_receiver_no_email,
                                                mDataObject.name())
                                );
                            } else {
                                if (!AttendeeMessagingApi.hasAllowedEmailMessages(
                                        mContext, getAttendee())) {
                                    ViewUtil.showCroutonAlert(
                                            getActivity(),
                                            mContext.getString(
                                                    R.string.attendee_email_receiver_opted_out,
                                                    mDataObject.name())
                                    );
                                } else {
                                    showEmailPopup();
                                }
                            }
                        }
                    }
                }).addToBar(bottomBar).build();
            }

            if (isDirectMessagingEnabled) {
                String directMessagingText = mContext.getString(R.string.bottom_direct_message);
                new BarItem.BarItemBuilder(directMessagingText, null)
                    .onClickListener(new Runnable() {
                        @Override
                        public void run() {
                            // Only the receiver's opt-out is checked at tap time; the sender's own
                            // permission already decided whether this button exists.
                            if (!AttendeeMessagingApi
                                    .hasAllowedDirectMessages(mContext, getAttendee())) {
                                ViewUtil.showCroutonAlert(
                                        getActivity(),
                                        mContext.getString(
                                                R.string.attendee_direct_message_receiver_opted_out,
                                                mDataObject.name()
                                        ));
                            } else {
                                // Opens the conversation keyed by the viewed attendee's serial.
                                DirectMessageConversation_Fragment.launch(mDataObject.serial());
                            }
                        }
                    }).addToBar(bottomBar).build();
            }
        }
    }

    /**
     * The current user needs both the permission and their own opt-in to direct messages before
     * the button is shown.
     */
    private boolean isDirectMessagingEnabled() {
        return AttendeeMessagingApi.hasCurrentAttendeeDirectMessagePermission(mContext) &&
                AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages(mContext);
    }

    /**
     * Same rule for email: the current user's permission and their own email opt-in are both
     * required.
     */
    private boolean isEmailEnabled() {
        return AttendeeMessagingApi.hasCurrentAttendeeEmailPermission(mContext) &&
                AttendeeMessagingApi.hasCurrentAttendeeAllowedEmailMessages(mContext);
    }

    /**
     * Casts the shared data object. A non-Attendee object would throw ClassCastException here.
     */
    private Attendee getAttendee() {
        return (Attendee)mDataObject;
    }

    /**
     * Profile editing is offered only when a profile exists and the config flag is set; the flag
     * defaults to false.
     */
    private boolean isEditable() {
        return AttendeeApi.getInstance().hasProfileCreated(mContext) &&
                Settings.getBoolean("CONFIG_attendees_enable_profile_editing", false);
    }

    /**
     * The positive button is created with a null listener and given its real listener in onShow.
     * This replaces the dialog's default dismiss on click, so a failed validation or send leaves
     * the popup and its text in place.
     */
    private void showEmailPopup() {
        final View messagePopupView = View.inflate(getActivity(), R.layout.message_popup, null);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(mContext.getString(R.string.attendee_email_popup_title, mDataObject.name()))
                .setView(messagePopupView)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.message_popup_send, null)
                .create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton is called inside onShow because the dialog's buttons exist only once
                // it is shown.
                Button button = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);

                assert button != null;

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // When this check returns false, nothing is sent and the popup stays open.
                        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
                            TextView bodyView = (TextView) messagePopupView.findViewById(R.id.message_body);
                            final String body = bodyView.getText().toString().trim();
                            // The body is trimmed before the check, so a body of "   " becomes ""
                            // and only sets a field error.
                            if (TextUtils.isEmpty(body)) {
                                bodyView.setError(mContext.getString(R.string.attendee_email_body_mandatory));
                            } else {
                                final ProgressDialog dialog = new ProgressDialog(getActivity());
                                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                dialog.setMessage(mContext.getString(R.string.attendee_email_sending));
                                // A spinner that cannot be cancelled blocks further input until
                                // the send callback runs.
                                dialog.setCancelable(false);
                                dialog.show();

                                TextView subjectView = (TextView) messagePopupView
                                        .findViewById(R.id.message_subject);
                                // The subject is also trimmed but may be empty; only the body is
                                // required.
                                String subject = subjectView.getText().toString().trim();

                                AttendeeMessagingApi.getInstance().sendEmail(
                                        getActivity(),
                                        mDataObject.serial(),
                                        subject,
                                        body,
                                        new OnFinishListener() {
                                            @Override
                                            public void onFinish(Boolean data) {
                                                // The spinner is dismissed for both outcomes. The
                                                // popup closes only on success, so after a failure
                                                // the user can retry with the text still in place.
                                                dialog.dismiss();

                                                if (data) {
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
                                        }
                                );
                            }
                        }
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * The sections are reloaded first, then the messaging buttons are rebuilt so the bar matches
     * the current attendee and settings.
     */
    @Override
    public void reloadSections() {
        super.reloadSections();
        addMessagingButtons();
    }
}
