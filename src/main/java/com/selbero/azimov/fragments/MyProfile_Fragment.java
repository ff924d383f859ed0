/*
 * Builds the My Profile screen: a header with name, subtitle, avatar and an optional blurred
 * background, a bottom bar with an optional logout item, and a grid of profile tiles laid out two
 * per row. Bus events for login, logout, profile updates, database readiness, received direct
 * messages and badge activation all rebuild the whole screen through initDataset, while
 * BadgeUpdate events only refresh badge counts. initDataset refills badgePairs, and updateBadges
 * reads it. login() hides the header button and shows the spinner, then hands off to AttendeeApi,
 * whose listener either restores the button or checks whether the badge still needs activation.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.factories.ProfileTileFactory;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.listeners.EmptyOnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.BadgeTile;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Profile;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.otto.BadgeUpdate;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the "My Profile" section
 */

public class MyProfile_Fragment extends Azimov_F {

    // tag string
    private static final String TAG = MyProfile_Fragment.class.toString();

    // settings
    private static final String SHOW_BADGE = "CONFIG_show_profile_badge";

    // preferences
    private static final String PREF_LOGIN_POPUP_SHOWED = "PREF_LOGIN_POPUP_SHOWED";

    /**
     * Both views stay null until initDataset finds them, which is why showProgressSpinner and
     * showProfileBtn check for null before touching them.
     */
    private View mProgressBar;
    private Button myProfileBtn;
    // badge count views paired with their tiles
    private ArrayList<Pair<TextView, ProfileTile>> badgePairs = new ArrayList<>();

    // if shows the popup
    private boolean shouldAutoShowLogin = false;

    @Subscribe
    public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin unused) {
        // A login changes every branch of initDataset (header texts, button, bottom bar), so the
        // screen is rebuilt rather than patched.
        initDataset(null);
    }

    @Subscribe
    public void onAttendeeLogout(AttendeeApi.OnAttendeeLogout unused) {
        // Clearing the flag before the rebuild keeps the auto-login block at the end of
        // initDataset from calling login() right after the user logged out.
        shouldAutoShowLogin = false;
        initDataset(null);
    }

    @Subscribe
    public void onAttendeeProfileUpdated(AttendeeApi.OnAttendeeProfileUpdated unused) {
        initDataset(null);
    }

    @Subscribe
    public void onOnAttendeeDbReady(AttendeeApi.OnAttendeeDbReady unused) {
        initDataset(null);
        // Called after the rebuild, because initDataset may have asked for the spinner while the
        // attendee database was still missing.
        showProgressSpinner(false);
    }

    @Subscribe
    public void onNewDirectMessageReceived(AttendeeMessagingApi.OnNewDirectMessagesSynced event) {
        // Only a sync that actually received messages triggers a rebuild, so empty syncs leave the
        // screen untouched.
        if (event.mReceived) {
            initDataset(null);
        }
    }

    @Subscribe
    public void onBadgeUpdate(BadgeUpdate unused) {
        // Badge counts are refreshed in place through badgePairs, with no rebuild of the tile
        // grid.
        updateBadges();
    }

    @Subscribe
    public void onAttendeeBadgeActivated(AttendeeApi.OnAttendeeBadgeActivated unused) {
        initDataset(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.myprofile, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Counts may have changed while the fragment was stopped; before the first initDataset,
        // badgePairs is empty and this does nothing.
        updateBadges();
    }

    /**
     * Update the badges
     */
    private void updateBadges() {
        // Each pair holds the badge TextView of a badge tile and the tile that supplies its count;
        // null views are skipped.
        for (Pair<TextView, ProfileTile> tile : badgePairs) {
            TextView badge = tile.first;
            if (null != badge) {
                badge.setText(tile.second.getBadgeCount(Controller.getContext()));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        super.initDataset(savedInstanceState);

        // A fresh list drops pairs that point at views from the previous build; it is reset before
        // the null-view return, so with no view the list stays empty.
        badgePairs = new ArrayList<Pair<TextView, ProfileTile>>();

        View v = getView();
        // Bus events can arrive when no view exists, in which case nothing is built.
        if (v == null) {
            return;
        }

        // initialize the bottom bar
        LinearLayout bottomBar = BottomBarUtil.getBottomBar(v);
        // Clearing the bar before adding items keeps repeated rebuilds from stacking duplicate
        // logout entries.
        if (null != bottomBar) {
            BottomBarUtil.styleBottomBar(bottomBar);
            bottomBar.removeAllViews();
        }

        // populate the header (avatar and name)
        View myProfileHeader = v.findViewById(R.id.my_profile_header);
        // Header views are looked up again on each rebuild and stored in fields so the spinner and
        // button helpers can reach them.
        myProfileBtn = (Button) myProfileHeader.findViewById(R.id.my_profile_btn);
        mProgressBar = v.findViewById(R.id.pb_loading);
        TextView titleTV = (TextView) myProfileHeader.findViewById(R.id.title);
        TextView subtitleTV = (TextView) myProfileHeader.findViewById(R.id.subtitle);
        final ImageView bgView = (ImageView) myProfileHeader.findViewById(R.id.background);

        // The themed default background is set first; the blurred profile picture below may
        // replace it later.
        Drawable myProfileBgDrawable =
        Theme.DrawableBuilder.with(getApplicationContext())
                .res(R.drawable.my_profile_bg)
                .build();
        bgView.setImageDrawable(myProfileBgDrawable);

        final Context context = getApplicationContext();
        String subtitle = null;
        final String pictureUrl;
        String thumbUrl = null;
        String name = null;
        // This flag picks the header branch and also gates the one-time login popup at the end.
        boolean isLoggedIn = AttendeeApi.getInstance().isLoggedIn(context);
        if (isLoggedIn) {
            myProfileBtn.setVisibility(View.GONE);

            boolean userListPermission = AttendeeApi.getInstance().hasAttendeeListPermission(getApplicationContext());

            boolean badgeActivated = !AttendeeApi.getInstance().needsBadgeActivation(getApplicationContext());

            // if badge is already activated but no db show progress spinner
            // possible that db is not fully loaded yet
            if (badgeActivated && userListPermission && !AttendeeApi.getInstance().isDBPresent(getApplicationContext())) {
                // With an activated badge and list permission but no database yet, the spinner
                // stays up until onOnAttendeeDbReady hides it.
                showProgressSpinner(true);
            }

            // logout
            if (Settings.getBoolean("CONFIG_settings_show_logout", false)) {
                // The logout item is added only when CONFIG_settings_show_logout is true; its
                // click only opens the logout confirmation dialog.
                String logout = getString(R.string.logout);
                BarItem.BarItemBuilder barItem = new BarItem.BarItemBuilder(logout, null)
                .onClickListener(new Runnable() {
                    @Override
                    public void run() {
                        DialogController.showLogoutDialog();
                    }
                }).addToBar(bottomBar);
                barItem.build();
            }

            // show the bottom bar if something added
            BottomBarUtil.makeVisible(bottomBar);

            // add profile info
            AttendeeApi attendee = AttendeeApi.getInstance();
            // Name and picture URLs come from the profile; thumbUrl feeds the avatar and
            // pictureUrl feeds the blurred background.
            Profile profile = attendee.getProfile();
            name = profile.getFullName();
            thumbUrl = profile.getPictureBigUrl();
            pictureUrl = profile.getPictureUrl();
            final Attendee currentAttendee = attendee.getCurrentAttendee(context);
            // With a current attendee the header becomes a link to their details; without one,
            // enableBadge may instead show the activation button.
            if (currentAttendee != null) {
                subtitle = getString(R.string.attendee_my_profile_view_profile);

                myProfileHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The database check happens at click time, so a tap before the database
                        // is present does nothing.
                        if (AttendeeApi.getInstance().isDBPresent(Controller.getContext())) {
                            // open the attendee details
                            Attendee.launchDetailsPageFromAttendeeSerial(attendee.getCurrentAttendeeId(context));

                        }
                    }
                });
            } else {
                // The returned flag is not needed here; only the button setup inside enableBadge
                // matters.
                enableBadge();

            }

            // The blurred background is on unless the setting is explicitly false.
            boolean blurredBgEnabled = Settings.getBoolean("CONFIG_user_profile_blurred_bg_enabled", true);
            if (blurredBgEnabled) {
                // load background image asynchronous
                ImageUtil.LoadBitmapFromUrl.with(context, pictureUrl, new FileCache.ListenerBitmap() {
                    @Override
                    public void resourceLoaded(String resourceUrl, final Bitmap result, boolean async) {

                        // The view work is wrapped in a Runnable so it can run directly or be
                        // posted to the UI thread depending on how the bitmap arrived.
                        Runnable populateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // check if the activity is still valid
                                if (result == null || getView() == null) {
                                    // The callback can come after the view is destroyed or with no
                                    // bitmap; either way the default background stays.
                                    return;
                                }

                                // The blur radius is read from an integer resource, letting themes
                                // tune it.
                                Integer blurRadius = Theme.GetDimension.with(context).res(R.integer.details_blurred_bg_blur_radius).getDimensionInt();

                                // If blurring yields null, the header keeps its default background
                                // and color.
                                Bitmap bm = ImageUtil.fastBlur(context, result, pictureUrl, blurRadius);
                                if (bm == null)
                                    return;

                                // set the background color
                                myProfileHeader.setBackgroundColor(Theme.GetColor.with(context).res(R.color.details_blurred_bg).getColor());

                                // set the background image
                                Drawable d = new BitmapDrawable(context.getResources(), bm);

                                // The alpha from resources blends the blurred picture over the
                                // background color set on the header just above.
                                Integer blurredBgAlpha = Theme.GetDimension.with(context).res(R.integer.details_blurred_bg_alpha).getDimensionInt();
                                d.setAlpha(blurredBgAlpha);
                                bgView.setImageDrawable(d);
                            }
                        };

                        // An async result comes off the UI thread and is posted through the
                        // activity; a synchronous result runs right away.
                        if (async) {
                            Util.runOnUiThread(getActivity(), populateRunnable);
                        } else {
                            populateRunnable.run();
                        }

                    }
                }).run();
            }
        } else {
            // publics profile not logged in
            name = getString(R.string.login_to_your_account);
            // Logged-out users see a prompt instead of a profile, and the header button starts the
            // login flow.
            subtitle = getString(R.string.login_to_your_account_subtitle);
            myProfileBtn.setVisibility(View.VISIBLE);
            myProfileBtn.setText(getString(R.string.login));

            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        }

        // build the header texts
        int headerTextColor = Theme.GetColor.with(context).res(R.color.my_profile_header_textColor).getColor();

        // populate the name, title and texts
        if (Util.isEmptyOrWhiteSpaces(name)) {
            // An empty or whitespace-only name, for example from a profile without one, falls back
            // to the generic section title.
            name = context.getString(R.string.attendee_my_profile);
        }
        titleTV.setText(name);
        titleTV.setTextColor(headerTextColor);
        // The subtitle is still null when logged in without a current attendee.
        ViewUtil.setTvText(subtitleTV, subtitle);
        subtitleTV.setTextColor(headerTextColor);

        // load thumb image
        ImageView thumbIV = (ImageView) myProfileHeader.findViewById(R.id.thumb);
        // In the logged-out branch thumbUrl stays null, and the avatar is loaded with the themed
        // placeholder.
        boolean thumbEnabled = Settings.getBoolean("CONFIG_user_profile_photo_enabled", true);
        if (thumbEnabled) {
            Drawable placeholder = Theme.DrawableBuilder.with(context)
                    .res(R.drawable.profile_placeholder)
                    .build();

            ImageUtil.PopulateImageView.with(context, thumbIV, thumbUrl)
                .placeholder(placeholder)
                .run();
        }

        // add the tiles
        LinearLayout tilesLayout = (LinearLayout) v.findViewById(R.id.tiles_layout);
        // Old tiles are removed so each rebuild starts from an empty grid.
        tilesLayout.removeAllViews();
        List<ProfileTile> tiles = ProfileTileFactory.getTiles();
        LinearLayout tilesRow = new LinearLayout(context);
        tilesRow.setOrientation(LinearLayout.HORIZONTAL);
        tilesRow.setGravity(Gravity.CENTER_HORIZONTAL);
        tilesLayout.addView(tilesRow);
        // Only the first row gets a top margin; this flag turns false once a second row is
        // created.
        boolean firstRow = true;
        for (ProfileTile tile : tiles) {
            // Disabled tiles are skipped entirely and take no slot in a row.
            if (tile.isEnabled(context)) {
                int layout = tile.getLayoutId();

                // add a tile view
                View tileView = LayoutInflater.from(context).inflate(layout, tilesLayout, false);

                TextView titleTxt = (TextView) tileView.findViewById(R.id.my_profile_tile_title);
                titleTxt.setText(tile.getTitle());
                titleTxt.setTextColor(tile.getTitleColor());

                // icon: hidden if invalid (icon res id is 0)
                int tileImg = tile.getIconResId();
                ImageView tileIcon = (ImageView) tileView.findViewById(R.id.my_profile_tile_icon);
                // An icon id of 0 hides the icon; errors from setImageResource are logged so one
                // bad tile does not stop the grid from building.
                if (tileImg != 0) {
                    try {
                        tileIcon.setImageResource(tileImg);
                    } catch (Exception e) {
                        Log.e(TAG, "Weird image view error", e);
                    }
                } else {
                    tileIcon.setVisibility(View.GONE);
                }
                Drawable drawable = tile.getBGDrawable();
                Reflect.setViewBackgroundDrawable(tileView, drawable);

                // badge view
                if (tile.hasBadge()) {
                    // The cast assumes every tile reporting hasBadge is a BadgeTile; its pair is
                    // stored so updateBadges can refresh the count later.
                    BadgeTile badgeTile = (BadgeTile) tile;
                    TextView textView = (TextView) tileView.findViewById(R.id.my_profile_tile_badge);
                    textView.setText(tile.getBadgeCount(context));
                    Pair<TextView, ProfileTile> pair = new Pair<TextView, ProfileTile>(textView, tile);
                    badgePairs.add(pair);
                    ImageView bg = (ImageView) tileView.findViewById(R.id.img_badge_background);
                    bg.setImageDrawable(badgeTile.getBadgeDrawable());
                }

                // The tile builds its own click listener and receives this fragment as the host.
                tileView.setOnClickListener(tile.getOnClickListener(this));

                // start a new row every 2 tiles
                if (tilesRow.getChildCount() == 2) {
                    // A full row of two starts a new row before the tile is added: tiles 1 and 2
                    // fill row one, and tile 3 opens row two.
                    firstRow = false;
                    tilesRow = new LinearLayout(context);
                    tilesRow.setOrientation(LinearLayout.HORIZONTAL);
                    tilesRow.setGravity(Gravity.CENTER_HORIZONTAL);
                    tilesLayout.addView(tilesRow);
                }

                // Zero width with weight 1 splits each row evenly; a lone tile in the last row
                // takes the full width, and every tile is 130dp high.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, // width
                        Util.dpToPixel(130)// height
                );
                params.weight = 1;

                int bottom = Util.dpToPixel(10); // bottom margin
                int left = bottom;
                // For tile 1 the margins are (10,10,0,10) dp, for tile 2 (10,10,10,10), and for
                // tile 3 in row two (10,0,0,10).
                int top = firstRow ? bottom : 0; // top margin only for first row of tiles
                // The right margin applies only when the row already holds one tile, that is, to
                // the second tile of a row.
                int right = tilesRow.getChildCount() == 1 ? bottom : 0;

                // right margin only for the second element of a row
                params.setMargins(left, top, right, bottom);
                tilesRow.addView(tileView, params);
            }
        }

        // shows the login popup only once, if the user is not logged in
        if (!isLoggedIn && !Prefs.getInstance().get(PREF_LOGIN_POPUP_SHOWED, false)) {
            // The preference is written before login() is called, so the automatic popup happens
            // at most once, even if the login is cancelled.
            if (shouldAutoShowLogin) {
                Prefs.getInstance().put(PREF_LOGIN_POPUP_SHOWED, true);
                // if user not logged in yet - show then the login automatically
                login();
            }
        }
    }

    // activate the badge
    private boolean enableBadge() {
        // Returns true and turns the header button into an activation button when the badge still
        // needs activation; otherwise it leaves the button alone and returns false.
        boolean starEnabled = false;
        //enable badge
        if (AttendeeApi.getInstance().needsBadgeActivation(getApplicationContext())) {
            starEnabled = true;
            myProfileBtn.setText(getString(R.string.attendee_my_profile_activate_badge));
            myProfileBtn.setVisibility(View.VISIBLE);
            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The finish listener does nothing, so the screen refreshes only through the
                    // bus events handled above.
                    AttendeeApi.getInstance().activateBadge(getActivity(), new EmptyOnFinishListener());
                }
            });
        }
        return starEnabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An empty list keeps later BadgeUpdate events from writing to views that belong to the
        // destroyed layout.
        badgePairs = new ArrayList<Pair<TextView, ProfileTile>>();
    }

    // login popup opened
    private void login() {
        // The button is hidden and the spinner shown before AttendeeApi takes over; the listener
        // below decides what comes back.
        showProfileLoading();

        // start an attendee activation process
        AttendeeApi.getInstance().login(getActivity(), new AttendeeApi.OnAttendeeActivatedListener() {

            // Restores the state from before login() started: button visible and spinner hidden.
            private void cancelLoading() {
                showProfileBtn(true);
                showProgressSpinner(false);
            }

            @Override
            public void onAttendeeActivated(boolean showedRegistrationDialog) {

                // The callback alone does not prove a login, so the state is checked again before
                // treating it as success.
                if (AttendeeApi.getInstance().isLoggedIn(Controller.getContext())) {
                    showProgressSpinner(false);

                    // refresh the status of the badge
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have left the screen by the time this runs, in
                            // which case nothing is changed.
                            if (!isVisible()) {
                                return;
                            }
                            boolean starEnabled = enableBadge();
                            if (!starEnabled) {
                                // The button stays hidden unless enableBadge just turned it into
                                // an activation button.
                                showProfileBtn(false);
                            }
                        }
                    });
                } else {
                    // not logged in
                    cancelLoading();
                }

            }

            @Override
            public void onFail() {
                // A failed login restores the button so the user can try again.
                cancelLoading();
            }

            @Override
            public void onCancel() {
                // A cancelled login restores the button, the same as a failure.
                cancelLoading();
            }
        });
    }

    public void showProfileLoading() {
        // The button is hidden before the spinner appears, so only one of the two is visible.
        showProfileBtn(false);

        showProgressSpinner(true);
    }

    public void showProgressSpinner(final boolean show) {
        // Posting to the UI thread lets background callbacks call this; the null check covers
        // calls made before initDataset found the view.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    if (show) {
                        mProgressBar.setVisibility(View.VISIBLE);
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    public void showProfileBtn(final boolean show) {
        // Uses the same UI-thread posting and null check as showProgressSpinner, so it is safe to
        // call before the view is built or from login callbacks.
        Util.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (myProfileBtn != null) {
                    if (show) {
                        myProfileBtn.setVisibility(View.VISIBLE);
                    } else {
                        myProfileBtn.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

}
