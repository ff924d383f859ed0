/*
 * Lets the user edit the tags of the content whose serial comes from the fragment's nav.
 * onActivityCreated builds a TagsControllerImpl for that serial, looks up the views, shows the
 * active tags and starts the autocomplete loader. Each keystroke restarts the loader with the
 * typed text, and its cursor is swapped into the list. Tapping a suggestion activates it and adds
 * it to the controller, and tapping a shown tag removes it. The views are rebuilt only in
 * onTagUpdate, which is delivered while the fragment is registered as an observer between onResume
 * and onPause. Save runs saveTags on a background thread, then returns to the previous screen on
 * the UI thread.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.TagCursorAdapter;
import com.selbero.azimov.controllers.TagsControllerImpl;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagObserver;
import com.selbero.azimov.interfaces.TagsController;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DualScreenUtils;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.MaxHeightScrollView;
import com.selbero.azimov.view.TagView;

import java.util.Collection;

/**
 * Add tags to a content
 * 
 * 
 */
public class AddTags_Fragment extends AzimovFragmentImpl implements TagObserver, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Used to display the editable tags
	 */
	private ViewGroup mHolderTags;

	/**
	 * Bundle key for the search text passed to restartLoader; onCreateLoader reads it with an
	 * empty-string default.
	 */
	private static final String ARGS_SEARCH = "args_search";
	
	/**
	 * Whether a save is in progress
	 */
	private volatile boolean mSaving;

	/**
	 * Controller used to manage changes in the tags
	 */
	private TagsController mTagController;
	
	/**
	 * Edit text field used to enter search terms
	 */
	private EditText mTxtAddTag;
	
	/**
	 * List used for auto complete options
	 */
	private ListView mListTags;
	
	/**
	 * Fixed loader id, so each restartLoader call replaces the previous autocomplete query instead
	 * of adding a second loader.
	 */
	private static final int LOADER_AUTO_COMPLETE_ID = 123542;

	private CursorAdapter mAutoCompleteAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_tags, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The nav serial picks which content's tags the controller loads and saves.
		final String serial = getNav().getSerial();
		mTagController = new TagsControllerImpl(serial);

		// Must run first, because the three init calls that follow read mHolderTags, mListTags and
		// mTxtAddTag.
		initGlobalViews();
		initScrollView();
		initTags();
		initAutoComplete();

	}

	/**
	 * Set a custom {@link MaxHeightScrollView} so we can make use of scroll_down experience
	 */
	private void initScrollView() {
		final MaxHeightScrollView scrollView = (MaxHeightScrollView) getView().findViewById(
				R.id.layout_scroll);
		scrollView.setMaxHeight(80);

		// Each time the tags holder is laid out again, for example after a tag view is appended,
		// the scroll view jumps to the bottom so the last tag is visible.
		mHolderTags.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
	
	private void initAutoComplete() {
		mTxtAddTag.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every text change, so every keystroke starts a new query.
				updateWithSearchTest(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		//Setup our adaptor
		mAutoCompleteAdapter = new TagCursorAdapter(getApplicationContext(), null);
		// The adapter already exists here, so onLoadFinished can swap in the first cursor even
		// though the list gets the adapter afterwards.
		updateWithSearchTest(""); //search for all tags

		//hook it up 
		mListTags.setAdapter(mAutoCompleteAdapter);
		mListTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List items are cast to Tag, so the adapter's items must implement Tag; the tag
				// is marked active before the controller receives it.
				final Tag tag = (Tag) parent.getItemAtPosition(position);
				tag.setActive(true);
				mTagController.addTag(tag);
			}
		});

	}

	private void updateWithSearchTest(String search) {
		Bundle args = new Bundle();
		args.putString(ARGS_SEARCH, search);
		// restartLoader drops any running query for this id, so only the latest search text's
		// results reach onLoadFinished.
		getLoaderManager().restartLoader(LOADER_AUTO_COMPLETE_ID, args, this);
	}

	/**
	 * Init the tags that has been added to the content
	 */
	private void initTags() {
		// Builds one view per active tag in the controller's order; onTagUpdate calls this again
		// after clearing the holder.
		Collection<Tag> tags = mTagController.getActiveTags();
		for (final Tag tag : tags) {
			TagView tagView = createTagView(tag);
			mHolderTags.addView(tagView);
		}
	}

	private TagView createTagView(final Tag tag) {
		final TagView tagView = new TagView(tag, getNav(), mHolderTags);
		tagView.enableDelete();
		tagView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is not removed here; it disappears only when the controller reports the
				// change through onTagUpdate.
				mTagController.removeTag(tag);
			}
		});
		return tagView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// mTagController is set in onActivityCreated; the null check skips registration when it
		// has not been created.
		if (mTagController != null) {
			mTagController.registerObserver(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTagController != null) {
			mTagController.removeObserver(this);
		}
	}

	/**
	 * Init global views
	 */
	private void initGlobalViews() {
		mHolderTags = (ViewGroup) getView().findViewById(R.id.layout_tags_holder);
		mListTags = (ListView) getView().findViewById(R.id.list_auto_complete);
		mTxtAddTag = (EditText) getView().findViewById(R.id.txt_search_tags);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_cancel_save, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		if (item.getItemId() == R.id.menu_save) {
			// The title changes on every save tap, including taps made while a save is already
			// running.
			item.setTitle(R.string.saving);

			//Make sure we only save once!
			if (!mSaving) {
				Analytics.getInstance().trackEvent(getNav(), "Tags Saved", null);

				//lets save off the UI thread!
				mSaving = true;
				final Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// saveTags runs off the UI thread; the title reset and the navigation are
						// posted back through Util.runOnUiThread.
						mTagController.saveTags();
						Util.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								item.setTitle(R.string.save);
								DualScreenUtils.goToPreviousScreen(getActivity());
							}
						});
					}
				});
				thread.start();
			}
		} else if (item.getItemId() == R.id.menu_cancel) {
			//TAGS: respond to cancel button press
			DualScreenUtils.goToPreviousScreen(getActivity());
		}

		// Returning true consumes every menu selection, including items other than save and
		// cancel.
		return true;
	}

	@Override
	public void onStop() {
		Util.hideKeyboard(this);
		super.onStop();
	}

	/**
	 * When tags change add them to the UI
	 *
	 * @param tags
	 */
	@Override
	public void onTagUpdate(Collection<Tag> tags) {
		// The collection passed in is not read; the views are rebuilt from getActiveTags instead.
		mHolderTags.removeAllViews();
		initTags();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// args is never null here, because updateWithSearchTest always passes a bundle.
		return mTagController.getAllTagsThatMatch(args.getString(ARGS_SEARCH, ""));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAutoCompleteAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
}
