package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovTextView;

/**
 * this is a pretty custom fragment used to show the interstitial banners.
 * it encapsulates the diff Settings calls to have all the logic in one place.
 */
public class Interstitial_F extends Azimov_F {

    private static final String TAG = "com.selbero.azimov.fragments.Interstitial_F";

    private OnSkipListener mOnSkipListener;
    /**
     * Owned by this fragment. It is recycled and cleared in onDestroyView, and reloaded by
     * displayInterstitial when it is null or recycled.
     */
    private Bitmap mBitmap;

    public Interstitial_F() {

    }


    /**
     * Constructor with a preloaded bitmap
     *
     * @param bmp the bitmap to display
     */
    public Interstitial_F(Bitmap bmp) {
        // A preloaded bitmap skips the load in displayInterstitial. The fragment then owns it and
        // recycles it when its view is destroyed.
        mBitmap = bmp;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement OnSkipListener. If it does not, the cast failure is
            // only logged and mOnSkipListener stays null.
            mOnSkipListener = (OnSkipListener) activity;
        } catch (Exception e) {
            Log.e(TAG, "onAttach", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_interstitial, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initGA();

        // setup the skip view
        TextView skipView = new AzimovTextView(getApplicationContext());

        // set text and style
        skipView.setBackgroundColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_bgColor));
        skipView.setText(Theme.getString(getApplicationContext(), "interstitial_skip_text"));
        skipView.setTextSize(Theme.getDimensionSp("interstitial_skip_textSize", R.dimen.interstitial_skip_textSize));
        skipView.setTypeface(null, Theme.getDimensionIntRes("interstitial_skip_textStyle", R.integer.interstitial_skip_textStyle));
        skipView.setTextColor(Theme.getColor(getApplicationContext(), R.color.interstitial_skip_textColor));

        // margins, also used as padding
        int marginTopBottom = Util.dpToPixel(10);
        // The same two values serve as both the padding and the margins of the skip view.
        int marginSide = Util.dpToPixel(14);

        // set padding
        skipView.setPadding(marginSide, marginTopBottom, marginSide, marginTopBottom);

        // set alignment rules
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(marginSide, marginTopBottom, marginSide, marginTopBottom);

        // align
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The second rule comes from a theme integer, so that value must be a RelativeLayout rule
        // constant. It is added alongside ALIGN_PARENT_RIGHT.
        params.addRule(
                Theme.getDimensionIntRes("interstitial_skip_textAlign", R.integer.interstitial_skip_textAlign)
        );

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnSkipListener.onSkip();
            }
        });

        // attach to view
        RelativeLayout root = (RelativeLayout) getView().findViewById(R.id.interstitial_layout);
        root.addView(skipView, params);
    }

    /**
     * Get the interstitial view.imageView
     *
     * @return the interstitial view that contains the interstitial image
     */
    private ImageView getInterstitialView() {
        return (ImageView) getView().findViewById(R.id.interstitial_image);
    }

    /**
     * Get a bitmap for the associated Interstitial
     *
     * @param activity the current activity
     * @return the interstitial bitmap
     */
    public static Bitmap getInterstitialBitmap(Activity activity) {
        // Sources are tried in order: the remote URL sized to the screen width, then the landscape
        // "ipad" setting, then the "tall" setting, then a local drawable resource.
        Bitmap bitmap = null;

        // Nothing is loaded while the activity is null or finishing. Only the local fallback below
        // runs then.
        if (null != activity && !activity.isFinishing()) {
            int screenWidth = ImageUtil.getScreenWidth(activity);
            int screenHeight = ImageUtil.getScreenHeight(activity);

            String interstitialPictureUrl = Settings.getString("info_interstitial_picture_url", null);
            if (!TextUtils.isEmpty(interstitialPictureUrl)) {
                // The URL is rewritten to ask for an image sized to the screen width.
                interstitialPictureUrl = ImageUtil.getOptimizedBitmapUrl(
                        interstitialPictureUrl, screenWidth);
                bitmap = ImageUtil.getBitmapFromUrl(activity, interstitialPictureUrl, null);
            }

            if (null == bitmap) {
                // Throwable is caught rather than Exception so that errors while decoding, such as
                // OutOfMemoryError, fall through to the local fallback.
                try {
                    // Load either the iPad or "tall" interstitial screen
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        // Only landscape tries the "ipad" picture. Portrait, or a missing "ipad"
                        // picture, falls back to the "tall" one.
                        bitmap = Settings.getBitmap("INFO_interstitial_picture_ipad", screenWidth, screenHeight);
                    }
                    // check if the value is null
                    if (null == bitmap) {
                        // load the tall one
                        bitmap = Settings.getBitmap("info_interstitial_picture_tall", screenWidth,
                                screenHeight);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "getInterstitialBitmap()", t);
                }
            }
        }

        // or a local one
        if (null == bitmap) {
            // This is the last resort, and it runs even when the activity is null or finishing.
            // The setting names a drawable resource.
            String interstitialPictureLocal = Settings.getString("info_interstitial_picture_local");
            Drawable drawable = Reflect.getResourceDrawable(activity, interstitialPictureLocal);
            bitmap = ImageUtil.drawableToBitmap(drawable);
        }

        return bitmap;
    }

    /**
     * Display the interstitial
     */
    private void displayInterstitial() {
        // A previous onDestroyView recycles the bitmap. When the view is recreated, the bitmap has
        // to be loaded again here.
        if (null == mBitmap || mBitmap.isRecycled()) {
            // grab a bitmap
            mBitmap = getInterstitialBitmap(getActivity());
        }

        if (null != mBitmap && !mBitmap.isRecycled()) {
            // An impression is counted on every resume that shows a bitmap.
            Analytics.getInstance().trackEvent("Advertising/Interstitials", "Impression", "");
            getInterstitialView().setImageBitmap(mBitmap);
            getInterstitialView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // get video link
                    String link = Settings.getString("INFO_interstitial_picture_video");
                    if (TextUtils.isEmpty(link)) {
                        // fallback to the picture link
                        link = Settings.getString("INFO_interstitial_picture_link");
                    }

                    Analytics.getInstance().trackEvent("Advertising/Interstitials", "Click Through", link);

                    // check the link
                    if (!TextUtils.isEmpty(link)) {
                        // show an alert and open the default browser
                        Util.browser_intent(getActivity(), link, getActivity().getString(R.string.open_in_browser_question));
                        // trigger the game action
                        GameApi.getInstance().triggerAction(GameActionType.INTERSTITIAL_CLICK);
                    }
                }
            });
        } else if (null != mOnSkipListener) {
            // notify that the skip needs to happen
            mOnSkipListener.onSkip();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on the first display.
        displayInterstitial();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The bitmap is detached from the ImageView before it is recycled, so the view never holds
        // a recycled bitmap.
        getInterstitialView().setImageBitmap(null);

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            // Cleared so the next displayInterstitial loads a fresh bitmap.
            mBitmap = null;
        }
    }

    /**
     * The interface for the skip listener
     */
    public interface OnSkipListener {
        /**
         * Called when a skip button is pressed
         */
        public void onSkip();
    }
}
