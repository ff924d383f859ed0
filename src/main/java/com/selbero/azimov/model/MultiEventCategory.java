/*
 * Holds one multi-event category row read from a cursor: id, title, event count and thumbnail. It
 * prints as the title followed by the count, e.g. "Music (3)".
 */
package com.selbero.azimov.model;

import android.database.Cursor;

import java.io.Serializable;

public class MultiEventCategory implements Serializable {

	private int id = -1;
	private String title = "";
	private int count = 0;
	private String thumb_image;
	
	/**
	 * Columns are found by name, so their order doesn't matter; a missing column makes
	 * getColumnIndexOrThrow throw.
	 */
	public MultiEventCategory(Cursor cursor){
		id = cursor.getInt(cursor.getColumnIndexOrThrow("cat_id"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
		thumb_image = cursor.getString(cursor.getColumnIndexOrThrow("thumb_image"));
	}
	
	public String getTitle(){
		return title;
	}
	
	public int getId(){
		return id;
	}
	
	public int getCount(){
	    return count;
	}
	
	public String getThumbImage(){
		return thumb_image;
	}
	
	@Override
	public String toString(){
		return title + " (" + count + ")";
	}
}
