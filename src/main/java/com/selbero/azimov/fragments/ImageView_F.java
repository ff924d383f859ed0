package com.selbero.azimov.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the slideshow: shows the image of the assets named by the "asset" argument.
 */
public class ImageView_F extends Azimov_F {

    private static final String TAG = ImageView_F.class.getSimpleName();

    public static final String KEY_ASSET = "asset";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        Bundle args = getArguments();
        String asset = args != null ? args.getString(KEY_ASSET) : null;
        if (asset != null) {
            InputStream in = null;
            try {
                in = getActivity().getAssets().open(asset);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                imageView.setImageBitmap(bitmap);
            } catch (IOException e) {
                Log.e(TAG, "cannot open " + asset, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "close", e);
                    }
                }
            }
        }
        return imageView;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }
}
