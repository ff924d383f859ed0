/*
 * Shows the merged photo-frame bitmap held in TouchView.merged and writes a JPEG copy of it to
 * FileCache when the view is created. It then offers several ways to pass that image on: an
 * ACTION_SEND intent behind the share menu item, a save to the public Pictures folder, and
 * listeners for Facebook, Twitter and email. The cached file path set in onViewCreated is what the
 * menu intent and the Twitter and email listeners read, so they carry the image only after that
 * save succeeded. The save and Facebook flags block a second save or upload of the same image for
 * as long as this fragment lives.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.PhotoFrameV1Xomo.TouchView;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.util.FacebookUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovShareActionProvider;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SharePostCard_Fragment extends Azimov_F {
	/**
	 * Built once in onViewCreated as "<app name>_<millis>.jpg" and shared by the cached copy and
	 * the library copy, so both files end up with the same name.
	 */
	private String mImageShortFileName;
	/**
	 * Holds the absolute path of the cached JPEG; it stays null if FileCache returned no file or
	 * the file is missing, and every reader checks it for empty first.
	 */
	private String mAbsImageCacheFilePath;
	private TextView mFacebookShareBtn;
	private TextView mTwitterShareBtn;
	private TextView mEmailShareBtn;
	private TextView mLibrarySaveBtn;
	/**
	 * Set by the background save thread once the gallery-notify step is reached; later save clicks
	 * only show an info message.
	 */
	private boolean mSavedToLibrary;
	/**
	 * Set only in the upload-success callback; while it is true the Facebook listener shows an
	 * info message instead of uploading again.
	 */
	private boolean mSharedToFacebook;

	/**
	 * Stays null until onCreateOptionsMenu runs, and setShareIntent skips the update while it is
	 * null.
	 */
	AzimovShareActionProvider mShareActionProvider;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate menu resource file.
		inflater.inflate(R.menu.share_menu, menu);

		// Locate MenuItem with ShareActionProvider
		final MenuItem item = menu.findItem(R.id.menu_item_share);

		// Fetch and store ShareActionProvider
		mShareActionProvider = (AzimovShareActionProvider) MenuItemCompat.getActionProvider(item);

		// Facebook-specific text is preferred; an empty or missing value falls back to the generic
		// postcard key, read with "My Photo Frame" as its default.
		String msg = Settings.getString("SEMANTICS_livexp_share_postcard_facebook");
		if (TextUtils.isEmpty(msg)) {
			msg = Settings.getString("SEMANTICS_livexp_share_postcard", "My Photo Frame");
		}

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("image/*");
		// Without a cached path the intent is still set, carrying only text and no image stream.
		if (!TextUtils.isEmpty(mAbsImageCacheFilePath)) {
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mAbsImageCacheFilePath)));
		}
		// The same message goes into text, title and subject, so a receiving app that reads any
		// one of them gets it.
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		sendIntent.putExtra(Intent.EXTRA_TITLE, msg);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, msg);
		setShareIntent(sendIntent);

		super.onCreateOptionsMenu(menu, inflater);
	}

	// Call to update the share intent
	private void setShareIntent(Intent shareIntent) {
		// The provider exists only after the menu has been inflated, so a call made earlier is
		// dropped.
		if (mShareActionProvider != null) {
			mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The millisecond timestamp keeps successive postcards from overwriting each other, e.g.
		// "<app name>_1234.jpg" and then "<app name>_1290.jpg".
		mImageShortFileName = this.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg";
		// Encodes TouchView.merged at JPEG quality 100; the path is kept only when a file actually
		// exists afterwards.
		final File file = FileCache.getInstance().save(false, TouchView.merged, mImageShortFileName, Bitmap.CompressFormat.JPEG, 100);
		if (file != null && file.exists()) {
			mAbsImageCacheFilePath = file.getAbsolutePath();
		}

		// Reports a PHOTO_FRAME action to GameApi every time this view is created.
		GameApi.getInstance().triggerAction(GameActionType.PHOTO_FRAME);

		// enables the share menu
		setHasOptionsMenu(true);
	}

	private File createImageFile() throws IOException {
		// Only builds the path; the file itself is created, or an existing file of that name
		// replaced, when the save thread opens a FileOutputStream on it.
		File image = new File(getAlbumDir() + "/" + mImageShortFileName);
		return image;
	}

	private File getAlbumDir() throws IOException {
		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this.getString(R.string.app_name));
		if (!storageDir.exists()) {
			// The mkdirs result is ignored, so a failure to create the folder shows up later as an
			// exception from the FileOutputStream, which the save thread catches.
			storageDir.mkdirs();
		}
		return storageDir;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_share_photo, container, false);

		// When there is no merged bitmap, the image view keeps its layout default.
		if (TouchView.merged != null) {
			final ImageView iv = (ImageView) v.findViewById(R.id.postcard_image);
			iv.setImageBitmap(TouchView.merged);
		}

		// Only the save and create-new buttons get listeners here.
		mLibrarySaveBtn = (Button) v.findViewById(R.id.save_to_library);
		mLibrarySaveBtn.setOnClickListener(saveToLibrary);

		Button b = (Button) v.findViewById(R.id.create_new_postcard);
		b.setOnClickListener(createNew);

		return v;
	}

	private View.OnClickListener saveToLibrary = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A second tap after a successful save only shows an info message.
			if (mSavedToLibrary) {
				ViewUtil.displayMsgOnUI(SharePostCard_Fragment.this.getActivity(), "Photo already saved in library", Style.INFO);
				return;
			}

			if (TouchView.merged != null) {
				final ProgressDialog d = new ProgressDialog(SharePostCard_Fragment.this.getActivity());
				d.setMessage("Saving ...");
				d.show();

				// File I/O runs off the UI thread, and the progress dialog is dismissed in finally
				// whether the save succeeds or throws.
				Thread t = new Thread() {

					public void run() {
						try {
							File f = createImageFile();

							// Set up outstream and save it to the specified path 
							OutputStream os;
							os = new FileOutputStream(f);

							// Re-encodes the bitmap at quality 100 instead of copying the cached
							// file.
							TouchView.merged.compress(Bitmap.CompressFormat.JPEG, 100, os);
							os.flush();
							os.close();

							//   notify the gallery 				
							Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(f);
							mediaScanIntent.setData(contentUri);
							// LocalBroadcastManager delivers only to receivers registered in this
							// app's process; the system scan is requested separately by scanFile
							// below.
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mediaScanIntent);

							// Set before scanning and viewing, so a failure in those later steps
							// still counts the image as saved.
							SharePostCard_Fragment.this.mSavedToLibrary = true;

							// The scan callback only logs the path and the resulting content URI.
							MediaScannerConnection.scanFile(getApplicationContext(), new String[] { f.getAbsolutePath() }, null,
									new MediaScannerConnection.OnScanCompletedListener() {
										public void onScanCompleted(String path, Uri uri) {
											Log.d("SharePostCard", "file " + path + " was scanned successfully: " + uri);
										}
									});
							
							// Opens the saved file in a viewer app through the file URI built
							// above.
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(contentUri, "image/*");
							startActivity(intent);
							
						} catch (Exception e) {
							// A failure in any step (path, write, broadcast or viewer launch) is
							// logged, and the dialog still closes.
							Log.e(SharePostCard_Fragment.class.getName(), e.getMessage(), e);
						} finally {
							d.dismiss();
						}
					}
				};
				t.start();
			}
		}
	};

	/*
	 *  On facebook the sequence where:
	 *  -the user clicks the share
	 *  -our app shows a progress dialog
	 *  -the facebook is called
	 *  	-the user can press back and not go through the sharing. For this we will not enable
	 *  	the share icon until the sharing process is completed
	 */
	private View.OnClickListener shareToFB = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mSharedToFacebook) {
				ViewUtil.displayMsgOnUI(SharePostCard_Fragment.this.getActivity(), "Photo already shared in Facebook", Style.INFO);
				return;
			}

			if (TouchView.merged != null) {
				// The button stays disabled until a success, failure or cancel callback re-enables
				// it, so repeated taps cannot start parallel uploads.
				mFacebookShareBtn.setEnabled(false);
				// Uploads a fresh in-memory JPEG, which is null if compression threw.
				final byte[] pictureData = bitmapTobyteArray(TouchView.merged);
				final ProgressDialog progress = new ProgressDialog(getActivity());
				progress.setMessage("Uploading...");

				String shareMsg = Settings.getString("SEMANTICS_livexp_share_postcard_facebook");
				if (TextUtils.isEmpty(shareMsg)) {
					shareMsg = Settings.getString("SEMANTICS_livexp_share_postcard", "My Photo Frame");
				}				
				
				// Progress is shown only when FacebookUtil signals that it is about to upload, and
				// it is dismissed in the success callback.
				FacebookUtil.sharePhotoViaFacebook(getActivity(), shareMsg, pictureData, new FacebookUtil.FacebookPhotoUploadListener() {

					@Override
					public void onFacebookPhotoUploaded(String objectId) {
						SharePostCard_Fragment.this.mSharedToFacebook = true;
						progress.dismiss();
						mFacebookShareBtn.setEnabled(true);
					}

					@Override
					public void onFacebookPhotoFail(String responseMsg) {
						// The failure and cancel callbacks touch the UI only while the fragment is
						// still attached to an activity.
						Activity context = getActivity();
						if (context != null) {
							ViewUtil.displayMsgOnUI(getActivity(), "Photo not uploaded to Facebook: ", Style.ALERT);
							mFacebookShareBtn.setEnabled(true);
						}
					}

					@Override
					public void onFacebookPhotoBeforeUpload() {
						progress.show();
					}

					@Override
					public void onFacebookPhotoCancel() {
						Activity context = getActivity();
						if (context != null) {
							ViewUtil.displayMsgOnUI(getActivity(), "Facebook photo upload cancelled", Style.ALERT);
							mFacebookShareBtn.setEnabled(true);
						}
					}
				});
			}
		}
	};

	/**
	 * Compresses at JPEG quality 100 into memory and returns null when compression throws, so
	 * callers get no bytes rather than an exception.
	 */
	private byte[] bitmapTobyteArray(Bitmap bitmap) {
		byte[] byteArray = null;
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteArray = stream.toByteArray();
		} catch (Exception e) {
			Log.e(this, "bitmapTobyteArray", e);
		}
		return byteArray;
	}

	private View.OnClickListener shareToTwitter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (TouchView.merged != null) {
				final Activity context = getActivity();
				// Twitter needs the cached file path, so nothing happens if the save in
				// onViewCreated failed or the fragment is detached.
				if (context != null && !TextUtils.isEmpty(mAbsImageCacheFilePath)) {
					String shareMsg = Settings.getString("SEMANTICS_livexp_share_postcard_twitter");
					if (TextUtils.isEmpty(shareMsg)) {
						shareMsg = Settings.getString("SEMANTICS_livexp_share_postcard", "My Photo Frame");
					}
					
					ShareUtil.shareViaTwitter(getActivity(), shareMsg, mAbsImageCacheFilePath);
				}
			}
		}
	};

	private View.OnClickListener shareToEmail = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (TouchView.merged != null) {
				final Context context = getActivity();

				// Email also requires the cached file to still exist on disk at click time.
				if (context != null && !TextUtils.isEmpty(mAbsImageCacheFilePath)) {
					File imageFile = new File(mAbsImageCacheFilePath);
					if (imageFile != null && imageFile.exists()) {
						// The button is disabled only for the duration of the shareViaEmail call
						// and re-enabled as soon as that call returns.
						mEmailShareBtn.setEnabled(false);
						String shareMsgBody = Settings.getString("SEMANTICS_livexp_share_postcard_email_body");
						if (TextUtils.isEmpty(shareMsgBody)) {
							shareMsgBody = Settings.getString("SEMANTICS_livexp_share_postcard", "My Photo Frame");
						}
						
						// An unset subject key gives an empty subject.
						String shareMsgTitle = Settings.getString("SEMANTICS_livexp_share_postcard_email_subject", "");
						
						ShareUtil.shareViaEmail(context, shareMsgTitle, shareMsgBody, imageFile);
						mEmailShareBtn.setEnabled(true);
					}
				}
			}
		}
	};

	private View.OnClickListener createNew = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Passes the current activity and a count of 3 to
			// Navigation_Activity.removeLastFragments.
			Navigation_Activity.removeLastFragments(getActivity(), 3);
		}
	};
}
