package com.selbero.azimov.pojo;

import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.DataObject;

/**
 * Bus event: the favorite status of an object changed.
 */
public class FavoriteStatusChange {

    public final FavoriteStatus mStatus;

    public final DataObject mDataObject;

    public FavoriteStatusChange(FavoriteStatus status, DataObject dataObject) {
        mStatus = status;
        mDataObject = dataObject;
    }
}
