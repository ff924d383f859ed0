package com.selbero.azimov.game;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A section of the game page listing actions; the actions the user has not done yet show the
 * section's "locked" picture.
 */
public class GameTabActions extends GameTab {

    private final ArrayList<GameAction> mActions = new ArrayList<GameAction>();

    public GameTabActions(JSONObject tabJSONObject) {
        super(tabJSONObject);
        String lockedPictureUrl = tabJSONObject.optString("locked_picture_url");
        JSONArray actionsJSONArray = tabJSONObject.optJSONArray("actions");
        if (actionsJSONArray != null) {
            for (int i = 0; i < actionsJSONArray.length(); i++) {
                JSONObject actionJSONObject = actionsJSONArray.optJSONObject(i);
                if (actionJSONObject != null) {
                    mActions.add(new GameAction(actionJSONObject, lockedPictureUrl));
                }
            }
        }
    }

    /**
     * @return all the actions of the section
     */
    public ArrayList<GameAction> getActions() {
        return mActions;
    }

    /**
     * @return the actions to show
     */
    public ArrayList<GameAction> getVisibleActions() {
        ArrayList<GameAction> visibleActions = new ArrayList<GameAction>(mActions.size());
        for (GameAction action : mActions) {
            if (action.isVisible()) {
                visibleActions.add(action);
            }
        }
        return visibleActions;
    }

    /**
     * @return the actions of the section and their children, by lower case key
     */
    public Map<String, GameAction> getAvailableActions() {
        Map<String, GameAction> availableActions = new HashMap<String, GameAction>();
        addActions(availableActions, mActions);
        return availableActions;
    }

    private static void addActions(Map<String, GameAction> availableActions, ArrayList<GameAction> actions) {
        if (actions == null) {
            return;
        }
        for (GameAction action : actions) {
            availableActions.put(action.getKey().toLowerCase(Locale.US), action);
            addActions(availableActions, action.getChildren());
        }
    }
}
