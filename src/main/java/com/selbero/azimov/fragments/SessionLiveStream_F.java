/*
 * Shows one session's live message stream as a list fed by a cursor loader over locally stored
 * stream messages. onCreateView inflates a permission notice, a not-yet-open notice with the
 * formatted open time, or the stream layout; onViewCreated then wires the list, adapter, compose
 * bar, inline reply and empty view, and, when the stream is permitted and open, syncs once,
 * applies read-only mode if the session has closed, and starts the loader. While resumed, a
 * single-thread scheduled executor calls syncMessages at a fixed rate, and Otto subscriber methods
 * stop the refresh spinner or restart the loader for this session's stream. Tapping a message or
 * its reply action sets mParentMessage, which switches the loader query to that thread; back press
 * clears it again.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.ThreadMessageAdapter;
import com.selbero.azimov.interfaces.BackPressObserver;
import com.selbero.azimov.message.SessionLiveMessage;
import com.selbero.azimov.model.BarItem;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SessionLiveUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.QuickReturnListViewOnScrollListener;
import com.selbero.azimov.view.SwipeRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Session Live Stream feature.
 * Messages are synced periodically while the fragment is resumed;
 * syncing stops on pause and starts again on resume.
 */
public class SessionLiveStream_F extends Azimov_F implements LoaderManager.LoaderCallbacks<Cursor>, BackPressObserver {

    private static final String PARENT = "parent";

    /**
     * Passed to ThreadMessageAdapter; the implementation built in onViewCreated focuses the inline
     * reply field, shows the keyboard and opens the thread for the tapped position.
     */
    public interface ReplyCallback {
        public void onReplyClick(int position);
    }

    private static final String TAG = SessionLiveStream_F.class.toString();

    /**
     * Created by startMessageSyncing and shut down and set to null by stopMessageSyncing, so null
     * means no periodic sync is scheduled.
     */
    private ScheduledThreadPoolExecutor messageSyncTimer;

    /**
     * Whether periodic syncing should run after the next resume; it starts true so the first
     * onResume starts the timer, and onPause keeps its value across the stop.
     */
    private boolean timerRunning = true;

    public SwipeRefreshListView mSwipeRefreshListView;
    private View mListContainer;
    private View mProgressContainer;
    private View mEmptyView;
    /**
     * Starts false, and setListShown touches the views only when the requested state differs, so
     * calling setListShown(false) before any load changes nothing and the views keep their layout
     * visibility.
     */
    private boolean mListShown;

    /**
     * Non-null means thread mode: the loader queries replies under this message's UUID, sent
     * replies use it as parent, item clicks are ignored and back press returns to the full stream.
     */
    private SessionLiveMessage mParentMessage;
    private ThreadMessageAdapter mAdapter;

    private String mSessionId;
    private DataObject mDataObject;
    /**
     * Set after an inline reply is sent; the next onLoadFinished selects the last row and clears
     * it.
     */
    private boolean mScrollToBottom = false;

    /**
     * Repeating the current state returns early, so fades are not replayed on each load; the empty
     * view follows the list and is hidden while the progress container shows.
     */
    public void setListShown(boolean shown, boolean animate) {

        if (mListShown != shown) {

            mListShown = shown;

            if (shown) {

                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                    mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                }

                mProgressContainer.setVisibility(View.GONE);
                mListContainer.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);

            } else {

                if (animate) {
                    mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                    mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                }

                mProgressContainer.setVisibility(View.VISIBLE);
                mListContainer.setVisibility(View.INVISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Control whether the list is being displayed.
     * You can make it not displayed if you are waiting for the initial
     * data to show in it.  During this time an indeterminant progress
     * indicator will be shown instead.
     *
     * @param shown True if the list view is being displayed, false if the progress
     *              indicator is being shown.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    /**
     * Like {@link #setListShown(boolean)}, but no animation is used when
     * transitioning from the previous state.
     */
    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

    /**
     * Callback for onStreamMessageSynced
     * @param onStreamMessageSynced
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onStreamMessageSynced(SessionLiveApi.OnStreamMessageSynced onStreamMessageSynced) {
        // ensure we have the same stream
        if (getSessionId().equals(onStreamMessageSynced.mStreamId)) {
            // The list field stays null when onViewCreated found no swipe_refresh_list_view, as in
            // the placeholder layouts, so the spinner is only touched when it exists.
            if (mSwipeRefreshListView != null) {
                mSwipeRefreshListView.setRefreshing(false);
            }
        }
    }

    /**
     * Called when a new stream message has been received
     * @param onNewStreamMessageReceived
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onNewStreamMessageReceived(SessionLiveApi.OnNewStreamMessageReceived onNewStreamMessageReceived) {
        // ensure we have the same stream
        if (getSessionId().equals(onNewStreamMessageReceived.mStreamId)) {
            // for now simply restart the loader to sync messages
            launchLoader();
        }
    }

    @Override
    public void onPause() {
        // stopMessageSyncing clears timerRunning, so its earlier value is saved and restored here;
        // that way onResume restarts syncing if it was running before the pause.
        boolean wasRunning = timerRunning;
        stopMessageSyncing();
        timerRunning = wasRunning;
        super.onPause();
    }

    /**
     * shutdownNow cancels the pending periodic task and interrupts a running one; nulling the
     * field afterwards lets isMessageTimerShutdown report stopped and a later start build a fresh
     * executor.
     */
    private void stopMessageSyncing() {
        if (messageSyncTimer != null) {
            timerRunning = false;
            messageSyncTimer.shutdownNow();
            messageSyncTimer.purge();
            messageSyncTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because timerRunning starts true, the first resume starts the timer in addition to the
        // one-off sync done in onViewCreated.
        if (timerRunning) {
            startMessageSyncing();
        }
    }

    private boolean isMessageTimerShutdown() {
        // A missing, terminating or shut-down executor counts as stopped, so startMessageSyncing
        // never creates a second executor while a live one exists.
        return messageSyncTimer == null || messageSyncTimer.isTerminating() || messageSyncTimer.isShutdown();
    }

    private void startMessageSyncing() {
        if (isMessageTimerShutdown()) {
            timerRunning = true;

            // One worker thread, so syncMessages runs off the UI thread and runs are executed one
            // after another.
            messageSyncTimer = new ScheduledThreadPoolExecutor(1);

            // Used as both initial delay and period in milliseconds; for example 30000 gives a
            // first sync 30 seconds after resume and then one every 30 seconds. If a run throws,
            // the executor suppresses all later runs.
            long frequency = SessionLiveUtil.getFrequency();

            messageSyncTimer.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    syncMessages();
                }
            }, frequency, frequency, TimeUnit.MILLISECONDS);

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v;

        // Permission is checked first, so a user without stream permission never sees the
        // open-time notice.
        if (!isPermitted()) {
            v = inflater.inflate(R.layout.empty_message, container, false);
            ImageView picture = (ImageView) v.findViewById(R.id.empty_picture);
            picture.setImageResource(R.drawable.placeholder_messages);
            TextView title = (TextView) v.findViewById(R.id.empty_title);
            title.setText(R.string.session_live_stream_permission);
            v.findViewById(R.id.empty_subtitle).setVisibility(View.GONE);
        } else {
            // The open time is the session start minus the start offset; a start at 10:00 with a
            // 15-minute offset opens at 9:45, and data that is not an Event gives 0, which is
            // always open.
            long sessionOpenTime = getSessionOpenTime();
            if (!isOpenTime(sessionOpenTime)) {
                v = inflater.inflate(R.layout.empty_message, container, false);
                ImageView picture = (ImageView) v.findViewById(R.id.empty_picture);
                picture.setImageResource(R.drawable.placeholder_messages);
                TextView title = (TextView) v.findViewById(R.id.empty_title);
                title.setText(R.string.session_live_stream_not_opened_yet_title);
                // A SimpleDateFormat with no pattern uses the default pattern and symbols of the
                // device locale.
                String sessionOpenDatetimeString = new SimpleDateFormat().format(new Date(sessionOpenTime));
                TextView subtitle = (TextView) v.findViewById(R.id.empty_subtitle);
                subtitle.setText(getString(R.string.
                        session_live_stream_not_opened_yet_subtitle,
                        sessionOpenDatetimeString));
            } else {
                // Only this branch inflates the stream layout that onViewCreated searches for the
                // list, progress and submit views.
                v = inflater.inflate(R.layout.fragment_sesslivestream, container, false);
            }
        }
        return v;
    }


    /**
     * Checks if it's currently the open time
     * @return
     */
    private boolean isOpenTime(long sessionOpenTime) {
        long curDate = System.currentTimeMillis();
        // The exact open instant already counts as open.
        return curDate >= sessionOpenTime;
    }

    /**
     * Returns if attendee is permitted to use the stream
     * @return
     */
    private boolean isPermitted() {
        return SessionLiveApi.hasCurrentAttendeeStreamPermission(getApplicationContext());
    }

    private void initComposeMessageBottomBar(ViewGroup contentView) {

        Context context = getApplicationContext();

        LinearLayout bottomBar = (LinearLayout) contentView.findViewById(
                R.id.lin_bottom_bar);

        // Clearing first keeps repeated calls from stacking compose items in the bar.
        bottomBar.removeAllViews();

        Drawable bgdrawable = Theme.DrawableBuilder
                .with(context)
                .res(R.color.session_live_stream_compose_bgColor)
                .build();

        Reflect.setViewBackgroundDrawable(bottomBar, bgdrawable);

        String composeLabel = getString(R.string.session_live_stream_compose);

        Drawable composeDrawable = Theme.DrawableBuilder
                .with(context)
                .res(R.drawable.session_live_stream_compose)
                .build();

        // The compose item's click posts a Nav for the compose route carrying this session id, so
        // composing happens outside this fragment.
        BarItem.BarItemBuilder composeMessageBarItem = new BarItem.BarItemBuilder(composeLabel, composeDrawable)
                .setLabelTextColor(Theme.GetColor.with(context).res(R.color.session_live_stream_compose_textColor).getColor())
                .onClickListener(new Runnable() {
                    @Override
                    public void run() {
                        Nav nav = new Nav("/session_live_stream_compose");
                        nav.setSessionId(getSessionId());
                        ReplaceInfoUtil.post(nav);
                    }
                }).addToBar(bottomBar);

        composeMessageBarItem.build();

        // The bar height in pixels is handed to the quick-return listener so the footer can slide
        // away by its full height while the list scrolls.
        int composeBottomBarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.bottombar_height);

        // Needs mSwipeRefreshListView to be assigned; this method is only called from
        // onViewCreated after its null check.
        AbsListView listView = mSwipeRefreshListView.getListView();

        // set on scroll listener to shrink bar
        listView.setOnScrollListener(new QuickReturnListViewOnScrollListener(
                QuickReturnListViewOnScrollListener.QuickReturnType.FOOTER, null,
                0, bottomBar, composeBottomBarHeight));

    }

    /**
     * Initialize submit edit text and button for live message replies.
     *
     * @param contentView
     */
    private void initInlineReply(ViewGroup contentView) {

        final EditText editTextMessage = (EditText) contentView.findViewById(R.id.txt_submit);

        editTextMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the IME send action submits; other actions return false so the editor keeps
                // its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitInlineReply(editTextMessage);
                    handled = true;

                }

                return handled;
            }
        });

        ImageButton btnSubmit = (ImageButton) contentView.findViewById(R.id.btn_submit);

        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                submitInlineReply(editTextMessage);
            }
        });
    }

    private void showThreadMessage(int position) {
        // The adapter item is the cursor positioned on the tapped row, from which the parent
        // message is built.
        mParentMessage = new SessionLiveMessage((Cursor) mAdapter.getItem(position));
        mAdapter.setParentMessage(mParentMessage);
        // Jumps to the top of the list so the thread starts from its first entry.
        mSwipeRefreshListView.getListView().setSelectionAfterHeaderView();
        // Swaps the compose bar for the inline reply field; onBackPress reverses both.
        getView().findViewById(R.id.lin_bottom_bar).setVisibility(View.GONE);
        getView().findViewById(R.id.layout_submit).setVisibility(View.VISIBLE);
        launchLoader();
    }

    private void launchLoader() {
        // restartLoader discards the loader with id 0 and calls onCreateLoader again, so a changed
        // mParentMessage selects the new query; reusing the existing loader would keep the old
        // one.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Get session id from arguments
     * @return
     */
    private String getSessionId() {
        // Read once from the argument key "details_session_id" and cached; the fragment needs
        // arguments set before this runs.
        if (mSessionId == null) {
            mSessionId = getArguments().getString("details_session_id");
        }
        return mSessionId;
    }

    private DataObject getDataObjectFromSessionId() {
        // Cached after the first non-null lookup; a null result is looked up again on the next
        // call.
        if (mDataObject == null) {
            mDataObject = SessionLiveApi.getDataObjectBySessionId(getSessionId());
        }
        return mDataObject;
    }

    private void initEmptyView(ViewGroup contentView) {

        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        // Inflated without attaching; the SwipeRefreshListView shows it when the adapter has no
        // rows, and the field lets setListShown hide it while loading.
        mEmptyView = li.inflate(R.layout.empty_message,
                contentView, false);
        ImageView picture = (ImageView) mEmptyView.findViewById(R.id.empty_picture);
        picture.setImageResource(R.drawable.placeholder_messages);
        TextView txtEmptyTitle = (TextView) mEmptyView.findViewById(R.id.empty_title);
        txtEmptyTitle.setText(R.string.list_messages_empty);
        TextView txtEmptySub = (TextView) mEmptyView.findViewById(R.id.empty_subtitle);
        txtEmptySub.setText(R.string.list_messages_empty_sub);
        mSwipeRefreshListView.setEmptyView(mEmptyView);
    }


    private void submitInlineReply(EditText editTextMessage) {

        String enteredMessage = editTextMessage.getText().toString();

        // Only null or zero-length text is rejected; text with spaces passes and is trimmed before
        // sending.
        if (TextUtils.isEmpty(enteredMessage)) {

            editTextMessage.setError(getString(R.string.error_empty_message));

        } else {

            // hide keyboard
            Util.hideKeyboard(getActivity(), getView().getWindowToken());

            // empty edittext field before
            editTextMessage.setText("");

            // send the message
            sendreply(enteredMessage.trim());
            // The loader was already restarted in sendreply; this flag makes its result scroll to
            // the newest row.
            mScrollToBottom = true;
        }

    }


    /**
     * Start synchroniser for message
     */
    private void syncMessages() {

        // Called from the timer thread, pull-to-refresh, onViewCreated and sendreply; completion
        // arrives as an OnStreamMessageSynced event that stops the spinner.
        SessionLiveApi.getInstance().syncStreamMessages(getActivity(), getSessionId());
    }

    /**
     * Send a message to a session live stream
     */
    protected void sendreply(String enteredMessage) {
        // The closed check is repeated at send time, so a session that closed while the screen was
        // open switches to read-only mode instead of storing the message.
        if (isSessionReadOnly()) {
            enableReadOnlyMode();
        } else {
            // Top-level messages get a null parent; in thread mode the reply is linked to the open
            // thread's UUID.
            String parentId = mParentMessage == null ? null : mParentMessage.getUUID();
            // The message is stored through SessionLiveStreamMessages before the sync and loader
            // restart that follow.
            SessionLiveStreamMessages.addStreamMessageSentFromUser(getApplicationContext(),
                    getSessionId(), enteredMessage, SessionLiveStreamMessages.StreamType.MESSAGE, parentId, false);
            syncMessages();
            launchLoader();
            GATrackEvent("Send", "SessionLiveStream_F", 0);
        }
    }

    @Override
    protected void GATrackEvent(String action, String label,
            int value) {
        // Events are dropped when no page URI is set for this screen.
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance().trackEvent(mGAPageUri, action, label, value);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup contentView = (ViewGroup) view;

        // Assign listview
        mSwipeRefreshListView = (SwipeRefreshListView) contentView.findViewById(
                R.id.swipe_refresh_list_view);

        // When the inflated view has no list, as in the permission and not-open layouts, all
        // wiring is skipped and only the notice from onCreateView is shown.
        if (mSwipeRefreshListView != null) {
            // set listview divider invisible
            mSwipeRefreshListView.getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
            // space between message bubbles
            mSwipeRefreshListView.getListView()
                    .setDividerHeight(Util.dpToPixel(6));

            // assign swipe listener
            mSwipeRefreshListView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    syncMessages();
                }
            });

            // Clicks open a thread only from the top-level stream; inside a thread they are
            // ignored, keeping nesting to one level.
            mSwipeRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // can only have one level of nesting
                    if (mParentMessage == null)
                        showThreadMessage(position);
                }
            });

            // Assign progress views
            mListContainer = contentView.findViewById(R.id.listContainer);
            mProgressContainer = contentView.findViewById(R.id.progressContainer);

            // Assign adapter
            mAdapter = new ThreadMessageAdapter(this.getActivity(), this, getSessionId(), new ReplyCallback() {
                @Override
                public void onReplyClick(int position) {

                    // Focus and keyboard come before switching to the thread, so the user can type
                    // the reply straight away.
                    EditText et = (EditText) getView().findViewById(R.id.txt_submit);
                    et.requestFocus();
                    Util.showSoftKeyboardForEditText(getActivity(), et);
                    showThreadMessage(position);
                }
            });

            mSwipeRefreshListView.setAdapter(mAdapter);

            // init custom bottom bar for sending new messages
            initComposeMessageBottomBar(contentView);

            // Init inline reply edittext and button
            initInlineReply(contentView);

            initEmptyView(contentView);

            // Repeats the checks from onCreateView; syncing here fetches messages at once instead
            // of waiting for the first timer tick.
            if (isPermitted() && isOpenTime(getSessionOpenTime())){
                syncMessages();
                // Read-only mode is applied before the first load so a closed session never offers
                // the compose bar or pull-to-refresh.
                if (isSessionReadOnly()) {
                    enableReadOnlyMode();
                }
                launchLoader();
            }

            setListShown(false);

        }

    }

    private boolean isSessionReadOnly() {
        boolean res = false;

        // Read-only once now is past the stop time plus the close offset: a stop at 11:00 with a
        // 30-minute offset turns read-only after 11:30. A missing stop time counts as 0, so only
        // the offset is compared; data that is not an Event is never read-only.
        DataObject dataObject = getDataObjectFromSessionId();

        if (dataObject instanceof Event){
            Event event = (Event) dataObject;

            long curDate = System.currentTimeMillis();
            Date endDate = event.timeStop();
            long sesStopTime = endDate == null ? 0 :  endDate.getTime();
            long endDateExtended = sesStopTime + SessionLiveUtil.getCloseOffsetMilli();

            if (curDate > endDateExtended) {
                res = true;
            }
        }

        return res;
    }

    /**
     * Get time in msec since epoch to when session opens (is it open from point of time)
     * @return
     */
    private long getSessionOpenTime() {
        long res = 0;

        DataObject dataObject = getDataObjectFromSessionId();

        if (dataObject instanceof Event){
            Event event = (Event) dataObject;
            Date startDate = event.timeStart();
            // A missing start gives 0 minus the offset, a time before now, so the stream counts as
            // open.
            long sesStartTime = startDate == null ? 0 :  startDate.getTime();
            res = sesStartTime - SessionLiveUtil.getStartOffsetMilli();
        }
        return res;
    }

    private void enableReadOnlyMode() {
        // Without a view nothing is changed, since every step below looks up views.
        if (getView() != null){
            disablePullToRefresh();
            hideSubmitBar();
            showClosedMessage();
        }
    }

    private void disablePullToRefresh() {
        mSwipeRefreshListView.setDisabled(true);
    }

    private void showClosedMessage() {
        getView().findViewById(R.id.layout_closed_session).setVisibility(View.VISIBLE);
    }

    private void hideSubmitBar() {
        // Only the compose bar is hidden; the inline reply field keeps its current visibility.
        getView().findViewById(R.id.lin_bottom_bar).setVisibility(View.GONE);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // The query depends on mParentMessage at the moment the loader is restarted: all of the
        // session's messages, or those under the parent's UUID.
        if (mParentMessage == null)
            return SessionLiveStreamMessages.getStreamMessagesBySessionId(
                    getApplicationContext(), getSessionId());
        else
            return SessionLiveStreamMessages.getStreamMessagesBySessionIdAndUUID(
                    getApplicationContext(), getSessionId(), mParentMessage.getUUID());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // swapCursor hands back the old cursor without closing it, leaving cursor ownership with
        // the loader.
        mAdapter.swapCursor(cursor);
        mSwipeRefreshListView.setRefreshing(false);
        // Animates only on the first load, because setListShown returns early when the list is
        // already shown.
        setListShown(true);
        if (mScrollToBottom) {
            // Selects the last row of the new data, the reply just sent.
            mSwipeRefreshListView.setSelection(mSwipeRefreshListView.getCount() - 1);
            mScrollToBottom = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public boolean onBackPress() {

        // Returns true only in thread mode so the back press is consumed; false lets the default
        // back handling run.
        boolean res = false;

        if (mParentMessage != null){

            mParentMessage = null;
            mAdapter.setParentMessage(mParentMessage);

            mSwipeRefreshListView.getListView().setSelectionAfterHeaderView();

            // Restores the compose bar and hides the inline reply field, undoing
            // showThreadMessage, then reloads the full stream.
            getView().findViewById(R.id.lin_bottom_bar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layout_submit).setVisibility(View.GONE);

            launchLoader();

            res = true;

        }

        return res;
    }
}
