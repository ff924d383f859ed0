/*
 * Turns a registration code typed by the user into a lead. On Done the trimmed code is looked up
 * as an attendee. If none is found, the field shows an error. If the attendee already has a lead,
 * the user is asked whether to open it; otherwise an analytics event is sent and a new lead is
 * added from the attendee and opened. Opening a lead hides the keyboard, pops the back stack and
 * passes the id to Lead.openLeadForEditing. The picture and instruction text are themable, and the
 * instruction falls back to a string resource.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

/**
 * Add from code
 */
public class AddLeadFromCode_F extends Azimov_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lead_gen_add_from_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Update picture
        final ImageView iv = (ImageView) view.findViewById(R.id.picture);
        iv.setImageDrawable(Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.lead_gen_add_from_code_picture).build());

        // update text
        final TextView tv = (TextView) view.findViewById(R.id.instruction);
        // A configured "SEMANTICS_lead_gen_add_from_code_instruction" value wins; the bundled
        // string is only the default.
        tv.setText(Settings.getString("SEMANTICS_lead_gen_add_from_code_instruction", getString(R.string.lead_gen_add_from_code_instruction)));


        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The field is read at click time, so the lookup uses whatever the user last
                // typed.
                final EditText et = (EditText) view.findViewById(R.id.edit_registration_code);

                // A null text and a text that is blank after trimming both show the same
                // mandatory-field error.
                if (et.getText() == null) {
                    et.setError(getString(R.string.lead_gen_add_from_code_mandatory));
                } else {

                    // Trimming makes " AB12 " look up "AB12", and the same trimmed code is stored
                    // on a new lead.
                    final String code = et.getText().toString().trim();

                    if (TextUtils.isEmpty(code)) {
                        et.setError(getString(R.string.lead_gen_add_from_code_mandatory));
                    } else {

                        // Get the context
                        final Context context = getApplicationContext();

                        // Use the attendee code to load from database
                        final Long attendeeId = Attendee.getAttendeeFromRegistrationCode(context, code);

                        // Both a null id and a negative id such as -1 count as not found.
                        if (attendeeId != null && attendeeId > -1) {
                            // Has match
                            final Attendee a = new Attendee(attendeeId.intValue());
                            // Checks for an existing lead first, so this screen does not add the
                            // same attendee twice.
                            final Long leadId = Lead.getLeadIdByAttendeeSerial(context, attendeeId);

                            if (leadId != null) {
                                // Ask user if he wants to open the edit view
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(R.string.lead_gen_add_already_added)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            // Only Yes opens the existing lead; No just closes the
                                            // dialog and leaves this screen open.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Open edit view
                                                openLeadEdit(leadId);
                                            }
                                        }).setNegativeButton(android.R.string.no, null)
                                        .create()
                                        .show();
                            } else {

                                // Sent only for new leads, with the attendee id as the label and a
                                // value of 0.
                                AnalyticsUtils.getInstance().trackEvent("QR Scanner", "Attendee by code", attendeeId.toString(), 0);

                                // Add the attendee to leads and open add lead view
                                Long lId = Lead.addLeadFromAttendee(a, code);

                                // Open new lead
                                openLeadEdit(lId);
                            }
                        } else {
                            // The same error field is used for an unknown code, so the user can
                            // correct it and press Done again.
                            et.setError(getString(R.string.lead_gen_add_from_code_not_found));
                        }
                    }
                }
            }
        });
    }

    /**
     * Open the lead in editing
     *
     * @param leadId the lead id
     */
    public void openLeadEdit(final Long leadId) {
        // Hide keyboard
        Util.hideKeyboard(this);

        // Remove this view from back stack
        getActivity().getSupportFragmentManager().popBackStack();

        // Open edit current lead
        Lead.openLeadForEditing(leadId);
    }
}
