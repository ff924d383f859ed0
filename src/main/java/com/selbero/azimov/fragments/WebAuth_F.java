/*
 * Runs a web sign-in flow in a WebView and hands the result to the hosting activity. The page URL
 * and a redirect marker come from the arguments. The view client checks each navigation and each
 * page start, and a URL containing the marker is parsed into a Bundle and sent to onWebAuthFinish
 * instead of being loaded. Progress reaches the activity only if it implements
 * OnProgressChangedListener, while OnWebAuthFinishListener is required and checked on attach.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.AzimovWebView;

/**
 * Web Authorization Fragment
 */
public class WebAuth_F extends Azimov_F {
	public static final String TAG = "WebAuth_F";

	/**
	 * Argument keys; initDataset loads nothing unless both are present.
	 */
	public static final String KEY_URL = "com.selbero.azimov.fragments.WebAuth_F.KEY_URL";
	public static final String KEY_REDIRECT_URL = "com.selbero.azimov.fragments.WebAuth_F.KEY_REDIRECT_URL";

	/**
	 * Substring matched against every URL the view navigates to or starts.
	 */
	private String mRedirectUrl;

	private OnProgressChangedListener mListenerProgress;

	private OnWebAuthFinishListener mWebAuthListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnProgressChangedListener) {
			mListenerProgress = (OnProgressChangedListener) activity;
		}

		// The host must implement this; a failed cast is rethrown with a message naming the
		// activity.
		try {
			mWebAuthListener = (OnWebAuthFinishListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnWebAuthFinishListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {
		AzimovWebView webView = (AzimovWebView) getView().findViewById(R.id.webview);

		webView.setWebViewClient(new AuthWebViewClient());
		webView.setWebChromeClient(new AuthWebChromeClient());

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);

		String url = null;

		Bundle data = getArguments();
		if (data != null && data.containsKey(KEY_URL) && data.containsKey(KEY_REDIRECT_URL)) {
			url = data.getString(KEY_URL);
			mRedirectUrl = data.getString(KEY_REDIRECT_URL);
		}

		if (url != null) {
			// Stops any load in progress and clears history before opening the sign-in page.
			webView.stopLoading();
			webView.clearHistory();
			webView.loadUrl(url);
		}
	}

	private class AuthWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matches by substring anywhere in the URL; a matching URL is handled here and not
			// loaded.
			if (url.contains(mRedirectUrl)) {
				processRedirectUrl(url);
				return true;
			}
			return false;
		}

		private void processRedirectUrl(String url) {
			// parse the url parameters
			Bundle values = Util.parseUrl(url);

			// notify the listener
			mWebAuthListener.onWebAuthFinish(values);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Also checked here because a load started by loadUrl does not pass through
			// shouldOverrideUrlLoading; the load is stopped before the listener is called.
			if (url.contains(mRedirectUrl)) {
				// stop loading
				view.stopLoading();

				// redirect
				processRedirectUrl(url);

			} else {
				super.onPageStarted(view, url, favicon);
			}
		}

	}

	private class AuthWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// WebView reports progress from 0 to 100; it is forwarded only when the host listens.
			if (mListenerProgress != null) {
				mListenerProgress.onProgressChanged(newProgress);
			}
		}
	}

	/**
	 * Receives the parameters parsed from the redirect URL.
	 */
	public interface OnWebAuthFinishListener {
		public void onWebAuthFinish(Bundle values);
	}

	public interface OnProgressChangedListener {
		public void onProgressChanged(int progress);
	}

}
