package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.selbero.azimov.Azimov_Activity;

/**
 * Helper fragment class, used mainly for code abstraction
 */
public class AzimovHelper_F {

    /**
     * Sets the progress of an {@link Azimov_Activity} or its subclass
     *
     * @param activity      the activity instance ( the parent where the fragment
     *                      is hosted in )
     * @param handler       a handler instance
     * @param currentValue  the current value of the progress
     * @param maximumVAlue  the maximum value
     */
    public static void setSupportProgress(final Activity activity, Handler handler,
                                          final long currentValue, final long maximumVAlue) {

        // scale the progress to the 0..10000 range
        final int progressNormalized = (int) ((currentValue * 10000) / maximumVAlue);

        // The scaling runs on the caller's thread, so 250 of 1000 gives 2500. maximumVAlue must be
        // non-zero because long division by zero throws ArithmeticException. currentValue above
        // about 9.2e14 overflows the multiplication by 10000. The runnable rechecks the activity
        // because it may finish before the handler runs; the activity must be an Azimov_Activity.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Update the progress bar
                if (activity != null && !activity.isFinishing()) {
                    ((Azimov_Activity) activity).setSupportProgress(progressNormalized);
                }
            }

        });

    }

    /**
     * An interface that represents an AzimovHelper_F object
     */
    public interface helper {

        Context getApplicationContext();

        void hideActivityIndicator();

        void hideActivityIndicators();

        boolean registerBusProviderOnCreateOnDestroy();

        boolean registerBusProviderOnResumeOnPause();

        void setSupportProgress(long currentValue, long maximumValue);

        void showActivityIndicator();

        void showActivityIndicators(int token);

    }

}
