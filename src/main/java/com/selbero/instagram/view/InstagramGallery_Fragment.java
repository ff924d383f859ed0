package com.selbero.instagram.view;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.instagram.connect.InstagramThumbnailsConnect;
import com.selbero.instagram.model.GalleryPhoto;

import java.util.ArrayList;

/**
 * Pages through Instagram photos in full size, with their caption and author. The photos come
 * from the arguments (the preview's photos) or, when opened by its Nav path (/instagram, the
 * photo position as selected tab), from the header thumbnails.
 */
public class InstagramGallery_Fragment extends AzimovFragmentImpl {

    private static final String TAG = InstagramGallery_Fragment.class.getSimpleName();

    public static final String EXTRA_PHOTOS = "InstagramGallery_Fragment.EXTRA_PHOTOS";
    public static final String EXTRA_POSITION = "InstagramGallery_Fragment.EXTRA_POSITION";

    public static InstagramGallery_Fragment newInstance(ArrayList<GalleryPhoto> photos, int position) {
        InstagramGallery_Fragment fragment = new InstagramGallery_Fragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_PHOTOS, photos);
        args.putInt(EXTRA_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lxp_gallery, container, false);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.thumbsGridView).setVisibility(View.GONE);
        ViewPager pager = (ViewPager) getView().findViewById(R.id.gallery_pager);
        pager.setVisibility(View.VISIBLE);

        ArrayList<GalleryPhoto> photos = null;
        int position = 0;
        Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRA_PHOTOS)) {
            photos = (ArrayList<GalleryPhoto>) args.getSerializable(EXTRA_PHOTOS);
            position = args.getInt(EXTRA_POSITION, 0);
        } else {
            photos = InstagramThumbnailsConnect.getInstance(getApplicationContext()).getPhotos();
            Nav nav = getNav();
            position = nav == null ? 0 : Math.max(nav.getSelectedTab(), 0);
        }
        if (photos == null) {
            photos = new ArrayList<GalleryPhoto>();
        }
        pager.setAdapter(new PhotoPagerAdapter(photos));
        pager.setCurrentItem(position);
    }

    /**
     * A page per photo
     */
    private class PhotoPagerAdapter extends PagerAdapter {

        private final ArrayList<GalleryPhoto> mPhotos;

        PhotoPagerAdapter(ArrayList<GalleryPhoto> photos) {
            mPhotos = photos;
        }

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GalleryPhoto photo = mPhotos.get(position);
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_gallery_image, container, false);

            ImageView image = (ImageView) page.findViewById(R.id.fullImage);
            ImageUtil.PopulateImageView.with(getApplicationContext(), image, photo.getStandardUrl())
                    .placeholder(ViewUtil.PLACEHOLDER_TYPE.GENERIC).run();

            TextView description = (TextView) page.findViewById(R.id.description);
            description.setText(photo.getCaption());
            description.setVisibility(TextUtils.isEmpty(photo.getCaption()) ? View.GONE : View.VISIBLE);

            TextView author = (TextView) page.findViewById(R.id.author);
            if (TextUtils.isEmpty(photo.getUserName())) {
                author.setVisibility(View.GONE);
            } else {
                author.setText(getString(R.string.submitted_by_x, photo.getUserName()));
            }

            // Instagram photos are not rated in the app
            page.findViewById(R.id.averageRatingBar).setVisibility(View.GONE);
            page.findViewById(R.id.myRatingLabel).setVisibility(View.GONE);
            page.findViewById(R.id.myRatingBar).setVisibility(View.GONE);

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
