package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selbero.azimov.Settings;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Photo frame creator (/choose_post_source): the user takes a photo with the camera or picks
 * one of the library, then chooses its frame (/photo_pick).
 */
public class ChoosePostSource_Fragment extends Azimov_F {

    private static final String TAG = ChoosePostSource_Fragment.class.getSimpleName();

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LIBRARY = 2;

    private static final String STATE_CAMERA_FILE = "state_camera_file";

    private Uri mCameraFileUri;

    public ChoosePostSource_Fragment() {
    }

    @Override
    protected boolean useThemeBackground() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCameraFileUri = savedInstanceState.getParcelable(STATE_CAMERA_FILE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_CAMERA_FILE, mCameraFileUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dpToPixel(16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);

        Button camera = new Button(context);
        camera.setText(Settings.getString("SEMANTICS_photo_frame_take_photo", "Take a photo"));
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        layout.addView(camera, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button library = new Button(context);
        library.setText(Settings.getString("SEMANTICS_photo_frame_choose_photo", "Choose from library"));
        library.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhoto();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        layout.addView(library, params);

        return layout;
    }

    private void takePhoto() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        mCameraFileUri = Uri.fromFile(new File(folder, name));

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFileUri);
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no camera app", e);
        }
    }

    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_LIBRARY);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no gallery app", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CAMERA && mCameraFileUri != null) {
            pickOverlay(mCameraFileUri, true);
        } else if (requestCode == REQUEST_LIBRARY && data != null && data.getData() != null) {
            pickOverlay(data.getData(), false);
        }
    }

    private void pickOverlay(Uri photo, boolean isFilePath) {
        HashMap<String, String> query = new HashMap<String, String>();
        query.put("photo", photo.toString());
        query.put("isFilePath", isFilePath ? "1" : "0");
        ReplaceInfoUtil.post(new Nav(Nav.PATH_PHOTO_PICK_OVERLAY, query));
    }
}
