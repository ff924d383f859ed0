/*
 * Shows a grid of recent Instagram photos under a hashtag title and passes the user's choices to
 * the parent fragment. Once the view exists, the title is colored and the parent fragment is taken
 * as the listener; initDataset then sets the hashtag text, wires grid clicks and starts the load.
 * Each outcome of the gallery request is moved onto the UI thread: success stores the list and
 * installs a new adapter, failure shows an alert, and overload asks the parent to log in. A click
 * hands over the stored list and the clicked index, so that list and the adapter must stay in
 * step.
 */
package com.selbero.instagram.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Azimov_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.instagram.connect.InstagramConnect;
import com.selbero.instagram.connect.InstagramGalleryConnect;
import com.selbero.instagram.model.GalleryPhoto;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class InstagramPreview_F extends Azimov_F {

    private String TAG = "instagram.preview";
    /**
     * Last list delivered by a successful load, null until then; it is the list given to the
     * listener on a click, while the adapter works from its own copy.
     */
    private ArrayList<GalleryPhoto> mAllPhotos;
    private GridView mGridView;
    private final static String URL = "";
    /**
     * Set in onViewCreated from the parent fragment; it stays null when there is no suitable
     * parent, and each use checks for null, so events are then dropped.
     */
    private PhotosPreviewListener mPhotoPreviewListener;

    /**
     * Implemented by the parent fragment: selection receives the whole list plus the tapped index,
     * and the login request is raised when the load reports overload.
     */
    public interface PhotosPreviewListener {
        void onPhotoSelected(ArrayList<GalleryPhoto> photos, int position);

        void onRequestLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.instagram_fragment_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) getView().findViewById(R.id.instagram_preview_hash_title))
                .setTextColor(Theme.GetColor.with(getActivity()).res(R.color.row_list_header_textColor).getColor());

        try {
            // Casting a null parent succeeds and leaves the listener null; only a parent of
            // another type throws, and that case is just logged.
            mPhotoPreviewListener = (PhotosPreviewListener) getParentFragment();
        } catch (ClassCastException e) {
            Log.e(TAG, "Parent fragment needs to implement listener");
        }
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        TextView hashTv = (TextView) getView()
                .findViewById(R.id.instagram_preview_hash_title);
        // The hashtag is read from Settings on every dataset init, and the "#" prefix is added
        // here.
        hashTv.setText("#" + Settings.getString("API_instagram_hashtag"));

        mGridView = (GridView) getView().findViewById(
                R.id.instagram_preview_gridview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // The position indexes mAllPhotos; it lines up with the grid because both are set
                // from the same result in one UI-thread step.
                if (mPhotoPreviewListener != null) {
                    mPhotoPreviewListener.onPhotoSelected(mAllPhotos, position);
                }
            }
        });

        loadImages();
    }

    /**
     * Loads images from Instagram
     */
    public void loadImages() {
        InstagramGalleryConnect.getInstance(getApplicationContext()).getRecentPhotos(getActivity(),
                new InstagramConnect.PhotosLoadListener() {
                    @Override
                    public void onSuccess(final ArrayList<GalleryPhoto> photos, final String msg) {
                        // The fragment may be detached by the time the callback arrives;
                        // getActivity is then null and the result is dropped.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!TextUtils.isEmpty(msg)) {
                                        ViewUtil.displayMsgOnUI(getActivity(), msg, Style.INFO);
                                    }

                                    // A null list keeps the previous grid and stored list as they
                                    // were, while any message is still shown.
                                    if (photos != null) {
                                        mAllPhotos = photos;
                                        // A fresh adapter replaces any earlier one, so a reload
                                        // swaps the whole grid content.
                                        mGridView.setAdapter(new GalleryPreviewPhotoAdapter(activity, photos));
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(final String errorMsg) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A message from the connection takes priority; otherwise the
                                    // generic load-failure string is shown.
                                    if (!TextUtils.isEmpty(errorMsg)) {
                                        ViewUtil.displayMsgOnUI(activity, errorMsg, Style.ALERT);
                                    } else {
                                        ViewUtil.displayMsgOnUI(activity,
                                                R.string.instagram_load_failure,
                                                Style.ALERT);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onOverloaded() {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Overload shows no message itself; the parent decides how to
                                    // handle the login.
                                    if (mPhotoPreviewListener != null) {
                                        mPhotoPreviewListener.onRequestLogin();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Adapter to display the photo thumbnails
     */
    private class GalleryPreviewPhotoAdapter extends BaseAdapter {

        /**
         * Holds a copy of the list passed in, so later changes to the caller's list do not reach
         * the grid.
         */
        private ArrayList<GalleryPhoto> mItems;
        private LayoutInflater mInflater;
        private Activity mActivity;

        public GalleryPreviewPhotoAdapter(Activity activity, List<GalleryPhoto> items) {
            mItems = new ArrayList<GalleryPhoto>(items);
            mActivity = activity;
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, since photos carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses a recycled row when the grid offers one and inflates a new thumbnail layout
            // only otherwise.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.gallery_preview_thumb, parent, false);
            } else {
                view = convertView;
            }

            GalleryPhoto item = (GalleryPhoto) getItem(position);
            final ImageView img = (ImageView) view.findViewById(R.id.thumbImage);
            final View progress = view.findViewById(R.id.progress);

            String thumbUrl = item.getThumbNailUrl();
            // Reset to the loading state on every bind, because a recycled row may still show the
            // previous photo.
            progress.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);

            ImageUtil.PopulateImageView.with(getApplicationContext(), img, thumbUrl).onImagePopulatedListener(new OnFinishListener() {
                @Override
                public void onFinish(Boolean result) {
                    // Runs whatever the result flag is, so the spinner is hidden and the image
                    // shown even when loading failed.
                    progress.setVisibility(View.GONE);
                    img.setVisibility(View.VISIBLE);
                }
            }).run();

            return view;
        }

    }
}
