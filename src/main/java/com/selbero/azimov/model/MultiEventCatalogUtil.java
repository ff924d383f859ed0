/*
 * Parses event-catalog JSON feeds into Pid objects and category rows and writes them into the
 * cached pid and category tables. An event feed is either a bare array or an object holding
 * "featured" and "events" arrays. Each array goes through getPidsFromJsonArray, which calls
 * PidBuilder once per entry, before CachePidTable.refreshPids stores the result. A category feed
 * is an object whose "categories" array replaces the stored categories. Malformed JSON is logged
 * rather than thrown.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiEventCatalogUtil implements Serializable {
	private static final String TAG = "com.selbero.azimov.model.MultiEventCatalogUtil";
	
	/**
	 * A null context or an empty feed leaves the cache untouched. A bare array is stored with 0 as
	 * the second argument. Otherwise featured entries are stored with 1 and events with 0, each
	 * only when its key is present.
	 */
	public static void refreshPidListCache(Context c, String feedContents) {
		if(c==null || TextUtils.isEmpty(feedContents)){
			return;
		}
		
		JSONArray jsonArray = null;
			
		// The feed is tried as an array first; failure is expected for object-shaped feeds and
		// only logs a warning.
		try{
			jsonArray = new JSONArray(feedContents);
		}
		catch(JSONException e){
			Log.w(TAG, "JSON feed was not an array, checking if feed is a JsonObject...");
		}
			
		if(jsonArray != null){
			ArrayList<Pid> pidList = getPidsFromJsonArray(jsonArray);
			CachePidTable.getInstance(c).refreshPids(pidList, 0);
		}
		else{
			JSONObject jsonObject = null;
			
			try{
				// A feed that is neither an array nor an object is dropped without touching the
				// cache.
				jsonObject = new JSONObject(feedContents);
			}
			catch(JSONException e){
				Log.e(TAG, "refreshPidListCache 2", e);
				return;
			}
			
			if(jsonObject.has("featured")){
				JSONArray featured = null;
				
				try {
					featured = jsonObject.getJSONArray("featured");
				} catch (JSONException e) {
					Log.e(TAG, "refreshPidListCache 3", e);
				}
				
				// If "featured" was not an array, featured is null and an empty list is passed to
				// refreshPids; the same holds for "events" below.
				ArrayList<Pid> featuredPidList = getPidsFromJsonArray(featured);
				CachePidTable.getInstance(c).refreshPids(featuredPidList, 1);
			}
			
			if(jsonObject.has("events")){
				JSONArray events = null;
				
				try{
					events = jsonObject.getJSONArray("events");
				}
				catch(JSONException e){
					Log.e(TAG, "refreshPidListCache 4", e);
				}
				
				ArrayList<Pid> eventsPidList = getPidsFromJsonArray(events);
				CachePidTable.getInstance(c).refreshPids(eventsPidList, 0);	
			}
		}
	}
	
	/**
	 * Acts only when the feed parses as an object containing "categories"; otherwise the existing
	 * categories stay.
	 */
	public static void refreshCategoryListCache(Context c, String feedContents){
		if(c == null || TextUtils.isEmpty(feedContents)){
			return;
		}
		
		JSONObject jsonObject;
			
		try{
			jsonObject = new JSONObject(feedContents);
		}
		catch(JSONException e){
			Log.e(TAG, "refreshCategoryListCache 1", e);
			return;
		}
		
		if(jsonObject.has("categories")){
			JSONArray categories = null;
			
			try {
				categories = jsonObject.getJSONArray("categories");
			} catch (JSONException e) {
				Log.e(TAG, "refreshCategoryListCache 2", e);
			}
			
			// Existing categories are deleted before the new ones are added. If "categories" was
			// not an array, null reaches addCategories after the delete.
			CachePidCategoryTable.getInstance(c).deleteCategories();
			CachePidCategoryTable.getInstance(c).addCategories(categories);
		}
	}
	
	/**
	 * Returns an empty list for a null array. Entries that are not objects, or that PidBuilder
	 * rejects, are left out, so the list can be shorter than the array.
	 */
	private static ArrayList<Pid> getPidsFromJsonArray(JSONArray jsonArray){
		ArrayList<Pid> pids = new ArrayList<Pid>();

		if (jsonArray != null) {

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					Pid pid = PidBuilder.buildPid(jsonObject);

					if (pid != null) {
						pids.add(pid);
					}
				} catch (JSONException e) {
					Log.e(TAG, "getPidsFromJsonArray", e);
				}
			}
		}
		return pids;
	}
	
	public static class PidBuilder {
		/**
		 * Returns null for null input or when any read throws, for example a non-numeric "active"
		 * or a "store_links" that is not an object. Absent keys leave the Pid's own defaults. From
		 * "description" on, fields are also skipped when they hold JSON null.
		 */
		public static Pid buildPid(JSONObject jsonObject) {
			Pid pid = null;
			
			if(jsonObject == null){
				return  pid;
			}
			
			pid = new Pid();
			
			try{
				if(jsonObject.has("id")){
					pid.setId(jsonObject.getString("id"));
				}
				
				if(jsonObject.has("title")){
					pid.setTitle(jsonObject.getString("title"));
				}
				
				if(jsonObject.has("active")){
					pid.setActive(jsonObject.getInt("active"));
				}
				
				if(jsonObject.has("start_date")){
					pid.setStart_date(jsonObject.getString("start_date"));
				}
				
				if(jsonObject.has("end_date")){
					pid.setEnd_date(jsonObject.getString("end_date"));
				}
				
				if(jsonObject.has("city")){
					pid.setCity(jsonObject.getString("city"));
				}
				
				if(jsonObject.has("country")){
					pid.setCountry(jsonObject.getString("country"));
				}
				
				if(jsonObject.has("gps_lat")){
					pid.setGps_lat(jsonObject.getString("gps_lat"));
				}
				
				if(jsonObject.has("gps_lng")){
					pid.setGps_lng(jsonObject.getString("gps_lng"));
				}
				
				if(jsonObject.has("image_url")){
					pid.setImage(jsonObject.getString("image_url"));
				}
				
				if(jsonObject.has("description") && !jsonObject.isNull("description")){
					pid.setDescription(jsonObject.getString("description"));
				}
				
				if(jsonObject.has("website") && !jsonObject.isNull("website")){
					pid.setWebsite(jsonObject.getString("website"));
				}
				
				if(jsonObject.has("thumb_image") && !jsonObject.isNull("thumb_image")){
					pid.setThumbImage(jsonObject.getString("thumb_image"));
				}
				
				if(jsonObject.has("background_image_url") && !jsonObject.isNull("background_image_url")){
					pid.setBackgroundImage(jsonObject.getString("background_image_url"));
				}
				
				if(jsonObject.has("venue") && !jsonObject.isNull("venue")){
					pid.setVenue(jsonObject.getString("venue"));
				}
				
				if(jsonObject.has("original_code") && !jsonObject.isNull("original_code")){
					pid.setOriginal_id(jsonObject.getString("original_code"));
				}
				
				if(jsonObject.has("registration_url") && !jsonObject.isNull("registration_url")){
					pid.setRegistration_link(jsonObject.getString("registration_url"));
				}
				
				// The store link comes only from store_links.android.launch; a missing level at
				// any depth leaves it unset.
				if(jsonObject.has("store_links")){
					JSONObject store_links = jsonObject.getJSONObject("store_links");
					
					if(store_links.has("android")){
						JSONObject android_store_links = store_links.getJSONObject("android");
						if(android_store_links.has("launch") && !android_store_links.isNull("launch")){
							pid.setStore_link(android_store_links.getString("launch"));
						}
					}
				}
				
				// Category falls back to -1 when the key is missing or null.
				if(jsonObject.has("category") && !jsonObject.isNull("category")){
					pid.setCategory(jsonObject.getInt("category"));
				}
				else{
					pid.setCategory(-1);
				}
				
				if(jsonObject.has("password_reset_page_url") && !jsonObject.isNull("password_reset_page_url")){
					pid.setPassword_reset_page_url(jsonObject.getString("password_reset_page_url"));
				}
			}
			catch(JSONException e){
				Log.e(TAG, "buildPid", e);
				pid = null;
			}
			
			return pid;
		}
	}
}
