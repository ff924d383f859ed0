/*
 * Shows the detail screen for one Pid passed in the fragment arguments. initDataset stacks header,
 * launch button, registration, info, website and description sections into base_layout. The launch
 * button's behaviour depends on the Pid's active value, on whether attendee login is required, and
 * on an optional per-Pid passcode. Every successful path ends in launchGuide, which sets the
 * current Pid in Model, records its access time and hands the Pid to the listener. onAttach
 * creates that listener, and onCreate reads the Pid and registers a local login receiver that also
 * launches the Pid; onDestroy unregisters the receiver.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelor.core.model.Prefs;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.multievent.MultiEventOnLaunchPidSelectedListener;
import com.selbero.azimov.multievent.OnLaunchPidSelectedListener;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovTextView;

public class PidDetails_F extends Azimov_F {

    /**
     * Argument key under which callers must store a Serializable Pid; without it the screen builds
     * no sections.
     */
    public static final String EXTRA_PID_OBJ = PidDetails_F.class.getCanonicalName() + ".EXTRA_PID_OBJ";
    public static final String TAG = PidDetails_F.class.getCanonicalName();

    /**
     * Prefix for the global preference that remembers a correct passcode per Pid; for id "42" the
     * key is "auth42".
     */
    private static final String AUTH = "auth";

    /**
     * Set only in onCreate from the arguments; it stays null if the key was missing.
     */
    protected Pid mPid;

    private LayoutInflater mInflater;
    /**
     * Created in onAttach and used both by launchGuide and by the login receiver.
     */
    private OnLaunchPidSelectedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mListener = new MultiEventOnLaunchPidSelectedListener(activity);
    }

    /**
     * When the login broadcast arrives, this hands the Pid straight to the listener, without the
     * passcode check or the Model updates that launchGuide does.
     */
    private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mListener.onLaunchPid(mPid);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The Pid, inflater and receiver are set up only when the argument is present; otherwise
        // initDataset returns early because mPid is null.
        if (args != null && args.containsKey(EXTRA_PID_OBJ)) {
            mPid = (Pid) args.getSerializable(EXTRA_PID_OBJ);
            // initGA reads mPid's title, so it must run after mPid is assigned.
            initGA();

            mInflater = LayoutInflater.from(getActivity());

            // Registered on the application-context broadcast manager, the same one onDestroy
            // unregisters from.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiverLogin, new IntentFilter("com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN"));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Any IllegalArgumentException from unregistering is logged rather than thrown, so
            // super.onDestroy still runs.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiverLogin);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onDestroy", e);
        }

        super.onDestroy();
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // Builds nothing when detached or when no Pid was supplied.
        if (getActivity() == null || mPid == null) {
            return;
        }

        LinearLayout baseLayout = (LinearLayout) getView().findViewById(R.id.base_layout);

        // The call order fixes the top-to-bottom order of the sections in the vertical layout.
        appendHeader(baseLayout);
        appendActionButton(baseLayout);
        appendRegister(baseLayout);
        appendInfo(baseLayout);
        appendWebsite(baseLayout);
        appendDescription(baseLayout);
    }

    protected void appendHeader(LinearLayout baseLayout) {
        ImageView imgHeader;

        // A boolean resource chooses between a compact header row with a thumbnail and a
        // full-width image with a separate title.
        if (getResources().getBoolean(R.bool.CONFIG_multievent_detail_header_use_thumb)) {
            // header
            View vgHeaderItem = ViewUtil.makeHeaderItem(getActivity());

            // thumb
            imgHeader = (ImageView) vgHeaderItem.findViewById(R.id.thumb);

            // use placeholder
            Drawable placeHolderDrawable = ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.GENERIC);

            // Loads the Pid's thumbnail with a generic placeholder and a fade-in.
            ImageUtil.PopulateImageView.with(getActivity(), imgHeader, mPid.getThumbImage())
                    .placeholder(placeHolderDrawable)
                    .fade(true)
                    .run();

            // header name
            TextView tvwHeaderName = (TextView) vgHeaderItem.findViewById(R.id.header_name);
            tvwHeaderName.setText(mPid.getTitle());

            baseLayout.addView(vgHeaderItem);
        } else {
            // Fallback style: a standalone image of the Pid's main image, with the
            // multievent_header drawable as placeholder; adjustViewBounds keeps the image's aspect
            // ratio.
            imgHeader = new ImageView(getActivity(), null);
            imgHeader.setAdjustViewBounds(true);

            Drawable placeHolderDrawable = Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.multievent_header).build();

            ImageUtil.PopulateImageView.with(getActivity(), imgHeader, mPid.getImage())
                    .placeholder(placeHolderDrawable)
                    .fade(true)
                    .run();

            baseLayout.addView(imgHeader);

            // The title text view is added only when the Pid has a title.
            if (mPid.getTitle() != null) {
                AzimovTextView tvwTitle = new AzimovTextView(getActivity());
                tvwTitle.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                tvwTitle.setText(mPid.getTitle());
                tvwTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                // Adds 10dp of padding on the left and right, converted to pixels.
                int pad10 = Util.dpToPixel(10);
                tvwTitle.setPadding(pad10, 0, pad10, 0);

                CustomFont.getInstance(getActivity()).applyfont(tvwTitle, Typeface.BOLD);

                baseLayout.addView(tvwTitle);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pid_details, null);
    }

    protected void appendActionButton(LinearLayout baseLayout) {
        // Only active values 0 and 1 get a button; for example 2 or -1 returns with no button
        // added. The single | evaluates both comparisons.
        if (mPid.getActive() > 1 | mPid.getActive() < 0) {
            return;
        }

        View v = mInflater.inflate(R.layout.multievent_detail_launch_btn_wrapper, null, false);
        Button btn = ((Button) v.findViewById(R.id.multievent_detail_launch_btn));

        // An active value of 0 shows a disabled "coming soon" button unless the coming-soon
        // preference is on. In that case it falls through to the same login or passcode branches
        // as active 1.
        if (mPid.getActive() == 0 && !Prefs.sharedInstance().getShowComingSoonPids()) {
            btn.setText(R.string.multievent_coming_soon);
            btn.setEnabled(false);
        } else if (needsLogin()) {
            btn.setEnabled(true);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The button proceeds only when the network check reports a
                            // connection.
                            if (NetworkUtil.internetConnectedOrToast()) {

                                // The current Pid and original id are set in Model before
                                // authentication starts, and are cleared again if authentication
                                // does not succeed.
                                Model.setPid(mPid.getId());
                                Model.setPidOriginalId(mPid.getOriginalId());

                                // Store config_forgot_password url in cache
                                if (!TextUtils.isEmpty(mPid.getPassword_reset_page_url())) {
                                    // Stores the Pid's password-reset URL under the cache id of
                                    // the forgot-password setting, but only when the Pid has one.
                                    PrefsCache.getInstance(getApplicationContext()).put(Settings.getStringCacheId("CONFIG_favorite_sync_forgot_password", null), mPid.getPassword_reset_page_url());
                                }

                                // authenticate before launching the guide
                                AttendeeApi.getInstance().authenticate(getActivity(), new OnFinishListener() {
                                    @Override
                                    public void onFinish(Boolean success) {
                                        // A null result clears the current Pid with no message,
                                        // false clears it and shows a login-failed dialog, and
                                        // true launches the guide.
                                        if (success != null) {
                                            if (success) {
                                                // go in to pid
                                                launchGuide();
                                            } else {
                                                // show the login failed dialog
                                                Util.runOnUiThread(PidDetails_F.this, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Model.clearCurrentPid();

                                                        AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
                                                        d.setTitle(R.string.login_failed_generic_msg);
                                                        d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {

                                                            }
                                                        });

                                                        AlertDialog dialog = d.create();
                                                        dialog.show();

                                                    }
                                                });

                                            }
                                        } else {
                                            Model.clearCurrentPid();
                                        }
                                    }
                                });
                            }
                        }
                    }

            );
        } else {
            btn.setEnabled(true);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // check if passcode exists for this event
                            String passcode = Settings.getString("PASSCODE_" + mPid.getId());

                            PrefsGlobal pref = PrefsGlobal.getInstance();

                            // if passcode protection enabled and auth is not remembered, show passcode input dialog
                            if (!TextUtils.isEmpty(passcode) && !pref.get(AUTH + mPid.getId(), false)) {
                                PidDetails_F.this.onCreatePasscodeDialog(passcode).show();
                            } else {
                                // go into pid
                                launchGuide();
                            }
                        }
                    }

            );
        }

        baseLayout.addView(v);
    }

    /**
     * Makes this Pid the current one in Model, stamps its access time in the pid cache table, then
     * lets the listener open it.
     */
    protected void launchGuide() {
        Model.setPid(mPid.getId());
        Model.setPidOriginalId(mPid.getOriginalId());

        // update pid access time
        CachePidTable.getInstance(getActivity().getApplicationContext()).updatePidAccessTime(mPid.getId());
        mListener.onLaunchPid(mPid);
    }

    /**
     * True only when the app requires login at start and no attendee is logged in yet.
     */
    private boolean needsLogin() {
        return AttendeeApi.needsLoginOnAppStart(getActivity()) && !AttendeeApi.getInstance().isLoggedIn(getActivity());
    }

    /**
     * Builds the passcode dialog. The Sign-in button's builder listener does nothing, and the real
     * listener is attached once the dialog is shown, so a wrong entry keeps the dialog open.
     */
    public Dialog onCreatePasscodeDialog(final String passcode) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_signin, null);

        final TextView txtPasscode = (TextView) dialogView.findViewById(R.id.txt_passcode);

        builder.setView(dialogView)
                .setTitle(R.string.dialog_passcoce_required)
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Override the button in onShowListener below to prevent dialog from dismiss
                    }
                })

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


        final AlertDialog loginDialog = builder.create();

        loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // An AlertDialog's buttons are available only after it is shown, so the positive
                // button is replaced here in the show listener.
                Button btnSignIn = loginDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                btnSignIn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // check if passcode matches
                        if (txtPasscode.getText().toString().equalsIgnoreCase(passcode)) {
                            PrefsGlobal pref = PrefsGlobal.getInstance();
                            // Remembers the correct entry under "auth" plus the Pid id, so later
                            // clicks skip the dialog.
                            pref.put(AUTH + mPid.getId(), true);

                            // go into pid
                            launchGuide();

                            dialog.dismiss();
                        } else {
                            // A wrong passcode shows an error on the field and leaves the dialog
                            // open.
                            txtPasscode.setError(getString(R.string.error_passcode));
                        }
                    }
                });
            }
        });

        return loginDialog;
    }

    /**
     * Adds the registration section only when no login is needed and the Pid has both an original
     * id and a registration link. A registered user gets a plain row; others get a row that opens
     * the link.
     */
    protected void appendRegister(LinearLayout baseLayout) {
        String originalId = mPid.getOriginalId();

        if (!needsLogin() && !TextUtils.isEmpty(originalId) && !TextUtils.isEmpty(mPid.getRegistration_link())) {
            baseLayout.addView(ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.multievent_detail_heading_registration).prefix("multievent_").getView());

            View registerToAttend;
            boolean isRegistered = isRegistered(getActivity(), originalId);
            if (!isRegistered) {
                registerToAttend = ViewUtil.MakeRowItem.with(getApplicationContext(), getString(R.string.multievent_detail_register_to_attend)).getView();

                registerToAttend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String registration_url = mPid.getRegistration_link();

                        // The link is read again at click time and opened in the browser only if
                        // it is non-empty.
                        if (!TextUtils.isEmpty(registration_url)) {
                            Util.browser_intent(getActivity(), registration_url, getString(R.string.open_in_browser_question), false);
                        }
                    }
                });
            } else {
                registerToAttend = ViewUtil.MakeRowItem.with(getApplicationContext(), getString(R.string.multievent_detail_registered_to_attend)).getView();
            }

            baseLayout.addView(registerToAttend);
        }
    }

    /**
     * Resolves the current Model Pid to its original id through the pid cache table, then checks
     * registration with that id.
     */
    public static boolean isRegistered(Context context) {
        String pid = Model.getPid();
        String originalId = CachePidTable.getInstance(context).getOriginalIdFromPid(pid);
        // Set the original id to "test" to prevent a NPE if it's null
        if (originalId == null) {
            // Replacing null keeps originalId.equals in the other overload from throwing; "test"
            // counts only if the cached list contains "test".
            originalId = "test";
        }

        return isRegistered(context, originalId);
    }

    public static boolean isRegistered(Context context, String originalId) {
        boolean isRegistered = false;
        if (PrefsGlobal.getInstance().contains("PREF_CACHE_MY_EVENTS")) {
            // The cached value is a parenthesised comma list: "(a,b,c)" loses its parentheses and
            // splits into "a", "b", "c". Entries are not trimmed, so "(a, b)" yields " b", which
            // does not equal "b".
            String[] uids = PrefsGlobal.getInstance().get("PREF_CACHE_MY_EVENTS", "()").replace("(", "").replace(")", "").split(",");
            for (String uid : uids) {
                // The loop does not stop early; the result is true if any entry equals originalId
                // exactly.
                if (originalId.equals(uid)) {
                    isRegistered = true;
                }
            }
        }

        return isRegistered;
    }

    /**
     * Builds one text block from start date, end date, venue and city, skipping each empty or
     * disabled part. A newline goes before each part except the first; for example, venue and city
     * alone give "Venue: X" and the location line below it.
     */
    protected void appendInfo(LinearLayout baseLayout) {
        String infoText = "";

        if (getResources().getBoolean(R.bool.CONFIG_multievent_main_show_dates)) {
            if (!TextUtils.isEmpty(mPid.getStart_date())) {
                infoText += TextUtils.isEmpty(infoText) ? "" : "\n";

                // Converts the stored "yyyy-MM-dd HH:mm:ss" value to a full month name, a
                // two-digit day and a four-digit year.
                String formattedDate = DateUtil.convertFormat(mPid.getStart_date(), "yyyy-MM-dd HH:mm:ss", "MMMM dd, yyyy");
                infoText += getString(R.string.multievent_detail_start_date_x, formattedDate);
            }

            if (!TextUtils.isEmpty(mPid.getEnd_date())) {
                infoText += TextUtils.isEmpty(infoText) ? "" : "\n";

                String formattedDate = DateUtil.convertFormat(mPid.getEnd_date(), "yyyy-MM-dd HH:mm:ss", "MMMM dd, yyyy");
                infoText += getString(R.string.multievent_detail_end_date_x, formattedDate);
            }
        }

        if (!TextUtils.isEmpty(mPid.getVenue())) {
            infoText += TextUtils.isEmpty(infoText) ? "" : "\n";
            infoText += getString(R.string.venue) + ": " + mPid.getVenue();
        }

        if (getResources().getBoolean(R.bool.CONFIG_multievent_main_show_city) && !TextUtils.isEmpty(mPid.getCity())) {
            infoText += TextUtils.isEmpty(infoText) ? "" : "\n";

            infoText += getString(R.string.multievent_detail_location_x, mPid.getCity());
        }

        // The About section is added only when at least one part produced text.
        if (!TextUtils.isEmpty(infoText)) {
            baseLayout.addView(ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(), R.string.multievent_detail_heading_about).prefix("multievent_").getView());

            // show more text view
            View showMoreView = ViewUtil.makeDescriptionShowMoreView(getApplicationContext(), infoText, 10);
            TextView tvwInfoText = (TextView) showMoreView.findViewById(R.id.descriptionText);
            // Overrides the show-more view's text color with the multievent detail row title
            // color.
            tvwInfoText.setTextColor(getResources().getColor(R.color.multievent_details_row_title_textColor));

            baseLayout.addView(showMoreView);
        }
    }

    /**
     * Adds a website header and a row that opens the site in the browser; nothing is added when
     * the Pid has no website.
     */
    protected void appendWebsite(LinearLayout baseLayout) {
        final String website = mPid.getWebsite();

        if (!TextUtils.isEmpty(website)) {
            // add view
            baseLayout.addView(ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(), R.string.multievent_detail_heading_website).prefix("multievent_").getView());
            baseLayout.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.multievent_detail_heading_visitwebsite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.browser_intent(getActivity(), website, getString(R.string.open_in_browser_title));
                }
            }).getView());
        }
    }

    /**
     * Adds a description header and a show-more view of the description, or nothing when it is
     * empty.
     */
    protected void appendDescription(LinearLayout baseLayout) {
        final String description = mPid.getDescription();

        if (!TextUtils.isEmpty(description)) {
            baseLayout.addView(ViewUtil.MakeSectionHeaderItem.with(getApplicationContext(), R.string.multievent_detail_heading_description).prefix("multievent_").getView());
            baseLayout.addView(ViewUtil.makeDescriptionShowMoreView(getApplicationContext(), description, 300));
        }
    }

    @Override
    protected void initGA() {
        // Tracks the page as "Multi-Event Picker/" plus the title; a null title becomes the text
        // "null" through string concatenation.
        mGAPageUri = "Multi-Event Picker/" + mPid.getTitle();
        mGATrackPage = true;
    }
}
