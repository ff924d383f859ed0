/*
 * Shows one gallery photo full size with its description, author and, when enabled, an average
 * rating plus a bar for the user's own rating. initDataset reads the photo from the arguments,
 * then initUiElements fills the views: a high-res bitmap that ImageUtil returns at once is shown
 * directly, otherwise the low-res one is shown and a progress event is posted until resourceLoaded
 * swaps in the loaded image. A user's rating is sent through HttpQueue as a
 * PostImageRatingRequest, whose outcome either stores the rating in PersistentStorage or resets
 * the bar for another try. A stored rating locks the bar the next time the photo is shown.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class LxpGalleryImage_F extends Azimov_F implements FileCache.Listener {

    /**
     * Argument key for the serializable gallery photo; LxpGalleryPager_F fills it for each page.
     */
    public final static String EXTRA_PHOTO = "LxpGalleryImage_F.EXTRA_PHOTO";
    /**
     * URL for POST-ing the image rating
     */
    private String mMyRatingUrl;
    private RatingBar mMyRatingBar;
    private TextView mMyRatingLabel;

    /**
     * Rating sent or loaded from storage; 0 means not rated, and the failure path resets it to 0.
     */
    private int mMyRating;

    private String mImageId;
    private String mHighResImageUrl;
    private String mLowResImageUrl;
    private String mDescription;
    private String mAuthor;
    /**
     * Whole-number average taken from the photo's rating text; stays 0 when that text is missing
     * or not an integer.
     */
    private int mAverageRating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_image, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        if (bundle != null) {
            bundle.getParcelable("fake");
            GalleryPreview_F.LxpGalleryPhoto image = (GalleryPreview_F.LxpGalleryPhoto) bundle.getSerializable(LxpGalleryImage_F.EXTRA_PHOTO);

            mImageId = image.getId();
            mAuthor = image.getAuthor();
            mDescription = image.getDescription();
            // Missing URLs are rebuilt from the image id, with true for the high-res version and
            // false for the thumbnail.
            mHighResImageUrl = image.getHighResUrl() == null ? GalleryPreview_Activity_Fragment.buildGalleryImageUrl(getActivity(), mImageId, true) : image.getHighResUrl();
            mLowResImageUrl = image.getThumbNailUrl() == null ? GalleryPreview_Activity_Fragment.buildGalleryImageUrl(getActivity(), mImageId, false) : image.getThumbNailUrl();

            String rating = image.getRating();

            if (rating != null && rating.length() > 0) {
                try {
                    // A value such as "4" gives 4; "4.5" or any other non-integer text makes
                    // Integer.valueOf throw and leaves 0.
                    mAverageRating = Integer.valueOf(rating);
                } catch (Exception e) {
                    mAverageRating = 0;
                }

            }
        }

        // Runs after the fields above are set, because the views are filled from them.
        initUiElements();
    }

    private void initUiElements() {

        ImageView iv = (ImageView) getView().findViewById(R.id.fullImage);
        // Passing this as the listener lets ImageUtil report a loaded high-res file through
        // resourceLoaded; the low-res lookup passes null, so only the high-res image leads to that
        // callback.
        Bitmap highResBitmap = ImageUtil.getBitmapFromUrl(getApplicationContext(), mHighResImageUrl, this);

        if (highResBitmap != null) {
            iv.setImageBitmap(highResBitmap);
        } else {
            Bitmap lowResBitmap = ImageUtil.getBitmapFromUrl(getApplicationContext(), mLowResImageUrl, null);

            if (lowResBitmap != null) {
                iv.setImageBitmap(lowResBitmap);
            }

            // Turns the progress indicator on; resourceLoaded turns it off once the high-res image
            // arrives.
            BusProvider.getInstance().post(new OnProgressRunning(true));
        }

        TextView descrTV = (TextView) getView().findViewById(R.id.description);

        if (mDescription != null && mDescription.length() > 0) {
            descrTV.setText(mDescription);
        } else {
            descrTV.setVisibility(View.GONE);
        }

        TextView authorTV = (TextView) getView().findViewById(R.id.author);

        if (mAuthor != null && mAuthor.length() > 0) {
            String strTemplate = getResources().getString(R.string.submitted_by_x, mAuthor);
            authorTV.setText(strTemplate);
        } else {
            authorTV.setVisibility(View.GONE);
        }

        // The rating UI needs the gallery rating setting (on by default) and a non-empty image id,
        // because the request body and the stored rating are both keyed by that id.
        if (Settings.getBoolean("CONFIG_gallery_enable_rating", true) && mImageId != null && mImageId.length() > 0) {
            RatingBar averageRatingBar = (RatingBar) getView().findViewById(R.id.averageRatingBar);
            averageRatingBar.setRating(mAverageRating);


            mMyRatingUrl = getPostRatingUrl();
            mMyRatingLabel = (TextView) getView().findViewById(R.id.myRatingLabel);
            mMyRatingBar = (RatingBar) getView().findViewById(R.id.myRatingBar);
            mMyRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // Only touches by the user post a rating; setRating calls made in code also
                    // reach this listener with fromUser false and are ignored.
                    if (fromUser) {

                        if (!NetworkUtil.isInternetConnected(getActivity())) {
                            ViewUtil.displayMsgOnUI(getActivity(), R.string.internet_connection_required, Style.INFO);

                            // Without a connection the bar goes back to 0, so the touched value is
                            // not left showing as if it had been sent.
                            mMyRatingBar.setRating(0);
                        } else {
                            postRating((int) mMyRatingBar.getRating());
                        }
                    }
                }
            });

            // A rating stored earlier for this image locks the bar and shows the your-rating
            // label, so a photo already rated on this device cannot be rated again here.
            PersistentStorage storage = new PersistentStorage();
            storage.open(this.getActivity());
            mMyRating = storage.ratingForImage(mImageId);

            if (mMyRating > 0) {
                mMyRatingBar.setEnabled(false);
                mMyRatingBar.setRating(mMyRating);
                mMyRatingLabel.setText(R.string.social_photo_your_rating);
            }
            storage.close();

        } else {
            // hide the ratings bar
            getView().findViewById(R.id.infobar).setVisibility(View.GONE);
        }
    }

    private void postRating(int rating) {
        // A rating of 0 is not sent. The bar is disabled while the request is pending, so another
        // touch cannot queue a second post.
        if (rating > 0) {
            mMyRatingBar.setEnabled(false);
            mMyRatingLabel.setText(R.string.sending);

            mMyRating = rating;

            PostImageRatingRequest request = new PostImageRatingRequest(getActivity(), mImageId, rating);
            HttpQueue.addTask(request);
        }
    }

    private void saveRating(int rating) {
        Activity activity = getActivity();

        // Skipped when the fragment is no longer attached, since the store is opened with the
        // activity.
        if (activity != null) {
            PersistentStorage store = new PersistentStorage();
            store.open(activity);
            store.setRatingForImage(mImageId, rating);
            store.close();
        }
    }

    private String getPostRatingUrl() {
        String server = getResources().getString(R.string.server_root);
        String api = "iphone_processor.php";

        // Joins the server root resource directly to the script name, so the root must already end
        // with a path separator.
        return String.format("%s%s", server, api);
    }

    /**
     * When a resource is downloaded, replace the shown image with the loaded one
     */
    @Override
    public void resourceLoaded(final String uri, final File fileDownloaded, final String errorMsg, boolean newThread) {

        // The callback can arrive after the fragment has left its activity; getActivity() is then
        // null and the view update is skipped.
        if (getActivity() != null) {
            ImageView iv = (ImageView) getView().findViewById(R.id.fullImage);

            ImageUtil.PopulateImageView.with(getApplicationContext(), iv, uri).run();

            BusProvider.getInstance().post(new OnProgressRunning(false));
        }
    }

    /**
     * Sends one rating for one image as a URL-encoded form body and reports the outcome back to
     * the fragment. The image id and rating are copied at creation, while the URL is read from the
     * enclosing fragment's mMyRatingUrl.
     */
    private class PostImageRatingRequest extends HttpRequest {

        private Context mContext;
        private String mImageId;
        private int mRating;

        public PostImageRatingRequest(Context context, String imageId, int rating) {
            mContext = context;
            mImageId = imageId;
            mRating = rating;
        }

        @Override
        public String uri() {
            return mMyRatingUrl;
        }

        @Override
        protected void onFinish(boolean success) {
            // Passes the request's own success flag to the same handler that onRead uses.
            handleResponse(success);
        }

        @Override
        protected Object onWrite() throws IOException {
            Object body;

            // With an id, the body carries the image id, rating, lower-cased cid and pid, a fixed
            // passcode field and the device's ANDROID_ID as user_id; without one, the base class
            // body is used.
            if (mImageId != null) {

                StringBuilder sb = new StringBuilder();
                sb.append("id=").append(URLEncoder.encode(mImageId));
                sb.append("&rating=").append(URLEncoder.encode(String.valueOf(mRating)));
                sb.append("&cid=").append(URLEncoder.encode(mContext.getString(R.string.cid).toLowerCase()));
                sb.append("&pid=").append(URLEncoder.encode(Model.getPid().toLowerCase()));
                sb.append("&passcode=111");
                sb.append("&user_id=").append(URLEncoder.encode(android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)));

                body = sb.toString();
            } else {
                body = super.onWrite();
            }

            return body;
        }

        @Override
        protected void onRead(HttpURLConnection conn) throws IOException {

            // Reads the whole response into one string, joining its lines without separators.
            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader buf = new BufferedReader(isr);
            String line = buf.readLine();

            StringBuilder sb = new StringBuilder();
            while (line != null) {
                sb.append(line);
                line = buf.readLine();
            }

            String res = sb.toString();
            boolean success = false;

            try {
                // The reply counts as success only if it parses as an integer 0 or higher: "0" or
                // "12" succeed, while "-1" or an error page fail, and a parse error is logged.
                int val = Integer.valueOf(res);
                if (val >= 0) {
                    success = true;
                }
            } catch (Exception e) {
                Log.e(this, "onRead", e);
            }

            handleResponse(success);
        }

        private void handleResponse(boolean success) {
            // Nothing is updated once the fragment has left its activity; both outcomes touch
            // views, so the work is posted with runOnUiThread.
            final Activity activity = getActivity();

            if (activity != null) {
                if (success) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveRating(mRating);
                            ViewUtil.displayMsgOnUI(activity, R.string.social_photo_send_rating_success, Style.INFO);
                            mMyRatingBar.setRating(mRating);
                            mMyRatingLabel.setText(R.string.social_photo_your_rating);
                        }
                    });
                } else {
                    // Set before posting, so the UI runnable puts the bar back to 0 and re-enables
                    // it for another try.
                    mMyRating = 0;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMyRatingBar.setEnabled(true);
                            mMyRatingBar.setRating(mMyRating);
                            mMyRatingLabel.setText(R.string.social_photo_please_rate);
                            ViewUtil.displayMsgOnUI(activity, R.string.social_photo_send_rating_failure, Style.ALERT);
                        }
                    });
                }
            }
        }
    }
}
