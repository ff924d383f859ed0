package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;
import com.selbero.azimov.R;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PushStatusChanged;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.view.AzimovWebView;

/**
 * One rich push message of the inbox (/richpushmessage, serial = the message id):
 * shows its body page and marks it read.
 */
public class RichPushMessage_Fragment extends AzimovFragmentImpl {

    private static final String TAG = RichPushMessage_Fragment.class.getSimpleName();

    private RichPushMessage mMessage;

    public RichPushMessage_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Nav nav = getNav();
        mMessage = nav != null ? findMessage(nav.getSerial()) : null;
        if (mMessage == null) {
            Log.e(TAG, "rich push message not found");
            return;
        }

        AzimovWebView webView = (AzimovWebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(mMessage.getMessageBodyUrl());

        if (!mMessage.isRead()) {
            mMessage.markRead();
            BusProvider.post(new PushStatusChanged());
        }
    }

    private static RichPushMessage findMessage(String messageId) {
        if (messageId == null || !PushServiceAdapter.getInstance().isStarted()) {
            return null;
        }
        for (RichPushMessage message : UAirship.shared().getRichPushManager().getRichPushInbox().getMessages()) {
            if (messageId.equals(message.getMessageId())) {
                return message;
            }
        }
        return null;
    }

    @Override
    public CharSequence getTitle() {
        if (mMessage != null) {
            return mMessage.getTitle();
        }
        return super.getTitle();
    }
}
