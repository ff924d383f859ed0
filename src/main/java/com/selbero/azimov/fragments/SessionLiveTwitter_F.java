/*
 * Shows a Twitter mobile search for the session's hashtag inside a WebView. onViewCreated
 * configures the WebView and then loads the search URL. The hashtag comes from the Event found for
 * the "details_session_id" argument. Without a hashtag the WebView is hidden. Back presses step
 * through the WebView's history before leaving the fragment.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnBackPressListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SessionLiveTwitter_F extends Fragment implements OnBackPressListener
{

    private static final String TWITTER_URL = "https://mobile.twitter.com/search?src=hash&q=";

    private WebView webView;

    private String mSessionId;

    private DataObject mDataObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null root, so the layout's root parameters are not resolved against a
        // container.
        return inflater.inflate(R.layout.fragment_session_live_twitter, null);
    }

    private WebChromeClient initChromeClient()
    {
        return new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // The loading indicator is hidden once the page reports full progress, but only
                // while this fragment still has a view.
                if (newProgress == 100 && SessionLiveTwitter_F.this.getView() != null) {
                    SessionLiveTwitter_F.this.getView().findViewById(R.id.pb_loading).setVisibility(View.GONE);
                }
            }
        };
    }

    private void initWebView()
    {
        webView = (WebView) getView().findViewById(R.id.web_view);
        webView.setWebChromeClient(initChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initWebView();

        loadUrl();

    }

    private void loadUrl()
    {
        try {

            String hashtag = null;

            DataObject dataObject = getDataObjectFromSessionId();

            if (dataObject instanceof Event) {
                Event event = (Event) dataObject;
                hashtag = event.hashtag();
            }

            if (!TextUtils.isEmpty(hashtag)) {

                // The hashtag is URL-encoded so characters such as '#' become query-safe; for
                // example, "#conf" becomes "%23conf".
                hashtag = URLEncoder.encode(hashtag, "UTF-8");
                String url = TWITTER_URL + hashtag;
                webView.loadUrl(url);
            } else {
                // no hash tag specified
                webView.setVisibility(View.GONE);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(this, "loadUrl", e);
        }
    }


    /**
     * Get session id from arguments
     * @return
     */
    private String getSessionId() {
        if (mSessionId == null) {
            mSessionId = getArguments().getString("details_session_id");
        }
        return mSessionId;
    }

    private DataObject getDataObjectFromSessionId() {
        if (mDataObject == null) {
            mDataObject = SessionLiveApi.getDataObjectBySessionId(getSessionId());
        }
        return mDataObject;
    }

    @Override
    public boolean onBackPress()
    {

        // Returns true only when there was page history to go back through; otherwise the back
        // press is left to the host.
        boolean canGoBack = webView.canGoBack();

        if (canGoBack){
            webView.goBack();
        }

        return canGoBack;
    }
}
