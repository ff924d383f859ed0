package com.selbero.azimov.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;

/**
 * The rules of the game (/game_rules): the html content of the rules section of the game.
 */
public class GameLeaderRules_F extends AzimovFragmentImpl {

    private static final String TAG = GameLeaderRules_F.class.getSimpleName();

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWebView = (WebView) getView().findViewById(R.id.webview);
        showRules(GameApi.getInstance().getTabs());
    }

    @Subscribe
    public void onGameTabsUpdated(OnGameTabsUpdated updated) {
        showRules(updated.tabs);
    }

    private void showRules(Iterable<GameTab> tabs) {
        if (mWebView == null) {
            return;
        }
        for (GameTab tab : tabs) {
            if (GameTab.TYPE_RULES.equals(tab.getType())) {
                mWebView.loadDataWithBaseURL(null, tab.getContent(), "text/html", "UTF-8", null);
                return;
            }
        }
    }
}
