package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pritelor.core.model.KV;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Upload of a photo to the LiveXP gallery (/gallery_livexp_upload, /contribute, tile
 * LXPPOSTPHOTO): the user takes or picks a photo, adds a caption and sends it to the
 * gallery upload address (CONFIG_photo_upload_image_url).
 */
public class GalleryUpload_Activity_Fragment extends Azimov_F {

    private static final String TAG = GalleryUpload_Activity_Fragment.class.getSimpleName();

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_LIBRARY = 2;

    private static final int MAX_IMAGE_DIMENSION = 1024;

    private ImageView mPreview;
    private EditText mCaption;
    private Button mUploadBtn;

    private Bitmap mPhoto;

    public GalleryUpload_Activity_Fragment() {
    }

    @Override
    protected boolean useThemeBackground() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        int padding = Util.dpToPixel(12);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        scrollView.addView(layout);

        mPreview = new ImageView(context);
        mPreview.setAdjustViewBounds(true);
        mPreview.setVisibility(View.GONE);
        layout.addView(mPreview, matchWidth());

        Button camera = new Button(context);
        camera.setText(Settings.getString("SEMANTICS_livexp_upload_take_photo", "Take a photo"));
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForPhoto(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            }
        });
        layout.addView(camera, matchWidth());

        Button library = new Button(context);
        library.setText(Settings.getString("SEMANTICS_livexp_upload_choose_photo", "Choose from library"));
        library.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startForPhoto(intent, REQUEST_LIBRARY);
            }
        });
        layout.addView(library, matchWidth());

        mCaption = new EditText(context);
        mCaption.setHint(Settings.getString("SEMANTICS_livexp_upload_caption", "Caption"));
        layout.addView(mCaption, matchWidth());

        mUploadBtn = new Button(context);
        mUploadBtn.setText(Settings.getString("SEMANTICS_livexp_upload_send", "Upload"));
        mUploadBtn.setEnabled(false);
        mUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
        layout.addView(mUploadBtn, matchWidth());

        return scrollView;
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void startForPhoto(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + intent.getAction(), e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        Bitmap photo = null;
        if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
            // the camera returns a small picture in the "data" extra
            photo = (Bitmap) data.getExtras().get("data");
        } else if (requestCode == REQUEST_LIBRARY && data.getData() != null) {
            photo = decodePhoto(data.getData());
        }

        if (photo != null) {
            mPhoto = photo;
            mPreview.setImageBitmap(photo);
            mPreview.setVisibility(View.VISIBLE);
            mUploadBtn.setEnabled(true);
        }
    }

    private Bitmap decodePhoto(Uri uri) {
        InputStream in = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            in = getActivity().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_IMAGE_DIMENSION) {
                options.inSampleSize *= 2;
            }
            in = getActivity().getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "decodePhoto", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "decodePhoto close", e);
                }
            }
        }
    }

    /**
     * @return the gallery upload address: CONFIG_photo_upload_image_url with the client id,
     * the event id and "upload" in its %@ places
     */
    private String getUploadUrl() {
        String url = Settings.getString("CONFIG_photo_upload_image_url", KV.CONFIG_photo_upload_image_url());
        String[] values = new String[]{getString(R.string.cid).toLowerCase(), Model.getPid().toLowerCase(), "upload"};
        for (String value : values) {
            url = url.replaceFirst("%@", Uri.encode(value));
        }
        return url;
    }

    private void upload() {
        final Activity activity = getActivity();
        if (mPhoto == null || !NetworkUtil.internetConnectedOrCrouton(activity)) {
            return;
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        mPhoto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        final Bundle params = new Bundle();
        params.putByteArray("photo.jpg", jpeg.toByteArray());
        String caption = mCaption.getText().toString().trim();
        if (!TextUtils.isEmpty(caption)) {
            params.putString("caption", caption);
        }
        final String url = getUploadUrl();

        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(getString(R.string.sending));
        progress.setCancelable(false);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    Util.openUrl(url, "POST", params);
                    success = true;
                } catch (IOException e) {
                    Log.e(TAG, "upload", e);
                    success = false;
                }

                final boolean uploaded = success;
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        if (uploaded) {
                            ViewUtil.displayMsgOnUI(activity,
                                    Settings.getString("SEMANTICS_livexp_upload_done", "Photo uploaded"), Style.CONFIRM);
                            if (isAdded()) {
                                getFragmentManager().popBackStack();
                            }
                        } else {
                            ViewUtil.displayMsgOnUI(activity,
                                    Settings.getString("SEMANTICS_livexp_upload_failed", "The photo could not be uploaded"), Style.ALERT);
                        }
                    }
                });
            }
        }).start();
    }
}
