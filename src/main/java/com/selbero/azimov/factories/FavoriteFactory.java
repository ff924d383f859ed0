package com.selbero.azimov.factories;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.FavoriteSyncApi;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.FavoriteView;

/**
 * Makes the favorite (star) of a data object for a {@link FavoriteView}. The favorite reads the
 * stored favorite degree of the object, shows the icon "{base name}_{degree}" and moves the
 * object to its next degree on a click.
 */
public class FavoriteFactory {

    private static final String TAG = FavoriteFactory.class.getSimpleName();

    private static FavoriteFactory sInstance;

    public static synchronized FavoriteFactory getInstance() {
        if (sInstance == null) {
            sInstance = new FavoriteFactory();
        }
        return sInstance;
    }

    /**
     * Reads the favorite status from the database: do not call on the main thread
     */
    public Favorite getFavorite(DataObject object) {
        return new DataObjectFavorite(object);
    }

    /**
     * The favorite of a data object
     */
    protected static class DataObjectFavorite implements Favorite {

        private static final String DEFAULT_BASE_NAME = "btn_favorite";

        private final DataObject mObject;

        private volatile int mStatus;

        private String mBaseName = DEFAULT_BASE_NAME;

        private FavoriteObserver mObserver;

        public DataObjectFavorite(DataObject object) {
            mObject = object;
            mStatus = object.getFavoriteStatus();
        }

        /**
         * @return false for the objects that have no favorite (a negative status)
         */
        private boolean canBeFavorited() {
            return mStatus >= 0;
        }

        @Override
        public FavoriteStatus getStatus() {
            return canBeFavorited() ? FavoriteStatus.fromOrdinal(mStatus) : FavoriteStatus.HIDDEN;
        }

        @Override
        public void setBaseName(String baseName) {
            mBaseName = TextUtils.isEmpty(baseName) ? DEFAULT_BASE_NAME : baseName;
        }

        @Override
        public void setObserver(FavoriteObserver observer) {
            mObserver = observer;
        }

        @Override
        public Drawable getIcon() {
            if (!canBeFavorited()) {
                return null;
            }
            int resId = Reflect.getResourceId("drawable", mBaseName + "_" + mStatus);
            if (resId == 0) {
                resId = mStatus > 0 ? R.drawable.btn_favorite_1 : R.drawable.btn_favorite_0;
            }
            return Theme.DrawableBuilder.with(Controller.getContext()).res(resId).build();
        }

        /**
         * Events show their category color in the separator
         */
        @Override
        public boolean hasSeparator() {
            return mObject instanceof Event;
        }

        @Override
        public View.OnClickListener getOnClick(final FragmentActivity activity, FavoriteView view) {
            if (!canBeFavorited()) {
                return null;
            }
            return new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            int status = mObject.moveToNextStatus(activity.getApplicationContext(), mStatus);
                            mStatus = status;
                            BusProvider.post(new FavoriteStatusChange(FavoriteStatus.fromOrdinal(status), mObject));
                            if (FavoriteSyncApi.getInstance().isAutoSyncOnFavoriteEnabled()) {
                                Util.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        FavoriteSyncApi.getInstance().syncFavorites(activity, null);
                                    }
                                });
                            }
                        }
                    }).start();
                }
            };
        }

        @Override
        public void onFavouriteStatusChanged(FavoriteStatusChange change, FavoriteView view) {
            if (change.mDataObject != null && !(change.mDataObject.isType(mObject.getType())
                    && change.mDataObject.serial() == mObject.serial())) {
                return;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mStatus = mObject.getFavoriteStatus();
                    Util.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mObserver != null) {
                                mObserver.onFavoriteStatusChanged();
                            }
                        }
                    });
                }
            }).start();
        }
    }
}
