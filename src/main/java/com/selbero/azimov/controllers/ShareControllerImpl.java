/*
 * Builds the share menu item for a detail screen and routes each share choice by the target app's
 * package. createMenu inflates the item only when the configured sharable detail types allow the
 * object's display type and the item is not already in the menu. It then keeps the action
 * provider, attaches a listener, and gives the provider a plain-text send intent built from the
 * object's email subject and message. The listener changes the text or launches the intent itself
 * for some targets, records a game action for each known target, and tags any other app by its
 * label.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.ShareController;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.view.AzimovShareActionProvider;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareControllerImpl implements ShareController {

  private final DataObject mDataObj;
  private final Activity mActivity;
  private final Context mContext;

  /**
   * Logging components
   */
  private static final String TAG = ShareControllerImpl.class.toString();

  /**
   * Share action provider of the share menu item
   */
  private AzimovShareActionProvider mShareActionProvider;


  public ShareControllerImpl(DataObject dataObject, Activity activity){
    mDataObj = dataObject;
    mActivity = activity;
    mContext = mActivity.getApplicationContext();
  }

  @Override
  public void createMenu(Menu menu, MenuInflater inflater) {
    // The findItem check keeps a second createMenu call on the same menu from inflating the share
    // item twice.
    if (isStandardShareEnabled() && menu.findItem(R.id.menu_item_share) == null) {
      // Inflate the menu; this adds items to the action bar if it is present.
      inflater.inflate(R.menu.share_menu, menu);

      // Locate MenuItem with ShareActionProvider
      MenuItem item = menu.findItem(R.id.menu_item_share);

      // Fetch and store ShareActionProvider
      mShareActionProvider = (AzimovShareActionProvider) MenuItemCompat.getActionProvider(item);

      // Subject and message are read once, when the menu is built, so the send intent carries the
      // values current at that moment.
      final String msg = mDataObj.getEmailMessage(mContext);
      final String title = mDataObj.getEmailSubject(mContext);

      mShareActionProvider.setOnShareTargetSelectedListener(new AzimovShareActionProvider.OnShareTargetSelectedListener() {
        @Override
        public boolean onShareTargetSelected(AzimovShareActionProvider source, Intent intent) {
          // The chosen intent must carry a component, because its package name picks the branch.
          // Branches that return true launch the intent themselves or share through the Facebook
          // API; branches that return false start nothing here.
          String packageName = intent.getComponent().getPackageName();
          boolean suppress = true;
          if ("com.twitter.android".equalsIgnoreCase(packageName)) {
            String twitterMessage = mDataObj.getTwitterMessage(mContext);
            // Replaces the general email message with the Twitter-specific text before launching.
            intent.putExtra(android.content.Intent.EXTRA_TEXT, twitterMessage);
            mActivity.startActivity(intent);
            GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_TWITTER, mDataObj);
            suppress = true;
          } else if ("com.facebook.katana".equalsIgnoreCase(packageName)) {
            // Facebook shares through the app's own Facebook API instead of the chosen intent.
            FacebookApi.getInstance().shareViaFacebook(mActivity, mDataObj);
            GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_FACEBOOK, mDataObj);
            suppress = true;
          } else if ("com.linkedin.android".equalsIgnoreCase(packageName)) {
            GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_LINKEDIN, mDataObj);
            suppress = false;
          } else if ("com.google.android.gm".equalsIgnoreCase(packageName) ||
              "com.google.android.apps.inbox".equalsIgnoreCase(packageName)) {
            GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_EMAIL, mDataObj);
            suppress = false;
          } else if ("com.android.mms".equalsIgnoreCase(packageName) || "com.google.android.talk".equalsIgnoreCase(packageName)) {
            // Messaging targets get the intent without a subject, and it is launched here after
            // the action is recorded.
            intent.removeExtra(android.content.Intent.EXTRA_SUBJECT);
            GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_SMS, mDataObj);
            mActivity.startActivity(intent);
            suppress = true;
          } else {
            // Other apps are tagged by their visible label only once setup is complete. A package
            // that cannot be found is skipped silently, and the result is still false.
            if(Elrozo.getInstance(mContext).isSetupComplete()){
              try {
                PackageManager mPackageManager = mContext.getPackageManager();
                ApplicationInfo ai = mPackageManager.getApplicationInfo(packageName, 0);
                CharSequence c = mPackageManager.getApplicationLabel(ai);
                Elrozo.getInstance(mContext).tag(new String[]{"Sharing", c.toString()});
              } catch (PackageManager.NameNotFoundException e) {}
            }
            suppress = false;
          }
          return suppress;
        }
      });

      // Example: the provider gets an ACTION_SEND intent of type text/plain, with EXTRA_TEXT set
      // to the email message and EXTRA_SUBJECT set to the email subject.
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
      sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
      sendIntent.setType("text/plain");
      setShareIntent(sendIntent);
    }
  }

  /**
   * Checks if user sharing is enabled for DataObject type
   */
  private Boolean isStandardShareEnabled(){
    Boolean enabled;

    String type = mDataObj.getDetailsDisplayType();

    // The setting is either empty or "all", which enable sharing for every type, or a JSON array
    // of type names. Example: with ["event","speaker"] and type "speaker", the loop returns true
    // at the second entry; with type "exhibitor" it returns false. Malformed JSON is logged and
    // disables sharing.
    String sharableDetailTypes = Settings.getString("CONFIG_sharable_detail_types", "all");

    if(TextUtils.isEmpty(sharableDetailTypes) || sharableDetailTypes.equals("all")){
      enabled = true;
    } else{
      enabled = false;
      try {
        JSONArray jsonArray = new JSONArray(sharableDetailTypes);
        for(int i=0; i < jsonArray.length(); i++){
          String curType = jsonArray.optString(i);

          // Empty entries never match, even when the display type is empty too.
          if(!curType.equals("") && curType.equals(type)){
            return true;
          }
        }
      } catch (JSONException e) {
        Log.e(TAG, "CONFIG_sharable_detail_types is malformed", e);
      }
    }

    return enabled;
  }

  /**
   * Sets the intent used by the share action provider
   */
  private void setShareIntent(Intent shareIntent) {
    // Does nothing until createMenu has stored a provider.
    if (mShareActionProvider != null) {
      mShareActionProvider.setShareIntent(shareIntent);
    }
  }
}
