package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pritelor.core.model.KV;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * Photo frame creator (/photo_pick): the user picks the frame (overlay) of his photo, then
 * positions the photo in it (/photo_frame). The frames are the drawables photo_frame_overlay_1,
 * photo_frame_overlay_2... titled by CONFIG_photo_frame_creator_frame_titles.
 */
public class PickOverlay_Fragment extends Azimov_F {

    private static final String TAG = PickOverlay_Fragment.class.getSimpleName();

    private static final String OVERLAY_DRAWABLE_PREFIX = "photo_frame_overlay_";

    public PickOverlay_Fragment() {
    }

    @Override
    protected boolean useThemeBackground() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dpToPixel(8);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        scrollView.addView(layout);

        JSONArray titles = Settings.getJSONArray("CONFIG_photo_frame_creator_frame_titles",
                KV.CONFIG_photo_frame_creator_frame_titles().toString());
        for (int i = 0; i < titles.length(); i++) {
            final int overlayId = getResources().getIdentifier(OVERLAY_DRAWABLE_PREFIX + (i + 1), "drawable",
                    context.getPackageName());
            if (overlayId == 0) {
                continue;
            }

            View row = View.inflate(context, R.layout.row_1line, null);
            ((TextView) row.findViewById(R.id.title)).setText(titles.optString(i));
            ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
            thumbnail.setVisibility(View.VISIBLE);
            thumbnail.setImageResource(overlayId);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frameYourPhoto(overlayId);
                }
            });
            layout.addView(row);
        }

        return scrollView;
    }

    private void frameYourPhoto(int overlayId) {
        Nav nav = getNavFromArgs();

        HashMap<String, String> query = new HashMap<String, String>();
        query.put("overlay", String.valueOf(overlayId));
        query.put("photo", nav.getQueryString("photo"));
        query.put("isFilePath", nav.getQueryBoolean("isFilePath") ? "1" : "0");
        ReplaceInfoUtil.post(new Nav(Nav.PATH_PHOTO_FRAME, query));
    }
}
