package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.selbero.azimov.game.GameAction;
import com.selbero.azimov.game.Game_Fragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The game: the game page from the stand-in's game sections, and points awarded for an action.
 */
public class GameTest extends AppTestCase {

    private static Callable<Object> shows(final Fragment fragment, final String text) {
        return new Callable<Object>() {
            @Override
            public Object call() {
                return AccountTest.findText(fragment.getView(), text, TextView.class);
            }
        };
    }

    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void gamePageShowsTheActionsAndAnActionEarnsPoints() throws Exception {
        DualPanelActivity activity = launch(null);
        AccountTest.logIn(this, activity, "ada@example.org", "engine");
        Fragment game = open(activity, "azimov://guide/game");
        assertTrue(String.valueOf(game), game instanceof Game_Fragment);
        final ViewPager tabs = pager(game.getView());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabs.getAdapter().getCount() > 0;
            }
        }));
        GridView actions = (GridView) tabs.getAdapter().instantiateItem(tabs, 0);
        assertEquals("Open a menu page", ((GameAction) actions.getAdapter().getItem(0)).getLabel());
        assertNotNull(waitFor(shows(game, "0 points, rank 0")));

        Views.click(Views.withText(activity.findViewById(R.id.navigation_items_layout), "Venues"));
        settle();
        game = open(activity, "azimov://guide/game");
        assertNotNull(waitFor(shows(game, "10 points, rank 1")));
    }
}
