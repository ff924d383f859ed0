package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * First page of the photo frame creator (/photo_frame_creator): tells what it does and
 * starts it (/choose_post_source).
 */
public class PostIntro_Fragment extends Azimov_F {

    private static final String TAG = PostIntro_Fragment.class.getSimpleName();

    public PostIntro_Fragment() {
    }

    @Override
    protected boolean useThemeBackground() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dpToPixel(16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        TextView intro = new TextView(context);
        intro.setGravity(Gravity.CENTER);
        intro.setText(Settings.getString("SEMANTICS_photo_frame_creator_intro",
                "Take or choose a photo, put it in a frame and share it"));
        layout.addView(intro, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button start = new Button(context);
        start.setText(Settings.getString("SEMANTICS_photo_frame_creator_start", "Start"));
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceInfoUtil.post(new Nav(Nav.PATH_CHOOSE_POST_SOURCE));
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        layout.addView(start, params);

        return layout;
    }
}
