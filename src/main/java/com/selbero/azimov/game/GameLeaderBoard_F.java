package com.selbero.azimov.game;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

/**
 * The game leaderboard (/leaderboard): the points and rank of the user, then the leaders with
 * their rank, picture, name and points.
 */
public class GameLeaderBoard_F extends AzimovFragmentImpl {

    private static final String TAG = GameLeaderBoard_F.class.getSimpleName();

    private static final int PICTURE_SIZE_DP = 40;

    private LeaderAdapter mAdapter;

    private TextView mStatsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        mStatsView = new TextView(context);
        mStatsView.setGravity(Gravity.CENTER);
        int padding = Util.dpToPixel(10);
        mStatsView.setPadding(padding, padding, padding, padding);
        layout.addView(mStatsView);

        ListView listView = new ListView(context);
        mAdapter = new LeaderAdapter();
        listView.setAdapter(mAdapter);
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.empty_list_message);
        layout.addView(emptyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setEmptyView(emptyView);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showStats(GameApi.getInstance().getUserGlobalStats());
        mAdapter.setLeaders(GameApi.getInstance().getLeaderboard());
    }

    @Subscribe
    public void onLeaderboardUpdated(OnLeaderboardUpdated updated) {
        if (mAdapter != null) {
            mAdapter.setLeaders(updated.leaderboard);
        }
    }

    @Subscribe
    public void onGameUserGlobalStatsChanged(OnGameUserGlobalStatsChanged changed) {
        showStats(changed.stats);
    }

    private void showStats(GameUserGlobalStats stats) {
        if (mStatsView != null) {
            mStatsView.setText(getString(R.string.game_points_rank_x_y, stats.getPoints(), stats.getRank()));
        }
    }

    private class LeaderAdapter extends BaseAdapter {

        private ArrayList<GameLeader> mLeaders = new ArrayList<GameLeader>();

        void setLeaders(ArrayList<GameLeader> leaders) {
            mLeaders = leaders;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeaders.size();
        }

        @Override
        public GameLeader getItem(int position) {
            return mLeaders.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LeaderRow row = convertView == null ? new LeaderRow(context) : (LeaderRow) convertView;
            row.bind(getItem(position));
            return row;
        }
    }

    /**
     * Row of the leaderboard: rank, picture, name, points
     */
    private static class LeaderRow extends LinearLayout {

        private final TextView mRank;
        private final ImageView mPicture;
        private final TextView mName;
        private final TextView mPoints;

        LeaderRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int padding = Util.dpToPixel(8);
            setPadding(padding, padding, padding, padding);
            mRank = new TextView(context);
            mRank.setPadding(0, 0, padding, 0);
            addView(mRank);
            mPicture = new ImageView(context);
            int size = Util.dpToPixel(PICTURE_SIZE_DP);
            addView(mPicture, new LayoutParams(size, size));
            mName = new TextView(context);
            mName.setPadding(padding, 0, padding, 0);
            addView(mName, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mPoints = new TextView(context);
            addView(mPoints);
        }

        void bind(GameLeader leader) {
            mRank.setText(String.valueOf(leader.getRank()));
            mName.setText(leader.getName());
            mPoints.setText(String.valueOf(leader.getPoints()));
            if (TextUtils.isEmpty(leader.getPictureUrl())) {
                mPicture.setImageDrawable(ViewUtil.getPlaceholderDrawable(getContext(),
                        ViewUtil.PLACEHOLDER_TYPE.GENERIC, ""));
            } else {
                ImageUtil.PopulateImageView.with(getContext(), mPicture, leader.getPictureUrl())
                        .placeholder(ViewUtil.PLACEHOLDER_TYPE.GENERIC).run();
            }
        }
    }
}
