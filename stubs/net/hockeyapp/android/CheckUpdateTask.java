// Stand-in for HockeySDK for Android (net.hockeyapp.android), whose served versions lack these members: keeps a log cache, writes crash logs to files, reports no update.
package net.hockeyapp.android;

import android.app.Activity;
import android.os.AsyncTask;

import org.json.JSONArray;

/**
 * Asks for newer versions of the app; the stand-in has no update server, so the list of newer versions is empty
 * and no update dialog is shown.
 */
public class CheckUpdateTask extends AsyncTask<Void, String, JSONArray> {

    public CheckUpdateTask(Activity activity, String urlString, String appIdentifier, String apiToken) {
        // there is no update server to ask
    }

    @Override
    protected JSONArray doInBackground(Void... args) {
        return new JSONArray();
    }
}
