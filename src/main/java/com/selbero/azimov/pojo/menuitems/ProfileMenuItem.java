/*
 * Drawer row for the user's profile: when logged in it shows the attendee's name and profile
 * picture, otherwise the tab title, a placeholder icon and a not-signed-in label on the right. Its
 * badge counts unread direct messages only when the tab options ask for it. All state is computed
 * in createView, which the base constructor calls before this class's constructor body runs, and
 * refreshView repeats it; messaging bus events recount the badge.
 */
package com.selbero.azimov.pojo.menuitems;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Profile;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.otto.ActiveFragmentInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.AttendeeMessagingApi;
import com.selbero.azimov.util.ImageUtil;

/**
 * The profile menu item
 * 
 * 
 */
public class ProfileMenuItem extends AbsBadgedMenuItem {

   /**
    * Constructor
    * 
    * @param tab
    *           the tab
    */
   public ProfileMenuItem(NavigationItem tab) {
      super(tab);
   }

   /**
    * New direct messages synced
    * 
    * @param onNewDirectMessagesSynced
    *           the event
    */
   @Subscribe
   public void OnNewDirectMessagesSynced(AttendeeMessagingApi.OnNewDirectMessagesSynced onNewDirectMessagesSynced) {
      // Only a sync that actually received messages can change the unread count.
      if (onNewDirectMessagesSynced.mReceived) {
         initBadge();
      }
   }

   /**
    * A direct message conversation has been read
    * 
    * @param onDirectMessageConversationRead
    *           the event
    */
   @Subscribe
   public void onDirectMessageConversationRead(AttendeeMessagingApi.OnDirectMessageConversationRead onDirectMessageConversationRead) {
      initBadge();
   }

   @Override
   @Subscribe
   public void onFirstFragment(ActiveFragmentInfo info) {
      onReplace(info.nav);
   }

   @Override
   protected int getInflationView() {
      return R.layout.row_menudrawer_profile;
   }
   
   /** The attendee api */
   private AttendeeApi mAttendeeApi;
   
   /** The icon path of the icon */
   private String mIconPath = "";

   @Override
   protected void initGlobalViews() {
      super.initGlobalViews();

      mTxtRight = (TextView) mView.findViewById(R.id.row_menudrawer_tab_right);
      mImgIcon = (ImageView) mView.findViewById(R.id.menudrawer_tab_icon_avatar);
   }

   private TextView mTxtRight;

   @Override
   protected void createView() {
      // Set here rather than in the constructor, because MenuItem's constructor calls createView
      // first; the parent createView then reads mAttendeeApi and mIconPath through initTitle,
      // setIconDrawable and getBadgeCount.
      mAttendeeApi = AttendeeApi.getInstance();
      mIconPath = initIconPath();
      super.createView();

      // mTxtRight was found by initGlobalViews during super.createView, so it is ready here.
      if (!mAttendeeApi.isLoggedIn(mContext)) {
         mTxtRight.setVisibility(View.VISIBLE);
         mTxtRight.setText(R.string.my_profile_nav_tab_not_signed_in);
      } else {
         mTxtRight.setVisibility(View.GONE);
      }

   }

   @Override
   protected int getBadgeCount() {
      // optInt returns 0 when the key is missing, so options of {} give 0 and hide the badge,
      // while {"show_unread_message_count":1} with a logged-in user gives the unread count.
      if (mAttendeeApi.isLoggedIn(mContext) && mTab.getOptionsJson() != null) {
         if (mTab.getOptionsJson().optInt("show_unread_message_count", 0) == 1) {
            // Returns the count of unread direct messages
            return DirectMessages.getUnreadDirectMessagesCount(mContext);
         }
      }

      return 0;
   }

   @Override
   public void refreshView() {
      // Reruns the full view setup, then pushes the new name to the text view, which createView
      // alone does not do.
      createView();
      setText();
      setIconDrawable();
   }

   @Override
   public void setTextColor(int color) {
      super.setTextColor(color);
      mTxtRight.setTextColor(color);
   }

   /**
    * Returns the icon path
    * 
    */
   private String initIconPath() {
      String iconPath = "";
      // Logged out gives an empty path; logged in uses the profile picture URL, falling back to
      // the stored external picture URL, which may be null, when that URL is empty.
      if (isAttendeeInfoAvailable()) {
         Profile profile = mAttendeeApi.getProfile();
         pictureUrl = profile.getPictureUrl();
         if (!TextUtils.isEmpty(pictureUrl)) {
            iconPath = pictureUrl;
         } else {
            iconPath = PrefsGlobal.getInstance().get("external_user_picture_url", null);
         }
      }
      return iconPath;
   }

   @Override
   protected Drawable initIconDrawable() {
      // This placeholder becomes mIcon and is passed as the placeholder to the image loader.
      return mContext.getResources().getDrawable(R.drawable.profile_placeholder);
   }
   
   @Override
   protected void setIconDrawable() {
      boolean profilePhotoEnabled = Settings.getBoolean("CONFIG_user_profile_photo_enabled", true);
      if (profilePhotoEnabled) {
         ImageUtil.PopulateImageView.with(mContext, mImgIcon, mIconPath).placeholder(mIcon).run();
      } else {
        // INVISIBLE keeps the icon's space so the row layout does not shift.
        mImgIcon.setVisibility(View.INVISIBLE);
      }
   }

   private String pictureUrl;

   @Override
   protected String initTitle() {
      String title = super.initTitle();

      // Name priority when logged in: the current attendee's name if that attendee exists, else a
      // non-empty stored external profile name, else the tab title.
      if (isAttendeeInfoAvailable()) {
         Attendee user = mAttendeeApi.getCurrentAttendee(mContext);
         if (user != null && user.exist()) {
            title = user.name();
         } else {
            // the logged in user is an external account
            String userName = PrefsGlobal.getInstance().get("external_user_profile_name", null);
            if (!TextUtils.isEmpty(userName)){
               title = userName;
            }
         }

      }
      return title;

   }

   /**
    * Returns true if information is available
    * 
    * @return the boolean
    */
   private boolean isAttendeeInfoAvailable() {
      return mAttendeeApi.isLoggedIn(mContext);
   }
}
