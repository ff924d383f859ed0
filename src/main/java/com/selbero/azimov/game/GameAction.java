/*
 * Holds one game action parsed from JSON, together with its nested child actions, and can be sent
 * through a Parcel. The JSON constructor recurses into "children" and passes the same locked
 * picture URL down, so every node in the tree shows that picture until it has user data. The user
 * data decides whether the action counts as unlocked, which picture it uses and whether it shows a
 * count badge. getVisibleChildren filters the child list by each child's visibility flag.
 */
package com.selbero.azimov.game;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameAction implements Parcelable {

    public static final Parcelable.Creator<GameAction> CREATOR
        = new Parcelable.Creator<GameAction>() {
        public GameAction createFromParcel(Parcel source) {
            return new GameAction(source);
        }

        public GameAction[] newArray(int size) {
            return new GameAction[size];
        }
    };

    private String mLabel;
    private String mDescription;
    private String mPictureUrl;
    private String mType;
    private Integer mPointsValue;
    private Integer mMaxUses;
    private GameActionUserData mUserData;
    private ArrayList<GameAction> mChildren;
    private Boolean mIsVisible;
    private String mKey;

    public GameAction() {
        // noop
    }

    public GameAction(JSONObject gameActionJSONObject, String lockedPictureUrl) {

        mLabel = gameActionJSONObject.optString("label");
        mDescription = gameActionJSONObject.optString("desc");
        // A missing "visible" key counts as visible.
        mIsVisible = gameActionJSONObject.optBoolean("visible", true);
        // The has() checks keep a missing value as null instead of optInt's default of 0.
        // getCountBadge relies on null meaning no limit.
        mPointsValue = gameActionJSONObject.has("value") ? gameActionJSONObject.optInt("value") : null;
        mMaxUses = gameActionJSONObject.has("max_uses") ? gameActionJSONObject.optInt("max_uses") : null;
        mKey = gameActionJSONObject.optString("key", "");

        // Set the type
        try {

            // The key, upper-cased, must exactly match a GameActionType constant name. An empty or
            // unknown key makes valueOf throw, and the type falls back to CODE. The stored value
            // is the constant's toString, not the enum itself.
            mType = GameActionType.valueOf(mKey.toUpperCase()).toString();
        }
        catch(IllegalArgumentException e) {
            // Default type if action not recognised
            mType = GameActionType.CODE.toString();
        }

        if(gameActionJSONObject.has("user")) {
            mUserData = new GameActionUserData(gameActionJSONObject.optJSONObject("user"));
        }

        if(null == mUserData) {
            // If the action isn't unlocked, use the "locked" image.
            mPictureUrl = lockedPictureUrl;
        }
        else {
            // Else, use the API picture.
            mPictureUrl = gameActionJSONObject.optString("picture_url");
        }



        // Without a "children" array, mChildren stays null rather than empty. Entries that are not
        // JSON objects are skipped, so the child count can be lower than the array length.
        JSONArray actionsJSONArray = gameActionJSONObject.optJSONArray("children");
        if(null != actionsJSONArray) {

            mChildren = new ArrayList<GameAction>(actionsJSONArray.length());

            for(int i = 0; i < actionsJSONArray.length(); i++) {

                JSONObject childGameActionJSONObject = actionsJSONArray.optJSONObject(i);
                if(null != childGameActionJSONObject) {

                    GameAction childGameAction = new GameAction(childGameActionJSONObject, lockedPictureUrl);
                    mChildren.add(childGameAction);
                }
            }
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public Integer getPointsValue() {
        return mPointsValue;
    }

    public Integer getMaxUses() {
        return mMaxUses;
    }

    public String getType() {
        return mType;
    }

    public GameActionUserData getUserData() {
        return mUserData;
    }

    public ArrayList<GameAction> getChildren() {
        return mChildren;
    }

    public Boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Returns the action's key as given by the API.
     */
    public String getKey() {
        return mKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields must be written in exactly the order the Parcel constructor reads them. writeValue is
     * used for the Integer and Boolean fields so a null survives the round trip. A null child list
     * is written so that createTypedArrayList reads it back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mLabel);
        dest.writeString(this.mDescription);
        dest.writeString(this.mPictureUrl);
        dest.writeString(this.mType);
        dest.writeValue(this.mPointsValue);
        dest.writeValue(this.mMaxUses);
        dest.writeParcelable(this.mUserData, 0);
        dest.writeTypedList(mChildren);
        dest.writeValue(mIsVisible);
        dest.writeString(mKey);
    }

    private GameAction(Parcel in) {

        this.mLabel = in.readString();
        this.mDescription = in.readString();
        this.mPictureUrl = in.readString();
        this.mType = in.readString();
        this.mPointsValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mMaxUses = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mUserData = in.readParcelable(GameActionUserData.class.getClassLoader());
        this.mChildren = in.createTypedArrayList(CREATOR);
        mIsVisible = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mKey = in.readString();
    }

    /**
     * Returns if this action has been unlocked, i.e. it has user data.
     */
    public boolean isUnlocked() {
        return null != mUserData;
    }

    /**
     * With user data, a count of 3 and max uses 5, this gives "3/5". With max uses null it gives
     * "3", and with max uses 1 it gives null. With max uses 0, no suffix is added, so it gives
     * "3". A locked action always gives null.
     */
    public String getCountBadge() {
        String countBadge = null;

        // Only draw the count badge if user has data AND max uses != 1
        // So don't draw count badge if not unlocked or can only unlock once.
        if((null != mUserData) && (null == mMaxUses || mMaxUses != 1)) {
            countBadge = mUserData.getCount().toString();
            if(null != mMaxUses && mMaxUses > 1) {
                countBadge += "/" + mMaxUses;
            }
        }

        return countBadge;
    }

    /**
     * Returns null when there are no children. Otherwise it returns a new list of the visible
     * ones, in their original order.
     */
    public ArrayList<GameAction> getVisibleChildren() {

        ArrayList<GameAction> visibleChildren = null;
        if(null != mChildren) {

            visibleChildren = new ArrayList(mChildren.size());

            for(GameAction child : mChildren) {

                if(child.isVisible()) {
                    visibleChildren.add(child);
                }
            }
        }

        return visibleChildren;
    }
}
