package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.Venue;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base for a push backend. Subclasses supply the tag storage and start/stop calls, and the tag
 * helpers here do nothing until isStarted() is true.
 */
public abstract class PushServiceAdapter {
	private static final String PREF_IS_OPTED_IN = "pref_is_opted_in";

	private static PushServiceAdapter mInstance;

	@NonNull
	public static PushServiceAdapter getInstance() {
		if (mInstance == null) {
			// The instance is cached only once it is non-null, so a null from getPushService() is
			// asked for again on the next call.
			mInstance = Product.getInstance().getPushService();
		}

		return mInstance;
	}

	/**
	 * Checks if the push feature is enabled
	 * 
	 * @return <code>true</code> if the push notifications are available,
	 *         <code>false</code> otherwise
	 */
	public final boolean isFeatureEnabled() {
		return isEnabledCustomForService() && Controller.getContext().getResources().getBoolean(R.bool.airmail_enabled);
	}

	/**
	 * Checks if the push feature is enabled, and if the notifications are turned on by the user
	 * 
	 * @return <code>true</code> if the push notifications are available and are turned on,
	 *         <code>false</code> otherwise
	 */
	public final boolean isEnabled() {
		// A user who has never chosen counts as opted in, because the preference defaults to true.
		return isFeatureEnabled() && Prefs.getInstance().get(PREF_IS_OPTED_IN, true);
	}

	/**
	 * Custom enable for each service.
	 * 
	 * @return true if push notifications enabled for current service.
	 */
	protected boolean isEnabledCustomForService() {
		return true;
	}

	/**
	 * Method for start/stop get push notifications
	 * 
	 * @param optedIn
	 *            Sets whether or not user wants to receive push notifications.
	 */
	public final void optInPushNotifications(boolean optedIn) {
		Prefs.getInstance().put(PREF_IS_OPTED_IN, optedIn);

		// The choice is saved first. The service is started only when opting in and not yet
		// started, and togglePush() runs in both directions even if the service never started.
		if (optedIn && !isStarted()) {
			init(Controller.getContext());
		}

		togglePush(optedIn);
	}

	/**
	 * Sets the initial tags as soon as the push system is initiated.
	 * 
	 * Note: You should call this method after starting the push system, not every time you start
	 * your activity.
	 */
	public void setInitialTags() {
		HashSet<String> initTags = new HashSet<String>();
		initTags.add("timezone/" + TimeZone.getDefault().getID());
		initTags.add("locale/" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
		// updatePid() finds this tag by its "xomo_pid/" prefix, so the prefix must stay the same
		// in both places.
		initTags.add("xomo_pid/" + Model.getPid());
		initTags.add("device/android");

		// setTags() replaces every existing tag. Unlike sendTags(), this path neither checks
		// isStarted() nor catches errors.
		setTags(initTags);
	}

	/**
	 * Sends the push notification tags for this app. All existing tags are removed.
	 */
	public void sendTags(HashSet<String> tags) {
		// Do not set tags unless started
		if (!isStarted() || tags == null) {
			return;
		}

		try {
			setTags(tags);
		} catch (Throwable t) {
			Log.w("UrbanAirship", t);
		}
	}

	/**
	 * Replaces the existing pid tag with one for the current pid, if a pid tag is present.
	 */
	public void updatePid() {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		try {
			// Only the first "xomo_pid/" tag found is replaced. With no pid tag present nothing is
			// added, and the set is written back only when the pid changed.
			Set<String> tags = getTags();
			String oldPid = null;
			for (String tag : tags) {
				if (tag.startsWith("xomo_pid/")) {
					oldPid = tag;
					break;
				}
			}

			if (oldPid == null) {
				return;
			}

			String newPid = "xomo_pid/" + Model.getPid();
			if (!newPid.equals(oldPid)) {
				tags.remove(oldPid);
				tags.add(newPid);
				setTags(tags);
			}
		} catch (Throwable t) {
			Log.w("UrbanAirship", t);
		}
	}

	public void addEventTag(Event event) {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		Set<String> eventTags = new HashSet<String>(4);
		eventTags.add("events/" + event.serial());
		eventTags.add("events/" + event.name());
		eventTags.add("event_cat/" + EventCategory.getName(event.categorySerial()));
		// Any failure from addTags() propagates to the caller here, since this method has no
		// try/catch.
		eventTags.add("top_category/" + TopFilter.getTopFilterNameBySerial(event.top_filter_ref()));

		addTags(eventTags);
	}

	public void addVenueTag(Venue venue) {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		Set<String> venueTags = new HashSet<String>(2);
		venueTags.add("venues/" + venue.serial());
		venueTags.add("venues/" + venue.name());

		addTags(venueTags);
	}

	public void addIndexTag(Index index) {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		Set<String> indexTags = new HashSet<String>(4);
		indexTags.add("indexes/" + index.serial());
		indexTags.add("indexes/" + index.name());
		indexTags.add("index_cat/" + EventCategory.getName(index.event_type_category_ref()));
		indexTags.add("top_category/" + TopFilter.getTopFilterNameBySerial(index.top_filter_ref()));

		addTags(indexTags);
	}

	// Favorites synchronization tag for the given login
	public void addSyncTag(String login) {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		addTag("favorites/" + login);
	}

	public void addRoleTag(String role) {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		addTag("role/" + role);
	}

	public void clearRolesTags() {
		// Do not set tags unless started
		if (!isStarted()) {
			return;
		}

		try {
			Set<String> currTags = getTags();
			// The copy holds the tags to keep. Removing from it while iterating currTags avoids
			// changing the set being iterated.
			Set<String> removeTags = new HashSet<String>(currTags);
			for (String tag : currTags) {
				if (tag.startsWith("role/")) {
					removeTags.remove(tag);
				}
			}

			// Because setTags() replaces the whole set, writing the filtered copy drops every
			// "role/" tag.
			setTags(removeTags);
		} catch (Throwable t) {
			Log.w("UrbanAirship", t);
		}
	}

	/**
	 * Adds a push notification tag to push notifications for this app.
	 * 
	 * @param tag
	 *            The tag to add
	 */
	public abstract void addTag(String tag);

	/**
	 * Adds a set of tags to push notifications for this app.
	 * 
	 * @param tags
	 *            The tags to add
	 */
	public abstract void addTags(Set<String> tags);

	/**
	 * Fetches the device's push notification ID.
	 * 
	 * @return The device's push notifications ID, or <code>null</code> if not received yet
	 */
	public abstract String getDevicePushId();

	/**
	 * Gets the push notification tags for this app.
	 * 
	 * @return The tag set
	 */
	public abstract Set<String> getTags();

	public abstract boolean hasRichPush();

	/**
	 * Starts push notifications
	 * 
	 */
	public abstract void init(Context ctx);

	/**
	 * Checks if push notifications are currently turned on.
	 * 
	 * @return <code>true</code> if push notifications are enabled, <code>false</code> otherwise
	 */
	public abstract boolean isPushEnabled();

	/**
	 * Checks if the push system was already initialized.
	 * 
	 * @return <code>true</code> if push service started, <code>false</code> otherwise
	 */
	public abstract boolean isStarted();

	/**
	 * Removes the given push notifications tags from this app.
	 * 
	 * @param tags
	 *            The tags to remove
	 */
	public abstract void removeTags(Set<String> tags);

	/**
	 * Sets the push notification tags for this app. All existing tags are removed.
	 */
	protected abstract void setTags(Set<String> tags);

	/**
	 * Turns push notifications on or off
	 * 
	 */
	protected abstract void togglePush(boolean enabled);
}
