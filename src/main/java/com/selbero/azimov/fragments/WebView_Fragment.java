package com.selbero.azimov.fragments;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.model.HtmlPage;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovWebView;

import java.net.URI;

/**
 * In-app web page (/html, /web): loads the "url" query of its Nav (a web address or a
 * file bundled in the assets), the "html" query, or the html page of the "page" query.
 * May also be shown as a dialog (Util.OpenWebSite).
 */
public class WebView_Fragment extends AzimovDialog_F {

    private static final String TAG = WebView_Fragment.class.getSimpleName();

    /**
     * Argument key for a url given without a Nav (see RssFeed_F)
     */
    public static final String EXTRA_URL = "com.selbero.azimov.fragments.WebView_F.EXTRA_URL";

    private static final String ASSET_BASE_URL = "file:///android_asset/";
    private static final String MIME_TYPE = "text/html";
    private static final String ENCODING = "utf-8";

    private AzimovWebView mWebView;

    private boolean mCanGoBack = true;

    private boolean mLoading;

    public WebView_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        mWebView = (AzimovWebView) getView().findViewById(R.id.webview);

        mWebView.setWebViewClient(new InAppWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        if (savedInstanceState != null && mWebView.restoreState(savedInstanceState) != null) {
            return;
        }
        load();
    }

    private void load() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(EXTRA_URL)) {
            loadUrl(args.getString(EXTRA_URL), null);
            return;
        }

        Nav nav = getNavFromArgs();
        if (nav == null) {
            Log.e(TAG, "no url to load");
            return;
        }

        mCanGoBack = nav.getCanGoBack();

        String html = nav.getHtml();
        long pageSerial = nav.getHtmlPageSerial();
        String url = nav.getTargetUrl();

        if (!TextUtils.isEmpty(html)) {
            mWebView.loadDataWithBaseURL(ASSET_BASE_URL, html, MIME_TYPE, ENCODING, null);
        } else if (pageSerial > 0) {
            String content = new HtmlPage(pageSerial).getHtmlContent();
            mWebView.loadDataWithBaseURL(ASSET_BASE_URL, content != null ? content : "", MIME_TYPE, ENCODING, null);
        } else if (!TextUtils.isEmpty(url)) {
            loadUrl(url, nav.getPostData());
        }
    }

    private void loadUrl(String url, String postData) {
        if (TextUtils.isEmpty(Uri.parse(url).getScheme())) {
            // a file bundled with the app
            url = ASSET_BASE_URL + url;
        }

        if (!TextUtils.isEmpty(postData)) {
            mWebView.postUrl(url, postData.getBytes());
        } else {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        if (mLoading) {
            mLoading = false;
            hideActivityIndicator();
        }
        super.onDestroyView();
    }

    @Override
    public CharSequence getTitle() {
        // opened without a Nav from the rss feed
        Nav nav = getNavFromArgs();
        return nav != null ? nav.getTitle() : null;
    }

    @Override
    public boolean onBackPress() {
        if (mCanGoBack && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    private class InAppWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String urlScheme = getString(R.string.app_url_scheme);

            if (url.startsWith("mailto:")) {
                Util.email(getActivity(), url);
                return true;
            } else if (!TextUtils.isEmpty(urlScheme) && url.startsWith(urlScheme + ":")) {
                // navigation inside the app
                ReplaceInfoUtil.post(new Nav(URI.create(url)));
                return true;
            } else if (url.endsWith(".pdf")) {
                Util.loadPdfUrl(url, getActivity());
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!mLoading) {
                mLoading = true;
                showActivityIndicator();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (mLoading) {
                mLoading = false;
                hideActivityIndicator();
            }
        }
    }
}
