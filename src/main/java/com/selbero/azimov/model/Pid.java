package com.selbero.azimov.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

/**
 * An event (pid) of the multi-event catalogue, as cached in the pid table of persistentstorage.db.
 */
public class Pid implements Serializable {

    private static final long serialVersionUID = 1L;
    private String mId;
    private String mTitle;
    private int mActive;
    private String mStart_date;
    private String mEnd_date;
    private String mCity;
    private String mCountry;
    private String mGps_lat;
    private String mGps_lng;
    private String mImage;
    private String mThumbImage;
    private String mBackgroundImage;
    private String mDescription;
    private String mWebsite;
    private String mVenue;
    private int mCategory;
    private String mOriginal_id;
    private String mRegistration_link;
    private String mStore_link;
    private String mPassword_reset_page_url;

    public Pid() {
    }

    /**
     * Read a row of the pid table.
     */
    public Pid(Cursor cursor) {
        mId = getString(cursor, "pid");
        mTitle = getString(cursor, "title");
        mActive = getInt(cursor, "active");
        mStart_date = getString(cursor, "time_start");
        mEnd_date = getString(cursor, "time_stop");
        mCity = getString(cursor, "city");
        mCountry = getString(cursor, "country");
        mGps_lat = getString(cursor, "gps_lat");
        mGps_lng = getString(cursor, "gps_lng");
        mImage = getString(cursor, "picture_url");
        mThumbImage = getString(cursor, "picture_thumb");
        mBackgroundImage = getString(cursor, "background_image_url");
        mDescription = getString(cursor, "description");
        mWebsite = getString(cursor, "website");
        mVenue = getString(cursor, "venue");
        mCategory = getInt(cursor, "category");
        mOriginal_id = getString(cursor, "original_code");
        mRegistration_link = getString(cursor, "registration_link");
        mStore_link = getString(cursor, "store_link");
        mPassword_reset_page_url = getString(cursor, "password_reset_page_url");
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    /**
     * @return the row of the pid table holding this pid
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("pid", mId);
        values.put("title", mTitle);
        values.put("active", mActive);
        values.put("time_start", mStart_date);
        values.put("time_stop", mEnd_date);
        values.put("city", mCity);
        values.put("country", mCountry);
        values.put("gps_lat", mGps_lat);
        values.put("gps_lng", mGps_lng);
        values.put("picture_url", mImage);
        values.put("picture_thumb", mThumbImage);
        values.put("background_image_url", mBackgroundImage);
        values.put("description", mDescription);
        values.put("website", mWebsite);
        values.put("venue", mVenue);
        values.put("category", mCategory);
        values.put("original_code", mOriginal_id);
        values.put("registration_link", mRegistration_link);
        values.put("store_link", mStore_link);
        values.put("password_reset_page_url", mPassword_reset_page_url);
        return values;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getActive() {
        return mActive;
    }

    public void setActive(int active) {
        mActive = active;
    }

    public String getStart_date() {
        return mStart_date;
    }

    public void setStart_date(String start_date) {
        mStart_date = start_date;
    }

    public String getEnd_date() {
        return mEnd_date;
    }

    public void setEnd_date(String end_date) {
        mEnd_date = end_date;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }


    public void setCountry(String country) {
        mCountry = country;
    }


    public void setGps_lat(String gps_lat) {
        mGps_lat = gps_lat;
    }


    public void setGps_lng(String gps_lng) {
        mGps_lng = gps_lng;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getThumbImage() {
        return mThumbImage;
    }

    public void setThumbImage(String thumbImage) {
        mThumbImage = thumbImage;
    }


    public void setBackgroundImage(String backgroundImage) {
        mBackgroundImage = backgroundImage;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String website) {
        mWebsite = website;
    }

    public String getVenue() {
        return mVenue;
    }

    public void setVenue(String venue) {
        mVenue = venue;
    }


    public void setCategory(int category) {
        mCategory = category;
    }

    public String getOriginalId() {
        return mOriginal_id;
    }

    public void setOriginal_id(String original_id) {
        mOriginal_id = original_id;
    }

    public String getRegistration_link() {
        return mRegistration_link;
    }

    public void setRegistration_link(String registration_link) {
        mRegistration_link = registration_link;
    }


    public void setStore_link(String store_link) {
        mStore_link = store_link;
    }

    public String getPassword_reset_page_url() {
        return mPassword_reset_page_url;
    }

    public void setPassword_reset_page_url(String password_reset_page_url) {
        mPassword_reset_page_url = password_reset_page_url;
    }
}
