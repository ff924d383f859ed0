/*
 * Places a user's photo under a drawable overlay inside a TouchView, with a save button that posts
 * a navigation to the shared post card route. On creation it reads the overlay resource id, the
 * photo URI and an isFilePath flag from the navigation arguments. It then decodes the photo
 * downsampled toward 640 pixels on its longer side and turned upright, and decodes the overlay at
 * half size. Any bitmap left in the static TouchView.merged slot is recycled before the new
 * TouchView is built.
 */
package com.selbero.azimov.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.selbero.azimov.PhotoFrameV1Xomo.TouchView;
import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FrameYourPhoto_Fragment extends Azimov_F implements View.OnClickListener {
	private int overlayId;
	private boolean isFilePath;
	private Uri photoUri;
	private TouchView touchView;
	private Button btnSave;
	private static final int MAX_IMAGE_DIMENSION = 300;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Nav args = getNavFromArgs();
		this.overlayId = args.getQueryInt("overlay");
		this.isFilePath = args.getQueryBoolean("isFilePath");
		this.photoUri = Uri.parse(args.getQueryString("photo"));

		final View v = inflater.inflate(R.layout.fragment_frame_photo, container, false);

		Bitmap photo = null;
		if(this.photoUri != null)
		{
			try
			{
				// If resizeToMax returns null or throws (logged below), photo stays null and is
				// still passed to setPhoto.
				photo = resizeToMax(this.photoUri, 640);
			}
			catch (FileNotFoundException e)
			{
				Log.e(this, "onCreateView", e);
			}
			catch (IOException e)
			{
				Log.e(this, "onCreateView", e);
			}
		}

		this.btnSave = (Button)v.findViewById(R.id.btn_save);
		this.btnSave.setOnClickListener(this);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 2 decodes the overlay at half its width and height, a quarter of the
		// pixels.
		options.inSampleSize = 2;

		final Bitmap overlay = BitmapFactory.decodeResource(getActivity().getResources(), this.overlayId, options);

		// merged is static, so a bitmap left from an earlier screen is released and cleared before
		// the new TouchView exists.
		if(TouchView.merged != null)
		{
			TouchView.merged.recycle();
			TouchView.merged = null;
		}

		this.touchView = new TouchView(getActivity());
		this.touchView.setOverlay(overlay);
		this.touchView.setPhoto(photo);

		final FrameLayout frameLayout = (FrameLayout)v.findViewById(R.id.touch_view);
        frameLayout.addView(this.touchView);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, the second decodes with a
	 * power-of-two sample size chosen from the longer side. The result is rotated from EXIF data
	 * when isFilePath is set, or from the MediaStore orientation column otherwise; returns null
	 * when no size could be read.
	 */
	public Bitmap resizeToMax(Uri uri, int max) throws FileNotFoundException, IOException {
        ContentResolver resolver = getActivity().getContentResolver();
        InputStream stream = resolver.openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        stream = null;

        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        int w = options.outHeight > options.outWidth ? options.outHeight
                : options.outWidth;
        // Integer division: a 1500x1000 image with max 640 gives 1500/640 = 2, so the sample size
        // is 2 and the bitmap decodes at 750x500; a longer side at or under max gives 1.
        double ratio = w > max ? w / max : 1;
        options = new BitmapFactory.Options();
        options.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The first stream was read by the bounds pass and closed, so the URI is opened again.
        stream = resolver.openInputStream(uri);
        Bitmap b = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        int orientation = 0;
        if(this.isFilePath)
        {
	        // EXIF is read from the URI's path, so this branch needs a URI that maps to a file;
	        // orientation values not listed below leave 0, a rotation by nothing.
	        ExifInterface exif = new ExifInterface(uri.getPath());
	        int orientation_ = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);


			switch(orientation_)
			{
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case  ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					orientation = 180;
					break;
				case  ExifInterface.ORIENTATION_TRANSPOSE:
					orientation = 90;
					break;
				case  ExifInterface.ORIENTATION_TRANSVERSE:
					orientation = 270;
					break;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		}
		else
		{
			// getOrientation returns -1 when no single row matches, so both -1 and 0 skip the
			// rotation.
			orientation = FrameYourPhoto_Fragment.getOrientation(getActivity(), photoUri);

			if(orientation > 0)
			{
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
			}
		}

		return b;
	}

    /**
     * Floors the ratio and keeps its highest power of two, e.g. 3 gives 2 and 5 gives 4; values
     * below 1 floor to 0 and become 1, so the sample size is never zero.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

	@Override
	public void onClick(View v)
	{
		if(v.equals(this.btnSave))
		{
			final Nav nav_card = new Nav("/shared_post_card");
			ReplaceInfoUtil.post(nav_card);
		}
	}

	/**
	 * Reads the orientation column for this URI; a null cursor or any row count other than one
	 * yields -1.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    if (cursor == null || cursor.getCount() != 1) {
	        return -1;
	    }

	    cursor.moveToFirst();
	    return cursor.getInt(0);
	}
}
