package com.selbero.azimov.game;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * What the user did of one game action ("user" object of the action): how many times it was done.
 */
public class GameActionUserData implements Parcelable {

    public static final Parcelable.Creator<GameActionUserData> CREATOR
        = new Parcelable.Creator<GameActionUserData>() {
        public GameActionUserData createFromParcel(Parcel source) {
            return new GameActionUserData(source);
        }

        public GameActionUserData[] newArray(int size) {
            return new GameActionUserData[size];
        }
    };

    private Integer mCount;

    public GameActionUserData(JSONObject userJSONObject) {
        mCount = userJSONObject == null ? 0 : userJSONObject.optInt("count", 0);
    }

    private GameActionUserData(Parcel in) {
        mCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * @return the number of times the user did the action
     */
    public Integer getCount() {
        return mCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mCount);
    }
}
