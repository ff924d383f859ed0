/*
 * Holds a titled media link tied to a data extension record, and adapts a list of them into
 * single-line rows that show a music or video play icon next to the title.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

import java.util.List;

public class MediaLink {

    private String mLink;
    private String mTitle;
    private String mDataExtensionKey;
    /**
     * Final and without a setter: fixed by the constructor, unlike the other fields.
     */
    private final long mDataExtSerial;

    public String getLink() {
        return mLink;
    }

    public void setLink(String mLink) {
        this.mLink = mLink;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getDataExtensionKey() {
        return mDataExtensionKey;
    }

    public void setDataExtensionKey(String mDataExtensionKey) {
        this.mDataExtensionKey = mDataExtensionKey;
    }

    public long getDataExtSerial() {
        return mDataExtSerial;
    }

    public MediaLink(String link, String title, String dataExtensionKey, long dataExtSerial){
        this.mLink = link;
        this.mTitle = title;
        this.mDataExtensionKey = dataExtensionKey;
        this.mDataExtSerial = dataExtSerial;
    }

    /**
     * Binds each MediaLink into row_1line, using R.id.title as the text view the superclass fills.
     */
    public static class MediaLinkAdapter extends ArrayAdapter<MediaLink> {
        public MediaLinkAdapter(Context context, List<MediaLink> items) {
            super(context, R.layout.row_1line,R.id.title,items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or reuses the row and sets R.id.title from toString(); the
            // title is overwritten below with getTitle().
            final View view = super.getView(position, convertView, parent);

            final MediaLink means = getItem(position);

            int iconResource = R.drawable.play_video;

            // Only the exact key "music" picks the music icon; every other key gets the video
            // icon. The key must not be null.
            if(means.getDataExtensionKey().equals("music")){
                iconResource = R.drawable.play_music;
            }

            ImageView iconIV = (ImageView) view.findViewById(R.id.thumbnail);
            iconIV.setImageResource(iconResource);
            // Visibility is set on every bind rather than relying on the layout's default or on a
            // reused row.
            iconIV.setVisibility(View.VISIBLE);
            TextView titleTV = (TextView)view.findViewById(R.id.title);
            titleTV.setText(means.getTitle());
            return view;
        }
    }
}
