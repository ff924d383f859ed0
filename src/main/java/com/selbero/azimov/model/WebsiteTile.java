/*
 * Profile tile that is always enabled, navigates to the "/web" route carrying the URL given at
 * construction, and uses a fixed background name.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.pojo.Nav;

public class WebsiteTile extends BaseTile {

	private final String mUrl;
	
	public WebsiteTile(String name, String url) {
		super(name);
		mUrl = url;
	}
	
	@Override
	public boolean isEnabled(Context ctx) {
		return true;
	}

	@Override
	public Nav getNav() {
		Nav nav = new Nav("/web");
		// The URL is passed through unchanged.
		nav.setTargetUrl(mUrl);
		return nav;
	}

	@Override
	protected String getBackgroundName() {
		return "my_profile_website_bg";
	}

}
