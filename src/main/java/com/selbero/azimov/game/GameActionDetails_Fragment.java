package com.selbero.azimov.game;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;

/**
 * Details of a game action (/game_action, the action key in the Nav's action): its picture,
 * label, points, how many times the user did it, its description and its child actions.
 */
public class GameActionDetails_Fragment extends AzimovFragmentImpl {

    private static final String TAG = GameActionDetails_Fragment.class.getSimpleName();

    private static final int PICTURE_SIZE_DP = 120;

    private LinearLayout mLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        mLayout = new LinearLayout(getActivity());
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = Util.dpToPixel(10);
        mLayout.setPadding(padding, padding, padding, padding);
        scrollView.addView(mLayout);
        return scrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showAction();
    }

    @com.squareup.otto.Subscribe
    public void onGameTabsUpdated(OnGameTabsUpdated updated) {
        showAction();
    }

    private GameAction getAction() {
        String key = getNav() == null ? null : getNav().getAction();
        return TextUtils.isEmpty(key) ? null : GameApi.getInstance().getGameActionByKey(key.toLowerCase());
    }

    private void showAction() {
        GameAction action = getAction();
        if (mLayout == null || action == null) {
            return;
        }
        mLayout.removeAllViews();

        ImageView picture = new ImageView(getActivity());
        int size = Util.dpToPixel(PICTURE_SIZE_DP);
        mLayout.addView(picture, new LinearLayout.LayoutParams(size, size));
        ImageUtil.PopulateImageView.with(getActivity(), picture, action.getPictureUrl())
                .placeholder(ViewUtil.PLACEHOLDER_TYPE.GENERIC).run();

        addText(action.getLabel());
        if (action.getPointsValue() != null) {
            addText(getString(R.string.game_action_points_x, action.getPointsValue()));
        }
        addText(action.getCountBadge());
        if (!TextUtils.isEmpty(action.getDescription())) {
            addText(Html.fromHtml(action.getDescription()));
        }

        ArrayList<GameAction> children = action.getVisibleChildren();
        if (children != null && !children.isEmpty()) {
            GameActionAdapter adapter = new GameActionAdapter(children);
            for (int i = 0; i < adapter.getCount(); i++) {
                final GameAction child = (GameAction) adapter.getItem(i);
                View row = adapter.getView(i, null, mLayout);
                row.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Game_Fragment.openAction(child);
                    }
                });
                mLayout.addView(row);
            }
        }
    }

    private void addText(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(text);
            mLayout.addView(textView);
        }
    }
}
