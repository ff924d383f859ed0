package com.selbero.azimov;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

/**
 * Shows the Facebook feed (share) dialog with the name, caption, description, link and picture extras.
 */
public class FacebookDialogActivity extends AzimovBase_Activity {

    private static final String[] FEED_PARAMS = {"name", "caption", "description", "link", "picture"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = new Bundle();
        for (String key : FEED_PARAMS) {
            String value = getIntent().getStringExtra(key);
            if (value != null) {
                params.putString(key, value);
            }
        }
        WebDialog feedDialog = new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        finish();
                    }
                }).build();
        feedDialog.show();
    }
}
