/*
 * Builds share options and share text, and opens the matching share channel. getShareItemsAndIcons
 * filters the share_items resource by settings, credentials and phone support. The text builders
 * fill {:key:} tags from a DataObject, a value map or Settings, and append the app download text.
 * makeShareView builds a details row whose click shares its DataObject through the chosen channel
 * and then reports the share to GameApi, AnalyticsUtils and Elrozo. ShareUtil's methods are all
 * static and it holds no fields.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.LinkedIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class ShareUtil {
	
	/**
	 * Pairs a share option's label from share_items with the drawable id resolved from the icon
	 * name at the same index.
	 */
	public static class ShareItem {
		
		public String label;
		public int iconResId;
		
		public ShareItem(String lbl, int iconId) {
			label = lbl;
			iconResId = iconId;
		}
		
	}
	
	/**
	 * Get the available share items based on user context
	 */
	public static ShareItem[] getShareItemsAndIcons(Context ctx) {
		// share_items and share_item_icons are read as parallel arrays, so the icon for
		// shareItems[i] is shareItemsIcons[i], and the icon array must be at least as long as the
		// item array.
		String[]	 		shareItems = ctx.getResources().getStringArray(R.array.share_items);
		String[] shareItemsIcons = ctx.getResources().getStringArray(R.array.share_item_icons);
		
		boolean	disableTwitter = false;
		boolean disableFacebook = false;
		
		// This first pass only records whether Twitter or Facebook lacks a key or a secret in
		// Settings; an empty or missing value disables that channel even when its CONFIG_share
		// flag is on.
		for (String item : shareItems){
			if (item.equals(ctx.getString(R.string.Twitter)) && (TextUtils.isEmpty(Settings.getString("AUTH_twitter_key", null)) || TextUtils.isEmpty(Settings.getString("AUTH_twitter_secret", null))))
				disableTwitter = true;
			if (item.equals(ctx.getString(R.string.Facebook)) && (TextUtils.isEmpty(Settings.getString("AUTH_facebook_key", null)) || TextUtils.isEmpty(Settings.getString("AUTH_facebook_secret", null))))
				disableFacebook = true;
		}
		
		List<ShareItem> availableItems = new ArrayList<ShareItem>();
		
		// An item is kept only if its channel is allowed: Twitter and Facebook need credentials
		// and their CONFIG_share flag, email needs CONFIG_share_email, and SMS needs
		// CONFIG_share_sms and a phone radio. A label matching none of these is always kept, and
		// the order follows share_items.
		for(int i = 0; i < shareItems.length; i++) {
			String item = shareItems[i];
			
			if(ctx.getString(R.string.Twitter).equals(item) && ((disableTwitter) || (!Settings.getBoolean("CONFIG_share_twitter", false)))) {
				continue;
			}
			
			if(ctx.getString(R.string.Facebook).equals(item) && ((disableFacebook) || (!Settings.getBoolean("CONFIG_share_facebook", false)))) {
				continue;
			}
			
			if(ctx.getString(R.string.email).equals(item) && (!Settings.getBoolean("CONFIG_share_email", false))) {
				continue;
			}
			
			if(ctx.getString(R.string.Sms).equals(item)) {
				TelephonyManager manager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				
				// getPhoneType returns 0 (PHONE_TYPE_NONE) on a device without telephony, so SMS
				// is dropped there.
				boolean phone_enabled = (manager.getPhoneType() != 0);

				if((!Settings.getBoolean("CONFIG_share_sms", false)) || (!phone_enabled)) {
					continue;
				}
			}
			
			int resId = Reflect.getResourceId("drawable", shareItemsIcons[i]);
			
			availableItems.add(new ShareItem(shareItems[i], resId));
		}
		

		return availableItems.toArray(new ShareItem[availableItems.size()]);
	}
	
	/**
	 * Get the available share items based on user context
	 */
	public static String[] getShareItems(Context ctx) {
		
		// Labels come from the filtered list, so the result has the same order and length but no
		// icons.
		ShareItem[] sharesItemsOj = getShareItemsAndIcons(ctx);
		
		String[] strItems = new String[sharesItemsOj.length];
		
		for(int i = 0; i < strItems.length; i++) {
			strItems[i] = sharesItemsOj[i].label;
		}
		
		return strItems;
	}
	
	/**
	 * Fills check_out_x_event_at_y with the given label and the info_event_name setting, then adds
	 * a space and the download text; when that text is empty, the message ends in a trailing
	 * space.
	 */
	public static String checkOutXatFestivalGetFreeApp(Context ctx, String sharingLabel) {
		String msg = ctx.getString(R.string.check_out_x_event_at_y, sharingLabel, Settings.getString("info_event_name"));
		
		msg += " " + getAppDownloadString(ctx);
		
		return msg;
	}
	
	public static String checkOutXatFestivalGetFreeAppTwitter(Context ctx, String sharingLabel) {
		String msg = null;
		String twitter_name = ctx.getString(R.string.Twitter_eventname);
		String msg_name = "";
		
		// A non-empty Twitter_eventname resource takes the place of the event name; otherwise this
		// falls back to info_event_name, as checkOutXatFestivalGetFreeApp does.
		if(twitter_name.length() > 0){
			msg_name = twitter_name;
		} else {
			msg_name = Settings.getString("info_event_name");
		}
		
		msg = ctx.getString(R.string.check_out_x_event_at_y, sharingLabel, msg_name);
		msg += " " + getAppDownloadString(ctx);
		
		return msg;
	}
	
	public static String getAppDownloadLink(Context ctx) {
		return ctx.getString(R.string.server_root) + "app/" + Model.getPid();
	}
	
	public static String getAppDownloadString(Context ctx) {
		
		// The format string is read once without arguments only to test whether it is empty; an
		// empty resource turns off the download text, so callers append nothing after their
		// separator.
		String app_download_url_string = ctx.getString(R.string.app_download_url_string_x);
		
		if(app_download_url_string.length() > 0) {
			return ctx.getString(R.string.app_download_url_string_x, getAppDownloadLink(ctx));
		} else {
			return "";
		}
	}
	
	public static void shareIndexViaSms(Activity act, String label) {
		String msg = checkOutXatFestivalGetFreeApp(act, label);
		Util.sendSms(act, null, msg);
	}
	
	public static void shareViaGroupMe(Activity act, String msg) {

		// The target activity class is resolved by name at run time through
		// Util.getClassFromString, and the message is passed in the DEFAULT_MESSAGE extra.
		Intent intent = new Intent(act, Util.getClassFromString("com.selbero.groupmexomo.activity.XomoGroupMe_Activity"));
		intent.putExtra("com.selbero.groupmexomo.extra.DEFAULT_MESSAGE", msg);

		act.startActivity(intent);
	}

	public static void shareIndexViaGroupMe(Activity act, String label) {
		String msg = checkOutXatFestivalGetFreeApp(act, label);
		shareViaGroupMe(act, msg);
	}
	
	public static void shareViaTwitter(FragmentActivity act, String msg) {
		shareViaTwitter(act, msg, null);
	}
	
	/**
	 * Does nothing; sharing via Twitter is not available here.
	 */
	public static void shareViaTwitter(FragmentActivity act, String msg, String imagePath) {
	}


	public static void shareViaEmail(Context act, String subet, String msg) {
		shareViaEmail(act, subet, msg, null);
	}
	
	public static void shareViaEmail(Context act, String subet, String msg, File attachmentFile) {
		// The chooser title is the Share string followed by "..."; attachmentFile is null when
		// this is reached through the three-argument overload.
		Util.email(act, null, subet, msg, attachmentFile, act.getString(R.string.Share) + "...");
	}
	
	public static void shareViaSms(Activity act, String msg) {
		Util.sendSms(act, null, msg);
	}
	
	public static void shareIndexViaTwitter(FragmentActivity act, String label) {
		String msg = checkOutXatFestivalGetFreeAppTwitter(act, label);
		shareViaTwitter(act, msg, null);
	}
	
	public static void shareIndexViaEmail(Context act, String sharingLabel) {
		// The subject and the body start with the same filled check_out_x_event_at_y text; the
		// body then adds a blank line and the download text, which may be empty.
		String subet =  act.getString(R.string.check_out_x_event_at_y, sharingLabel, Settings.getString("info_event_name"));
		
		String msg = act.getString(R.string.check_out_x_event_at_y, sharingLabel, Settings.getString("info_event_name")) + "\n\n";
		
		msg += getAppDownloadString(act);
		
		shareViaEmail(act, subet, msg);
		
	}
	
	/**
	 * Builds the text for the social share options given a key for the share settings, ie SEMANTICS_share_facebook_message
	 */
	public static String buildShareString(Context ctx, String semanticKey, DataObject dataObj) {
		// A missing setting gives an empty string and skips all formatting.
		String ret = Settings.getString(semanticKey, null);
		
		if(ret == null) {
			ret = "";
		} else {
			// Set data object values
			ret = dataObj.formatObjectValues(ctx, ret, null, false);
			ret = formatSettingsValues(ret);			
			
			// Clear links whose placeholders could not be filled in
			Pattern p = Pattern.compile("http.*\\{:(\\w+\\.?\\w*):\\}");
			Matcher m = p.matcher(ret);
			
			while (m.find()) {
				String withTag = m.group();
				
				// String.replace removes every copy of the matched text, not only the copy at the
				// match position.
				ret = ret.replace(withTag, "");
			}
		}
		
		return ret;
	}
	
	/**
	 * Formats a string value with setting keys in the format of: {:key:}
	 * Example: Here's a {:key:} to {:otherkey:}!
	 */
	public static String formatSettingsValues(String value) {
		String ret;
		
		if(value != null) {
			// Only tags made of word characters match, so {:a.b:} or {:a b:} are left as they are.
			Pattern p = Pattern.compile("\\{:([\\w]+):\\}");
			Matcher m = p.matcher(value);

			while (m.find()) {
				String withTag = m.group();
				String aKey = withTag.replace("{:", "").replace(":}", "");
				String aVal = Settings.getString(aKey);

				// A key whose setting is empty or missing keeps its tag, which lets
				// buildShareString find and drop links that still hold a tag.
				if(!TextUtils.isEmpty(aVal)) {
					// replace swaps every occurrence of this tag, so a repeated tag is filled at
					// its first match and its later matches change nothing.
					value = value.replace(withTag, aVal);
				}
			}
			
			ret = value;
		} else {
			// A null input returns an empty string, not null.
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Formats a string value with sets of key value pairs in the format of: {:key:}
	 */
	public static String formatValuePairs(String value, Map<String, String> keyValues) {
		String ret;
		
		if(value != null) {
			Pattern p = Pattern.compile("\\{:([\\w]+):\\}");
			Matcher m = p.matcher(value);

			while (m.find()) {
				String withTag = m.group();
				String aKey = withTag.replace("{:", "").replace(":}", "");
				String aVal = keyValues.get(aKey);
				
				// Unlike formatSettingsValues, a key missing from the map blanks its tag instead
				// of keeping it. Example: "Hi {:name:}" with an empty map gives "Hi ".
				if(aVal == null) {
					aVal = "";
				}

				value = value.replace(withTag, aVal);

			}
			
			ret = value;
		} else {
			ret = "";
		}
		
		return ret;
	}
	
	/**
	 * Formats a string with both the value pairs and settings values
	 */
	public static String formatMessage(String message, Map<String, String> tvp) {
		String out;
		// The value pairs go first and blank every tag in the message, so the Settings pass only
		// fills tags that arrived inside map values. Example: "At {:where:}" with where mapped to
		// "{:info_event_name:}" ends with that setting's value.
		String withValuePairs = formatValuePairs(message, tvp);
		out = formatSettingsValues(withValuePairs);
		
		return out;
	}
	

	public static View makeShareView(final FragmentActivity activity, 
			String title, 
			final DetailsDisplay.IStyle style, 
			final DataObject mDataObj,
			int side_padding, 
			final String gaPageUri,
			final Drawable detailsRowBg) {
		// Inflates the two-line row and then looks up its content_layout, divider, header_layout,
		// title, subtitle and thumbnail views, which the layout must provide.
		View row_view = View.inflate(activity, R.layout.row_2lines, null);
		
		View content_layout_View = row_view.findViewById(R.id.content_layout);
		
		if(detailsRowBg != null) {
			Reflect.setViewBackgroundDrawable(content_layout_View, detailsRowBg);
		}

		// The casts require content_layout and the divider to have LinearLayout params; both get
		// side_padding on the left and right and no vertical margin.
		LinearLayout.LayoutParams content_layout_View_lp = (LinearLayout.LayoutParams) content_layout_View.getLayoutParams();

		content_layout_View_lp.setMargins(side_padding, 0, side_padding, 0);


		LinearLayout.LayoutParams divider_View_lp = (LinearLayout.LayoutParams) row_view.findViewById(R.id.divider).getLayoutParams();

		divider_View_lp.setMargins(side_padding, 0, side_padding, 0);

		LinearLayout header_layout = (LinearLayout)row_view.findViewById(R.id.header_layout);

		// A section header with the details_ prefix is added only when the title is not empty.
		if(!TextUtils.isEmpty(title)) {
			View headerView = ViewUtil.MakeSectionHeaderItem.with(activity, title)
					.prefix("details_")
					.sidePadding(side_padding)
					.getView();

			header_layout.addView(headerView);
		}

		TextView title_TextView = (TextView)row_view.findViewById(R.id.title);

		// The title is looked up by table and style and falls back to the event key. Example: with
		// getTableName returning session and a style whose toString is SHARE_EMAIL,
		// SEMANTICS_detail_session_share_email_title is tried before
		// SEMANTICS_detail_event_share_email_title.
		String title_setting = Settings.getString("SEMANTICS_detail_" + mDataObj.getTableName() + "_" + style.toString().toLowerCase() + "_title");

		if(TextUtils.isEmpty(title_setting)) {
			title_setting = Settings.getString("SEMANTICS_detail_event_" + style.toString().toLowerCase() + "_title");
		}

		title_TextView.setText(title_setting);

		TextView subtitle_TextView = (TextView) row_view.findViewById(R.id.subtitle);

		String subtitle_setting = Settings.getString("SEMANTICS_detail_" + mDataObj.getTableName() + "_" + style.toString().toLowerCase() + "_subtitle");

		if(TextUtils.isEmpty(subtitle_setting)) {
			subtitle_setting = Settings.getString("SEMANTICS_detail_event_" + style.toString().toLowerCase() + "_subtitle");
		}

		// An empty subtitle after both lookups hides the second line, and GONE also removes the
		// space it took.
		if(TextUtils.isEmpty(subtitle_setting)) {
			subtitle_TextView.setVisibility(View.GONE);
		} else {
			subtitle_TextView.setVisibility(View.VISIBLE);
			subtitle_TextView.setText(subtitle_setting);
		}

		// This stays 0 for any style not listed below, and the thumbnail is still made visible
		// with that id.
		int thumb_resouce_id = 0;

		if(style.equals(DetailsDisplay.EStyle.SHARE_TWITTER)) {
			thumb_resouce_id = R.drawable.twitter_post;
		}else if(style.equals(DetailsDisplay.EStyle.SHARE_FACEBOOK)){
			thumb_resouce_id = R.drawable.facebook_post;
		}else if(style.equals(DetailsDisplay.EStyle.SHARE_LINKEDIN)){ 
			thumb_resouce_id = R.drawable.linkedin_icon; 
		}else if(style.equals(DetailsDisplay.EStyle.SHARE_EMAIL)){
			thumb_resouce_id = R.drawable.email_icon;
		} else if(style.equals(DetailsDisplay.EStyle.SHARE_SMS)) {
			thumb_resouce_id = R.drawable.sms;
		}

		ImageView thumb_ImageView = (ImageView) row_view.findViewById(R.id.thumbnail);

		thumb_ImageView.setImageResource(thumb_resouce_id);

		thumb_ImageView.setVisibility(View.VISIBLE);


		row_view.setClickable(true);

		// Each click runs the share for its style and then always records the share with
		// AnalyticsUtils and Elrozo; only the five listed styles also notify GameApi with the
		// matching GameActionType.
		row_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(style.equals(DetailsDisplay.EStyle.SHARE_TWITTER)) { 
					ShareUtil.shareViaTwitter(activity, mDataObj.getTwitterMessage(activity));
					GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_TWITTER, mDataObj);
				}else if(style.equals(DetailsDisplay.EStyle.SHARE_FACEBOOK)){
					FacebookApi.getInstance().shareViaFacebook(activity, mDataObj);
					GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_FACEBOOK, mDataObj);
				}else if(style.equals(DetailsDisplay.EStyle.SHARE_LINKEDIN)){
					LinkedIn.shareViaLinkedIn(activity, mDataObj);
					GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_LINKEDIN, mDataObj);
				}else if(style.equals(DetailsDisplay.EStyle.SHARE_EMAIL)){
					shareViaEmail(activity, mDataObj.getEmailSubject(activity), mDataObj.getEmailMessage(activity));

					GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_EMAIL, mDataObj);
				} else if(style.equals(DetailsDisplay.EStyle.SHARE_SMS)) {
					shareViaSms(activity, mDataObj.getSmsMessage(activity));
					
					GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_SMS, mDataObj);
				}

				AnalyticsUtils.getInstance().trackEvent(gaPageUri, "Share", style.toString(), 0);

                // Sends three tags: the object's name, its class's simple name with a capital
                // first letter plus " Shared", and a label cut from the style string. Example: for
                // an Attendee and a style whose toString is SHARE_TWITTER, the last two tags are
                // "Attendee Shared" and "Twitter", since charAt(6) skips "SHARE_". The style
                // string must be longer than six characters.
                Elrozo.getInstance(activity.getApplicationContext()).tag(new String[]{mDataObj.name(),
                    Character.toUpperCase(mDataObj.getClass().getSimpleName().charAt(0)) + mDataObj.getClass().getSimpleName().substring(1) + " Shared",
                    Character.toUpperCase(style.toString().charAt(6)) + style.toString().substring(7).toLowerCase()});
			}


		});


		return row_view;
	}


}
