/*
 * Adapts cursor rows into list rows, where each row's layout is chosen per row by the abstract
 * getLayoutResId, the inflated view tree is cached in a ViewHolder, and side margins, backgrounds
 * and the details or dark theme are applied on bind. When enabled, the list collapses to a
 * threshold of rows plus a show-more/less button. The button's click listener, getRowView and the
 * static configShowMoreButton observer talk only through String tags on child views
 * ("ShowMoreView<pos>", "ShowMoreButton<n>", "ShowLessButton") to insert or remove rows in a
 * parent ViewGroup. Subclasses change views through the populate methods, which post messages to
 * mHandler. Cursor changes rebuild an AlphabetIndexer for section indexing, and FileCache
 * callbacks refresh row thumbnails through a second handler.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.DynamicDetails_F;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.util.ViewWalker;
import com.selbero.azimov.view.ViewHolder;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Subclasses supply the per-row layout id. They may also override getAlphabetIndexColumn to turn
 * on fast-scroll sections.
 */
public abstract class RowAdapter extends CursorAdapter implements FileCache.Listener, SectionIndexer {

    /**
     * Used as the log tag for the warnings written by the section indexer methods.
     */
    private static final String TAG = "com.selbero.azimov.adapter.RowAdapter";

    // The number of rows added each time the list is expanded
    public static final int INCREMENT_COUNT_TO_ADD_WHEN_EXPANDING = 10;

    // image map
    private final HashMap<ImageView, String> mImageMap = new HashMap<ImageView, String>();
    /**
     * Handled only by handler_, not mHandler, so sharing the value 1 with MSG_THUMBNAIL causes no
     * clash.
     */
    private static final int MSG_UPDATE_THUMB = 1;

    /**
     * Message codes for mHandler. Each case casts msg.obj to the holder class its populate method
     * creates, so a code and its holder type must stay paired.
     */
    private static final int MSG_THUMBNAIL = 1;
    private static final int MSG_TEXTVIEW = 2;
    private static final int MSG_VIEWVISIBLE = 4;
    private static final int MSG_VIEWSELECTED = 5;
    private static final int MSG_VIEWCLICKABLE = 6;
    private static final int MSG_VIEWENABLED = 7;
    private static final int MSG_CHANGEBG = 8;
    private static final int MSG_VIEWCOLORED = 9;
    private static final int MSG_VIEWWIDTH = 10;
    // applies the view updates posted by the populate methods
    private Handler mHandler = new Handler() {
        // A Handler built with no Looper binds to the Looper of the thread that constructs the
        // adapter, so every view change below runs on that thread in the order it was posted.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TEXTVIEW: {
                    TextViewObj textViewObj = (TextViewObj) msg.obj;
                    TextView textView = textViewObj.textView;
                    String text = textViewObj.text;

                    textView.setText(text);

                    // A null color leaves the TextView's current text color in place.
                    if (textViewObj.textColor != null)
                        textView.setTextColor(textViewObj.textColor.intValue());
                    
                    Drawable leftDrawable = textViewObj.leftDrawable;
                    // Always called, so a null leftDrawable clears any icon left over from a
                    // recycled row.
                    textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
                    break;
               } case MSG_THUMBNAIL: {
                    ThumbnailViewObj thumbnail = (ThumbnailViewObj) msg.obj;
                    ImageView thumbnailIV = thumbnail.imageView;
                    Bitmap bitmap = thumbnail.bitmap;
                    
                    // Without a bitmap the placeholder is shown, so an empty URL or a failed load
                    // still resets a recycled ImageView.
                    if (bitmap != null) {
                        thumbnailIV.setImageBitmap(bitmap);
                    } else {
                        thumbnailIV.setImageDrawable(thumbnail.placeHolder);
                    }
                    
                    break;
                } case MSG_VIEWVISIBLE: {
                    // False maps to GONE rather than INVISIBLE, so a hidden view takes no space in
                    // the row.
                    BooleanViewObj visibleBooleanView = (BooleanViewObj) msg.obj;
                    View visibleView = visibleBooleanView.booleanView;
                    boolean isVisible = visibleBooleanView.value;

                    // change the visibility on the container view
                    visibleView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                    
                    break;
                } case MSG_VIEWSELECTED: {
                    BooleanViewObj selectedBooleanView = (BooleanViewObj) msg.obj;
                    View selectedView = selectedBooleanView.booleanView;
                    boolean isSelected = selectedBooleanView.value;

                    selectedView.setSelected(isSelected);
                    break;
                } case MSG_VIEWCLICKABLE: {
                    BooleanViewObj clickableBooleanView = (BooleanViewObj) msg.obj;
                    View clickableView = clickableBooleanView.booleanView;
                    boolean isClickable = clickableBooleanView.value;

                    clickableView.setClickable(isClickable);
                    break;
                } case MSG_VIEWENABLED: {
                    BooleanViewObj enabledBooleanView = (BooleanViewObj) msg.obj;
                    View enabledView = enabledBooleanView.booleanView;
                    boolean isEnabled = enabledBooleanView.value;

                    enabledView.setEnabled(isEnabled);
                    break;
                } case MSG_CHANGEBG: {
                	BgViewObj bgViewObj = (BgViewObj) msg.obj;
                	View backgroundView = bgViewObj.bgView;
                	Object bgObject = bgViewObj.bgObject;
                	
                	// set according to the type
                	if (bgObject == null || bgObject instanceof Drawable) {
                		// Null and Drawable values go through the Reflect helper. An Integer is
                		// treated as a drawable resource id, and any other type is ignored.
                		Reflect.setViewBackgroundDrawable(backgroundView, (Drawable)bgObject);
                	} else if (bgObject instanceof Integer) {
                		backgroundView.setBackgroundResource((Integer)bgObject);
                	}
               		break;
                } case MSG_VIEWCOLORED: {
                	IntegerViewObj coloredViewObj = (IntegerViewObj) msg.obj;
                	View coloredView = coloredViewObj.view;
                	int color = coloredViewObj.value;
                	
                	// change the background of the view
                	coloredView.setBackgroundColor(color);
                	// Coloring a view also makes it visible, so callers do not need a separate
                	// visibility message.
                	coloredView.setVisibility(View.VISIBLE);

                	break;
                } case MSG_VIEWWIDTH: {
                	IntegerViewObj integerViewObj = (IntegerViewObj) msg.obj;
                	View widthView = integerViewObj.view;
                	// Mutates the existing layout params in place. The view must already have
                	// params, for example from being inflated with a parent.
                	widthView.getLayoutParams().width = integerViewObj.value;
                	
                	break;
                } default: {
                    // Unknown codes fall through to the default Handler handling.
                    super.handleMessage(msg);
                }
            }
        }
    };
    // the context
    protected FragmentActivity mActivity;
    // true when the list is entirely expanded
    protected boolean mExpanded = true;
    // if true, the show more button is activated
    protected boolean mEnableShowMore = false;
    // the side margin in pixels
    protected int mSideMargin = 0;
    // item click listener
    protected View.OnClickListener mItemClickListener;

    public RowAdapter(Context context, Cursor cursor, View.OnClickListener itemClickListener) {
        // Flags 0 means CursorAdapter neither auto-requeries nor registers a content observer.
        // Refreshes come only from cursor changes or notifyDataSetChanged.
        super(context, cursor, 0);

        // mActivity stays null for any other Context. newView then inflates with mContext instead.
        if (context instanceof FragmentActivity) {
            this.mActivity = (FragmentActivity) context;
        }

        this.mItemClickListener = itemClickListener;
    }

    public void setListMode(boolean on) {
        mListMode = on;
    }

    /**
     * Post the data object
     *
     * @param dataObject
     */
    protected void postDataObject(DataObject dataObject) {
        dataObject.openDetails();
    }

    /**
     * A utility method to config the page on list view
     *
     * @param parentView
     * @param listAdapter
     * @param totalCount
     * @param context
     */
    public static void configShowMoreButton(final ViewGroup parentView, final CursorAdapter listAdapter, final int totalCount, final Context context) {
        // Runs on every data-set change of listAdapter, including the one fired by the button's
        // click listener. parentView is a plain ViewGroup whose children are the row views
        // followed by the button. The listAdapter must be a RowAdapter because it is cast to one
        // to build the rows.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                int position = 0;
                View showLessView = null;

                int showMoreLessIdx = 0;
                int nbElementsRemaining = 0;
                View showMoreView = null;
                // retrieve the show more, last index of the view
                for (int pos = 0; pos < parentView.getChildCount(); pos++) {
                    View view = parentView.getChildAt(pos);

                    if (view != null && view.getTag() != null && view.getTag() instanceof String) {
                        String tag = (String) view.getTag();
                        if (((String) view.getTag()).startsWith("ShowMoreButton")) {
                            showMoreView = view;
                            showMoreLessIdx = pos;
                            tag = (String) view.getTag();
                            String showMoreNumberStr = tag.substring("ShowMoreButton".length());

                            nbElementsRemaining = MathUtil.parseInteger(showMoreNumberStr, 0);
                            break;
                        } else if (((String) view.getTag()).startsWith("ShowLessButton")) {
                            showMoreLessIdx = pos;
                            showLessView = view;
                        }
                    }
                }

                // get the current position
                if (showMoreView != null && showMoreLessIdx > 0 && nbElementsRemaining > 0) {
                    // The child just before the button must be a row tagged "ShowMoreView<pos>".
                    // Its number is the last cursor position currently shown.
                    View lastView = parentView.getChildAt(showMoreLessIdx - 1);
                    String tag = (String) lastView.getTag();
                    position = MathUtil.parseInteger(tag.substring("ShowMoreView".length()), 0);
                    int lastPositionToAdd = showMoreLessIdx;

                    // Counts the rows left after that position. Example: 25 rows with rows 0..2
                    // shown gives 25 - 3 = 22.
                    int nbRowsMaxToAdd = totalCount - (position + 1);

                    // add all subsequent show all
                    RowAdapter listRowAdapter = (RowAdapter) listAdapter;
                    // Builds rows pos+1..pos+n and inserts each at the button's index, which
                    // pushes the button down. Example: pos 2 and n 10 insert rows 3..12 at indices
                    // 3..12.
                    for (int i = 1; i <= nbElementsRemaining; i++) {
                        View myView = listRowAdapter.getRowView(position + i, null, parentView);
                        ViewUtil.expand(myView);

                        parentView.addView(myView, lastPositionToAdd);
                        lastPositionToAdd++;
                    }

                    int newPhase = nbRowsMaxToAdd - nbElementsRemaining;
                    // The list counts as expanded when fewer than 10 rows remained or this insert
                    // used them all. Example: 22 remaining and 10 added gives 12 left, so it is
                    // not expanded. A later step with 2 remaining (2 < 10) is expanded and shows
                    // the show-less label.
                    boolean expanded = nbRowsMaxToAdd < INCREMENT_COUNT_TO_ADD_WHEN_EXPANDING || newPhase == 0;
                    // The label count is min(10, total - threshold). With 25 rows and threshold 3
                    // this is min(10, 22) = 10.
                    int countToDisplayNext = Math.min(INCREMENT_COUNT_TO_ADD_WHEN_EXPANDING, totalCount - getMaxCountToDisplayWhenCollapsed());
                    configShowMoreLessUI(context, showMoreView, expanded, countToDisplayNext);
                } else {
                    // show less
                    if (showLessView != null) {

                        // Collapse path: removes the child just before the button and then
                        // inspects the next earlier one. It stops once that child's position is
                        // below the threshold or the child is not a tagged row. Example: rows
                        // 0..24 with the button at index 25 remove rows 24 down to 3, leaving rows
                        // 0..2.
                        for (int i = 1; i <= totalCount; i++) {
                            parentView.removeViewAt(showMoreLessIdx - i);

                            View previousView = parentView.getChildAt(showMoreLessIdx - i - 1);
                            if (previousView != null && previousView.getTag() != null && previousView.getTag() instanceof String) {
                                if (((String) previousView.getTag()).startsWith("ShowMoreView")) {
                                    String tag = (String) previousView.getTag();
                                    int positionInCursor = MathUtil.parseInteger(tag.substring("ShowMoreView".length()), 0);
                                    if (positionInCursor < getMaxCountToDisplayWhenCollapsed()) {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        RowAdapter adapter = (RowAdapter) listAdapter;
                        int newPhase = getNbShowMoreToShowNext(showLessView, parentView, totalCount);

                        int countToDisplayNext = Math.min(INCREMENT_COUNT_TO_ADD_WHEN_EXPANDING, totalCount - getMaxCountToDisplayWhenCollapsed());
                        // Resets the button to its collapsed show-more label. configShowMoreLessUI
                        // also clears its tag, so the next data change does not repeat this
                        // collapse.
                        configShowMoreLessUI(context, showLessView, false, countToDisplayNext);
                    }
                }
            }
        });
    }

    /**
     * Returns the holder stored by populateViewHolder, or null for a view that did not come from
     * newView.
     */
    protected ViewHolder getViewHolder(View view) {
        return (ViewHolder) view.getTag(R.id.tag_view_holder_id);
    }

    /**
     * Walks the whole view tree and records each view under its id. The holder is stored under a
     * keyed tag so it does not clash with the plain tags used for show-more markers and data
     * objects.
     */
    public ViewHolder populateViewHolder(View view) {
        final ViewHolder holder = new ViewHolder();
        new ViewWalker().walk(view, new ViewWalker.ViewVisitor() {
            @Override
            public void visit(View v) {
                holder.put(v.getId(), v);
            }
        });
        view.setTag(R.id.tag_view_holder_id, holder);
        return holder;
    }

    /**
     * Returns the layout id recorded by newView, or 0 when the view has none.
     */
    protected int getLayoutResIdFromViewTag(View view) {
        Object serial = view.getTag(R.id.tag_layout_id);

        return (serial != null) ? (Integer) serial : 0;
    }

    /**
     * Turning show-more on starts the list collapsed. Turning it off marks the list fully
     * expanded.
     */
    public void setEnableShowMore(boolean enableShowMore) {
        mEnableShowMore = enableShowMore;
        mExpanded = !enableShowMore;
    }

    private boolean isShowMoreLessActivated() {
        // Active only when the feature is enabled, a cursor is set and there are more rows than
        // the threshold. Example: with threshold 3, a 3-row cursor shows no button.
        return mEnableShowMore && mCursor != null && super.getCount() > getMaxCountToDisplayWhenCollapsed();
    }

    public static int getMaxCountToDisplayWhenCollapsed() {
        // The collapse threshold comes from Settings and defaults to 3 rows.
        return Settings.getInt("CONFIG_list_show_more_threshold", 3);
    }

    @Override
    public int getCount() {
        // When active, reports the threshold plus one extra position for the button. Example: 25
        // rows and threshold 3 give 4 positions, where 0..2 are rows and 3 is the button.
        return isShowMoreLessActivated() ? Math.min(super.getCount(), getMaxCountToDisplayWhenCollapsed()) + 1 : super.getCount();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inflater;

        if (this.mActivity != null) {
            inflater = LayoutInflater.from(mActivity);
        } else {
            inflater = LayoutInflater.from(mContext);
        }

        // Wraps the inflater in the app theme so the inflated row resolves its attributes from
        // that style.
        if (mIsDarkTheme) {
            Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_AzimovTheme);
            inflater = inflater.cloneInContext(contextThemeWrapper);
        }

        // The cursor is already on the row being built, so the layout chosen here is the same id
        // stored in the tag below. getRowView compares against that tag to reject a recycled view
        // of another layout.
        View view = inflater.inflate(getLayoutResId(cursor), viewGroup, false);

        // getContentLayout falls back to the root view, so the content layout, or the root when
        // content_layout is absent, must be a ViewGroup for this cast.
        ViewGroup contentLayout = (ViewGroup) getContentLayout(view);

        if (mItemClickListener != null && contentLayout != null) {
            contentLayout.setOnClickListener(mItemClickListener);
        }
        // the view holder
        populateViewHolder(view);

        view.setTag(R.id.tag_layout_id, getLayoutResId(cursor));

        return view;
    }

    /**
     * Sets only the left and right margins, and the top and bottom margins become 0. A zero
     * margin, or params that are not MarginLayoutParams, leave the layout untouched.
     */
    protected void setContentLayoutSideMargin(ViewGroup contentLayout) {
        if ((mSideMargin != 0)) {
            // add some side-margins
            if (contentLayout != null && contentLayout.getLayoutParams() != null
                    && contentLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
                marginLayoutParams.setMargins(mSideMargin, 0, mSideMargin, 0);
            }
        }
    }

    /**
     * Base binding for every row. The visibility reset matters because a recycled view may have
     * been hidden for an earlier row.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // reset
        view.setVisibility(View.VISIBLE);
        ViewGroup contentLayout = (ViewGroup) getContentLayout(view);

        if ((mSideMargin != 0)) {
            // add some side-margins
            if (contentLayout != null && contentLayout.getLayoutParams() != null
                    && contentLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
                marginLayoutParams.setMargins(mSideMargin, 0, mSideMargin, 0);
            }
        }
        // The divider gets the same side margins as the content so both line up.
        View dividerView = view.findViewById(R.id.divider);

        if ((mSideMargin != 0)) {
            // add some side-margins
            if (dividerView != null && dividerView.getLayoutParams() != null && dividerView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) dividerView.getLayoutParams();
                marginLayoutParams.setMargins(mSideMargin, 0, mSideMargin, 0);
            }
        }

        if (contentLayout != null) {
            // A null drawable leaves the content layout's existing background as it is.
            Drawable drawable = getBackgroundDrawable(context);
            if (drawable != null) {
                Reflect.setViewBackgroundDrawable(contentLayout, drawable);
            }
        }
        
        // check the theme
        if (mUseDetailsTheme) {
        	DynamicDetails_F.applyDetailsViewTheme(view, context);
        }
    }

    /**
     * Chooses the details selector when setUseDetailsTheme was called, and the default row
     * selector otherwise.
     */
    protected Drawable getBackgroundDrawable(Context context) {
        // use details or default
        if (mUseDetailsTheme) {
            return Theme.getDrawableSelector(context, R.drawable.details_row_bg);
        } else {
            return Theme.getDrawableSelector(context, R.drawable.row_bg_selector);
        }
    }

    /**
     * Never returns null, so callers can use the result directly.
     */
    protected View getContentLayout(View view) {
        View contentLayout = view.findViewById(R.id.content_layout);
        // pass thru if not found
        if (contentLayout == null) {
            contentLayout = view;
        }

        return contentLayout;
    }

    /**
     * The same object is put on both the content layout and the root. handler_ later reads the
     * root's plain tag as a DataObject or an Object[] holding one at index 1.
     */
    protected void setViewTag(View view, Object serial) {
        View contentLayout = view.findViewById(R.id.content_layout);
        if (contentLayout != null) {
            contentLayout.setTag(serial);
        }
        view.setTag(serial);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // If the position is the show more button, then add it to the view
        if (isShowMoreLessButton(position)) {
            view = getShowMoreLessButton(parent);
        } else {
            // return the regular view, when populated at a position
            view = getRowView(position, convertView, parent);
        }

        return view;
    }

    /**
     * Goes straight to CursorAdapter.getView, skipping the button and the layout-match check.
     */
    public View getTestView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    /**
     * Builds one cursor row. configShowMoreButton also calls it directly, with no convertView, to
     * insert rows into the parent.
     */
    public View getRowView(int position, View convertView, ViewGroup parent) {

        // get the layout id
        int currentLayoutResId = -1;
        // With a closed cursor the id stays -1. Any recycled view, which carries 0 or a real id,
        // then mismatches and is discarded.
        if (!getCursor().isClosed()) {
            getCursor().moveToPosition(position);
            currentLayoutResId = getLayoutResId(getCursor());
        }

        // If different then do not use
        if (convertView != null) {
            int currentViewLayoutId = getLayoutResIdFromViewTag(convertView);
            if (currentViewLayoutId != currentLayoutResId) {
                // not the same layout, do not use this view
                convertView = null;
            }
        }

        // Create the view
        View view = super.getView(position, convertView, parent);

        if (isShowMoreLessActivated()) {
            // This plain tag replaces whatever bindView set on the root. Its number is what
            // configShowMoreButton and getNbShowMoreToShowNext parse to find the last shown
            // position.
            view.setTag("ShowMoreView" + position);
        }

        return view;
    }

    /**
     * Inflates a fresh button each call, with no view recycling. The button reads the cursor's
     * full count for its label.
     */
    public View getShowMoreLessButton(final ViewGroup parent) {
        final Context context = parent.getContext();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.row_showmore, parent, false);

        ViewGroup contentLayout = (ViewGroup) getContentLayout(view);
        // add some side-margins
        if (mSideMargin != 0 && contentLayout.getLayoutParams() != null && contentLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
            marginLayoutParams.setMargins(mSideMargin, 0, mSideMargin, 0);
        }

        if (mUseDetailsTheme) {
            // Looks for a themed drawable named "details_row_bg_last" first and falls back to the
            // details row selector.
            Drawable drawable = Theme.getDrawableSelector(context, "details_row_bg_last", true);
            if (drawable == null) {
                drawable = Theme.getDrawableSelector(context, R.drawable.details_row_bg);
            }
            if (drawable != null) {
                Reflect.setViewBackgroundDrawable(contentLayout, drawable);
            }
        }
        
        // apply the details theme
        if (mUseDetailsTheme) {
            TextView textView = (TextView) view.findViewById(R.id.label);
            textView.setTextColor(Theme.GetColor.with(context).res(R.color.details_row_title_textColor).getColor());         
    	}

        // Example: 8 rows with threshold 3 give min(10, 5) = 5 for the first show-more label.
        int countToDisplayNext = Math.min(INCREMENT_COUNT_TO_ADD_WHEN_EXPANDING, getCursor().getCount() - getMaxCountToDisplayWhenCollapsed());
        configShowMoreLessUI(context, view, mExpanded, countToDisplayNext);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The count is 0 once every row is shown, which turns the button into a show-less
                // request.
                int nextCount = getNbShowMoreToShowNext(view, parent, getCursor().getCount());

                // regenerate the view
                configShowMoreLessUI(context, view, mExpanded, nextCount);

                if (nextCount > 0) {
                    view.setTag("ShowMoreButton" + nextCount);
                } else {
                    view.setTag("ShowLessButton");
                }

                // refresh this entire view
                notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * The button must have a previous sibling tagged "ShowMoreView<pos>". Example: pos 12 of 25
     * rows gives 25 - 13 = 12 remaining, and at most 10 are shown next.
     */
    public static int getNbShowMoreToShowNext(View view, ViewGroup parent, int totalCount) {
        int showMoreLessIdx = parent.indexOfChild(view);
        View lastView = parent.getChildAt(showMoreLessIdx - 1);
        String tag = (String) lastView.getTag();
        int mPosition = MathUtil.parseInteger(tag.substring("ShowMoreView".length()), 0);
        int nbElementsRemaining = totalCount - (mPosition + 1);
        int nbToShow = Math.min(INCREMENT_COUNT_TO_ADD_WHEN_EXPANDING, nbElementsRemaining);
        return nbToShow;
    }

    private boolean isShowMoreLessButton(int position) {
        // With the feature active the count always exceeds the threshold, so this is the position
        // just after the last collapsed row.
        return isShowMoreLessActivated() && position == Math.min(super.getCount(), getMaxCountToDisplayWhenCollapsed());
    }

    /**
     * remainingCount is only used for the collapsed label. Clearing the tag means any old
     * ShowMore/ShowLess marker is not acted on again.
     */
    public static void configShowMoreLessUI(final Context context, final View showMoreView, final boolean expanded, final int remainingCount) {
        TextView textView = (TextView) showMoreView.findViewById(R.id.label);
        ImageView arrowRight = (ImageView) showMoreView.findViewById(R.id.image);

        // Set the show more label
        // The label is set to show-more when collapsed
        if (expanded) {
            textView.setText(context.getString(R.string.show_less));
            arrowRight.setImageResource(R.drawable.showall_uparrow);
        } else {
            textView.setText(context.getString(R.string.show_more_items, remainingCount));
            arrowRight.setImageResource(R.drawable.showall_downarrow);
        }

        // Reset the tag
        showMoreView.setTag(null);

    }

    /**
     * Request to refresh the list
     */
    protected void refreshList() {
        // Posts the refresh through mActivity so notifyDataSetChanged runs on the UI thread.
        Util.runOnUiThread(mActivity, new Runnable() {
            public void run() {
                RowAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Function to load image in the image view.
     * This is main function to do that.
     *
     * @param context       the context object.
     * @param imageView     the image view to load in.
     * @param imageUrl      the image url.
     * @param placeHolder   the place holder shown when there is no image.
     */
    protected void populateImageView(final Context context, final ImageView imageView, final String imageUrl, final Drawable placeHolder) {
        // The URL is recorded on the view before loading starts. A late callback for a view since
        // rebound to another URL is dropped. Example: a row asks for url1, is recycled for url2,
        // and url1 arrives: the tag now holds url2, so nothing changes.
        imageView.setTag(ImageUtil.TAG_IMAGE_URL, imageUrl);

        if (!TextUtils.isEmpty(imageUrl)) {
            FileCache.ListenerBitmap listener = new FileCache.ListenerBitmap() {
                @Override
                public void resourceLoaded(String uri, Bitmap fileDownloaded, boolean newThread) {
                    if (uri.equals(imageView.getTag(ImageUtil.TAG_IMAGE_URL))) {
                        populateImageView(fileDownloaded, imageView, placeHolder);
                    }
                }
            };

            ImageUtil.LoadBitmapFromUrl.with(context, imageUrl, listener).checkIfSame(false).maxSize(0).run();
        } else {
            // An empty or null URL shows the placeholder right away, without a load.
            populateImageView(null, imageView, placeHolder);
        }
    }

    protected void populateImageView(Bitmap fileDownloaded, ImageView imageView, Drawable placeHolder) {
        // Posting to mHandler lets the loader callback run on any thread while the ImageView is
        // only touched on the handler's thread.
        Message messageThumb = mHandler.obtainMessage();
        messageThumb.what = MSG_THUMBNAIL;
        messageThumb.obj = new ThumbnailViewObj(imageView, fileDownloaded, placeHolder);
        mHandler.sendMessage(messageThumb);
    }

    /**
     * Besides setting the color, the handler also makes the view visible.
     */
    protected void colorView(View view, int color) {
        Message messageThumb = mHandler.obtainMessage();
        messageThumb.what = MSG_VIEWCOLORED;
        messageThumb.obj = new IntegerViewObj(view, color);
        mHandler.sendMessage(messageThumb);
    }
    
    protected void setViewWidth(View view, int width) {
        Message messageThumb = mHandler.obtainMessage();
        messageThumb.what = MSG_VIEWWIDTH;
        messageThumb.obj = new IntegerViewObj(view, width);
        mHandler.sendMessage(messageThumb);
    }
    
    /**
     * Clears the bitmap of each ImageView that is a key in mImageMap.
     */
    public void clearImageViews() {
        Set<ImageView> enumeration = mImageMap.keySet();

        for (ImageView imageView : enumeration) {
            imageView.setImageBitmap(null);
        }
    }
    
    protected void populateTextView(TextView textView, String text) {
    	// Passes null for both extras, so the handler keeps the current color and removes any left
    	// icon.
    	populateTextView(textView, text, null, null);
    }

    /**
     * Like the other populate methods, this queues the change rather than applying it. Reading the
     * view right after the call still shows the old state.
     */
    protected void populateTextView(TextView textView, String text, Integer textColor, Drawable leftDrawable) {
        Message messageEventName = mHandler.obtainMessage();
        messageEventName.what = MSG_TEXTVIEW;
        messageEventName.obj = new TextViewObj(textView, text, textColor, leftDrawable);
        mHandler.sendMessage(messageEventName);
    }

    protected void populateVisibleView(View view, boolean visible) {
        Message messageVisible = mHandler.obtainMessage();
        messageVisible.what = MSG_VIEWVISIBLE;
        messageVisible.obj = new BooleanViewObj(view, visible);
        mHandler.sendMessage(messageVisible);
    }

    protected void populateSelectedView(View view, boolean selected) {
        Message messageSelected = mHandler.obtainMessage();
        messageSelected.what = MSG_VIEWSELECTED;
        messageSelected.obj = new BooleanViewObj(view, selected);
        mHandler.sendMessage(messageSelected);
    }

    protected void populateEnabledView(View view, boolean enabled) {
        Message messageEnabled = mHandler.obtainMessage();
        messageEnabled.what = MSG_VIEWENABLED;
        messageEnabled.obj = new BooleanViewObj(view, enabled);
        mHandler.sendMessage(messageEnabled);
    }

    protected void populateClickableView(View view, boolean clickable) {
        Message messageClickable = mHandler.obtainMessage();
        messageClickable.what = MSG_VIEWCLICKABLE;
        messageClickable.obj = new BooleanViewObj(view, clickable);
        mHandler.sendMessage(messageClickable);
    }
    
    protected void populateBackgroundView(View view, Object bgObj) {
    	Message changeBg = mHandler.obtainMessage();
    	changeBg.what = MSG_CHANGEBG;
    	changeBg.obj = new BgViewObj(view, bgObj);
    	mHandler.sendMessage(changeBg);
    }

    /**
     * Returns false when the thumbnail has no mapped URL or a different one.
     */
    protected boolean resourceMatchImageView(ImageView thumbnail, String pictureUrl) {
        String mapUrl = mImageMap.get(thumbnail);

        return mapUrl != null && mapUrl.equals(pictureUrl);
    }
    private boolean mListMode;
    protected boolean mUseDetailsTheme;
    protected boolean mIsDarkTheme;

    /**
     * Carries the arguments of one text update from populateTextView to mHandler.
     */
    protected class TextViewObj {

        TextView textView;
        String text;
        Integer textColor;
        Drawable leftDrawable;
        
        public TextViewObj(TextView textView, String text, Integer textColor, Drawable leftDrawable) {
            this.textView = textView;
            this.text = text;
            this.textColor = textColor;
            this.leftDrawable = leftDrawable;
        }
    }

    /**
     * Carries one image update. A null bitmap selects the placeholder.
     */
    private class ThumbnailViewObj {

        ImageView imageView;
        Bitmap bitmap;
        Drawable placeHolder;
        
        public ThumbnailViewObj(ImageView imageView, Bitmap bitmap, Drawable placeHolder) {
            this.imageView = imageView;
            this.bitmap = bitmap;
            this.placeHolder = placeHolder;
        }
    }

    /**
     * bgObject may be null, a Drawable or a drawable resource id as an Integer.
     */
    private class BgViewObj {

        View bgView;
        Object bgObject;
        
        public BgViewObj(View bgView, Object bgObject) {
            this.bgView = bgView;
            this.bgObject = bgObject;
        }
    }

    /**
     * Shared by the visible, selected, clickable and enabled messages. The message code decides
     * which property the value sets.
     */
    private class BooleanViewObj {

        View booleanView;
        boolean value;
        
        public BooleanViewObj(View booleanView, boolean value) {
            this.booleanView = booleanView;
            this.value = value;
        }
    }

    /**
     * Shared by the color and width messages. The int argument is boxed into value.
     */
    protected class IntegerViewObj {

        View view;
        Integer value;
        
        public IntegerViewObj(View view, int value) {
            this.view = view;
            this.value = value;
        }
    }

    /**
     * Return the layout resource id used for this row
     * 
     * @param cursor
     * @return the layout resource id
     */
    protected abstract int getLayoutResId(Cursor cursor);
    
    // the hashtable of pending URIs
    protected Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();

    /**
     * Called by FileCache when a URI finishes loading. A URI with no registered view is ignored.
     * The entry is removed once the message is posted, so each registration triggers at most one
     * update.
     */
    @Override
    public void resourceLoaded(String uri, File fileDownloaded, String errorMsg, boolean newThread) {
        View view = uri_lookup_.get(uri);

        if (view != null) {
            // notify that the information is loaded
            Message msg = Message.obtain();
            // handler_ receives this, not mHandler, because MSG_UPDATE_THUMB is handled only
            // there.
            msg.setTarget(handler_);
            msg.what = MSG_UPDATE_THUMB;
            msg.obj = view;
            msg.sendToTarget();

            uri_lookup_.remove(uri);
        }
    }
    // updates the row thumbnail once its resource is loaded
    private Handler handler_ = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reads the root's plain tag. A DataObject is used directly, an Integer skips the
                // update, and anything else must be an Object[] with the DataObject at index 1.
                // The thumbnail is replaced only when picture returns a bitmap.
                case MSG_UPDATE_THUMB: {
                    View view = (View) msg.obj;
                    Object tag = view.getTag();
                    if (tag != null) {
                        DataObject obj;
                        if (tag instanceof DataObject) {
                            obj = (DataObject) tag;
                        } else if (tag instanceof Integer) {
                            break;
                        } else {
                            tag = (Object[]) tag;
                            obj = (DataObject) ((Object[]) tag)[1];
                        }
                        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                        Bitmap thumb = obj.picture(null);
                        if (thumb != null) {
                            thumbnail.setImageBitmap(thumb);
                        }
                    }
                    break; 
               } default: {
                    break;
                }
            }
        }
    };
    
    /**
     * Same as the full version but without a second default header line.
     */
    protected void displayAutoHeader(Context context, View view, Cursor cursor, int[] groupColumn, String rowDefaultHeader) {
    	displayAutoHeader(context, view, cursor, groupColumn, rowDefaultHeader, null);
    }
    
    /**
     * Shows a section header above a row when its group value differs from the previous row's
     * value. Example: group values A, A, B show headers on rows 0 and 2 only. The hide message is
     * posted first, so a later show message for the same layout wins.
     */
    protected void displayAutoHeader(Context context, View view, Cursor cursor, int[] groupColumn, String rowDefaultHeader, String rowDefaultHeader2) {
        LinearLayout headerLayout = (LinearLayout)getViewHolder(view).getView(R.id.header_layout);
        
        if (headerLayout != null) {
            populateVisibleView(headerLayout, false);

            int curPos = cursor.getPosition();
            String curHeader = "";

            int groupCol = -1;
            // we try to find a first group name
            for (int i = 0; i < groupColumn.length && TextUtils.isEmpty(curHeader); i++) {
                if (groupColumn[i] > -1) {
                    groupCol = groupColumn[i];
                    curHeader = cursor.getString(groupCol);
                }
            }
            
            boolean show = false;
            if (curPos <= 0) {
                show = true;
            } else if (groupCol > -1) {
                // Looks back one row to compare group values, then returns to the original
                // position so the caller's cursor is unchanged. A null previous value shows no
                // header.
                cursor.moveToPosition(curPos - 1);
                String prevHeader = cursor.getString(groupCol);
                if (prevHeader != null && !prevHeader.equals(curHeader)) {
                    show = true;
                }
                cursor.moveToPosition(curPos);
            }
            if (show) {
                headerLayout.removeAllViews();
                if (!TextUtils.isEmpty(curHeader)) {
                    // we have a cool header
                	View headerView;
                	ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem.with(context, curHeader).sidePadding(mSideMargin);
	        		if (mUseDetailsTheme) {
	        			makeSectionHeaderItem.prefix("details_");
	        		}
	        		headerView = makeSectionHeaderItem.getView();
	        		
					headerLayout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    populateVisibleView(headerLayout, true);
                } else if (curPos <= 0 && !TextUtils.isEmpty(rowDefaultHeader)) {
                    // unfortunatly, we don't have a cool header, but at least its the first item
                	View headerView;
                	if (!TextUtils.isEmpty(rowDefaultHeader2)) {
                    	headerView = ViewUtil.makeListHeaderItem2Lines(context, rowDefaultHeader, rowDefaultHeader2);
                	} else {
                		ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem.with(context, rowDefaultHeader).sidePadding(mSideMargin);
                		if (mUseDetailsTheme) {
                			makeSectionHeaderItem.prefix("details_");
                		}
                		headerView = makeSectionHeaderItem.getView();
                	}
                    headerLayout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    populateVisibleView(headerLayout, true);
                }
            }
        }
    }

    /**
     * Empties the header layout for every row but adds the default header only on the first row.
     * Visibility is changed only when a header is added.
     */
    protected void displayDefaultHeader(Context context, View view, Cursor cursor, String rowDefaultHeader) {
        LinearLayout headerLayout = (LinearLayout) getViewHolder(view).getView(R.id.header_layout);

        if (headerLayout != null) {
            headerLayout.removeAllViews();
            if (cursor.getPosition() <= 0 && !TextUtils.isEmpty(rowDefaultHeader)) {
                // unfortunately, we don't have a cool header, but at least its the first item
                View headerView = null;
                ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem.with(context, rowDefaultHeader).sidePadding(mSideMargin);
        		if (mUseDetailsTheme) {
        			makeSectionHeaderItem.prefix("details_");
        		}
        		headerView = makeSectionHeaderItem.getView();
                headerLayout.addView(headerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                populateVisibleView(headerLayout, true);
            }
        }
    }

    public void setSideMargin(int sideMargin) {
        this.mSideMargin = sideMargin;
    }
    
    public void setUseDetailsTheme() {
    	mUseDetailsTheme = true;
    }
    
    /**
     * Refresh the list view without flashing it
     * Use this to refresh when the data set is under an infinite change notification cycle
     * 
     * @param listView
     */
    public void refreshListViewWithoutFlashing(ListView listView) {
    	// the number of visible items
    	int visible = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
    	// The count is last minus first, so the loop covers visible + 1 children. Child indices
    	// are relative to the first visible row. Example: rows 5..9 on screen give children 0..4.
    	// isFullRefresh reads the flag set here, and this loop never resets it.
    	for (int pos = 0; pos <= visible; pos++) {
    		View childAt = listView.getChildAt(pos);
    		if (childAt != null) {
    			// set the flag to no flash update
    			childAt.setTag(R.id.tag_refresh_no_flash, Boolean.TRUE);
    		}
    	}
    	
    	// refresh the entire list
    	notifyDataSetChanged();
    }
    
    /**
     * Return true if that view needs to have a full-refresh
     * 
     * @param view
     */
    protected boolean isFullRefresh(View view) {
        // get the refresh flag
        Object refresh = view.getTag(R.id.tag_refresh_no_flash);
        // flag that we are not a fresh view
        return (refresh == null || (refresh instanceof Boolean && refresh == Boolean.FALSE));
    }
    
    /**
     * Set if the list adapter should be use the dark theme
     * 
     * @param isDarkTheme
     */
    public void setDarkTheme(boolean isDarkTheme) {
        // Only newView reads this flag, so rows that are already inflated keep their old theme.
        mIsDarkTheme = isDarkTheme;
    }
    
    /**
     * Set the item click listener
     * 
     * @param itemClickListener
     */
    public void setItemClickListener(View.OnClickListener itemClickListener) {
        // Only newView attaches the listener, so rows created earlier keep the old one.
        this.mItemClickListener = itemClickListener;
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
        // The indexer is built from the new cursor before super.changeCursor runs, because that
        // call closes the old cursor.
        if (cursor != null) {
            initAlphaIndexer(cursor);
        }
        /**
         * MUST be last statement!
         * Order matters! 
         * 
         * In super.changeCursor(..) the old cursor is closed!
         */
        super.changeCursor(cursor);
    }

    private void initAlphaIndexer(Cursor cursor) {
        // find the column to get the key from
        int alphabetIndexColumn = getAlphabetIndexColumn(cursor);
        
        // only if there is an index
        if (alphabetIndexColumn > 0 && mIsSectionIndexerEnabled) {
            // Built only for a column above 0 with indexing enabled, so column 0 and the default
            // -1 build nothing. When nothing is built, mAlphaIndexer keeps whatever it held
            // before. The alphabet starts with a space, which is section 0.
            mAlphaIndexer = new AlphabetIndexer(cursor, alphabetIndexColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
    }
    
    /**
     * Stays null until a qualifying cursor arrives, and the section methods then return 0 or an
     * empty array.
     */
    private AlphabetIndexer mAlphaIndexer;
    /**
     * Read only by initAlphaIndexer, so a change takes effect at the next cursor change or swap.
     */
    private boolean mIsSectionIndexerEnabled = true;
    
    @Override
    public Cursor swapCursor(Cursor c) {
        // Same indexer rebuild as changeCursor, but super.swapCursor returns the old cursor rather
        // than closing it.
        if (c != null) {
            initAlphaIndexer(c);
        }
        
        return super.swapCursor(c);
    }
    
    public void setSectionIndexerEnabled(boolean isSectionIndexerEnabled) {
        mIsSectionIndexerEnabled = isSectionIndexerEnabled;
    }
    
    /**
     * Implement to determine the column to get the first char of the key from
     * 
     * @param cursor
     * @return the column index, or -1 for none
     */
    protected int getAlphabetIndexColumn(Cursor cursor) {
        // Returns -1 by default, which turns off section indexing.
        return -1;
    }
    
    /**
     * Falls back to position 0 when there is no indexer or it throws. The exception is logged.
     */
    @Override
    public int getPositionForSection(int section) {
        int position = 0;

        try {
            if (mAlphaIndexer != null) {
                position = mAlphaIndexer.getPositionForSection(section);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error in getSectionForPosition", e);
        }

        return position;
    }

    /**
     * Falls back to section 0 when there is no indexer or it throws.
     */
    @Override
    public int getSectionForPosition(int position) {
        int section = 0;

        try {
            if (mAlphaIndexer != null) {
                section = mAlphaIndexer.getSectionForPosition(position);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error in getSectionForPosition", e);
        }

        return section;
    }

    /**
     * Returns an empty array when there is no indexer or it throws, so fast scroll shows no
     * sections.
     */
    @Override
    public Object[] getSections() {
        Object[] sections;

        try {
            if (mAlphaIndexer != null) {
                sections = mAlphaIndexer.getSections();
            } else {
                sections = new Object[0];
            }
        } catch (Exception e) {
            Log.w(TAG, "Error in getSectionForPosition", e);
            sections = new Object[0];
        }

        return sections;
    }
}
