/*
 * Implements DetailsSection with no content: each method returns null, -1, false or an empty
 * string, or does nothing.
 */
package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DetailsDisplay;

import org.json.JSONObject;

public class InvalidSection implements DetailsSection {

	@Override
	public DetailsDisplay.EStyle getStyle() {
		return null;
	}

	@Override
	public int getId() {
		return -1;
	}

	/**
	 * Null comes back here and from getStyle, onCreateLoader and getStyleOptions, so code that
	 * handles sections must not assume a view, loader or style exists.
	 */
	@Override
	public View createView() {
		return null;
	}

	@Override
	public boolean hasHeader() {
		return false;
	}

	@Override
	public String getHeaderTitle() {
		return "";
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		return;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		return;
	}

	@Override
	public void onTabSelected() {
		return;
	}

	@Override
	public String getTabCount() {
		return "";
	}

	@Override
	public boolean hasTabExtras() {
		return false;
	}

	@Override
	public void setLoaderCallback(
			LoaderManager.LoaderCallbacks<Cursor> callback) {
		return;
	}

	@Override
	public void onRefresh() {
		return;
	}

	@Override
	public void setSectionUpdateListener(SectionUpdateListener listener) {
		return;
	}

	/**
	 * NOT_ATTACHED is the only status ever reported, whatever calls came before.
	 */
	@Override
	public DetailsSection.Status getStatus() {
		return Status.NOT_ATTACHED;
	}

	@Override
	public boolean hasPadding() {
		return false;
	}

	@Override
	public JSONObject getStyleOptions() {
		return null;
	}

}
