package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.util.ImageUtil;

import org.mcsoxford.rss.RSSItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The thumbnails grid of a photo gallery feed (the items' "thumbnail_url" tag).
 */
public class GalleryPreviewImageAdapter extends BaseAdapter {

    private final List<RSSItem> mItems;
    private final Activity mActivity;
    private final LayoutInflater mInflater;

    public GalleryPreviewImageAdapter(Activity activity, List<RSSItem> items) {
        mItems = new ArrayList<RSSItem>(items);
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.gallery_preview_thumb, parent, false);
        } else {
            view = convertView;
        }

        RSSItem item = (RSSItem) getItem(position);
        final ImageView img = (ImageView) view.findViewById(R.id.thumbImage);
        final View progress = view.findViewById(R.id.progress);

        progress.setVisibility(View.VISIBLE);
        img.setVisibility(View.GONE);

        ImageUtil.PopulateImageView.with(mActivity.getApplicationContext(), img, item.getCustomTag("thumbnail_url"))
                .onImagePopulatedListener(new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean result) {
                        progress.setVisibility(View.GONE);
                        img.setVisibility(View.VISIBLE);
                    }
                }).run();

        return view;
    }
}
