package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.factories.FavoriteFactory;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Shows the favorite icon of a data object and changes the visible state when
 * the favorite status changes ({@link #onFavoriteStatusChanged()}).
 */
public class FavoriteView extends RelativeLayout implements Favorite.FavoriteObserver {

	/**
	 * The tag for this class
	 */
	private static final String TAG = FavoriteView.class.getCanonicalName();

	/**
	 * The icon of the favorite
	 */
	private ImageView mImgIcon;
	private View mSeparator;

	/**
	 * The favorite instance
	 */
	private Favorite mFavorite;

	/**
	 * The on click delegate
	 */
	private OnClickListener mOnClickDelegate;

	/**
	 * Instantiates a new favorite view.
	 * 
	 * @param context
	 *            the context
	 */
	public FavoriteView(Context context) {
		super(context);
		setClickable(true);
		createView();
	}

	/**
	 * Gets the status of the favorite
	 * 
	 * @return the status
	 */
	public FavoriteStatus getStatus() {
		// Only valid after the background bind has set a favorite. Before that, getFavorite()
		// returns null.
		return getFavorite().getStatus();
	}

	/**
	 * Creates the view with default styling
	 */
	private void createView() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View v = inflater.inflate(R.layout.view_favorite, this, true);

		mImgIcon = (ImageView) v.findViewById(R.id.img_fav);
		mSeparator = v.findViewById(R.id.view_separator);

		if (!isInEditMode()) {
			// Skipped in the layout editor, where Settings is not read.
			updateSeparatorWidth();
		}
	}

	/**
	 * Update the separator width based on settings
	 */
	private void updateSeparatorWidth() {
		boolean showSquare = Settings.getBoolean(
				"CONFIG_enable_category_color_in_schedule", false);
		if (showSquare) {
			// The width changes only when the setting is on; otherwise the layout's width stays.
			// This runs from the constructor, before the first layout.
			mSeparator.getLayoutParams().width = Util.dpToPixel(3);
		}
	}

	/**
	 * Instantiates a new favorite view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attributes
	 */
	public FavoriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView();
	}

	/**
	 * Instantiates a new favorite view. Other constructor for the
	 * {@link FavoriteView#FavoriteView(Context, AttributeSet)}
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attribute set. Check the
	 *            {@link FavoriteView#FavoriteView(Context, AttributeSet)}
	 * @param defStyle
	 *            the style
	 */
	public FavoriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createView();
	}

	/**
	 * Inits the favorite view and adds the favorite display and behavior.
	 * 
	 * @param data
	 *            the data for the favorite; The Favorite will be retrieved
	 *            based on this parameter.
	 * @param baseName
	 *            the base name of the favorite
	 * @param mContext
	 *            the activity
	 */
	public void initFavoriteViewWith(DataObject data, String baseName,
			Activity mContext) {
		// The activity must be a FragmentActivity, or this cast throws ClassCastException.
		initFavoriteViewWith(data, baseName, (FragmentActivity) mContext,
				FavoriteFactory.getInstance(), true);
	}

	public void initFavoriteViewWith(DataObject data, String baseName,
			Activity mContext, boolean showSeparator) {
		initFavoriteViewWith(data, baseName, (FragmentActivity) mContext,
				FavoriteFactory.getInstance(), showSeparator);
	}

	public final synchronized void initFavoriteViewWith(final DataObject object,
			final String baseName, final FragmentActivity activity,
			final FavoriteFactory factory, final boolean showSeparator) {
		// The tag records which object this view was last bound to. The UI-thread callback
		// compares against it, so a lookup that finishes after the view was rebound to another
		// object is dropped.
		setTag(object.serial());

		// The favorite lookup runs on a new background thread. Only its result is handed back to
		// the UI thread, where all view changes happen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Favorite favorite;
				// TAG is a static string shared by every FavoriteView, so lookups from all
				// instances run one at a time.
				synchronized (TAG) {
					favorite = factory.getFavorite(object);
				}
				Util.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// skip if the view has been reused for another object
						if (getTag().equals(object.serial())) {
							setFavorite(favorite);
							getFavorite().setBaseName(baseName);
							getFavorite().setObserver(FavoriteView.this);
							updateIcon();

							// The listener set below reads mOnClickDelegate at click time, so it
							// always calls the delegate from the latest bind.
							mOnClickDelegate = getFavorite().getOnClick(
									activity, FavoriteView.this);
							if (mOnClickDelegate != null) {
								setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										mOnClickDelegate.onClick(v);
									}

								});
							} else {
								// A null delegate leaves the view not clickable. Only the
								// one-argument constructor makes the view clickable up front.
								setClickable(false);
							}
							if (showSeparator) {
								showSeparator();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Show the separator if required
	 */
	private void showSeparator() {
		boolean show = getFavorite().hasSeparator();
		mSeparator.setVisibility(ViewUtil.getVisibility(show));
	}

	/**
	 * Sets the separator color
	 * 
	 * @param color
	 *            the color
	 */
	public void setSeparatorColor(final int color) {
		mSeparator.setBackgroundColor(color);
	}

	/**
	 * Update the new state of the icon
	 */
	protected void updateIcon() {
		Drawable image = getFavorite().getIcon();

		// set image
		mImgIcon.setImageDrawable(image);
	}

	/**
	 * Launched when the favorite status changes
	 * 
	 * @param status
	 *            the new favorite status data object
	 */
	@Subscribe
	public void onFavoriteChange(FavoriteStatusChange status) {
		// Bus events can arrive before the background bind has set a favorite, so they are ignored
		// until then.
		if (getFavorite() != null)
			getFavorite().onFavouriteStatusChanged(status, this);
	}

	/**
	 * When the registration state changes, delegate a favorite status change
	 * to the favorite.
	 * 
	 * @param object
	 *            the object
	 */
	@Subscribe
	public void onRegistrationChange(RegistrationSession.OnRegistrationStateChanged object) {
		if (getFavorite() != null) {
			// A registration change is passed on as a status change whose two fields are null.
			getFavorite().onFavouriteStatusChanged(new FavoriteStatusChange(
					null, null), this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered only while attached and unregistered on detach, so detached views receive no
		// bus events. The two calls must stay paired.
		BusProvider.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		BusProvider.unregister(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onFavoriteStatusChanged() {
		updateIcon();
	}

	/**
	 * Gets the favorite.
	 * 
	 * @return the favorite
	 */
	private synchronized Favorite getFavorite() {
		return mFavorite;
	}

	/**
	 * Sets the favorite.
	 * 
	 * @param favorite
	 *            the new favorite
	 */
	private void setFavorite(Favorite favorite) {
		this.mFavorite = favorite;
	}
}
