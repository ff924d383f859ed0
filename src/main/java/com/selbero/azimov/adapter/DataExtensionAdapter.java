/*
 * Turns the cursor rows of one data extension into list rows whose layout, content and tap action
 * all depend on a single style fixed at construction. The constructors store the JSON options and
 * pick one layout resource. bindView reads columns 1 to 7 of each row and either hands the row to
 * a style-specific populate method (description, documents, feedback, question, embedded website)
 * or builds a generic title, subtitle and thumbnail row. A tap can first pass through login and
 * badge checks and then reaches performClick, which opens email, the dialer, media, Flickr, a deep
 * link or a web page. The DOCUMENTS style can show a single "no document" row and downloads files
 * behind a progress dialog. switchToEditMode changes the layout and the title behaviour for later
 * binds.
 */
package com.selbero.azimov.adapter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay.EStyle;
import com.selbero.azimov.model.DetailsDisplay.IStyle;
import com.selbero.azimov.model.Doc;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.GetDocumentsRequest;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.UrlAuthReplacer;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovRadioButton;
import com.selbero.azimov.view.FeedbackViewGroup;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataExtensionAdapter extends RowAdapter {
    /**
     * Built from Class.toString(), so the tag text carries the "class " prefix in front of the
     * fully qualified name.
     */
    public static final String TAG = DataExtensionAdapter.class.toString();
    protected String mKey;
    /**
     * Overwritten on every generic, description or edit bind, so it holds the title view of the
     * most recently bound row; getTitleTV and the default-value focus listener both read this
     * field rather than a per-row view.
     */
    protected TextView mTitleTV;
    /**
     * Upper-cased for the section header of the no-document row, so it must be non-null whenever
     * that row can be shown.
     */
    private String mHeader;
    private boolean mShowHeader = true;
    /**
     * Read from the "thumb_right" option, default false; it only matters when the style is not
     * special and neither edit mode nor showDataObj applies.
     */
    private boolean mAlignThumbRight;
    /**
     * All the sublclasses of DataExtensionAdapter that listen to click events they should include their styles in this array
     */
    private static final IStyle[] mClickableStyles = {
            EStyle.ACTION_EMAIL,
            EStyle.ACTION_PHONE,
            EStyle.VIDEO,
            EStyle.MUSIC,
            EStyle.GOOGLE_PLAY,
            EStyle.FLICKR_GROUP,
            EStyle.FLICKR_SET,
            EStyle.DEEP_LINK,
            EStyle.ACTION_WEB,
            EStyle.ACTION_TWITTER,
            EStyle.LINK_REPLACE,
            EStyle.ACTION_FACEBOOK,
            EStyle.ACTION_LINKEDIN
    };

    /**
     * @return true for the styles whose rows act on a tap
     */
    public static boolean isClickableStyle(IStyle style) {
        // Linear scan over the 13 styles in mClickableStyles using equals; setViewClickable
        // performs the same lookup with an identity comparison.
        return Arrays.asList(mClickableStyles).contains(style);
    }

    /**
     * The data extension style
     */
    private final IStyle mStyle;

    /**
     * Flag to display the dataObj name in the row
     */
    private final boolean mShowDataObj;

    /**
     * Used for tracking events with GA
     */
    protected String mGAPageUri;

    /**
     * The layout resource id
     */
    private int mLayoutResId;

    /**
     * The content options
     */
    protected JSONObject mOptions;

    /**
     * The data object
     */
    private DataObject mDataObject;

    /**
     * False after construction; only switchToEditMode sets it, and that method re-runs
     * initLayoutResId, so the layout picked by the constructors never reflects edit mode.
     */
    protected boolean mIsEditMode;

    /**
     * The radio button group, should only be used with a QUESTION style
     */
    private RadioGroup mRadioGroup;

    /**
     * Create the adapter based on the parameter
     *
     * @param fragment      parent fragment
     * @param c             the cursor
     * @param header        the header string
     * @param style         the data extension visual style
     * @param showDataObj   flag to display the data object
     * @param GAPageUri     the page uri used for tracking
     * @param key           the key
     * @param mOptions      the json options of the content
     * @param mDataObj      the data object that holds the content
     */
    public DataExtensionAdapter(Fragment fragment, Cursor c, String header, IStyle style, boolean showDataObj,
                                String GAPageUri, String key, JSONObject mOptions, DataObject mDataObj) {
        super(fragment.getActivity(), c, null);
        this.mHeader = header;
        this.mStyle = style;
        this.mShowDataObj = showDataObj;
        this.mGAPageUri = GAPageUri;
        this.mActivity = fragment.getActivity();
        this.mKey = key;
        this.mOptions = mOptions;
        this.mDataObject = mDataObj;
        // optBoolean falls back to false when the key is missing, and this must run before
        // initLayoutResId because the layout choice reads mAlignThumbRight.
        if (mOptions != null) {
            mAlignThumbRight = mOptions.optBoolean("thumb_right", false);
        }
        // Needs mStyle, mShowDataObj and mAlignThumbRight already assigned; mStyle must be
        // non-null because every branch calls equals on it.
        initLayoutResId();
    }

    /**
     * Same setup as the fragment constructor, with the activity passed in directly instead of
     * taken from a fragment.
     */
    public DataExtensionAdapter(FragmentActivity act, Cursor c, String header, IStyle style, boolean showDataObj,
                                String GAPageUri, String key, JSONObject mOptions, DataObject mDataObj) {
        super(act, c, null);
        this.mHeader = header;
        this.mStyle = style;
        this.mShowDataObj = showDataObj;
        this.mGAPageUri = GAPageUri;
        this.mActivity = act;
        this.mKey = key;
        this.mOptions = mOptions;
        this.mDataObject = mDataObj;
        if (mOptions != null) {
            mAlignThumbRight = mOptions.optBoolean("thumb_right", false);
        }
        initLayoutResId();
    }

    /**
     * Checks run in a fixed precedence: the three special styles first, then edit mode, then
     * showDataObj, then thumb_right, then the default. Example: ACTION_WEB with showDataObj true
     * and thumb_right true gets row_3lines_inverted, and thumb_right is ignored.
     */
    private void initLayoutResId() {
        if (mStyle.equals(EStyle.DESCRIPTION_SHOW_MORE)) {
            // DESCRIPTION_SHOW_MORE is the only special style whose layout switches with edit
            // mode; QUESTION and EMBEDDED_WEBSITE keep their layout while editing.
            mLayoutResId = mIsEditMode ? R.layout.edit_description : R.layout.description_show_more;
        } else if (mStyle.equals(EStyle.EMBEDDED_WEBSITE)) {
            this.mLayoutResId = R.layout.embedded_website;
        } else if (mStyle.equals(EStyle.QUESTION)) {
            this.mLayoutResId = R.layout.details_question;
        } else if (mIsEditMode) {
            mLayoutResId = R.layout.edit_row_2lines_inverted;
        } else if (mShowDataObj) {
            mLayoutResId = R.layout.row_3lines_inverted;
        } else if (mAlignThumbRight) {
            mLayoutResId = R.layout.row_2lines_thumb_right;
        } else {
            mLayoutResId = R.layout.row_2lines;
        }
    }

    @Override
    protected int getLayoutResId(Cursor cursor) {
        // The cursor is ignored, so every row of this adapter inflates the same layout.
        return mLayoutResId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        // FEEDBACK builds its view in code instead of inflating mLayoutResId; populateViewHolder
        // has to run before getContentLayout so the holder lookups work on this custom view.
        if (mStyle.equals(EStyle.FEEDBACK)) {
            view = new FeedbackViewGroup(mActivity, mOptions);
            populateViewHolder(view);
            // we want have some margin on the sides
            setContentLayoutSideMargin((ViewGroup) getContentLayout(view));
        } else {
            // Every other style inflates the layout chosen by initLayoutResId through RowAdapter.
            view = super.newView(context, cursor, parent);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The parent bind runs first, and the holder is fetched so the view lookups that follow
        // resolve through it.
        super.bindView(view, context, cursor);
        getViewHolder(view);
        // Expected column order: 1 path, 2 title, 3 subtitle, 4 link, 5 image URL, 6 semantic
        // code, 7 data object id; column 0 is not read here.
        String path = cursor.getString(1);
        String title = cursor.getString(2);
        String subtitle = cursor.getString(3);
        final String link = cursor.getString(4);
        final String imgUrl = cursor.getString(5);
        final String semantic = cursor.getString(6);
        long dataObjectID = cursor.getLong(7);

        if (mStyle.equals(EStyle.DESCRIPTION_SHOW_MORE)) {
            // The description shows when the path has text, or always in edit mode, so an empty
            // value still gets an editable box.
            if (!TextUtils.isEmpty(path) || mIsEditMode) {
                if (mIsEditMode) {
                    mTitleTV = (TextView) view.findViewById(R.id.descriptionText);
                    mTitleTV.setText(path);
                } else {
                    ViewUtil.populateDescriptionShowMoreView(view, path);
                    Drawable drawable = Theme.getDrawableSelector(context, R.drawable.details_row_bg);
                    Reflect.setViewBackgroundDrawable(getContentLayout(view), drawable);
                }
            } else {
                // An empty description outside edit mode collapses the content layout to zero
                // height, so the row takes no space while the view itself stays in the list.
                getViewHolder(view).getView(R.id.content_layout).getLayoutParams().height = 0;
            }
        } else if (mStyle.equals(EStyle.DOCUMENTS)) {
            populateDocument(view, path, dataObjectID);
        } else if (mStyle.equals(EStyle.FEEDBACK)) {
            populateFeedback(view, path);
        } else if (mStyle.equals(EStyle.QUESTION)) {
            populateQuestion(view, path);
        } else if (mStyle.equals(EStyle.EMBEDDED_WEBSITE)) {
            populateEmbeddedWebsite(view, path);
        } else {
            // Title fallback chain: cursor title, then the "title_txt" option, then a label
            // derived from the semantic, then the path. The middle two steps are skipped in edit
            // mode, so the edit field shows only the stored title or the raw path. optString
            // returns an empty string for a missing key, which the isEmpty checks treat as absent.
            if (TextUtils.isEmpty(title) && mOptions != null && !mIsEditMode) {
                title = mOptions.optString("title_txt");
            }

            if (TextUtils.isEmpty(title) && !mIsEditMode) {
                // Example: no stored title, no options, style ACTION_PHONE and semantic "v" give
                // the setting "SEMANTICS_detail_venue_action_call", falling back to R.string.Call.
                // The semantic must be non-null here.
                title = getTitleFromSemantics(semantic);
            }

            if (TextUtils.isEmpty(title)) {
                title = path;
            }

            // if the title is null, do not populate anything
            if (TextUtils.isEmpty(title) && !mIsEditMode) {
                // Without any title outside edit mode the row gets no text, icon or listener in
                // this bind; clickability is still adjusted for the style.
                setViewClickable(view);
                return;
            }

            mTitleTV = (TextView) view.findViewById(R.id.title);
            mTitleTV.setText(title);

            // if the subtitle is unspecified, hide it
            TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
            // The "subtitle_txt" option fills in a missing subtitle, and a subtitle still empty
            // after that is set to GONE so it frees its space.
            if (TextUtils.isEmpty(subtitle) && mOptions != null) {
                subtitle = mOptions.optString("subtitle_txt");
            }
            if (!TextUtils.isEmpty(subtitle)) {
                ViewUtil.setDescriptionText(subtitle, subtitleTV);
                subtitleTV.setVisibility(View.VISIBLE);
            } else {
                subtitleTV.setVisibility(View.GONE);
            }

            ImageView image = (ImageView) view.findViewById(R.id.thumbnail);

            // get the icon from the options
            Drawable iconDrawable = null;
            // Icon priority: a themed drawable named by the "thumb-android" option, then the
            // style's default icon from getIconDrawable.
            if (mOptions != null && mOptions.has("thumb-android")) {
                String iconName = mOptions.optString("thumb-android");
                iconDrawable = Theme.getDrawable(iconName, true);
            }

            // if the icon is still null, use the default icons
            if (iconDrawable == null) {
                iconDrawable = getIconDrawable(context);
            }

            // The thumbnail is hidden only when there is neither an icon nor an image URL;
            // otherwise the URL is loaded with the icon as placeholder, and the icon may be null
            // when only a URL exists.
            if (iconDrawable == null && TextUtils.isEmpty(imgUrl)) {
                image.setVisibility(View.GONE);
            } else {
                ImageUtil.PopulateImageView.with(context, image, imgUrl).placeholder(iconDrawable).run();
            }

            // in case the link is empty, use the path instead
            if (TextUtils.isEmpty(link)) {
                setOnClickListener(view, path, title);
            } else {
                setOnClickListener(view, link, title);
            }

            // If we are editing and have the title TV then check if we can add a placeholder or a default value
            if (mIsEditMode && mTitleTV != null && mOptions != null) {
                if (mOptions.has("placeholder")) {
                    mTitleTV.setHint(mOptions.optString("placeholder"));
                }
                if (mOptions.has("default_value")) {
                    mTitleTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && TextUtils.isEmpty(mTitleTV.getText())) {
                                mTitleTV.setText(mOptions.optString("default_value"));
                            }
                        }
                    });
                }
            }

            // Only a semantic of "e" builds a data object here, an Event from column 7; for any
            // other semantic the second subtitle is left as it is. The semantic must be non-null.
            if (mShowDataObj) {
                TextView tvSubtitle2 = (TextView) view.findViewById(R.id.subtitle2);
                DataObject dataObject;
                if (semantic.equals("e")) {
                    dataObject = new Event(dataObjectID);
                } else if (semantic.equals("e")) {
                    dataObject = new Index(dataObjectID);
                } else {
                    dataObject = null;
                }
                if (dataObject != null) {
                    tvSubtitle2.setText(dataObject.name().toUpperCase());
                    tvSubtitle2.setVisibility(View.VISIBLE);
                }
            }
            // Runs after the listener is attached so that styles outside mClickableStyles lose
            // clickability again.
            setViewClickable(view);
        }
    }

    /**
     * Check if the view should be clickable or not based on the @mStyle
     *
     * @see #mClickableStyles
     * @param view
     */
    protected void setViewClickable(View view) {
        // check if the view should be clickable
        for (IStyle style : mClickableStyles) {
            // A match returns without calling setClickable(true), so this method can only turn
            // clickability off, never on.
            if (style == mStyle) {
                // the style is found, the view should be clickable
                return;
            }
        }
        // make the view not clickable since the style was not found
        view.setClickable(false);
    }

    /**
     * Maps the semantic code to the entity segment of the settings key, with unknown codes treated
     * as "event". Example: semantic "a" and ACTION_EMAIL read
     * "SEMANTICS_detail_attendee_action_exchange_email", falling back to R.string.email. The
     * Flickr styles use one key with no semantic segment. Styles not listed return null, so the
     * caller falls back to the path.
     */
    private String getTitleFromSemantics(String semantic) {
        String title = null;
        String eventType;
        if (semantic.equals("e")) {
            eventType = "event";
        } else if (semantic.equals("et")) {
            eventType = "event_type";
        } else if (semantic.equals("v")) {
            eventType = "venue";
        } else if (semantic.equals("a")) {
            eventType = "attendee";
        } else { // by default consider the event semantic
            eventType = "event";
        }
        if (mStyle.equals(EStyle.ACTION_FACEBOOK)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_view_facebook", R.string.visit_facebook_page);
        } else if (mStyle.equals(EStyle.ACTION_TWITTER)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_view_twitter", R.string.visit_twitter);
        } else if (mStyle.equals(EStyle.ACTION_LINKEDIN)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_view_linkedin", R.string.visit_linkedin);
        } else if (mStyle.equals(EStyle.ACTION_EMAIL)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_exchange_email", R.string.email);
        } else if (mStyle.equals(EStyle.ACTION_PHONE)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_call", R.string.Call);
        } else if (mStyle.equals(EStyle.ACTION_WEB) || mStyle.equals(EStyle.LINK_REPLACE)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_visit_website", R.string.visit_website);
        } else if (mStyle.equals(EStyle.MUSIC)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_play_music", R.string.Listen);
        } else if (mStyle.equals(EStyle.GOOGLE_PLAY)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_google_play", R.string.eventdetail_action_google_play);
        } else if (mStyle.equals(EStyle.VIDEO)) {
            title = Settings.getString("SEMANTICS_detail_" + eventType + "_action_watch_video", R.string.Play_Video);
        } else if (mStyle.equals(EStyle.FLICKR_GROUP) || mStyle.equals(EStyle.FLICKR_SET)) {
            title = Settings.getString("SEMANTICS_flickr_title", R.string.view_flickr);
        }
        return title;
    }

    /**
     * link and title are captured per row so that a deferred click after login or badge activation
     * replays the same target.
     */
    private void setOnClickListener(View view, final String link, final String title) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login and badge gates apply only when the "needs_login" option is true.
                if (mOptions != null && mOptions.optBoolean("needs_login", false)) {
                    // Short-circuit order: the login check runs first and the badge check only
                    // when already logged in; a true result means an asynchronous flow was
                    // started, and the click is replayed from its callback rather than performed
                    // now.
                    if (checkIfNeedsLogin(link, title) || checkIfNeedsBadgeActivation(link, title)) {
                        return;
                    }
                }

                performClick(link, title);
            }
        });
    }

    /**
     * Returns true when a login flow was started. After successful activation the badge check runs
     * on the UI thread and the click proceeds only if no badge step is required. Failure and
     * cancellation drop the click.
     */
    private boolean checkIfNeedsLogin(final String link, final String title) {
        if (!AttendeeApi.getInstance().isLoggedIn(mActivity)) {
            AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {
                @Override
                public void onAttendeeActivated(boolean profileJustCreated) {
                    Util.runOnUiThread(mActivity, new Runnable() {
                        @Override
                        public void run() {
                            // if the attendee is now logged-in, next check that it has the
                            // required badge, otherwise if everything is fine just perform
                            // the click
                            if (!checkIfNeedsBadgeActivation(link, title)) {
                                performClick(link, title);
                            }
                        }
                    });
                }

                @Override
                public void onFail() {

                }

                @Override
                public void onCancel() {

                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns true when badge activation was started; the click is replayed on the UI thread only
     * when the listener reports a non-null true, so false or null results drop it.
     */
    private boolean checkIfNeedsBadgeActivation(final String link, final String title) {
        if (AttendeeApi.getInstance().needsBadgeActivation(mActivity)) {
            AttendeeApi.getInstance().activateBadge(mActivity, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    if (success != null && success) {
                        Util.runOnUiThread(mActivity, new Runnable() {
                            @Override
                            public void run() {
                                performClick(link, title);
                            }
                        });
                    }
                }
            });
            return true;
        } else {
            return false;
        }
    }

    private void performClick(String link, String title) {
        // An empty link ends the click before analytics, so nothing is tracked for it.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        // add GA tracking
        AnalyticsUtils.getInstance().trackEvent(mGAPageUri, "Clicked", title, 0);
        if (mStyle.equals(EStyle.ACTION_EMAIL)) {
            String emailUri = link.startsWith("mailto:") ? link : "mailto:" + link;
            Util.email(mActivity, emailUri);
            GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_EMAIL, mDataObject, link);
        } else if (mStyle.equals(EStyle.ACTION_PHONE)) {
            Util.dial_intent(mActivity, link, null);
            GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_PHONE, mDataObject, link);
        } else if (mStyle.equals(EStyle.VIDEO)) {
            // Video, Google Play, Flickr and deep-link taps trigger no game action; email, phone,
            // music and the web-type styles do.
            EventObj.quickPlayVideo(mActivity, link);
        } else if (mStyle.equals(EStyle.MUSIC)) {
            EventObj.playMusicLink(mActivity, link);
            GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_AUDIO, mDataObject, link);
        } else if (mStyle.equals(EStyle.GOOGLE_PLAY)) {
            EventObj.playGooglePlayLink(mContext, link);
        } else if (mStyle.equals(EStyle.FLICKR_GROUP)) {
            // The Flickr preview activity is resolved from its class name at runtime; group and
            // set differ only in the extra key carrying the id.
            Intent intent = new Intent(mContext, Util.getClassFromString("com.selbero.flickr.view.FlickrPreview_Activity"));
            intent.putExtra("EXTRA_INTENT_GROUP_ID", link);
            mContext.startActivity(intent);
        } else if (mStyle.equals(EStyle.FLICKR_SET)) {
            Intent intent = new Intent(mContext, Util.getClassFromString("com.selbero.flickr.view.FlickrPreview_Activity"));
            intent.putExtra("EXTRA_INTENT_SET_ID", link);
            mContext.startActivity(intent);
        } else if (mStyle.equals(EStyle.DEEP_LINK) || mStyle.equals(EStyle.DEEP_LINK_FIX)) {
            // Deep links open as an ACTION_VIEW intent in a new task. When no activity handles the
            // URI, the "android_package_name" option opens in the market instead. A missing key is
            // logged with the original not-found exception, and with no options nothing happens.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                if (mOptions != null) { // try to open this in the market
                    try {
                        Util.openInMarket(mContext, mOptions.getString("android_package_name"));
                    } catch (JSONException e) {
                        Log.e(TAG, "Error when reading the package name for the deeplink: " + link + " in the options: " + mOptions, anf);
                    }
                }
            }
        } else if (mStyle.equals(EStyle.ACTION_WEB) || mStyle.equals(EStyle.LINK_REPLACE) ||
                mStyle.equals(EStyle.ACTION_TWITTER) || mStyle.equals(EStyle.ACTION_FACEBOOK) || mStyle.equals(EStyle.ACTION_LINKEDIN)) {
            String final_link = link;
            if (mStyle.equals(EStyle.LINK_REPLACE)) {
                final_link = replaceInLink(final_link);
            }
            if (mStyle.equals(EStyle.ACTION_TWITTER)) {
                if (!final_link.startsWith("http://") && !final_link.startsWith("https://")) {
                    // a bare twitter handle is turned into a mobile twitter url
                    final_link = "http://mobile.twitter.com/" + final_link;
                }
            }
            Util.OpenWebSite.with(mActivity, final_link).setTitle(title).open();
            GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_WEBSITE, mDataObject, final_link);
        }
    }

    /**
     * Replaces occurences in the link and return the final link string
     */
    private String replaceInLink(String link) {
        // call url auth replacer get string
        String final_link = UrlAuthReplacer.getInstance().replaceInUrl(mContext, link);

        // make some additional replacements
        if (mDataObject != null) {
            Map<String, String> trim = null;
            if (mOptions != null && mOptions.has("trim")) {
                trim = Util.jsonObjectToMapOfStrings(mOptions.optJSONObject("trim"));
            }
            final_link = mDataObject.formatObjectValues(mContext, final_link, trim, false);
        }
        return final_link;
    }

    /**
     * Default icon for each action style; any style not listed, such as DOCUMENTS or QUESTION,
     * returns null.
     */
    private Drawable getIconDrawable(Context context) {
        Drawable tile = null;
        // set the default icons based on the type of the style if the style is not the default
        if (mStyle.equals(EStyle.VIDEO)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_video).build();
        } else if (mStyle.equals(EStyle.MUSIC) || mStyle.equals(EStyle.GOOGLE_PLAY)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_music).build();
        } else if (mStyle.equals(EStyle.ACTION_EMAIL)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_email).build();
        } else if (mStyle.equals(EStyle.ACTION_PHONE)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_phone).build();
        } else if (mStyle.equals(EStyle.ACTION_FACEBOOK)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_facebook).build();
        } else if (mStyle.equals(EStyle.ACTION_TWITTER)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_twitter).build();
        } else if (mStyle.equals(EStyle.ACTION_LINKEDIN)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_linkedin).build();
        } else if (mStyle.equals(EStyle.ACTION_WEB) || mStyle.equals(EStyle.LINK_REPLACE) ||
                mStyle.equals(EStyle.DEEP_LINK) || mStyle.equals(EStyle.DEEP_LINK_FIX)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_website).build();
        } else if (mStyle.equals(EStyle.FLICKR_GROUP) || mStyle.equals(EStyle.FLICKR_SET)) {
            tile = Theme.DrawableBuilder.with(context).res(R.drawable.ic_social_flickr).build();
        }
        return tile;
    }

    @Override
    public int getCount() {
        // Reports exactly one row for the no-document placeholder, otherwise the real cursor
        // count.
        return displayNoDocument() ? 1 : super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The placeholder row is built fresh on each call, ignoring convertView, and gets a
        // section header made from mHeader in upper case with the adapter's side margin.
        if (displayNoDocument()) {
            View view = newView(mContext, getCursor(), parent);
            LinearLayout headerLayout = (LinearLayout) getViewHolder(view).getView(R.id.header_layout);
            ViewUtil.MakeSectionHeaderItem sectionHeader = ViewUtil.MakeSectionHeaderItem.with(mContext, mHeader.toUpperCase()).sidePadding(mSideMargin);
            headerLayout.addView(sectionHeader.getView());
            populateVisibleView(headerLayout, true);
            populateNoDocumentAvailable(view);
            return view;
        }
        return super.getView(position, convertView, parent);
    }

    private boolean displayNoDocument() {
        // The placeholder needs all of these: DOCUMENTS style, a non-null cursor with zero rows,
        // and the "CONFIG_document_show_no_doc" setting true, which defaults to false. A null
        // cursor never shows it.
        if (!mStyle.equals(EStyle.DOCUMENTS) || getCursor() == null || super.getCount() > 0) {
            return false;
        }
        return Settings.getBoolean("CONFIG_document_show_no_doc", false);
    }

    /**
     * Shows the unavailable text, hides subtitle and thumbnail, and removes both the listener and
     * clickability so the row cannot be tapped.
     */
    private void populateNoDocumentAvailable(View view) {
        ViewUtil.setTvTextRes(((TextView) view.findViewById(R.id.title)), R.string.eventdetail_doc_unavailable, mContext);
        view.findViewById(R.id.subtitle).setVisibility(View.GONE);
        view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Add the title of the document, and set the onclick listener if the doc was found
     */
    private void populateDocument(View view, String path, long dataObjectID) {
        // The document is looked up by the row's path; when none is found the row turns into the
        // unavailable placeholder.
        final Doc doc = GetDocumentsRequest.getDoc(path);

        if (doc == null) {
            populateNoDocumentAvailable(view);
            return;
        }

        ((TextView) view.findViewById(R.id.title)).setText(doc.getName());
        String sizeStr = doc.getSize();
        if (!TextUtils.isEmpty(sizeStr)) {
            ((TextView) view.findViewById(R.id.subtitle)).setText(sizeStr);
        } else {
            view.findViewById(R.id.subtitle).setVisibility(View.GONE);
        }
        // Forced visible because populateNoDocumentAvailable hides the thumbnail and a row view
        // can be reused for another item.
        view.findViewById(R.id.thumbnail).setVisibility(View.VISIBLE);
        // Cache presence uses the same triple as the download below (original code of the current
        // pid, original serial from the data object id, and the doc), so the icon shows whether a
        // tap will hit the cache.
        final String eventOriginalSerial = Event.getOriginalSerial_from_serial(dataObjectID);
        // check if the cache file exists
        if (GetDocumentsRequest.exists(mContext, CachePidTable.getInstance(mContext).getOriginalCodeFromPid(Model.getPid()), eventOriginalSerial, doc)) {
            ((ImageView) view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_download_completed);
        } else {
            ((ImageView) view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_download);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                GameApi.getInstance().triggerActionWithDataExt(GameActionType.DETAIL_DOCUMENT, mDataObject, doc.getUrl());
                // Disabled until the download callback re-enables it, so repeated taps cannot
                // start parallel downloads.
                v.setClickable(false);

                // Returning false from onSearchRequested keeps the search key from interrupting
                // the non-cancelable dialog.
                final ProgressDialog progressDialog = new ProgressDialog(mActivity) {
                    @Override
                    public boolean onSearchRequested() {
                        return false;
                    }
                };

                progressDialog.setTitle(R.string.eventdetail_doc_loading);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();

                // The result callback can arrive off the UI thread, so dialog and view updates are
                // posted to it; when mContext is null the callback does nothing.
                GetDocumentsRequest.run(mActivity, CachePidTable.getInstance(mContext).getOriginalCodeFromPid(Model.getPid()), eventOriginalSerial, doc, new FileCache.Listener() {
                    @Override
                    public void resourceLoaded(String uri, final File fileDownloaded, final String errorMsg, boolean newThread) {
                        if (mContext != null) {
                            Util.runOnUiThread(mActivity, new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    v.setClickable(true);
                                    // A downloaded file is tracked, opened as a PDF and marked
                                    // completed; otherwise the error message goes to the shared
                                    // error handler.
                                    if (fileDownloaded != null) {
                                        AnalyticsUtils.getInstance().trackEvent(mGAPageUri, "Open Doc", doc.getName(), 0);
                                        Util.openPdf(mContext, fileDownloaded);
                                        ((ImageView) v.findViewById(R.id.thumbnail)).setImageResource(R.drawable.ic_download_completed);
                                    } else {
                                        GetDocumentsRequest.onResourceLoadError(mActivity, errorMsg);
                                    }
                                }
                            });
                        }
                    }
                }, new OnProgressListener() {
                    @Override
                    public void onProgressChange(final long progressSize, final long totalSize) {
                        Util.runOnUiThread(mActivity, new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.setMax(100);
                                // Percentage computed in long arithmetic so large byte counts
                                // cannot overflow an int, e.g. 512 of 2048 bytes gives
                                // 100*512/2048 = 25.
                                progressDialog.setProgress((int) ((100L * progressSize) / totalSize));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Gets the key
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Gets the title text view
     */
    public TextView getTitleTV() {
        return mTitleTV;
    }

    /**
     * Get the header
     */
    public String getHeader() {
        return mHeader;
    }

    public void setShowHeader(boolean showHeader) {
        mShowHeader = showHeader;
    }

    /**
     * Only the layout id is recomputed here; bindView reads mIsEditMode on each bind.
     */
    public void switchToEditMode() {
        mIsEditMode = true;
        initLayoutResId();
    }

    private void populateFeedback(View view, String path) {
        FeedbackViewGroup feedbackViewGroup = (FeedbackViewGroup) view;
        // The path must hold a decimal integer, otherwise Integer.valueOf throws
        // NumberFormatException.
        feedbackViewGroup.initDataSet(mDataObject, Integer.valueOf(path));
    }

    /**
     * Needs the "title_txt" and "answers" options; a missing key raises a JSONException that is
     * logged, leaving the group as far as it was built. The loop does not break, so the last
     * matching answer wins, e.g. answers ["Yes","No","Yes"] with path "Yes" select index 2.
     */
    private void populateQuestion(View view, String path) {
        mRadioGroup = (RadioGroup) view.findViewById(R.id.answers_radio_group);
        try {
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            String title = mOptions.getString("title_txt");
            tvTitle.setText(title);

            JSONArray answers = mOptions.getJSONArray("answers");

            int selectedPosition = -1;
            if (!TextUtils.isEmpty(path)) {
                for (int i = 0; i < answers.length(); ++i) {
                    if (answers.getString(i).equals(path)) {
                        selectedPosition = i;
                    }
                }
            }

            // 10dp margins on the left, top and right, with none at the bottom, for every answer.
            int padding = Util.dpToPixel(10);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(padding, padding, padding, 0);

            // Cleared first so that rebinding a reused view does not stack a second set of
            // answers.
            mRadioGroup.removeAllViews();

            for (int i = 0; i < answers.length(); ++i) {
                String answerTitle = answers.getString(i);
                Context contextWrapper = mIsDarkTheme ?
                        new ContextThemeWrapper(mContext, R.style.Theme_AzimovTheme) : mActivity;
                AzimovRadioButton rbAnswer = new AzimovRadioButton(contextWrapper);
                // Each button id equals its answer index, so the checked id of the group maps
                // straight back into the answers array.
                rbAnswer.setId(i);
                rbAnswer.setText(answerTitle);
                // Answers can be changed only in edit mode; in view mode the stored answer is
                // marked with a checkmark drawable instead of the radio circle.
                rbAnswer.setEnabled(mIsEditMode);
                DynamicDetails_F.setTitleTextColor(rbAnswer, mContext);
                mRadioGroup.addView(rbAnswer, params);

                if (selectedPosition >= 0) {
                    if (selectedPosition == i) {
                        rbAnswer.setChecked(true);
                        if (!mIsEditMode) {
                            rbAnswer.setButtonDrawable(Theme.DrawableBuilder.with(mContext).res(R.drawable.checkmark_regular).build());
                        }

                    }
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Error while parsing a question JSON options", ex);
        }
    }

    public RadioGroup getRadioGroup() {
        return mRadioGroup;
    }

    private void populateEmbeddedWebsite(View view, String path) {
        String url = path;
        WebView webview = (WebView) view.findViewById(R.id.webview);
        // The URL goes through the same replacement as LINK_REPLACE links before loading.
        final String replacedUrl = replaceInLink(url);
        webview.loadUrl(replacedUrl);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading keeps every navigation inside this WebView instead
                // of handing it to an external browser.
                view.loadUrl(url);
                return true;
            }
        });
        String userAgent = Settings.getString("CONFIG_USER_AGENT");
        if (!TextUtils.isEmpty(userAgent)) {
            webview.getSettings().setUserAgentString(userAgent);
        }
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        // The wide viewport follows "CONFIG_webview_enable_viewport", defaulting to true.
        webview.getSettings().setUseWideViewPort(Settings.getBoolean("CONFIG_webview_enable_viewport", true));
        boolean isConnected = NetworkUtil.isInternetConnected(mContext);
        // Online pages load normally; offline, a cached copy is used when available, even if
        // stale.
        if (isConnected) {
            webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // "height" is read in dp and converted to pixels; a missing key gives 0, and mOptions must
        // be non-null here.
        int height = Util.dpToPixel(mOptions.optInt("height"));

        view.findViewById(R.id.content_layout).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
    }

}
