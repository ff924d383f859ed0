/*
 * Shows the friends who share their schedules on the chosen social network, or an activation
 * screen while sharing is off. initDataset picks between the two and runs again on every share
 * status event from the bus, so turning sharing off from the toggle rebuilds the screen. The list
 * is a MergeAdapter holding a disable toggle, a separator, a section header, the friend rows and
 * an empty-state row. A cursor loader fills it once right away and again after a successful sync.
 * A serial in the navigation arguments narrows the loader to friends linked to that event.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.FriendAdapter;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.BottomBarUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class FriendsList_Fragment extends AzimovList_F {
    protected FriendAdapter mFriendAdapter;
    private EmptyViewAdapter mEmptyViewAdapter;
    private Object tag;
    private long mEventSerial;

    /**
     * Fires on any status change, enabled or disabled, and lets initDataset choose activation or
     * list again.
     */
    @Subscribe
    public void onShareMyScheduleStatusChanged(ShareMySchedule.OnShareMyScheduleStatusChanged event) {
        this.initDataset();
    }

    /**
     * Returning true asks the base class to register this fragment on the bus across resume and
     * pause, which is what lets the handler above receive events.
     */
    @Override
    protected boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A fresh identity object for each view; bottom bar items are added under it, so
        // removeView can drop items from an earlier build before new ones are added.
        this.tag = new Object();
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    protected void initDataset() {
        // If not enable yet
        if(!ShareMySchedule.isEnabled(getApplicationContext())) {
            initActivation();
        } else {
            initFriendsList();
        }
    }

    @Override
    public void onDestroyView() {
        // Otto throws IllegalArgumentException when asked to unregister an object that isn't
        // registered, for example one already unregistered on pause; that case is ignored.
        try {
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Nav nav = getNavFromArgs();
        // -1 means no event filter, since onCreateLoader filters only for serials above 0; a
        // non-numeric serial string makes parseInt throw NumberFormatException.
        mEventSerial = -1;
        if(nav != null) {
            final String serialString = nav.getSerial();
            if(!TextUtils.isEmpty(serialString)) {
                mEventSerial = Integer.parseInt(serialString);
            }
        }
    }

    private void hideList() {
        ((ListView) getView().findViewById(android.R.id.list)).setVisibility(View.GONE);
        // The progress view stands in for the list until onLoadFinished calls showList.
        getView().findViewById(R.id.empty_progress).setVisibility(View.VISIBLE);
    }

    private void showList() {
        ((ListView) getView().findViewById(android.R.id.list)).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.empty_progress).setVisibility(View.GONE);
    }

    private void initActivation() {
        final View view = getView();
        if(view != null) {
            view.findViewById(R.id.content_layout).setVisibility(View.GONE);
            view.findViewById(R.id.activate).setVisibility(View.VISIBLE);
            // Puts the activation fragment into the activate container, which initFriendsList
            // empties and hides once sharing is on.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction()
                .replace(R.id.activate, new ShareMyScheduleActivate_F())
                .commit();
        }
    }

    private void initFriendsList() {
        final View view = getView();
        if(view != null) {
            ViewGroup layoutReset = (ViewGroup) view.findViewById(R.id.activate);
            layoutReset.setVisibility(View.GONE);
            // Clears the views the activation fragment left there, so nothing remains behind the
            // list.
            layoutReset.removeAllViews();
            view.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);

            final MergeAdapter ma = new MergeAdapter();

            // The invite action appears only when this setting is true; it defaults to false.
            if(Settings.getBoolean("CONFIG_share_my_schedule_enable_invite", false)) {
                addInviteFriendsBottomAction();
            }

            initAdaptater();

            // Rows in the merged list run toggle, separator, section header, friends, then the
            // empty-state row, which starts hidden and is switched by toggleEmptyView.
            addHeaders(ma);
            ma.addView(ViewUtil.makeSectionHeaderItem(getActivity(),
                    ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_friends")));
            ma.addAdapter(mFriendAdapter);

            mEmptyViewAdapter = new EmptyViewAdapter(getEmptyText());
            mEmptyViewAdapter.hide();

            ma.addAdapter(mEmptyViewAdapter);

            this.setListAdapter(ma);

            hideList();

            // Loads what is available now; the sync callback below restarts the loader so newly
            // synced friends appear.
            launchLoader();

            ShareMySchedule.getInstance(getActivity())
                .sync(this.getActivity(), new OnFinishListenerWithErrorMsg() {
                @Override
                public void onFinish(Boolean result, String errorMessage) {
                    // A null or false result keeps the first load and shows no error; on success
                    // the reload goes through Util.runOnUiThread, so the loader restarts on the UI
                    // thread whichever thread calls onFinish.
                    if(result != null) {
                        if (result) {
                            Util.runOnUiThread(getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    launchLoader();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    protected void addInviteFriendsBottomAction()
    {
        final View view = getView().findViewById(R.id.layout_bottom_bar);
        final LinearLayout bottombar = BottomBarUtil.getBottomBar(view);
        BottomBarUtil.styleBottomBar(bottombar);
        BottomBarUtil.removeView(this.tag, bottombar);

        final String txt = getString(R.string.bottom_invite_friends);
        new BarItem.BarItemBuilder(txt, null)
                .onClickListener(new Runnable() {
                    @Override
                    public void run() {
                        // For Facebook the invite is handed to FacebookApi; every other network
                        // opens the in-app friends_invite route.
                        switch (ShareMySchedule.getChosenSocialNetwork()) {
                            case FACEBOOK:
                                FacebookApi.getInstance().inviteFriends(getActivity(), null);
                                break;
                            default:
                                ReplaceInfoUtil.post(new Nav("/friends_invite"));
                                break;
                        }
                    }
                })
                .addTag(tag)
                .addToBar(bottombar).build();
    }

    protected void addHeaders(MergeAdapter ma) {
        // Toggle off
        ma.addView(getDisableToggleView());

        // Separator
        ma.addView(ViewUtil.makeListSeparatorItem(getActivity()));
    }

    protected View getDisableToggleView() {
        // ShareMySchedule picks the layout from the base name share_my_sched_toggle and the chosen
        // social network.
        final View toggle = getLayoutInflater(getArguments())
            .inflate(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "layout", "share_my_sched_toggle"), null);
        final Button btn = (Button)toggle.findViewById(R.id.share_my_sched_toggle_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless this returns true.
                final boolean online = NetworkUtil.internetConnectedOrCrouton(getActivity());
                if(online)
                {
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setMessage(getString(R.string.loading));
                    // Not cancelable, so the user waits for the disable call; the callback
                    // dismisses it before checking the result.
                    pd.setCancelable(false);
                    pd.show();

                    ShareMySchedule.getInstance(getActivity()).disable(getActivity(), new OnFinishListenerWithErrorMsg() {
                        @Override
                        public void onFinish(Boolean result, String errorMessage) {
                            pd.dismiss();
                            // Only a non-null true counts as success; null and false both show the
                            // generic error message.
                            if (result != null && result) {
                                onShareMyScheduleDisabled();
                            } else {
                                ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.generic_error_msg);
                            }
                        }
                    });
                }
            }
        });
        return toggle;
    }

    private void onShareMyScheduleDisabled() {
        // The status event is posted on the UI thread, and this fragment's own subscriber then
        // runs initDataset again.
        ViewUtil.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(new ShareMySchedule.OnShareMyScheduleStatusChanged(false));
            }
        });
    }

    protected String getEmptyText() {
        return getString(ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "string", "share_my_sched_no_friend"));
    }

    protected void initAdaptater() {
        // Each row's view tag must hold a ShareMySchedule.Friend; a click opens the friend route
        // with that friend's id unless the friend-details setting is false (default true).
        mFriendAdapter = new FriendAdapter(getActivity(),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Settings.getBoolean("CONFIG_share_my_schedule_enable_friend_details", true)) {
                    final ShareMySchedule.Friend friend = (ShareMySchedule.Friend)v.getTag();
                    final Nav nav = new Nav("/friend");
                    nav.setSerial(friend.id);
                    ReplaceInfoUtil.post(nav);
                }
            }
        });
    }

    private void launchLoader() {
        // restartLoader drops any running load for LOADER_ADAPTER and starts a new one through
        // onCreateLoader.
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Serials above 0 load friends linked to that event; -1 or 0 loads every friend who
        // shares.
        if (mEventSerial > 0) {
            return ShareMySchedule.getInstance(getActivity()).getFriendsByEventCursorLoader(getActivity(), mEventSerial);
        }
        return ShareMySchedule.getInstance(getActivity()).getFriendsWhoShareCursorLoader(getActivity());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cur) {
        // The new cursor goes into the adapter first; the empty row and list visibility are then
        // set from it.
        mFriendAdapter.swapCursor(cur);
        toggleEmptyView(cur);
        showList();
        super.onLoadFinished(loader, cur);
    }

    private void toggleEmptyView(Cursor c) {
        // A null cursor or one with zero rows shows the empty-state row; one or more rows hides
        // it.
        if(c != null && c.getCount() > 0) {
            if(mEmptyViewAdapter != null) {
                mEmptyViewAdapter.hide();
            }
        } else {
            if(mEmptyViewAdapter != null) {
                mEmptyViewAdapter.show();
            }
        }
    }
}
