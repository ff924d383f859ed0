/*
 * Feeds a list of GameAction objects to an AdapterView, one game_action row each, with picture,
 * label and count badge. An invisible placeholder row can be appended at the end, switched on by
 * setShowDummyPlaceholder. Neither setter calls notifyDataSetChanged itself.
 */
package com.selbero.azimov.game;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

public class GameActionAdapter extends BaseAdapter {

    private ArrayList<GameAction> mGameActions;
    private boolean mIsShowDummyPlaceholder = false;

    public GameActionAdapter(ArrayList<GameAction> gameActions) {
        mGameActions = gameActions;
    }

    public void setGameActions(ArrayList<GameAction> gameActions) {
        mGameActions = gameActions;
    }

    @Override
    public int getCount() {
        // Example: with 4 actions and the placeholder on, the count is 5 and position 4 is the
        // placeholder.
        return mIsShowDummyPlaceholder ? mGameActions.size() + 1 : mGameActions.size();
    }

    @Override
    public Object getItem(int position) {
        // The placeholder is a new, empty GameAction on each call. getItemId hashes whichever
        // object comes back, and GameAction does not override hashCode.
        return isDummyPlaceholder(position) ? new GameAction() : mGameActions.get(position);
    }

    public boolean isDummyPlaceholder(int position) {
        return mIsShowDummyPlaceholder && position == getCount() - 1;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Context context = Controller.getContext();
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.game_action, parent, false);
        }

        // The placeholder is set INVISIBLE rather than GONE, so it keeps its space in the layout.
        // The other branch sets VISIBLE again because recycled views may come from a placeholder
        // row.
        if(isDummyPlaceholder(position)) {
            convertView.setVisibility(View.INVISIBLE);
        }
        else {

            convertView.setVisibility(View.VISIBLE);

            GameAction gameAction = (GameAction) getItem(position);

            ImageView pictureIV = (ImageView) convertView.findViewById(R.id.game_action_picture);
            ImageUtil.PopulateImageView.with(context, pictureIV, gameAction.getPictureUrl())
                    .placeholder(ViewUtil.PLACEHOLDER_TYPE.GENERIC).run();


            TextView labelTV = (TextView) convertView.findViewById(R.id.game_action_label);
            labelTV.setText(gameAction.getLabel());
            labelTV.setTextColor(Theme.GetColor.with(context).res(R.color.game_action_label_textColor).getColor());

            TextView countBadgeTV = (TextView) convertView.findViewById(R.id.game_action_count_badge);
            countBadgeTV.setTextColor(Theme.GetColor.with(context).res(R.color.game_action_count_badge_textColor).getColor());

            String countBadge = gameAction.getCountBadge();
            // A null or empty badge hides the view, so a recycled row never shows another action's
            // count.
            if(!TextUtils.isEmpty(countBadge)) {
                countBadgeTV.setText(countBadge);
                countBadgeTV.setVisibility(View.VISIBLE);
            }
            else {
                countBadgeTV.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    public void setShowDummyPlaceholder(boolean isShowDummyPlaceholder) {
        mIsShowDummyPlaceholder = isShowDummyPlaceholder;
    }
}
