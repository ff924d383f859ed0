/*
 * Turns the rows of an action-link cursor into list rows and sends each tap to the matching
 * action. newInstance reads a class from settings and builds it by reflection, trying a
 * six-argument and then a five-argument constructor, and falls back to this class. bindView clears
 * the recycled row, reads an ActionLink from the cursor and shapes the row by its type: a banner
 * or header image, a gallery strip, a table of tiles built recursively by getTableElementView, or
 * a titled row with an icon. Every tap goes through onItemClick, which checks restriction, records
 * analytics and a game action, then calls takeAction, which subclasses may override.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.fragments.ActionLinks_Fragment;
import com.selbero.azimov.fragments.DataExtensionCategoryList_Activity_Fragment;
import com.selbero.azimov.fragments.GalleryPreview_Activity_Fragment;
import com.selbero.azimov.fragments.GalleryUpload_Activity_Fragment;
import com.selbero.azimov.fragments.Settings_Activity_Fragment;
import com.selbero.azimov.fragments.Slideshow_Activity_Fragment;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.ActionLink;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.FileCacher;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.AurasmaUtil;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovVideoView;
import com.selbero.azimov.view.GalleryThumbsView;
import com.selbero.azimov.view.ResizableImageView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Cursor Adapter for the Action Links list fragment.
 * 
 */
public class ActionLinksAdapter extends CursorAdapter {

	/**
	 * Tag for the Log.e calls in newInstance and email.
	 */
	private static final String TAG = "com.selbero.azimov.adapter.ActionLinksAdapter";
	
	/**
	 * Built once from the fragment's activity; newView uses it for every row.
	 */
	private final LayoutInflater mLayoutInflater;
	
	/**
	 * The owning fragment's activity; it is used for alerts, the web and HTML openers, dual-pane
	 * checks and the rate, share and feedback helpers.
	 */
	private FragmentActivity mActivity;
	
	/**
	 * Called after a tap on a standard titled row, and only when the tablet dual pane is shown.
	 */
	private ActionLinks_Fragment.OnRowSelectedListener mOnRowSelectedListener;
	
    /**
     * The same activity object as mActivity, kept as a Context; lxpPostPhoto, lxpGallery, rss and
     * pdf cast it back to Activity.
     */
    private Context mContext;
    
    /**
     * When true, standard titled rows hide their thumbnail instead of loading an icon.
     */
    private boolean mHideCellImage = false;
    
    /**
     * Sent as the top-level index extra in both photo gallery intents.
     */
    private int mNavIndex;
    
    /**
     * First argument of every analytics event recorded in onItemClick.
     */
    private String mGAPageUri;

	/**
	 * Used by setDualPaneDetailsFragment to find the navigation fragment whose right pane is
	 * replaced.
	 */
	private Fragment mFragment;
	
    /**
     * Default constructor.
     * 
     * @param fragment The fragment owning the adapter
     * @param c The cursor containing the ActionLinks
     * @param gaPageUri The google analytics uri
     * @param navIndex The navigation index
     * @param hideCellImage Whether to hide the cell image
     * @param onRowSelectedListener The listener notified when a row is selected in dual pane mode
     */
    public ActionLinksAdapter(
    		Fragment fragment, 
    		Cursor c, 
    		String gaPageUri, 
    		int navIndex, 
    		boolean hideCellImage,
    		ActionLinks_Fragment.OnRowSelectedListener onRowSelectedListener
    		) {
        // CursorAdapter then calls newView and bindView for each visible row of this cursor.
        super(fragment.getActivity(), c);        
        mGAPageUri = gaPageUri;
        mNavIndex = navIndex;
        // The fragment must already be attached, because its activity supplies the inflater, the
        // context and the activity fields.
        mLayoutInflater = LayoutInflater.from(fragment.getActivity());
        mContext = fragment.getActivity();
        mActivity = fragment.getActivity();
        mFragment = fragment;
        mOnRowSelectedListener = onRowSelectedListener;
        mHideCellImage = hideCellImage;
    }
    
    /**
     * Creates an instance of the adapter.
     * 
     * @param fragment The fragment creating the adapter
     * @param c The cursor containing the ActionLinks
     * @param navIndex  The navigation index
     * @param gaPageUri The google analytics uri
     * @param hideCellImage Whether to hide the cell image
     * @return The adapter instance
     */
    public static ActionLinksAdapter newInstance(
    		Fragment fragment, 
    		Cursor c, 
    		String gaPageUri, 
    		Integer navIndex, 
    		boolean hideCellImage,

    		ActionLinks_Fragment.OnRowSelectedListener onRowSelectedListener
    		) {
    	ActionLinksAdapter adapter;
    	try {
    		
    		// The settings key names the adapter class to use, with ActionLinksAdapter as the
    		// default, so a subclass can change takeAction or the icons without changing callers.
    		Class<?> classObject = 
    			Util.getClassFromSettings(
    					"CONFIG_action_links_adapter_class", 
    					ActionLinksAdapter.class
    					);
    		
    		try {	
    			// Reflection matches parameter types exactly, so the index is declared as
    			// primitive int and unboxed when the call is made.
    			Constructor<?> con = 
	    			classObject.getDeclaredConstructor(
	    					Fragment.class, 
	    					Cursor.class,
	    					String.class,
	    					int.class,
	    					boolean.class,
	    					ActionLinks_Fragment.OnRowSelectedListener.class
	        				);
	
	    		// If the configured class is not an ActionLinksAdapter, the cast throws and the
	    		// outer catch builds the default adapter.
	    		adapter = 
	    					(ActionLinksAdapter)con.newInstance(
	    						fragment,
	    						c, 
	    						gaPageUri, 
	    						navIndex.intValue(),
	    						hideCellImage,
	    						onRowSelectedListener
	    						);
    		} catch (NoSuchMethodException e)  {
    			
    			// Fall back to the constructor without the hideCellImage parameter
    			Constructor<?> con = 
    	    			classObject.getDeclaredConstructor(
    	    					Fragment.class, 
    	    					Cursor.class,
    	    					String.class,
    	    					int.class,
    	    					ActionLinks_Fragment.OnRowSelectedListener.class
    	        				);
    	    		
    	    		// The hideCellImage value is not passed on this path. If the class lacks this
    	    		// constructor as well, the NoSuchMethodException goes to the outer catch.
    	    		adapter = 
    	    					(ActionLinksAdapter)con.newInstance(
    	    						fragment,
    	    						c, 
    	    						gaPageUri, 
    	    						navIndex.intValue(),
    	    						onRowSelectedListener
    	    						);
    		}

    	} catch (Exception e) {
    		// Any failure here lands in this catch: a missing class, a missing constructor, a
    		// constructor that throws, or a bad cast. A wrong setting therefore falls back to the
    		// default adapter instead of leaving the list without one.
    		Log.e(TAG, "newInstance", e);
    		adapter = new ActionLinksAdapter(fragment, c, gaPageUri, navIndex.intValue(), hideCellImage, onRowSelectedListener);
    	}

    	return adapter;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Every row uses the same layout; bindView chooses which parts of it are visible.
        return mLayoutInflater.inflate(R.layout.row_action_links, null);
    }
    
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
    	
    	// A row only gets content and a listener when its layout has the generic container.
    	// Without it the row is left as inflated.
    	final ViewGroup genericLayout = (ViewGroup) view.findViewById(R.id.generic_layout);
    	if (genericLayout != null) {
    		
    		final ViewGroup textLayout = (ViewGroup) view.findViewById(R.id.text_layout);
    		final ImageView image = (ImageView) view.findViewById(R.id.generic_image_item);
    		final View divider = view.findViewById(R.id.divider);
    		final ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
    		final TextView titleTv = (TextView) view.findViewById(R.id.title);
    		
    		// Reset the recycled row to its default state
    		genericLayout.removeAllViews();
    		// Rows are reused, so every visibility, child view and click listener set by an
    		// earlier bind is undone here first. Without this, a banner's hidden text or an old
    		// tap target could carry over to a plain row.
    		genericLayout.setVisibility(View.GONE);
    		textLayout.setVisibility(View.VISIBLE);
    		image.setVisibility(View.GONE);
    		divider.setVisibility(View.VISIBLE);
    		view.setOnClickListener(null);
    		view.setClickable(false);
    		
        	// Built from the cursor's current row; the click listeners below capture it, so each
        	// tap acts on this row's link.
        	final ActionLink actionLink = new ActionLink(cursor);
        	
        	// Banner rows show only the themed banner image. If the drawable cannot be built, the
        	// image stays hidden.
        	if (actionLink.actionType == ActionLink.ActionType.BANNER) {
        		
        		Drawable drawable = Theme.DrawableBuilder.with(context).res(R.drawable.social_banner).build();
        		if (drawable != null) {
	        		image.setImageDrawable(drawable);
	        		image.setVisibility(View.VISIBLE);
        		}
        		
        		// Text, thumbnail and divider are hidden so the image alone makes up the row.
        		titleTv.setVisibility(View.INVISIBLE);
        		textLayout.setVisibility(View.GONE);
        		thumb.setVisibility(View.INVISIBLE);
        		divider.setVisibility(View.GONE);
        		
        		// Banner taps run the action but do not notify the dual-pane listener.
        		view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(context, v, actionLink);		
					}
				});
        	} else if (actionLink.actionType == ActionLink.ActionType.PHOTOCREATION) {
        		
        		// The header drawable is looked up by name; an id of zero or less means it was not
        		// found, and the image stays hidden.
        		int resId = Reflect.getResourceId("drawable", "experience_table_header");
        		if (resId > 0) {
        			
	        		image.setImageResource(resId);
	        		image.setVisibility(View.VISIBLE);
        		}
        		
        		titleTv.setVisibility(View.INVISIBLE);
        		textLayout.setVisibility(View.GONE);
        		thumb.setVisibility(View.INVISIBLE);
        		divider.setVisibility(View.GONE);
        		
        		view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(context, v, actionLink);		
					}
				});
        		
        	} else if (actionLink.actionType == ActionLink.ActionType.GALLERYPREVIEW) {
        		
        		// Gallery preview rows set no click listener, so they stay non-clickable after the
        		// reset above.
        		genericLayout.setVisibility(View.VISIBLE);
        		textLayout.setVisibility(View.GONE);
        		
        		// The provider depends on the app-wide gallery preview type, not on this row's
        		// link.
        		GalleryThumbsView galleryView = getGallery();
        		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        				ViewGroup.LayoutParams.WRAP_CONTENT, 
        				ViewGroup.LayoutParams.WRAP_CONTENT
        	    		);
    			// Sized to its content and centred in the generic container.
    			params.addRule(RelativeLayout.CENTER_IN_PARENT);
    			
    			// Add the view
    			genericLayout.addView(galleryView, params);
        		
        	} else if (actionLink.actionType == ActionLink.ActionType.ROW) {
        		
        		// Background cleared so the tiles of the table show through; the row itself gets
        		// no listener, and each tile handles its own taps.
        		Reflect.setViewBackgroundDrawable(view, null);
    			view.setBackgroundColor(Color.TRANSPARENT);
        		
        		genericLayout.setVisibility(View.VISIBLE);
        		textLayout.setVisibility(View.GONE);
        		divider.setVisibility(View.GONE);
        		
        		// Builds the whole nested row and column tree for this link and its children.
        		View rowView = getTableElementView(actionLink);
        		
        		genericLayout.addView(rowView);
        		
        	} else {
	        	// Every other type gets the standard row: title, optional thumbnail, optional
	        	// unread count and a tap handler.
	        	titleTv.setText(actionLink.title);
	        	titleTv.setVisibility(View.VISIBLE);
	        	
	        	if (!mHideCellImage) {
	        		
	        		thumb.setVisibility(View.VISIBLE);
	        		
			    	// getColumnIndexOrThrow throws if the cursor has no such column, so the query
			    	// must include it.
			    	final String pictureUrl = cursor.getString(cursor.getColumnIndexOrThrow("picture_url_android"));
			        // Worked out before loading so it can serve as the placeholder while a remote
			        // image loads, or as the fallback for an empty or unknown name.
			        final Drawable defaultIcon = getDefaultIcon(context, actionLink);
			        
			        if (!TextUtils.isEmpty(pictureUrl)) {
			        	//check if the pictureUrl is hosted url or resource name
			        	if (pictureUrl.startsWith("http")) {
			        		// The "http" prefix also matches "https" URLs; ImageUtil loads them
			        		// into the thumbnail and shows the default icon as the placeholder.
			        		ImageUtil.PopulateImageView.with(context, thumb, pictureUrl).placeholder(defaultIcon).run();
			        	} else {
			        		// A value without the prefix is treated as a drawable resource name.
			        		// If it does not resolve, the default icon is used.
			        		Drawable resDrawable = Reflect.getResourceDrawable(context, pictureUrl);
			        		if (resDrawable == null) {
			        			resDrawable = defaultIcon;
			        		}
			        		thumb.setImageDrawable(resDrawable);
			        	}
			        } else { 
			        	thumb.setImageDrawable(defaultIcon);
			        }
	        	} else {
	        		
	        		thumb.setVisibility(View.GONE);
	        	}
	    
	        	if (actionLink.actionType == ActionLink.ActionType.UAINBOX) {
	        		
	        		// Show the number of unread push messages
	        		TextView pushCountRow = (TextView)view.findViewById(R.id.count);
	        		// The count is read from storage on every bind, so the badge follows new
	        		// messages when rows are rebound.
	        		int nbUnreadMessages = getUnreadPushMessageCount(context);
	    			if (nbUnreadMessages > 0) {
	    				pushCountRow.setVisibility(View.VISIBLE);
	    				pushCountRow.setText(Integer.toString(nbUnreadMessages));
	    			} else {
	    				pushCountRow.setVisibility(View.GONE);
	    			}
	        	} else {
	        		// Hidden for all other types so that a recycled inbox row does not keep its
	        		// badge.
	        		view.findViewById(R.id.count).setVisibility(View.GONE);
	        	}
	        	
	        	view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(context, v, actionLink);
						
						// The action runs first; the listener then updates the details pane on
						// tablets.
						if (Util.isTabletDualPaneShown(mActivity)) {
							mOnRowSelectedListener.onRowSelected(v);
						}				
					}
				});
        	}
    	}
    }
    
    private GalleryThumbsView getGallery() {
    	String thumbProviderClassName = null;
    	// Only three preview types map to a provider class name; any other value leaves the name
    	// null and the method returns null.
    	ActionLink.GalleryPreviewType galleryPreviewType = ActionLink.getGalleryPreviewType();
        
		switch (galleryPreviewType) {
		case INSTAGRAM_PHOTO_GALLERY:
			thumbProviderClassName = "com.selbero.instagram.connect.InstagramThumbnailsConnect";
			break;
		case FLICKR_PHOTO_GALLERY:
			thumbProviderClassName = "com.selbero.flickr.connect.FlickrThumbsProvider";
			break;
		case LXPGALLERY:
			thumbProviderClassName = "com.selbero.azimov.model.LxpThumbsProvider";
			break;
		}
		GalleryThumbsView galleryView = null;
		if (! TextUtils.isEmpty(thumbProviderClassName)) {
			galleryView = GalleryThumbsView.getInstance(mContext, thumbProviderClassName);
		}
		return galleryView;
    }
    
    private View getTableElementView(ActionLink actionLink) {
		
		View view;
		
		// ROW lays children out horizontally and COLUMN vertically. Children may be any link type,
		// and the recursion stops at HTML, video or feature tiles.
		if (actionLink.actionType == ActionLink.ActionType.ROW || actionLink.actionType == ActionLink.ActionType.COLUMN) {
			LinearLayout rowLayout = new LinearLayout(mContext);
			
			rowLayout.setOrientation(actionLink.actionType == ActionLink.ActionType.ROW? LinearLayout.HORIZONTAL: LinearLayout.VERTICAL);
			
			ViewGroup.LayoutParams layoutParams = null;
			if (actionLink.actionType == ActionLink.ActionType.COLUMN) {
				
				// Weight
				int weight = 1;
				// A column's actionValue may hold its weight. For example, columns with values "1"
				// and "3" get width 0 and weights 1 and 3, so they take a quarter and three
				// quarters of the row. The empty check comes first because isDigitsOnly returns
				// true for an empty string.
				if (! TextUtils.isEmpty(actionLink.actionValue) && TextUtils.isDigitsOnly(actionLink.actionValue)) {
					weight = Integer.parseInt(actionLink.actionValue);
				}
				
				layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
				((LinearLayout.LayoutParams)layoutParams).weight = weight;
			} else {
				// A row takes the full width of its parent, with its height set by its content.
				layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT
						);
			}
			
			// Build the child elements recursively
			Cursor c = ActionLink.getChildrenCursor(mContext, actionLink.serial);
			// Child links are read by this link's serial, and each one becomes a child view in
			// cursor order. The cursor is closed once every child has been added.
			while (c.moveToNext()) {
				
				ActionLink child = new ActionLink(c);
				View childView = getTableElementView(child);
				
				rowLayout.addView(childView);
			}
			c.close();
			
			// Set the layout parameters
			rowLayout.setLayoutParams(layoutParams);
			
			view = rowLayout;
			
		} else if (actionLink.actionType == ActionLink.ActionType.HTMLTILE) {
			
			// The actionValue holds the HTML itself; with the asset base URL, relative references
			// resolve to the app's bundled assets. HTML tiles get no click listener.
			WebView webView = new WebView(mContext);
			String mime = "text/html";
	        String encoding = "utf-8";
	        String baseUrl = "file:///android_asset/";
	        String data = actionLink.actionValue;
	        
	        webView.loadDataWithBaseURL(baseUrl, data, mime, encoding, null);
	        
	        view = webView;
		} else if(actionLink.pictureUrl != null && actionLink.pictureUrl.contains(".mp4")) {
			return getVideoTile(actionLink);
		} else {
			return getFeatureTileView(actionLink);
		}
		
		return view;
	}
    
	private View getFeatureTileView(final ActionLink actionLink) {
		// Inflated without a parent; its LinearLayout params are set at the end, so it is meant to
		// sit inside the row or column layouts built above.
		final View view = View.inflate(mContext, R.layout.action_link_tile, null);
		
		ResizableImageView image = (ResizableImageView) view.findViewById(R.id.image);
		// The ratio string is parsed by ResizableImageView to fix the image's aspect; an empty
		// ratio leaves the view's default sizing.
		if (! TextUtils.isEmpty(actionLink.pictureRatio)) {
			image.setFixedRatioFromString(actionLink.pictureRatio);
		}
		
		// The themed placeholder shows while a remote image loads, and stays when there is no
		// picture URL.
		Drawable placeHolder = Theme.DrawableBuilder.with(mContext).
				res(R.drawable.action_links_tile_place_holder).
				build();
		
		if (!TextUtils.isEmpty(actionLink.pictureUrl)) {
			ImageUtil.PopulateImageView.with(mContext, image, actionLink.pictureUrl).placeholder(placeHolder).run();
		} else {
			image.setImageDrawable(placeHolder);
		}

		// Show the centered title if there is no picture URL
		TextView centerTv = (TextView) view.findViewById(R.id.title_centered);
		TextView overlayTv = (TextView) view.findViewById(R.id.title);
		// The title is shown only on tiles without a picture, centred in the tile.
		if (TextUtils.isEmpty(actionLink.pictureUrl)) {
			centerTv.setText(actionLink.title);
			centerTv.setTextColor(Theme.getColor(mContext, R.color.action_links_tile_textColor));
			centerTv.setVisibility(View.VISIBLE);
		} else {
			centerTv.setVisibility(View.GONE);
		}
		
		// Always hide the top overlay title (we use the center)
		overlayTv.setVisibility(View.GONE);
		
		// Blank tiles are not clickable
		if (actionLink.actionType == ActionLink.ActionType.BLANK) {
			// BLANK tiles lose their foreground when the root is a FrameLayout, and become
			// non-clickable.
			if (view instanceof FrameLayout) {
				((FrameLayout)view).setForeground(null);
			}
			view.setClickable(false);
			view.setOnClickListener(null);
		} else {
			view.setClickable(true);
			// Tile taps run the action without notifying the dual-pane listener.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(mContext, v, actionLink);
				}
			});
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
				);
		
		// Get the theme column margin
		int margin = getFeatureTileMargin();
		
		lp.setMargins(margin, margin, margin, margin);
		view.setLayoutParams(lp);
		
		return view;
	}

	/**
	 * Restricted links only show an alert; no analytics, game action or navigation happens for
	 * them.
	 */
	private void onItemClick(Context context, View view, ActionLink actionLink) {
		if (actionLink.isRestricted) {
			ViewUtil.showCroutonAlert(
					mActivity, 
					Settings.getString("SEMANTICS_action_links_restricted", R.string.action_links_permission_denied)
					);			
		} else {
			// HTML links are tracked with the fixed label "html content" instead of their markup;
			// other types use actionValue as the label. A null title is recorded as an empty
			// string.
			if ((actionLink.actionType == ActionLink.ActionType.HTML) && !DataUtil.isStringEmpty(actionLink.actionValue)) {
				AnalyticsUtils.getInstance().trackEvent(mGAPageUri, (actionLink.title == null ? "" : actionLink.title), "html content", 0);
			} else {
				AnalyticsUtils.getInstance().trackEvent(mGAPageUri, (actionLink.title == null ? "" : actionLink.title), actionLink.actionValue, 0);
			}		
			// The game action carries only the link's serial.
			HashMap<String,Object> data = new HashMap<String,Object> ();
			data.put("serial", actionLink.serial);
			
			GameApi.getInstance().triggerAction(GameActionType.ACTION_LINK, data);
			
			// The action runs last, after tracking, so an exception thrown by the action does not
			// stop the event from being recorded.
			takeAction(view, actionLink);
		}		
	}
	
	private View getVideoTile(final ActionLink actionLink) {
		// A video tile gets the same full-width params and theme margins as a feature tile.
		AzimovVideoView videoView = new AzimovVideoView(mContext);
		
		// Get the layout parameters
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT
				);

		videoView.setLayoutParams(lp);
		
		// Get the theme column margin
		int margin = getFeatureTileMargin();
		
		// lp is the same object the view already holds, so margins set after setLayoutParams still
		// take effect at the next layout.
		lp.setMargins(margin, margin, margin, margin);
		
		// The video source is the picture URL that matched ".mp4" in getTableElementView.
		videoView.setVideo(actionLink.pictureUrl);
		
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClick(mContext, v, actionLink);
			}
		});
		
		return videoView;
	}

	private int getFeatureTileMargin() {
		// Converts the theme dimension to whole pixels for the current screen density.
		return mContext.getResources().getDimensionPixelSize(R.dimen.action_tiles_margin);
	}
	
    /**
     * Get the default icon for every cell
     * @param context The context used to build the drawable
     * @param actionLink The action link of the cell
     * @return The associated drawable
     */
    protected Drawable getDefaultIcon(Context context, ActionLink actionLink) {
        // A null title becomes empty so the contains checks are safe; the lowercase title is
        // matched first, so order decides. For example, an RSS link titled "Facebook news" gets
        // the facebook icon, because that check comes before the RSS type check.
        final String title = actionLink.title == null ? "" : actionLink.title.toLowerCase();
        final ActionLink.ActionType type = actionLink.actionType;
        int thumbResId;
        
        if (title.contains("youtube") || type == ActionLink.ActionType.YOUTUBE) {
            thumbResId = R.drawable.ic_social_youtube;
        } else if (title.contains("twitter") || title.contains("tweet")) {
            thumbResId = R.drawable.ic_social_twitter;
        } else if (title.contains("about") || type == ActionLink.ActionType.ABOUTUS) {
            thumbResId = R.drawable.ic_social_info; 
        } else if (title.contains("facebook")) {
            thumbResId = R.drawable.ic_social_facebook;
        } else if (type == ActionLink.ActionType.LXPGALLERY || type == ActionLink.ActionType.SLIDESHOW) {
            thumbResId = R.drawable.ic_social_gallery; 
        } else if (type == ActionLink.ActionType.LXPPOSTPHOTO) {
            thumbResId = R.drawable.ic_social_camera; 
        } else if ( type == ActionLink.ActionType.FLICKR_PHOTO_GALLERY || type == ActionLink.ActionType.FLICKR_SET_PHOTO_GALLERY || type == ActionLink.ActionType.FLICKR_POST_PHOTO) {
            thumbResId = R.drawable.ic_social_flickr; 
        } else if  (type == ActionLink.ActionType.EMAIL || type == ActionLink.ActionType.UAINBOX) {
            thumbResId = R.drawable.ic_social_email; 
        } else if (type == ActionLink.ActionType.RSS) {
            thumbResId= R.drawable.ic_social_rss;
        } else if (type == ActionLink.ActionType.AURASMA) {
            thumbResId= R.drawable.ic_social_aurasma;
        } else if (title.matches("(l|L)inked.*(i|I)n.*")) {
            thumbResId = R.drawable.ic_social_linkedin;
        } else if (title.matches("(?i).*Instagram.*")) {
            thumbResId = R.drawable.ic_social_instagram;
        } else if (type == ActionLink.ActionType.APP_PREFERENCES) {
        	thumbResId = R.drawable.footer_preferences;
        } else if (type == ActionLink.ActionType.RATE_THIS_APP) {
            thumbResId = R.drawable.ic_social_rate;
        } else if (type == ActionLink.ActionType.TELL_A_FRIEND) {
            thumbResId = R.drawable.ic_social_tellafriend;
        } else if (type == ActionLink.ActionType.SEND_FEEDBACK) {
            thumbResId = R.drawable.ic_social_feedback;
        } else if (type == ActionLink.ActionType.DISABLE_GOOGLE_ANALYTICS) {
        	// The icon shows the current analytics state and uses the same two drawables that
        	// takeAction sets when it toggles the state.
        	if (AnalyticsUtils.isAnalyticsEnabled(mContext)) {
        		thumbResId = R.drawable.btn_check_off_holo_dark;
        	} else {
        		thumbResId = R.drawable.checkmark_gray;
        	}
        } else {
            thumbResId = R.drawable.ic_social_website; 
        }
        
        // The chosen resource goes through the theme builder, so themes can supply their own icon.
        return Theme.DrawableBuilder.with(context).res(thumbResId).build();
    }
	
	/** 
	 * Takes the correct action depending on the type of action. This method 
	 * can be overriden in order to replace an action with a custom one
	 * 
	 * @param view The clicked view
	 * @param actionLink The action link instance
	 */
	protected void takeAction(View view, ActionLink actionLink) {
				
		// The branches are checked in order. Types that need a non-empty actionValue fall through
		// to the final else when it is empty, so a YOUTUBE link with no video id does nothing.
		if ((actionLink.actionType == ActionLink.ActionType.YOUTUBE) && !DataUtil.isStringEmpty(actionLink.actionValue)) {
			// Action = [youtube video]
			youtube(actionLink.actionValue);
        } else if (((actionLink.actionType == ActionLink.ActionType.WEBSITE) || (actionLink.actionType == ActionLink.ActionType.BANNER)) && !DataUtil.isStringEmpty(actionLink.actionValue)) {
        	// Action = [url of website]
        	website(actionLink.actionValue, actionLink.title);
        } else if ((actionLink.actionType == ActionLink.ActionType.HTML) && !DataUtil.isStringEmpty(actionLink.actionValue)) {
        	// Action = [HTML source Code]
        	html(actionLink.actionValue);
        } else if ((actionLink.actionType == ActionLink.ActionType.PDF) && !DataUtil.isStringEmpty(actionLink.actionValue)) {
        	// Action = [url of a PDF]
        	pdf(actionLink.actionValue);
        } else if (actionLink.actionType == ActionLink.ActionType.ABOUTUS) {
        	aboutUs();
        } else if ((actionLink.actionType == ActionLink.ActionType.RSS) && !DataUtil.isStringEmpty(actionLink.actionValue)) {
        	// Action = [url of a RSS feed]
        	rss(actionLink.actionValue);
        } else if (actionLink.actionType == ActionLink.ActionType.LXPGALLERY) {
        	// LXP related actions
        	lxpGallery();
        } else if (actionLink.actionType == ActionLink.ActionType.LXPPOSTPHOTO) {
        	lxpPostPhoto();
        } else if (actionLink.actionType == ActionLink.ActionType.SUBGROUP) {	
        	// Subgroups open the action links of their children
        	Nav nav = new Nav("/action_links");
        	// The parent serial makes the action links screen list this subgroup's children.
        	nav.setParentRef(actionLink.serial);
            ReplaceInfoUtil.post(nav);
        } else if (actionLink.actionType == ActionLink.ActionType.INSTAGRAM_PHOTO_GALLERY) {
        	instagram();
        } else if (actionLink.actionType == ActionLink.ActionType.FLICKR_PHOTO_GALLERY) {
        	// Fall back to the configured group when no group ID is given
        	String groupId;
        	// An empty actionValue falls back to the configured group id, which may itself be
        	// empty.
        	if( ! TextUtils.isEmpty(actionLink.actionValue)){
        		groupId = actionLink.actionValue;
        	} else {
        		groupId = Settings.getString("API_flickr_group_id", "");
        	}
        	flickrGroupGallery(groupId);
        } else if (actionLink.actionType == ActionLink.ActionType.FLICKR_SET_PHOTO_GALLERY) {
        	// The set id is passed as given, even when empty.
        	flickrSetGallery(actionLink.actionValue);        	
        } else if (actionLink.actionType == ActionLink.ActionType.FLICKR_POST_PHOTO) {
        	flickrPost();        	
        } else if (actionLink.actionType == ActionLink.ActionType.EMAIL) {
        	email(actionLink.actionValue);
        } else if (actionLink.actionType == ActionLink.ActionType.SLIDESHOW) {
        	slideshow();
        } else if (actionLink.actionType == ActionLink.ActionType.UAINBOX) {
        	uaInbox();
        } else if (actionLink.actionType == ActionLink.ActionType.AURASMA) {
	    	// The actionValue is handed to the Aurasma helper unchanged.
	    	AurasmaUtil.launchAurasma(mActivity, actionLink.actionValue);    	
        } else if (actionLink.actionType == ActionLink.ActionType.GROUPME) {
        	groupMe();
        } else if (actionLink.actionType == ActionLink.ActionType.DATA_EXTENSION) {
        	dataExtensions(actionLink.actionValue);
        } else if (actionLink.actionType == ActionLink.ActionType.PHOTOCREATION) {
        	photoCreation();
        } else if (actionLink.actionType == ActionLink.ActionType.APP_PREFERENCES) {
        	settings();
        } else if (actionLink.actionType == ActionLink.ActionType.RATE_THIS_APP) {
        	About_F.rateThisApp(mActivity);
        } else if (actionLink.actionType == ActionLink.ActionType.TELL_A_FRIEND) {
        	About_F.tellAFriend(mActivity);
        } else {
        	// Only two more types are handled here; any other unmatched type is ignored.
        	if (actionLink.actionType == ActionLink.ActionType.SEND_FEEDBACK) {
        		About_F.sendFeedback(mActivity);
        	} else if (actionLink.actionType == ActionLink.ActionType.DISABLE_GOOGLE_ANALYTICS) {
        		// Toggle analytics and update the check icon
        		if (Analytics.getInstance().isDisabled()) {
        			
        			// The clicked view's thumbnail is updated at once so the icon matches the new
        			// state without a rebind.
        			Analytics.getInstance().enable();
        			((ImageView)view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.btn_check_off_holo_dark);
        		} else {
        			
        			Analytics.getInstance().disable();
        			((ImageView)view.findViewById(R.id.thumbnail)).setImageResource(R.drawable.checkmark_gray);
        		}
        	}
        }
	}
	
	/**
	 * Opens the settings page
	 */
	private void settings() {
		// Pushed as a new fragment on the navigation activity, not through a navigation post.
		Navigation_Activity.addFragment(new Settings_Activity_Fragment());
	}
	
	/**
	 * Opens the photo creator
	 */
	protected void photoCreation() {
		// The photo creator screen is posted only when this fragment class can be resolved.
		Fragment photoFrameFragment = Util.getFragmentFromString("com.selbero.azimov.fragments.PostIntro_Fragment", null);
		if (photoFrameFragment != null) {
			Nav nav = new Nav("/photo_frame_creator");
			ReplaceInfoUtil.post(nav);
		}		
	}
	
	/**
	 * Opens GroupMe
	 */
	protected void groupMe() {
		// The activity class is optional; if it cannot be resolved, the tap does nothing.
		Class<?> xomoGroupMe_activity = Util.getClassFromString("com.selbero.groupmexomo.activity.XomoGroupMe_Activity");
		
		if (xomoGroupMe_activity != null) {
			Intent intent = new Intent(mContext, xomoGroupMe_activity);
			mContext.startActivity(intent);
		}		
	}
	
	/**
	 * Opens the push inbox
	 */
	protected void uaInbox() {
    	// Posts the inbox route; the unread badge on the inbox row is updated at the next bind.
    	Nav nav = new Nav("/richpush");
        ReplaceInfoUtil.post(nav);		
	}
	
	/** 
	 * Opens the slideshow
	 */
	protected void slideshow() {
		Navigation_Activity.addFragment(new Slideshow_Activity_Fragment());		
	}
	
	/**
	 * Opens the email client built-in
	 */
	protected void email(String actionValue) {
        // Each field starts empty. getString throws at the first missing key, so earlier keys keep
        // their values: JSON with only an "email" key sets the recipient and leaves subject and
        // body empty.
        String to ="", subject="", body="";
        
    	if (!TextUtils.isEmpty(actionValue)) {
	    	try {
	            JSONObject jo = new JSONObject(actionValue);
	            to = jo.getString("email");
	            subject = jo.getString("subject");
	            body = jo.getString("body");
	        } catch (JSONException e) {
	            Log.e(TAG, "Unable to parse email json");
	        }
    	}
    	// The email is composed even when parsing fails, with whatever fields were read.
    	Util.email(mContext, new String[]{to}, subject, body, null, null);
	}

	/**
	 * Shows the instagram gallery
	 */
	protected void instagram() {
		Nav nav = new Nav("/gallery_instagram");
		ReplaceInfoUtil.post(nav);
	}
		
	/**
	 * Shows the Flickr gallery
	 * @param groupId The Flickr group ID
	 */
	protected void flickrGroupGallery(String groupId) {
		// The activity class is looked up by name; the nav index and group id travel as extras,
		// plus the title when the activity supports it.
		final Intent intent = new Intent(mContext, Util.getClassFromString("com.selbero.flickr.view.FlickrPreview_Activity"));
		intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", mNavIndex);
		intent.putExtra("EXTRA_INTENT_GROUP_ID", groupId);
		propagateTitleToChild(intent);
		mContext.startActivity(intent);	
	}
	
	/**
	 * Shows the Flickr gallery
	 * @param setId The Flickr set ID
	 */
	protected void flickrSetGallery(String setId) {
		final Intent intent = new Intent(mContext, 
				Util.getClassFromString("com.selbero.flickr.view.FlickrPreview_Activity"));
		intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_TOP_LEVEL_INDEX", mNavIndex);
		intent.putExtra("EXTRA_INTENT_SET_ID", setId);
		propagateTitleToChild(intent);
		mContext.startActivity(intent);	
	}
	
	/**
	 * Post a photo to Flickr
	 */
	protected void flickrPost() {
		final Intent intent = new Intent(mContext, 
				Util.getClassFromString("com.selbero.flickr.view.FlickrPostPhoto_Activity"));
		propagateTitleToChild(intent);
		mContext.startActivity(intent);
	}
	
	/**
	 * Opens the photo upload page
	 */
	protected void lxpPostPhoto() {
		// Without a connection, an info message appears and no screen is opened; lxpGallery and
		// rss check the same way.
		if(! NetworkUtil.isInternetConnected(mContext)) {
			ViewUtil.displayMsgOnUI((Activity)mContext, R.string.internet_connection_required, Style.INFO);
			return;
		}
		
		Navigation_Activity.addFragment(new GalleryUpload_Activity_Fragment());
	}
	
	/**
	 * Opens the photo gallery
	 */
	protected void lxpGallery() {	
		if(! NetworkUtil.isInternetConnected(mContext)) {
			ViewUtil.displayMsgOnUI((Activity)mContext, R.string.internet_connection_required, Style.INFO);
			return;
		}
		
		Navigation_Activity.addFragment(new GalleryPreview_Activity_Fragment());
	} 
	
	/**
	 * Loads an RSS feed
	 * @param rssUrl The RSS feed URL
	 */
	protected void rss(String rssUrl) {
		if(! NetworkUtil.isInternetConnected(mContext)) {
			ViewUtil.displayMsgOnUI((Activity)mContext, R.string.internet_connection_required, Style.INFO);
			return;
		}
		
        final Nav nav = new Nav("/rss_feed");
		nav.setRssUrl(rssUrl);
		ReplaceInfoUtil.post(nav);
	}
	
	/**
	 * Shows About Us, in the details pane when the tablet dual pane is shown.
	 */
	protected void aboutUs() {
		if (Util.isTabletDualPaneShown(mActivity)) {
			setDualPaneDetailsFragment(new About_F());
		} else {
			// About
	        ReplaceInfoUtil.post(new Nav("/about"));
		}
	}
	
	/**
	 * Opens a PDF file in the built-in viewer
	 * @param pdfUrl The pdf url
	 */
	protected void pdf(String pdfUrl) {
		// A progress dialog that refuses search requests; it cannot be cancelled and shows
		// horizontal progress.
		final ProgressDialog d = new ProgressDialog(mContext) {
			@Override
		    public boolean onSearchRequested() {
		        //block to keep search from reopening after searching in pdf
		        return false;
		    }
		};
	    d.setTitle(R.string.eventdetail_doc_loading);
	    d.setCancelable(false);
	    d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);			
	    
	    // Stored statically so the progress listener below updates whichever dialog is current.
	    FileCacher.sDIALOG_LOAD_DOC = d;
	    FileCacher.loadPdf(mContext, pdfUrl, false, null, new FileCache.Listener() {
	    	@Override
	    	public void resourceLoaded(String resourceUrl, final File fileDownloaded, String errorMsg, boolean newThread) {
	    		// The callback may arrive off the UI thread, so dismissal and opening are posted
	    		// to it. The dialog is always dismissed, but the file opens only if the download
	    		// succeeded.
	    		Util.runOnUiThread((Activity)mContext, new Runnable() {
	    			public void run() {
	    				d.dismiss();
	    				if (fileDownloaded != null) {
	        				Util.openPdf(mContext, fileDownloaded);
	        			}
	    			}
	    		});
	    	}
	    },
	    new OnProgressListener() {
			@Override
			public void onProgressChange(long current, long total) {
				if (FileCacher.sDIALOG_LOAD_DOC != null) {
					// Progress is a percentage: 512 of 2048 bytes gives 25.
					FileCacher.sDIALOG_LOAD_DOC.setProgress((int) (current * 100 / total));
				}
			}
	    });
	    
	}
	
	/**
	 * Opens HTML
	 * @param html The HTML
	 */
	protected void html(String html) {
		Util.OpenWebSite.withHtml(mActivity, html).open();
	}
	
	/**
	 * Opens a website
	 * @param url The website url
	 */
	protected void website(String url, String title) {
        if (!TextUtils.isEmpty(url)) {
        	//check if url is a navigation path
        	String sanitizedUrl = url;
        	if (sanitizedUrl.startsWith("/")) {
        		sanitizedUrl = mContext.getString(R.string.app_url_scheme) + "://" + url;
        	}
        	Util.OpenWebSite.with(mActivity, sanitizedUrl).setTitle(title).open();
        	
		}
	}
	
	/**
	 * Sets the details fragment for action links fragment
	 * 
	 * @param fragment The fragment to set
	 */
	private void setDualPaneDetailsFragment(Fragment fragment) {
		// The details pane lives in the navigation fragment's child manager; its right layout is
		// replaced without adding to the back stack.
		Fragment navFrag = DataObject.getNavigationFragment(mFragment);
		navFrag.getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.layout_right, fragment)
			.commit();		
	}

	/**
	 * Opens a youtube video
	 * @param videoId The youtube video
	 */
	protected void youtube(String videoId) {
		// The value is taken as a video id and played through EventObj.
		EventObj.quickPlayVideo(mActivity, videoId);
	}
	
	protected void dataExtensions(String category)
	{
		// The category is passed to the list fragment under "key_section".
		DataExtensionCategoryList_Activity_Fragment nav = new DataExtensionCategoryList_Activity_Fragment();
		Bundle b = new Bundle(1);
		b.putString("key_section", category);
		nav.setArguments(b);
		
		Navigation_Activity.addFragment(nav);
	}

	/**
	 * Gets the number of unread push messages
	 * 
	 * @param context The context for which the messages count is done
	 * @return The number of unread push messages
	 */
	protected int getUnreadPushMessageCount(Context context) {
		
		// Storage is opened and closed on every call, so a count is never left holding it open.
		PersistentStorage mStorage = new PersistentStorage();
		mStorage.open(context);	
		int numMessages = mStorage.pushMessageCount(false);
		mStorage.close();
		
		return numMessages;
	}
	
	/**
	 * Helper method to propagate the title when the action link is a child
	 * 
	 * @param intent The intent to which the title extra will be added
	 */
	protected void propagateTitleToChild(Intent intent) {
		// Title propagation happens only when the host is an Azimov_Activity; otherwise the intent
		// is left unchanged.
		if (mActivity instanceof Azimov_Activity) {
			((Azimov_Activity)mActivity).propagateTitleToChild(intent);
		}
	}
}
