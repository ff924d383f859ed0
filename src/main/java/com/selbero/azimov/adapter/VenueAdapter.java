/*
 * Lists venues, taking each venue serial from cursor column 0 and loading the rest through Venue.
 * Each row first gets the shared header and a favorite toggle. It then gets a restriction status,
 * computed only when the venue table has both access columns. NORMAL rows open details on click,
 * DISABLED rows show an alert instead, and HIDDEN rows collapse to zero height. Only non-hidden
 * rows get their thumbnail, name, address and subtitle filled.
 */
package com.selbero.azimov.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying venues in a list.
//
// ----------------------------------------------------------------------------------------------*/
public class VenueAdapter extends RowAdapter {

	/**
	 * Fragment given to the two fragment constructors; the activity constructor leaves this null.
	 */
	private Fragment mFragment;
	/**
	 * Page URI given to the fragment constructors; the activity constructor leaves this null.
	 */
	private String mGAPageUri;
	/**
	 * Header text passed to displayDefaultHeader on every bind; stays null until setHeader is
	 * called.
	 */
	private String mHeader;

	/**
	 * Uses a default listener that opens the venue's details from the row tag.
	 */
	public VenueAdapter(Fragment fragment, String GAPageUri) {
		this(fragment, new View.OnClickListener() {

			public void onClick(View v) {
				// The tag is read as Long, matching the long serial that bindView passes to
				// setViewTag.
				Long venueSerial = (Long) v.getTag();
				Venue venue = new Venue(venueSerial);
				venue.openDetails();
			}
		}, GAPageUri);
	}

	public VenueAdapter(Fragment fragment, View.OnClickListener itemClickListener, String GAPageUri) {
		super(fragment.getActivity(), null, itemClickListener);
		// Stores the activity in the inherited mActivity, which bindView hands to the favorite
		// view.
		this.mActivity = fragment.getActivity();
		this.mFragment = fragment;
		this.mGAPageUri = GAPageUri;
	}
	
	/**
	 * Like the default-listener constructor, but with no fragment or page URI.
	 */
	public VenueAdapter(FragmentActivity activity) {
		super(activity, null, new View.OnClickListener() {

			public void onClick(View v) {
				Long venueSerial = (Long) v.getTag();
				Venue venue = new Venue(venueSerial);
				venue.openDetails();
			}
		});
		this.mActivity = activity;
	}

	public void setHeader(String header) {
		this.mHeader = header;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_3lines;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		super.displayDefaultHeader(context, view, cursor, mHeader);

		final ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		final TextView nameTV = (TextView) view.findViewById(R.id.title);
		final TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		final TextView subtitle2TV = (TextView) view.findViewById(R.id.subtitle2);
		final FavoriteView favoriteView = (FavoriteView) view.findViewById(R.id.favorite);

		final long venueSerial = cursor.getLong(0);
				
		setViewTag(view, venueSerial);
		final Venue venue = new Venue(venueSerial);
		
		venue.name();
		
		favoriteView.initFavoriteViewWith(venue, "", mActivity);

		// Check whether the venue is restricted...
		Restrictions.EventRestrictionStatus restrictionStatus = Restrictions.EventRestrictionStatus.NORMAL;
		
		// If either column is absent from the venue table, the status stays NORMAL and no
		// restriction lookup happens.
		if (SqliteDB.fieldExists(Database.getDB(context), "venue", "access_restriction") && SqliteDB.fieldExists(Database.getDB(context), "venue", "access_effect")) {

			String accessRestriction = venue.getString("access_restriction");
			String accessEffect = venue.getString("access_effect");

			restrictionStatus = Restrictions.getInstance().getEventRestrictionStatus(mContext, accessRestriction, accessEffect);
		}

		// Recycled rows keep their earlier state, so every case below sets visibility and height
		// explicitly. A HIDDEN row's zero height must be reset to WRAP_CONTENT when it is reused
		// for a visible venue.
		final ViewGroup.LayoutParams layoutParams = view.findViewById(R.id.content_layout).getLayoutParams();

		switch (restrictionStatus) {
		case NORMAL:
			// The click goes on the content layout, not the whole row, which replaces any DISABLED
			// alert listener left from a recycled row.
			getContentLayout(view).setOnClickListener(this.mItemClickListener);
			view.setVisibility(View.VISIBLE);
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

			break;
		case HIDDEN:
			view.setVisibility(View.GONE);
			layoutParams.height = 0;
			break;
		case DISABLED:
			// A disabled venue stays listed, but tapping it shows an alert with a close button
			// instead of opening details.
			getContentLayout(view).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context).setTitle(R.string.venue_disabled_alert_title)
							.setMessage(R.string.venue_disabled_alert_message)
							.setPositiveButton(R.string.close, null).create().show();
				}
			});
			view.setVisibility(View.VISIBLE);
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			break;
		}

		// Hidden rows skip image and text filling, since they are collapsed anyway.
		if (restrictionStatus != Restrictions.EventRestrictionStatus.HIDDEN) {

			// The Runnable is run at once on the calling thread, so the fill is synchronous and
			// finishes within bindView.
			new Runnable() {

				public void run() 
				{
					// The setting defaults to true, so thumbnails show unless the config turns
					// them off.
					if(Settings.getBoolean("CONFIG_show_venue_row_thumbnail", true)){

						populateVisibleView(thumbnailIV, true);

						String venuePictureUrl = venue.picture_url();
						// Only null triggers the category fallback; an empty URL string is passed
						// straight to the image loader.
						if(venuePictureUrl == null){
							
							int catId = venue.venueCategoryRef();
							VenueCategory vc = new VenueCategory(catId);
							venuePictureUrl = vc.picture_url();
						}
						
						ImageUtil.PopulateImageView.with(context, thumbnailIV, venuePictureUrl)
								.placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.VENUE)).run();

					} else {
						populateVisibleView(thumbnailIV, false);
					}

					populateTextView(nameTV, venue.name());

					// We only show the address sub-title if the venue has one set...
					final String address = venue.address();

					// address() must not return null here, because length() is called on it
					// directly.
					if (address.length() > 0) {
						populateVisibleView(subtitleTV, true);
						populateTextView(subtitleTV, address);
					} else {
						populateVisibleView(subtitleTV, false);
					}

					final String subtitle = venue.subtitle();
					if (!TextUtils.isEmpty(subtitle)) {
						populateVisibleView(subtitle2TV, true);
						populateTextView(subtitle2TV, subtitle);
					} else {
						populateVisibleView(subtitle2TV, false);
					}
				}
			}.run();
		}
	}
}
