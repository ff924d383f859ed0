package com.pritelor.core.model;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.beacons.GimbalProxyBeaconService;
import com.selbero.azimov.interfaces.IBeaconService;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.services.UrbanAirship;

/**
 * The product (flavour) the app is built as, and the services it provides.
 * The flavour is read from the "product" string resource (test_single, crf, gartner, microsoft);
 * without it the app is the plain product.
 */
public final class Product {
    private static final String FLAVOUR_TEST_SINGLE = "test_single";
    private static final String FLAVOUR_CRF = "crf";
    private static final String FLAVOUR_GARTNER = "gartner";
    private static final String FLAVOUR_MICROSOFT = "microsoft";

    private static Product sInstance = null;

    public static Product getInstance() {
        return sInstance;
    }

    public static void initialize(@NonNull final Context context) {
        sInstance = new Product(context);
    }

    @NonNull
    private final String mFlavour;
    @Nullable
    private final String mDbEncryptionSecret;
    private final boolean mEncryptsLocalStore;
    private IBeaconService mBeaconService;

    private Product(final Context context) {
        final String flavour = Reflect.getResourceString("product");
        mFlavour = (flavour == null) ? "" : flavour;
        mDbEncryptionSecret = Reflect.getResourceString("db_encryption_secret");
        mEncryptsLocalStore = Reflect.getResourceBoolean(context, "encrypts_local_store", false);
    }

    public boolean isTestSingle() {
        return FLAVOUR_TEST_SINGLE.equals(mFlavour);
    }

    public boolean isCRF() {
        return FLAVOUR_CRF.equals(mFlavour);
    }

    public boolean isGartner() {
        return FLAVOUR_GARTNER.equals(mFlavour);
    }

    public boolean isMicrosoft() {
        return FLAVOUR_MICROSOFT.equals(mFlavour);
    }

    /**
     * @return the secret used to decrypt encrypted event databases, or null if the product has none
     */
    @Nullable
    public String getDbEncryptionSecret() {
        return mDbEncryptionSecret;
    }

    public boolean encryptsLocalStore() {
        return mEncryptsLocalStore;
    }

    @NonNull
    public IBeaconService getBeaconService() {
        if (mBeaconService == null) {
            mBeaconService = new GimbalProxyBeaconService();
        }
        return mBeaconService;
    }

    @NonNull
    public EventAdapter getEventAdapter(final FragmentActivity activity, final Cursor cursor,
                                        final View.OnClickListener itemClickListener, final String GAPageUri) {
        return new EventAdapter(activity, cursor, itemClickListener, GAPageUri);
    }

    /**
     * @return a new push service; PushServiceAdapter keeps the single instance
     */
    @NonNull
    public PushServiceAdapter getPushService() {
        return new UrbanAirship();
    }
}
