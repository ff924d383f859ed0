package com.selbero.instagram.view;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.instagram.connect.InstagramGalleryConnect;
import com.selbero.instagram.model.GalleryPhoto;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

/**
 * The Instagram hashtag gallery (/gallery_instagram): shows the thumbnails of {@link InstagramPreview_F};
 * a photo opens the photos in full size ({@link InstagramGallery_Fragment}). When Instagram refuses
 * more requests from the app, the user is asked to sign in to Instagram.
 */
public class InstagramPreview_Activity_Fragment extends AzimovFragmentImpl implements
        InstagramPreview_F.PhotosPreviewListener {

    private static final String TAG = InstagramPreview_Activity_Fragment.class.getSimpleName();

    private static final String TAG_PREVIEW = "instagram_preview";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(getActivity());
        content.setId(R.id.instagram_preview_content);
        return content;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.instagram_preview_content, new InstagramPreview_F(), TAG_PREVIEW)
                    .commit();
        }
    }

    @Override
    public void onPhotoSelected(ArrayList<GalleryPhoto> photos, int position) {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.instagram_preview_content, InstagramGallery_Fragment.newInstance(photos, position))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onBackPress() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return super.onBackPress();
    }

    /**
     * Signs the user in to Instagram in a web view; the code received on the redirect url is
     * exchanged for the user's token, then the photos are loaded again.
     */
    @Override
    public void onRequestLogin() {
        final InstagramGalleryConnect connect = InstagramGalleryConnect.getInstance(getApplicationContext());
        String authorizeUrl = connect.getAuthorizeUrl();
        if (authorizeUrl == null) {
            ViewUtil.displayMsgOnUI(getActivity(), R.string.instagram_app_configuration_required, Style.ALERT);
            return;
        }

        WebView webView = new WebView(getActivity());
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setNegativeButton(R.string.cancel, null)
                .create();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(connect.getRedirectUrl())) {
                    return false;
                }
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                if (connect.isAccessDenied(uri)) {
                    ViewUtil.displayMsgOnUI(getActivity(), R.string.instagram_load_failure, Style.ALERT);
                } else {
                    connect.getToken(uri.getQueryParameter("code"), new InstagramGalleryConnect.TokenRequestListener() {

                        @Override
                        public void onSuccess(String message) {
                            reloadPreview();
                        }

                        @Override
                        public void onFailure(String errMsg) {
                            ViewUtil.displayMsgOnUI(getActivity(), errMsg, Style.ALERT);
                        }
                    });
                }
                return true;
            }
        });
        webView.loadUrl(authorizeUrl);
        dialog.show();
    }

    private void reloadPreview() {
        Util.runOnUiThread(this, new Runnable() {

            @Override
            public void run() {
                Fragment preview = getChildFragmentManager().findFragmentByTag(TAG_PREVIEW);
                if (preview instanceof InstagramPreview_F && preview.isAdded()) {
                    ((InstagramPreview_F) preview).loadImages();
                }
            }
        }, false);
    }
}
