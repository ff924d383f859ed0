/*
 * Abstract base for the tiled event picker. It is a list fragment whose merge adapter starts with
 * a banner holder, and subclasses fill it with adapters of tile rows. Rows are built off the UI
 * thread by `TileLoader` tasks on a two-thread pool, which is shut down in `onStop` and recreated
 * in `onStart`. Each task reads a cursor and groups its entries into an optional header row plus
 * rows of one tile in portrait or two in landscape. It then posts the rows, or a failure, through
 * `mHandler`. `TiledPidAdapter` renders each row into a horizontal `LinearLayout`, using the
 * configured tile height and a width derived from the window size.
 */
package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AbsMultiEventPicker_F;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.MultiEventCatalogUtil;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AdGallery;
import com.selbero.azimov.view.AzimovTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MultiEventPickerTiledBase_F extends AbsMultiEventPicker_F {

    private final static String TAG = MultiEventPickerTiledBase_F.class.getCanonicalName();

    /**
     * Two threads let a subclass run two section loaders at once. After `shutdown` the pool
     * accepts no tasks, so `onStart` replaces it.
     */
    protected ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /**
     * `new Handler()` binds to the looper of the thread that constructs the fragment. Loader
     * callbacks posted here run on that thread, where the adapters are changed.
     */
    protected Handler mHandler = new Handler();

    private OnPidSelectedListener mPidSelectedListener;
    private MultiEventConfiguration mConfiguration;

    /**
     * One list item. It draws itself into the horizontal row layout handed over by the adapter,
     * which has already emptied it.
     */
    public interface TileRow {
        void renderInto(int height, int width, LinearLayout parent, Context context);
    }

    public static class HeaderTileRow implements TileRow {
        private final String title;

        public HeaderTileRow(String title) {
            this.title = title;
        }

        @Override
        public void renderInto(int height, int width, LinearLayout parent, Context context) {
            MultiEventConfiguration mConfig = new MultiEventConfiguration(context);
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView = inf.inflate(R.layout.multi_event_section_header, null);
            AzimovTextView titleFld = (AzimovTextView) headerView.findViewById(R.id.section_title);
            // Upper-casing uses the device's default locale.
            titleFld.setText(mConfig.shouldUpperSectionHeader() ? title.toUpperCase() : title);
            titleFld.setTextColor(mConfig.getSectionHeaderTextColor());
            titleFld.setTextSize(mConfig.getSectionHeaderTextSize());
            titleFld.setGravity(mConfig.getSectionHeaderAlignment());
            int indent = mConfig.getSectionHeaderIndent();
            // The indent replaces only the left and right padding. The inflated top and bottom
            // padding are kept.
            titleFld.setPadding(indent, titleFld.getPaddingTop(), indent, titleFld.getPaddingBottom());
            // The same configured offset is used for both the x and y shadow shift.
            titleFld.setShadowLayer(mConfig.getSectionHeaderTextShadowRadius(), mConfig.getSectionHeaderTextShadowOffset(), mConfig.getSectionHeaderTextShadowOffset(), mConfig.getSectionHeaderTextShadowColor());
            RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            headerView.setMinimumHeight(mConfig.getSectionHeaderHeight());
            parent.addView(headerView, headerParams);
            parent.setVisibility(View.VISIBLE);

            Reflect.setViewBackgroundDrawable(parent, mConfig.getSectionHeaderBackground());

            parent.setClickable(false);
        }
    }

    /**
     * A row of up to `mRowCapacity` entries. Its constructor is private, so the enclosing class,
     * through `TileLoader`, creates every row.
     */
    public static class PidTileRow implements TileRow {
        private final List<Pid> mPidList = new ArrayList<Pid>();
        private final int mRowCapacity;
        private final OnPidSelectedListener mSelectionListener;

        private PidTileRow(int rowCapacity, OnPidSelectedListener selectionListener) {
            this.mRowCapacity = rowCapacity;
            this.mSelectionListener = selectionListener;
        }

        public void addPid(Pid pid) {
            mPidList.add(pid);
        }

        public boolean isFull() {
            // `addPid` does not enforce the limit. A row counts as full once its size reaches the
            // capacity.
            return mPidList.size() >= mRowCapacity;
        }

        @Override
        public void renderInto(int height, int width, LinearLayout parent, Context context) {
            for (Pid pid : mPidList) {
                PidTileView pidTileView = new PidTileView(context, pid, height, width, mSelectionListener);
                // This copies the tile's own params into `LinearLayout` params so that a weight
                // can be set. It needs `PidTileView` to have set its layout params already.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pidTileView.getLayoutParams());
                params.weight = 1.0f;
                pidTileView.setLayoutParams(params);
                parent.addView(pidTileView);
            }

            if (!isFull()) {
                for (int i = 0; i < (mRowCapacity - mPidList.size()); i++) {
                    View emptyView = new View(context);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.weight = 1.0f;
                    emptyView.setLayoutParams(params);
                    parent.addView(emptyView);
                }
            }
        }
    }

    /**
     * Builds one section's rows, run on the pool rather than the UI thread. It then posts either
     * `onCompleted` or `onFailed` to the handler, so the listener runs only on the handler's
     * thread.
     */
    protected static class TileLoader implements Runnable {

        interface TileLoaderListener {
            void onCompleted(int id, List<TileRow> rows);
            void onFailed(int id);
        }

        private final int id;
        private final String title;
        private final Cursor cursor;
        private final int orientation;
        private final Handler handler;
        private final TileLoaderListener listener;
        private final OnPidSelectedListener pidSelectedListener;

        public TileLoader(int id, String title, Cursor cursor, int orientation, Handler handler, TileLoaderListener listener, OnPidSelectedListener pidSelectedListener) {
            this.id = id;
            this.title = title;
            this.cursor = cursor;
            this.orientation = orientation;
            this.handler = handler;
            this.listener = listener;
            this.pidSelectedListener = pidSelectedListener;
        }

        /**
         * Without a title, no header row is ever added.
         */
        public TileLoader(int id, Cursor cursor, int orientation, Handler handler, TileLoaderListener listener, OnPidSelectedListener pidSelectedListener) {
            this(id, null, cursor, orientation, handler, listener, pidSelectedListener);
        }

        @Override
        public void run() {
            final List<TileRow> rows = new ArrayList<TileRow>();

            if (cursor != null) {
                // The header is added only when the cursor has rows and the title is non-empty. An
                // empty section therefore shows nothing rather than a bare header.
                if (cursor.getCount() > 0 && title != null && !title.isEmpty()) {
                    HeaderTileRow headerRow = new HeaderTileRow(title);
                    rows.add(headerRow);
                }

                // based on orientation, we have 1 or 2 tiles on the row
                int rowCapacity = 1;
                // Landscape puts two tiles on a row. Every other orientation keeps one, matching
                // `getTileWidth`.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    rowCapacity = 2;
                }

                PidTileRow currentRow = new PidTileRow(rowCapacity, pidSelectedListener);
                while (cursor.moveToNext()) {
                    final Pid pid = new Pid(cursor);
                    currentRow.addPid(pid);
                    // A row is flushed when it is full or at the cursor's last row. Example:
                    // landscape with 3 entries gives rows of 2 and 1, the second flushed by
                    // `isLast`. An empty cursor yields no tile rows, and `onCompleted` still fires
                    // with the empty list.
                    if (currentRow.isFull() | cursor.isLast()) {
                        rows.add(currentRow);
                        currentRow = new PidTileRow(rowCapacity, pidSelectedListener);
                    }
                }
                // The list is handed over complete and this thread does not touch it again. The
                // cursor is closed after every row has been read.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCompleted(id, rows);
                    }
                });
                cursor.close();
            } else {
                // A null cursor is reported as a failure, and no rows are produced.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(id);
                    }
                });
            }
        }
    }

    /**
     * List adapter with one item per `TileRow`. `setRows` replaces the list wholesale and is
     * called from the handler's thread through `onCompleted`.
     */
    protected static class TiledPidAdapter extends BaseAdapter {
        private Context mContext;
        private List<TileRow> mRows;
        private int mDefaultTileHeight;
        private int mTileWidth;

        protected TiledPidAdapter(Context applicationContext, List<TileRow> rows, int defaultTileHeight, int tileWidth) {
            this.mContext = applicationContext;
            this.mRows = rows;
            this.mDefaultTileHeight = defaultTileHeight;
            this.mTileWidth = tileWidth;
        }

        public void setRows(List<TileRow> rows) {
            this.mRows = rows;
            // Invalidating makes the list drop its current views and rebuild from the new rows.
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int i) {
            return mRows.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids do not follow rows across `setRows`.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TileRow row = mRows.get(position);

            LinearLayout rowLayout;
            // A recycled layout may have held either kind of row. Its children, background and
            // clickable state are therefore cleared before the new row draws.
            if (convertView == null || !(convertView instanceof LinearLayout)) {
                rowLayout = new LinearLayout(mContext);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                rowLayout = (LinearLayout) convertView;
                rowLayout.removeAllViews();
                rowLayout.setBackgroundResource(0);
                rowLayout.setClickable(false);
            }
            row.renderInto(mDefaultTileHeight, mTileWidth, rowLayout, mContext);
            return rowLayout;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // `onStop` leaves a shut-down pool, so `onStart` creates a new one before any new load is
        // submitted.
        if (mExecutor.isShutdown()) {
            mExecutor = Executors.newFixedThreadPool(2);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // `shutdown` lets running loaders finish but rejects new ones. Loaders that finish after
        // stop still post their results.
        mExecutor.shutdown();
    }

    protected MultiEventConfiguration getConfiguration() {
        if (mConfiguration == null) {
            // Built lazily from the application context and then cached for the fragment's
            // lifetime.
            mConfiguration = new MultiEventConfiguration(getApplicationContext());
        }
        return mConfiguration;
    }


    @Override
    public void customizeAdapters(Context context, MergeAdapter adapter) {
        // The banner goes first in the merge adapter. Subclasses call this through `super` before
        // adding their sections.
        customizeBanner(context, adapter);
    }

    @Override
    public void onFragmentCreated(Bundle arg) {
        super.onFragmentCreated(arg);
        // Set before any load, so every `TileLoader` passes this listener on to its tiles.
        mOnPidSelectedListener = new MultiEventPidSelectedListener(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent divider lets the tiles' own padding separate the rows.
        getListView().setDivider(getResources().getDrawable(R.drawable.transparent));
        // Starts as `LOADING` so progress shows until a subclass loader reports.
        mLoadState = State.LOADING;
        updateStatusIndicator();
    }

    protected void customizeBanner(Context context, MergeAdapter adapter) {
        RelativeLayout bannerHolder = new RelativeLayout(getActivity());
        adapter.addView(bannerHolder);
        loadBanner(context, bannerHolder);
    }

    @Override
    protected void initListView() {
        super.initListView();
        Reflect.setViewBackgroundDrawable(getListView(), getConfiguration().getBackground());
    }

    protected int getOrientation() {
        // Falls back to portrait when the fragment has no activity, giving one tile per row.
        return getActivity() != null ? getActivity().getResources().getConfiguration().orientation : Configuration.ORIENTATION_PORTRAIT;
    }

    protected int getTileWidth() {
        Pair<Integer, Integer> windowSize = Util.getWindowSize(getApplicationContext());
        // Padding is taken from both sides. Example: a first window dimension of 1080 with padding
        // 20 gives 1040 of content. That is one 1040 tile in portrait, or two 520 tiles in
        // landscape; integer division drops any remainder.
        int gutter = getConfiguration().getTilePadding() * 2;
        int contentWidth = windowSize.first - gutter;
        int orientation = getOrientation();
        int tileCount = orientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
        return contentWidth / tileCount;
    }

    protected int getDefaultTileHeight() {
        // The tile height depends on whether the device counts as a tablet.
        return getConfiguration().getTileHeight(Util.isTablet(getApplicationContext()));
    }

    @Override
    public void refreshCache(Context context, String cid) {
        // do the data refresh
        MultiEventCatalogUtil.refreshPidListCache(context, cid);
    }

    /**
     * Loads the banner for the catalog.
     */
    private void loadBanner(final Context context, final RelativeLayout holder) {
        final String cid = Model.getCID(context);

        MultiEventBannerLoader loader = new MultiEventBannerLoader(context);
        loader.loadBanners(cid, new MultiEventBannerLoader.Callback() {
            @Override
            public void onSuccess(MultiEventBannerLoader.LoadBannerResult bannerResult) {

                // Both durations are cast to `long` before being multiplied by 1000, so the
                // product cannot overflow an `int`. Example: a duration of 5 becomes 5000.
                addBannerToHolder(holder, bannerResult.getBannerList(), (((long) (bannerResult.getDuration()) * 1000)), (((long) (bannerResult.getAnimationDuration()) * 1000)));
            }

            // On failure the holder stays empty and nothing is retried.
            @Override
            public void onFailure() {
            }
        });
    }

    private void addBannerToHolder(final RelativeLayout holder, final List<IBanner> banners, final long duration, final long animation) {
        final Activity activity = getActivity();
        // The callback may arrive after the fragment has left its activity, so nothing is drawn in
        // that case. The view work is moved to the UI thread.
        if (!isDetached() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Earlier banners are cleared so that repeated loads do not stack galleries.
                    holder.removeAllViews();

                    if (banners.size() > 0) {
                        // create the gallery and draw it
                        AdGallery gallery = new AdGallery(MultiEventPickerTiledBase_F.this, banners, duration, animation);
                        // place the gallery into the holder
                        RelativeLayout.LayoutParams galleryParams;
                        if (Util.isLandscape(getApplicationContext())) {
                            Pair<Integer, Integer> windowSize = Util.getWindowSize(getApplicationContext());
                            // In landscape the gallery takes the window size divided by 1.5 and
                            // 2.5. Example: 1920 by 1080 gives 1280 by 432.
                            galleryParams = new RelativeLayout.LayoutParams((int) (windowSize.first / (1.5)), (int) (windowSize.second / 2.5));
                        } else {
                            galleryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        }

                        // The gallery is centred both ways inside the holder in either
                        // orientation.
                        galleryParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        galleryParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        holder.addView(gallery, galleryParams);
                    }
                }
            });
        }
    }

    /**
     * Loads the catalog tiles from the local cache.
     */
    @Override
    public abstract void loadCatalogFromCache(Context context);
}
