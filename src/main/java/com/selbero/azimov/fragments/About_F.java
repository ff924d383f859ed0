/*
 * Builds the About screen as a list whose rows are all collected in one MergeAdapter. initDataset
 * reads the CONFIG_about_json_array setting and, in array order, picks a section for each element
 * by its type: logo image, action rows, info text or a custom link row. If no recognised entry was
 * processed, the three standard sections are appended instead. The static helpers sendFeedback and
 * rateThisApp record an analytics event and trigger a game action before opening email or the app
 * market, and tellAFriend shows a dialog. sendFeedback also runs directly when the navigation
 * action is send_feedback.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.dialogs.TellAFriendDialogFragment;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovImageView;
import com.selbero.azimov.view.AzimovTextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment shows information about the app.
 */
public class About_F extends AzimovList_F {

    /**
     * Layout used when the setting is absent: logo, then action rows, then info text, the same
     * order as the hard-coded fallback in initDataset.
     */
    private static final String DEFAULT_JSON = "[{\"type\":\"info_image\"}, {\"type\":\"action_list\"}, {\"type\":\"info_text\"}]";
    public final static String TAG = "About_F";

    /**
     * Initialize the content of the fragment (inits list data based on settings)
     */
    @Override
    protected void initDataset() {
        // Setup GA
        initGA();

        MergeAdapter mergeAdapter = new MergeAdapter();

        // Becomes true once any recognised type has been handled, even if that section added no
        // view itself (e.g. info_text with no text to show).
        boolean jsonValid = false;
        String configAboutJson = Settings.getString("CONFIG_about_json_array", DEFAULT_JSON);
        try {
            JSONArray jsonArray = new JSONArray(configAboutJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // A missing type key throws and ends the loop, but sections already added stay in
                // the adapter.
                String type = jsonObject.getString("type");

                // Type strings that match no case are ignored, so they neither add rows nor count
                // toward jsonValid.
                switch (type) {
                    case "info_image":
                        initInfoImage(mergeAdapter);
                        jsonValid = true;
                        break;
                    case "action_list":
                        initActionList(mergeAdapter);
                        jsonValid = true;
                        break;
                    case "info_text":
                        initInfoText(mergeAdapter);
                        jsonValid = true;
                        break;
                    case "url":
                        // text and url are required, and a missing one throws before initUrl runs;
                        // icon_url falls back to an empty string.
                        String text = jsonObject.getString("text");
                        String url = jsonObject.getString("url");
                        String iconUrl = jsonObject.optString("icon_url");

                        initUrl(mergeAdapter, text, url, iconUrl);
                        jsonValid = true;
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Use the default in case there was an error in previous code
        if (!jsonValid) {
            initInfoImage(mergeAdapter);
            initActionList(mergeAdapter);
            initInfoText(mergeAdapter);
        }

        // Set the adapter
        setListAdapter(mergeAdapter);

        // Send feedback intent
        Nav nav = getNav();
        // Lets another screen open About and start the feedback email at once, while the list is
        // still shown.
        if (nav != null && TextUtils.equals(nav.getAction(), "send_feedback")) {
            sendFeedback(getApplicationContext());
        }
    }

    /**
     * The row does nothing when the connectivity check fails or the url is empty, and
     * ic_social_website is given as the default thumbnail next to the optional icon url.
     */
    protected void initUrl(MergeAdapter mergeAdapter, String text, final String url, String iconUrl) {
        mergeAdapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), text)
                        .setThumbnailUrl(iconUrl)
                        .setThumbnailDefault(R.drawable.ic_social_website)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (NetworkUtil.internetConnectedOrCrouton(getActivity()) && !TextUtils.isEmpty(url)) {
                                    Util.browser_intent(getActivity(), url, getString(R.string.open_with) + "...");
                                }
                            }
                        }).getView()
        );
    }

    protected void initInfoImage(MergeAdapter mergeAdapter) {
        // Display logo
        ImageView infoImage = new AzimovImageView(getActivity());
        // AbsListView layout params are used because the image is added directly as a list row.
        infoImage.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT
        ));

        infoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        infoImage.setImageDrawable(
                Theme.DrawableBuilder.with(getActivity())
                        .res(R.drawable.info_res_info_logo)
                        .build()
        );

        // With full width and WRAP_CONTENT height, adjusting the bounds lets the row height follow
        // the logo's aspect ratio.
        infoImage.setAdjustViewBounds(true);

        mergeAdapter.addView(infoImage);
    }

    /**
     * Protected so subclasses can supply different text; a null return leaves out the description
     * part.
     */
    protected String getDescription() {
        // Display about text
        return Settings.getString("info_info_text");
    }

    private void initInfoText(MergeAdapter mergeAdapter) {
        String infoTextStr = "";

        // Display info
        if (getResources().getBoolean(R.bool.info_show_uuid)) {

            try {
                // Show a shortened numeric form of the device id
                String deviceUniqueId = Util.deviceUniqueId(getActivity());
                UUID uuid = UUID.fromString(deviceUniqueId);
                // Only the upper 64 bits of the UUID are shown, as an absolute decimal value.
                final long h1 = Math.abs(uuid.getMostSignificantBits());

                infoTextStr += "\n\n";
                infoTextStr += getString(R.string.x_uuid, String.valueOf(h1));

            } catch (NullPointerException e) {
                // A null device id makes UUID.fromString throw NullPointerException, and the
                // hosting activity is then closed.
                getActivity().finish();
            }
        }

        // Display about text
        String description = getDescription();
        if (description != null) {
            // The description goes first; for example, "Hello" plus the id part gives "Hello", two
            // newlines, then the formatted id string.
            infoTextStr = description + infoTextStr;
        }

        // No view is added when both parts are empty, so this section can disappear entirely.
        if (!TextUtils.isEmpty(infoTextStr)) {
            AzimovTextView infoTextView = new AzimovTextView(getActivity());
            ViewUtil.setDescriptionText(infoTextStr, infoTextView);
            infoTextView.setLineSpacing(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.line_space_extra_description).getDimensionFloat(), 1f);
            int padding10dp = Util.pixelToDp(10);
            infoTextView.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);
            mergeAdapter.addView(infoTextView);
        }
    }

    /**
     * Each of the five rows is shown unless its CONFIG_about_display_* flag is false, and the
     * preferences row also requires Settings_F.hasSettings to return true.
     */
    private void initActionList(MergeAdapter adapter) {

        // Only display settings if there are any settings
        if (Settings.getBoolean("CONFIG_about_display_app_settings", true) && Settings_F.hasSettings(getApplicationContext())) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.app_preferences)
                            .setThumbnailDefault(R.drawable.ic_social_settings)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Handle the button click of app preferences
                                    Navigation_Activity.addFragment(new Settings_Activity_Fragment());
                                }
                            }).getView()
            );
        }

        if (Settings.getBoolean("CONFIG_about_display_rate_this_app", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.rate_this_app)
                            .setThumbnailDefault(R.drawable.ic_social_rate)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Handle the button click of rate this app
                                    rateThisApp(getActivity());
                                }
                            }).getView()
            );
        }

        if (Settings.getBoolean("CONFIG_about_display_tell_a_friend", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.tell_a_friend)
                            .setThumbnailDefault(R.drawable.ic_social_tellafriend)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Handle the button click of tell a friend
                                    tellAFriend(getActivity());
                                }
                            }).getView()
            );
        }

        if (Settings.getBoolean("CONFIG_about_display_send_feedback", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.send_feedback)
                            .setThumbnailDefault(R.drawable.ic_social_feedback)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Handle the button click of send feedback
                                    sendFeedback(getActivity());
                                }
                            }).getView()
            );
        }

        if (Settings.getBoolean("CONFIG_about_display_powered_by", true)) {
            adapter.addView(ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.powered_by_company)
                            .setThumbnailDefault(R.drawable.ic_social_eventbase)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Handle the button click of powered by
                                    poweredByClick();
                                }
                            }).getView()
            );
        }

    }

    /**
     * Static so it can run with any Context and without this fragment's views. Subject and body
     * come from settings passed through ShareUtil.formatSettingsValues, and the device description
     * is appended to the body.
     */
    public static void sendFeedback(Context context) {
        // Handle the button click of send feedback
        String feedbackBody = ShareUtil.formatSettingsValues(Settings.getString("info_info_feedback_body", ""));
        String feedbackSubject = ShareUtil.formatSettingsValues(Settings.getString("info_info_feedback_subject", ""));

        // Append device description
        feedbackBody += Util.getDeviceDescription(context);

        // The category matches the page uri set in initGA.
        AnalyticsUtils.getInstance().trackEvent(Model.getPid() + "/About This App", "Send Feedback", "", 0);
        // The recipient is the info_info_feedback_email setting, read without a default.
        Util.email(context, new String[]{Settings.getString("info_info_feedback_email")},
                   feedbackSubject, feedbackBody, null, context.getString(R.string.send_feedback));
        GameApi.getInstance().triggerAction(GameActionType.ABOUT_SEND_FEEDBACK);
    }

    public static void rateThisApp(Activity activity) {
        // Handle the button click of rate this app
        if (NetworkUtil.internetConnectedOrCrouton(activity)) {
            AnalyticsUtils.getInstance().trackEvent(Model.getPid() + "/About This App", "Rate this App", "", 0);
            Util.market(activity, activity.getString(R.string.rate_this_app) + "...");
            GameApi.getInstance().triggerAction(GameActionType.ABOUT_RATE);
        }
    }

    public static void tellAFriend(Activity activity) {
        // Handle the button click of tell a friend
        TellAFriendDialogFragment tellAFriendDialogFragment = new TellAFriendDialogFragment();
        // The activity must be a FragmentActivity, or the cast throws ClassCastException.
        tellAFriendDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), "");
    }

    private void poweredByClick() {
        // Handle the button click of powered by, launch browser to the powered-by website
        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {

            String xomoUrl = getString(R.string.powered_by_website);
            // An empty powered_by_website string turns the click into a no-op.
            if (!TextUtils.isEmpty(xomoUrl)) {
                Util.browser_intent(getActivity(), xomoUrl, getString(R.string.powered_by_company) + "...");
            }
        }
    }

    @Override
    public void initGA() {
        // The same pid-based path is used as the analytics category in sendFeedback and
        // rateThisApp.
        mGAPageUri = Model.getPid() + "/About This App";
        mGATrackPage = true;
    }

}
