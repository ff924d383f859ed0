package com.selbero.azimov.game;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AbsTabsPager_F;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;

/**
 * The game page (/game): the points and rank of the user, and a tab for each section of
 * actions, showing the actions as a grid. An action opens its details (/game_action); the menu
 * opens the leaderboard (/leaderboard) and the rules (/game_rules).
 */
public class Game_Fragment extends AbsTabsPager_F {

    private static final String TAG = Game_Fragment.class.getSimpleName();

    private static final int GRID_COLUMN_WIDTH_DP = 100;

    private ArrayList<GameTabActions> mActionTabs = new ArrayList<GameTabActions>();

    private boolean mHasRules;

    private TextView mStatsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
        setTabs(GameApi.getInstance().getTabs());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStatsView = new TextView(getActivity());
        mStatsView.setGravity(Gravity.CENTER);
        int padding = Util.dpToPixel(10);
        mStatsView.setPadding(padding, padding, padding, padding);
        ((LinearLayout) view).addView(mStatsView, 0);
        showStats(GameApi.getInstance().getUserGlobalStats());
    }

    private void setTabs(ArrayList<GameTab> tabs) {
        mActionTabs = new ArrayList<GameTabActions>();
        mHasRules = false;
        for (GameTab tab : tabs) {
            if (tab instanceof GameTabActions) {
                mActionTabs.add((GameTabActions) tab);
            } else if (GameTab.TYPE_RULES.equals(tab.getType())) {
                mHasRules = true;
            }
        }
    }

    private void showStats(GameUserGlobalStats stats) {
        if (mStatsView != null) {
            mStatsView.setText(getString(R.string.game_points_rank_x_y, stats.getPoints(), stats.getRank()));
        }
    }

    @Subscribe
    public void onGameTabsUpdated(OnGameTabsUpdated updated) {
        setTabs(updated.tabs);
        if (mFragmentPagerAdapter != null) {
            mFragmentPagerAdapter.notifyDataSetChanged();
            mSlidingTabs.notifyDataSetChanged();
            mSlidingTabs.setVisibility(mFragmentPagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void onGameUserGlobalStatsChanged(OnGameUserGlobalStatsChanged changed) {
        showStats(changed.stats);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addMenuItem(menu, R.string.game_leaderboard, Nav.PATH_GAME_LEADERBOARD);
        if (mHasRules) {
            addMenuItem(menu, R.string.game_rules, Nav.PATH_GAME_RULES);
        }
    }

    private void addMenuItem(Menu menu, final int titleResId, final String path) {
        MenuItem item = menu.add(titleResId).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Nav nav = new Nav(path);
                nav.setTitle(getString(titleResId));
                ReplaceInfoUtil.post(nav);
                return true;
            }
        });
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Opens the details of an action
     */
    static void openAction(GameAction action) {
        Nav nav = new Nav(Nav.PATH_GAME_ACTION);
        nav.setAction(action.getKey());
        nav.setTitle(action.getLabel());
        ReplaceInfoUtil.post(nav);
    }

    /**
     * @return a grid of the actions; a click opens the action
     */
    static GridView makeActionsGrid(android.content.Context context, ArrayList<GameAction> actions) {
        final GameActionAdapter adapter = new GameActionAdapter(actions);
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Util.dpToPixel(GRID_COLUMN_WIDTH_DP));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!adapter.isDummyPlaceholder(position)) {
                    openAction((GameAction) adapter.getItem(position));
                }
            }
        });
        return grid;
    }

    @Override
    protected PagerAdapter getNewPagerAdapter() {
        return new PagerAdapter() {

            @Override
            public int getCount() {
                return mActionTabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mActionTabs.get(position).getLabel();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GridView grid = makeActionsGrid(getActivity(), mActionTabs.get(position).getVisibleActions());
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
    }
}
