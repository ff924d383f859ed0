/*
 * Supplies a new MyProfile_Fragment as the content of the navigation activity fragment.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

public class MyProfile_Activity_Fragment extends Navigation_Activity_Fragment {

	@Override
	protected Fragment getFragment() {
		return new MyProfile_Fragment();
	}
}
