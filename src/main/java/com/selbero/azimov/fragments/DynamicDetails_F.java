/*
 * Builds a scrollable details screen for one data object (an event, an index entry or a venue)
 * from a list of configured sections. onCreate picks the object from the argument keys, and
 * initDataset draws the background and starts the section walk. loadSection turns each section row
 * into an adapter; it either adds that adapter's views at once or starts a loader whose id is the
 * row's sort order, and onLoadFinished fills that section and moves on to the next row. mAdapters
 * and mDisplayedStyles, both keyed by sort order, are the state shared by building, loading and
 * the bus event handlers. Notes are saved on pause, loaders are destroyed on stop, and the options
 * menu wires up sharing.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryAdapter;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.IndexWithSubtitlesAdapter;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.adapter.SponsorAdapter;
import com.selbero.azimov.adapter.TicketAdapter;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.model.DetailsDisplay.DisplayStyle;
import com.selbero.azimov.model.DetailsDisplay.EStyle;
import com.selbero.azimov.model.DetailsDisplay.IStyle;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.json.FavConfig;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovImageView;
import com.selbero.azimov.view.AzimovShareActionProvider;
import com.selbero.azimov.view.AzimovTextView;
import com.selbero.azimov.view.FavoriteView;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own loader callback. Every section loader uses the section's sort order as
 * its id, so results routed to onLoadFinished can be matched back to the adapter stored under that
 * same key.
 */
@Deprecated
public class DynamicDetails_F extends Details_F implements
        LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Assigned only when the share menu is inflated in onCreateOptionsMenu; setShareIntent checks
     * it for null because the menu may never be created.
     */
    private AzimovShareActionProvider mShareActionProvider;

    protected static final String TAG = "DynamicDetails_F";

    /**
     * Argument key for a String array that is passed unchanged to the DetailsDisplay query to
     * limit which section styles are returned.
     */
    public static final String KEY_DETAILS_DISPLAY_STYLES_IN_ONLY = "DynamicDetails_F.KEY_DETAILS_DISPLAY_STYLES_IN_ONLY";

    /**
     * The object being shown. onCreate builds it from the argument type, and for venues it is the
     * same instance as mVenue. It stays null when the arguments hold none of the known keys, and
     * later methods such as initGA read it without a check.
     */
    protected DataObject mDataObj;

    /**
     * Serial of the event the index entry was opened from, cast from the long argument; 0 when
     * absent. Notes export and share-my-schedule use it when the shown object is not itself an
     * event.
     */
    protected int mEventSerialComeFrom;

    /**
     * One row per section. Columns: 0 sort order, 1 header title, 2 style string, 3 data extension
     * key, 4 style options JSON, 5 access restriction. Its position marks the section currently
     * being built; it is closed when the walk ends.
     */
    protected Cursor mSectionsCursor;

    /**
     * Section adapters keyed by sort order. LinkedHashMap keeps insertion order, which is section
     * order, and populateSection relies on that order when it looks back at earlier sections.
     */
    protected LinkedHashMap<Integer, Adapter> mAdapters;

    /**
     * Style of each stored section, keyed by the same sort order as mAdapters, so a style lookup
     * can be turned into an adapter lookup.
     */
    protected Map<Integer, IStyle> mDisplayedStyles;

    /**
     * Prefix passed to section header builders and, for wide headers, to the placeholder lookup
     * for the header image.
     */
    private static final String mPrefix = "details_";

    /**
     * Loader bundle key for the data extension key; when it is non-empty it takes priority over
     * the style in onCreateLoader.
     */
    public static final String LOADER_ARG_DATA_EXT_KEY = "LOADER_ARG_DATA_EXT_KEY";

    /**
     * Loader bundle key for the section style, stored as a serializable DisplayStyle wrapper.
     */
    public static final String LOADER_ARG_STYLE = "LOADER_ARG_STYLE";

    /**
     * Null unless the arguments carry KEY_DETAILS_DISPLAY_STYLES_IN_ONLY.
     */
    protected String[] mDetailsDisplayStylesIn;

    /**
     * Event serial used to query friends for the share-my-schedule section; initShareMySched sets
     * it before that section's loader is created.
     */
    protected int mSerialShareMySchedule;

    /**
     * Header title of the last allowed section. loadSection compares the next row's header with it
     * to decide whether to look back for a duplicate header. launchFirstSection resets it on each
     * load.
     */
    private String mPreviousHeader;

    /**
     * Assigned in initDataset; onStop reads its scroll offset, so initDataset must have run before
     * the fragment stops.
     */
    protected ScrollView mScrollView;

    /**
     * Title view of the add-favorite row, kept so favorite status events can relabel it; null when
     * no such row was built.
     */
    protected TextView mAddFavoriteTextView;

    /**
     * Scroll offset saved in onStop and reapplied once the last section has loaded, so a reload
     * returns to the same place. It is 0 before the first stop.
     */
    private int mScrollPosition;

    /**
     * Set by getHeaderView: mPrefix for wide headers and "" for the other kinds. initHeaderImage
     * uses it to pick the placeholder drawable.
     */
    private String mPrefixHeaderImage;

    /**
     * Baseline for saveNotes, which writes only when the text or rating differs from it. It starts
     * as an empty Note, and getNotesView replaces it with any saved note.
     */
    private NoteFavorites.Note mPreviousNoteVersion = new NoteFavorites.Note();

    /**
     * Get a serial from a bundle
     * 
     * @param args
     * @return
     */
    public static Long getSerial(Bundle args)
    {

        // Keys are tested in a fixed order and the first one present wins. getType tests the same
        // order, so a bundle holding both the Event and Index keys yields the event serial and the
        // type "event". Returns null for null arguments or when no key matches.
        Long serial = null;
        if (args != null)
        {

            // Keep this order in step with getType, or the serial and the type could come from
            // different keys.
            if (args.containsKey("com.selbero.azimov.model.Event.KEY_SERIAL"))
            {
                serial = args.getLong("com.selbero.azimov.model.Event.KEY_SERIAL");
            } else if (args.containsKey("com.selbero.azimov.model.Index.KEY_SERIAL"))
            {
                serial = args.getLong("com.selbero.azimov.model.Index.KEY_SERIAL");
            } else if (args.containsKey("serial"))
            {
                serial = args.getLong("serial");
            } else if (args.containsKey("com.selbero.azimov.model.Attendee.KEY_SERIAL"))
            {
                serial = args.getLong("com.selbero.azimov.model.Attendee.KEY_SERIAL");
            }

        }

        return serial;
    }

    /**
     * Get the data object type from the bundle
     * 
     * @param args
     * @return
     */
    public static String getType(Bundle args)
    {
        // Maps the matching key to a type string using the same priority as getSerial; null when
        // args is null or no key matches.
        String type = null;
        if (args != null)
        {
            if (args.containsKey("com.selbero.azimov.model.Event.KEY_SERIAL"))
            {
                type = "event";
            } else if (args.containsKey("com.selbero.azimov.model.Index.KEY_SERIAL"))
            {
                type = "event_type";
            } else if (args.containsKey("serial"))
            {
                // The generic "serial" key is treated as a venue.
                type = "venue";
            } else if (args.containsKey("com.selbero.azimov.model.Attendee.KEY_SERIAL"))
            {
                type = "attendee";
            }
        }
        return type;
    }


    @Subscribe
    public void onShareMyScheduleStatusChanged(ShareMySchedule.OnShareMyScheduleStatusChanged onShareMyScheduleStatusChanged)
    {
        // Only a disable is handled. The share-my-schedule section is hidden in place; enabling it
        // again does nothing until the sections are rebuilt.
        if (!onShareMyScheduleStatusChanged.isEnabled)
        {
            // Returns null when no share-my-schedule section is displayed, in which case nothing
            // happens.
            ViewAdapter shareMyScheduleAdapter = (ViewAdapter) findAdapterByDisplayStyle(EStyle.SHARE_MY_SCHEDULE);
            if (shareMyScheduleAdapter != null)
            {
                shareMyScheduleAdapter.hideAdapter();
            }
        }
    }

    @Override
    protected boolean hasBackPress()
    {
        // Always false: this fragment does not handle the back press.
        return false;
    }

    /**
     * Empty event handler for feedback changes.
     * 
     * @param onRefresh
     */
    @Subscribe
    public void onRefresh(FeedbackAnswers.OnFeedbackChanged onRefresh)
    {

    }

    /**
     * Reload the data from the details
     */
    @Subscribe
    public void onResumeAppFromBackground(Azimov_Activity.OnResumeAppFromBackground onResumeAppFromBackground)
    {
        // Passing null rebuilds every section from scratch, because launchFirstSection clears the
        // view holder and recreates both adapter maps.
        this.initDataset(null);
    }


    /**
     * Reload the data from the details
     */
    @Subscribe
    public void onResumeAppFromBackgroundWithDelay(Azimov_Activity.OnResumeAppFromBackgroundWithDelay onResumeAppFromBackgroundWithDelay)
    {
        // Same full rebuild as onResumeAppFromBackground.
        this.initDataset(null);
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy()
    {
        // Returning true has the base class register this fragment on the bus, which the
        // @Subscribe handlers need.
        return true;
    }

    /**
     * Values are compared with ==, so only the exact style instance stored in mDisplayedStyles
     * matches. If several sections share a style, the result is whichever match HashMap iteration
     * meets first. It needs launchFirstSection to have created both maps.
     */
    protected Adapter findAdapterByDisplayStyle(IStyle displayStyle)
    {
        // containsValue is a quick exit before the entry scan; returns null when the style is not
        // shown.
        if (mDisplayedStyles.containsValue(displayStyle))
        {
            for (Map.Entry<Integer, IStyle> entry : mDisplayedStyles.entrySet())
            {
                if (entry.getValue() == displayStyle)
                {
                    int sortOrder = entry.getKey();
                    return mAdapters.get(sortOrder);
                }
            }
        }
        return null;
    }

    public Long getSerial()
    {
        // Reads the serial from this fragment's own arguments, using the same key priority as the
        // static overload.
        return getSerial(this.getArguments());
    }

    /*
     * Life cycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // The base class runs first, so its state exists before the data object is built.
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The type decides which model object is built; an unknown or null type leaves mDataObj
        // unset.
        String type = getType(args);
        if (type != null)
        {
            if (type.equals("event"))
            {
                final Long eventSerial = getSerial();
                // For events, the venue is built from the event's venue serial.
                mDataObj = new Event(eventSerial);
                mVenue = new Venue(((Event) mDataObj).venueSerial());
            } else if (type.equals("event_type"))
            {
                final Long eventTypeSerial = getSerial();
                // The originating event serial is optional; when it is missing,
                // mEventSerialComeFrom stays 0.
                if (args.containsKey("com.selbero.azimov.model.Index.KEY_EVENT_SERIAL_COME_FROM"))
                {
                    mEventSerialComeFrom = (int) args.getLong("com.selbero.azimov.model.Index.KEY_EVENT_SERIAL_COME_FROM");
                }
                mDataObj = new Index(eventTypeSerial);
                // A venue is attached only when the reference is positive; otherwise mVenue is
                // left as it is.
                long venueRef = ((Index) mDataObj).venueRef();
                if (venueRef > 0)
                {
                    mVenue = new Venue(venueRef);
                }
            } else if (type.equals("venue"))
            {
                final Long venueSerial = getSerial();
                mVenue = new Venue(venueSerial);
                // The data object and mVenue are the same instance, so isVenue and the
                // mVenue-based loaders refer to one object.
                mDataObj = mVenue;
            }
        }

        // Optional filter on section styles, forwarded to getDetailsDisplaysForDataObjCursor.
        if (args != null && args.containsKey(KEY_DETAILS_DISPLAY_STYLES_IN_ONLY))
        {
            mDetailsDisplayStylesIn = args.getStringArray(KEY_DETAILS_DISPLAY_STYLES_IN_ONLY);
        }

        // Needed for onCreateOptionsMenu to be called, which is where sharing is set up.
        setHasOptionsMenu(true);
    }

    @Override
    protected void initGA()
    {
        // Page URI built as pid/activity title/object name; for example pid "p1", title "Agenda"
        // and name "Keynote" give "p1/Agenda/Keynote". It casts the activity to Azimov_Activity
        // and needs mDataObj to be set.
        mGAPageUri = Model.getPid() + "/" + ((Azimov_Activity) getActivity()).getAzimovTitle() + "/"
                + mDataObj.name();
        mGATrackPage = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout must provide viewHolder, scrollView, lin_bottom_bar and background, which
        // later methods look up by id.
        return inflater.inflate(R.layout.fragment_details, container, false);
    }

    /**
     * Hide the bottom bar with favorite and social buttons
     */
    protected void hideBottomBar()
    {
        // Uses getView, so it must run after onCreateView; a layout without the bar is tolerated.
        View bottomBar = getView().findViewById(R.id.lin_bottom_bar);
        if (bottomBar != null)
        {
            bottomBar.setVisibility(View.GONE);
        }

    }

    /**
     * Show the bottom social bar after it has been hidden
     */
    protected void showBottomBar()
    {
        // Counterpart of hideBottomBar, with the same need for a created view.
        View bottomBar = getView().findViewById(R.id.lin_bottom_bar);
        if (bottomBar != null)
        {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Event and Index are tested separately, so an object matches at most the branch written for
     * its class.
     */
    private boolean isEvent()
    {
        return mDataObj instanceof Event;
    }

    private boolean isIndex()
    {
        return mDataObj instanceof Index;
    }

    private boolean isVenue()
    {
        // True when the object was built from the venue key in onCreate.
        return mDataObj instanceof Venue;
    }

    /**
     * Cached container for all section views; getViewHolder fills it lazily and initDataset
     * refreshes it.
     */
    private LinearLayout mViewHolder;

    /**
     * Notes layout from the last getNotesView call; saveNotes and exportNote read it, and
     * saveNotes skips work while it is null.
     */
    private View mNotesView;

    /**
     * Lazy lookup so section code can reach the container even if initDataset has not assigned it
     * yet.
     */
    private LinearLayout getViewHolder()
    {
        if (mViewHolder == null)
        {
            mViewHolder = (LinearLayout) getView().findViewById(R.id.viewHolder);
        }
        return mViewHolder;
    }


    @Override
    protected void initDataset(Bundle savedInstanceState)
    {
        // The base initialisation runs first, then the bottom bar is hidden.
        super.initDataset(savedInstanceState);
        hideBottomBar();

        // Both views are looked up again on every call, so a reload from a bus event works with
        // the current view hierarchy.
        mViewHolder = (LinearLayout) getView().findViewById(R.id.viewHolder);
        mScrollView = (ScrollView) getView().findViewById(R.id.scrollView);

        // The plain background is applied first; the blurred image, if enabled, loads later on top
        // of it.
        Reflect.setViewBackgroundDrawable(getView(),
                Theme.DrawableBuilder.with(getActivity()).res(R.color.details_bg).build());

        if (isBlurredBackgroundEnabled())
        {
            // The big picture is used only when configured and non-empty, otherwise the regular
            // picture; when both are empty no blur is attempted.
            String pictureUrl = null;
            if (Settings.getBoolean("CONFIG_details_blurred_bg_use_big_picture", false))
            {
                pictureUrl = mDataObj.picture_big_url();
            }
            if (TextUtils.isEmpty(pictureUrl))
            {
                pictureUrl = mDataObj.picture_url();
            }
            if (!TextUtils.isEmpty(pictureUrl))
            {
                final String finalPictureUrl = pictureUrl;
                // The listener may be called on another thread; newThread says which, and the UI
                // work is routed to match.
                ImageUtil.LoadBitmapFromUrl.with(getApplicationContext(), pictureUrl, new FileCache.ListenerBitmap()
                {

                    @Override
                    public void resourceLoaded(String uri, final Bitmap fileDownloaded, boolean newThread)
                    {
                        // The fragment may have lost its view by the time the bitmap arrives, so
                        // the work is skipped in that case.
                        if (fileDownloaded != null && getView() != null)
                        {
                            Runnable runnable = new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    Context context = getApplicationContext();
                                    // Blur radius comes from an integer theme resource and is
                                    // passed to fastBlur with the URL.
                                    Integer blurRadius = Theme.GetDimension.with(context)
                                            .res(R.integer.details_blurred_bg_blur_radius).getDimensionInt();

                                    Bitmap blurredBitmap = ImageUtil.fastBlur(context, fileDownloaded,
                                            finalPictureUrl, blurRadius);
                                    // A failed blur leaves the plain background as it is.
                                    if (blurredBitmap != null)
                                    {
                                        // A solid colour is set behind the blurred drawable, which
                                        // is made partly transparent next; Drawable.setAlpha takes
                                        // 0 to 255.
                                        getView().setBackgroundColor(Theme.GetColor.with(context)
                                                .res(R.color.details_blurred_bg).getColor());
                                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                                                blurredBitmap);
                                        Integer blurredBgAlpha = Theme.GetDimension.with(context)
                                                .res(R.integer.details_blurred_bg_alpha).getDimensionInt();
                                        drawable.setAlpha(blurredBgAlpha);

                                        ImageView blurredBgIV = (ImageView) getView().findViewById(R.id.background);
                                        blurredBgIV.setImageDrawable(drawable);
                                    }
                                }
                            };
                            // Update UI from main-thread...
                            if (newThread)
                            {
                                Util.runOnUiThread(DynamicDetails_F.this, runnable);
                            } else
                            {
                                runnable.run();
                            }
                        }

                    }
                }).run();
            }
        }

        // Starts the section walk at once; the blurred background, when enabled, keeps loading
        // independently.
        launchFirstSection();
    }

    /**
     * Indicates whether the blurred details background is enabled
     * 
     * @return
     */
    protected Boolean isBlurredBackgroundEnabled()
    {
        // Off by default. Row and view adapters also switch to a dark theme when this returns
        // true.
        return Settings.getBoolean("CONFIG_details_enable_blurred_bg", false);
    }

    /**
     * This method is not used in Dynamic details.
     */
    @Override
    protected void initMapFragment()
    {
        // No-op
    }

    /*
     * Dynamic methods
     */

    /**
     * Launch the loader of the first section
     */
    protected void launchFirstSection()
    {
        // A new cursor starts before its first row, so the moveToNext in loadNextSection lands on
        // row 0. Both maps are sized to the row count.
        mSectionsCursor = getDetailsDisplaysForDataObjCursor();
        mAdapters = new LinkedHashMap<Integer, Adapter>(mSectionsCursor.getCount());
        mDisplayedStyles = new HashMap<Integer, DetailsDisplay.IStyle>(mSectionsCursor.getCount());

        // Reset so the first section is never compared with a header left over from an earlier
        // load.
        mPreviousHeader = null;
        // Clears views from any earlier load; together with the new maps this lets a reload start
        // from an empty screen.
        getViewHolder().removeAllViews();

        loadNextSection();
    }

    /**
     * Get the cursor of the details displays for the data object
     * 
     * @return
     */
    protected Cursor getDetailsDisplaysForDataObjCursor()
    {
        // The false flag and the optional style filter are passed through unchanged to
        // DetailsDisplay.
        return DetailsDisplay.getDetailsDisplaysForDataObjCursor(getApplicationContext(), mDataObj, false,
                mDetailsDisplayStylesIn);
    }

    /**
     * Get a cursor loader based on the data extension key or the style
     * 
     * @param id
     *            The sort order of the section
     * @param args
     *            The loader arguments
     */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The id is the section's sort order. launchLoader always puts the style in the args and
        // may put a null extension key. A non-empty extension key takes priority over the style.
        android.support.v4.content.Loader<Cursor> loader = null;

        // get the args -- ensure they are provided
        String dataExtensionKey = args.getString(LOADER_ARG_DATA_EXT_KEY);
        if (!TextUtils.isEmpty(dataExtensionKey))
        {
            loader = mDataObj.getDataExtensionsByKeyCursorLoader(dataExtensionKey);
        } else
        {
            DisplayStyle styleSerial = (DisplayStyle) args.getSerializable(LOADER_ARG_STYLE);
            // The style comes back as the DisplayStyle wrapper that launchLoader stored.
            IStyle style = styleSerial.getStyle();

            // The schedule style gets no dedicated loader here and falls through to the empty
            // loader below.
            if (style.equals(EStyle.SCHEDULE))
            {
                // No loader for the schedule style
            } else if (style.equals(EStyle.SUBINDEX_COMBINED) || style.equals(EStyle.SUBINDEX_BY_GROUP))
            {
                // Casts to Index, so these styles assume the shown object is an index entry.
                loader = ((Index) mDataObj).indexChildrenCursorLoader(getActivity());
            } else if (style.equals(EStyle.SUBVENUES))
            {
                // Uses mVenue, which onCreate sets for venues and for events.
                loader = mVenue.subvenuesCursorLoader(getActivity());
            } else if (style.equals(EStyle.SUBEVENTS))
            {
                // Only events have sub-events; other types are logged and get the empty loader.
                if (mDataObj instanceof Event)
                {
                    loader = ((Event) mDataObj).subeventsCursorLoader(getActivity());
                } else
                {
                    Log.e(TAG, String.format("'subevents' style not supported for type '%s'", mDataObj.getType()));
                }
            } else if (style.equals(EStyle.PARTICIPANTS))
            {
                // Participants come from the event or, for venues, from mVenue; an index entry
                // gets the empty loader.
                if (isEvent())
                {
                    loader = ((Event) mDataObj).eventTypesCursorLoader(getActivity());
                } else if (isVenue())
                {
                    loader = mVenue.eventTypesCursorLoader(getActivity());
                }
            } else if (style.equals(EStyle.ACTION_TICKETS))
            {
                // Tickets exist only for events.
                if (isEvent())
                {
                    loader = ((Event) mDataObj).ticketCursorLoader(getActivity());
                }
            } else if (style.equals(EStyle.CATEGORIES))
            {
                loader = mDataObj.categoriesCursorLoaderForDetails(getActivity());
            } else if (style.equals(EStyle.PARENT_OBJS))
            {
                loader = mDataObj.parentCursorLoader(getActivity());
            } else if (style.equals(EStyle.SPONSORS))
            {
                // Sponsors are loaded for events and index entries; venues get the empty loader.
                if (isEvent())
                {
                    loader = ((Event) mDataObj).sponsorsCursorLoader(getActivity());
                } else if (isIndex())
                {
                    loader = ((Index) mDataObj).sponsorsCursorLoader(getActivity());
                }
            } else if (style.equals(EStyle.SHARE_MY_SCHEDULE))
            {
                // Uses the serial that initShareMySched stored when this section's adapter was
                // built.
                loader = (ShareMySchedule.getInstance(getActivity())).getFriendsByEventCursorLoader(getActivity(),
                        mSerialShareMySchedule);
            } else if (style.equals(EStyle.VENUE))
            {
                loader = mDataObj.venueCursorLoader(getActivity());
            } else if (style.equals(EStyle.RELATED))
            {
                loader = mDataObj.relatedCursorLoader(getActivity());
            }
        }

        // Always return a loader so that the loading of the sections goes on
        if (loader == null)
        {
            // An empty loader still reports through onLoadFinished, and that callback is what
            // advances loadNextSection; without it the walk would stall on this section.
            loader = SqlCursorLoader.emptyLoader(getApplicationContext());
        }
        return loader;
    }

    /**
     * Load a section if any. If not move on.
     */
    protected void loadSection()
    {
        // Reads the current row of the sections cursor; the column order is described on
        // mSectionsCursor.
        final int sortOrder = mSectionsCursor.getInt(0);
        final String headerTitle = mSectionsCursor.getString(1);
        String headerToDisplay = headerTitle;
        final String styleString = mSectionsCursor.getString(2);
        // The style string is turned into a style object through the DisplayStyle helper.
        final IStyle style = DisplayStyle.with(styleString).getStyle();
        final String dataExtensionKey = mSectionsCursor.getString(3);
        final String styleOptionsString = mSectionsCursor.getString(4);
        JSONObject styleOptions = null;
        // Malformed options are logged and treated as absent, which routes the section down the
        // style path below.
        if (!TextUtils.isEmpty(styleOptionsString))
        {
            try
            {
                styleOptions = new JSONObject(styleOptionsString);
            } catch (JSONException e)
            {
                Log.e(TAG, "Error while parsing the options: " + styleOptionsString, e);
            }
        }
        // Restriction value checked against Restrictions before anything is built.
        final String accessRestriction = mSectionsCursor.getString(5);

        CursorAdapter adapter = null;
        // Cleared when rows are supplied inline, so no loader is started for them.
        boolean launchLoader = true;

        // A section is built only when its restriction allows it, and it is not a feedback section
        // hidden by config. Example: with CONFIG_feedback_hide_future_event true, a FEEDBACK
        // section on an event that has not started is skipped. The adapter stays null and the next
        // section loads.
        if (Restrictions.getInstance().isAllowed(getApplicationContext(), accessRestriction)
                && !(Settings.getBoolean("CONFIG_feedback_hide_future_event", false) && style
                        .equals(DetailsDisplay.EStyle.FEEDBACK) && this.isEvent() && !((Event) mDataObj).hasStarted())
                && !(Settings.getBoolean("CONFIG_feedback_hide_past_event", false) && style
                        .equals(DetailsDisplay.EStyle.FEEDBACK) && this.isEvent() && ((Event) mDataObj).hasEnded()))
        {
            // Style path when there is no data extension key and the options carry neither "url"
            // nor "feedback_set"; any of those sends the section to the data extension adapter
            // instead.
            if (TextUtils.isEmpty(dataExtensionKey) && (styleOptions == null || !styleOptions.has("url"))
                    && (styleOptions == null || !styleOptions.has("feedback_set")))
            {
                // The look-back runs only when this header equals the previous allowed section's
                // raw header.
                if (TextUtils.equals(mPreviousHeader, headerToDisplay))
                {
                    // if a previous section with the same header already
                    // holds some data, the header should not be displayed
                    // again.
                    int position = mSectionsCursor.getPosition();
                    // Walks back over the run of rows with the same header, skipping missing or
                    // empty adapters. Example: rows 10 and 20 both titled "Speakers"; if section
                    // 10 has rows, section 20 gets a null header, and if 10 is empty, 20 keeps it.
                    // Earlier adapters already hold their data, because the walk advances only
                    // after each section's loader has finished.
                    while (mSectionsCursor.moveToPrevious())
                    {
                        int previousSortOrder = mSectionsCursor.getInt(0);
                        String previousHeaderTitle = mSectionsCursor.getString(1);
                        if (!TextUtils.equals(previousHeaderTitle, headerToDisplay))
                        {
                            break;
                        }

                        Adapter adapterPrevious = mAdapters.get(previousSortOrder);

                        // check if the previous sections are not empty.
                        if (adapterPrevious == null || adapterPrevious.getCount() <= 0)
                        {
                            continue;
                        }
                        headerToDisplay = null;
                        break;
                    }
                    // Restores the shared cursor, because loadNextSection continues from its
                    // current position.
                    mSectionsCursor.moveToPosition(position);

                }
                // headerTitle is passed along with headerToDisplay, which may now be null.
                adapter = getAdapterForStyle(sortOrder, headerTitle, headerToDisplay, style, styleOptions);
            } else
            {
                // The adapter gets the header after any look-back; inline rows are supplied below
                // when the options ask for them.
                adapter = getDataExtensionAdapter(headerToDisplay, style, dataExtensionKey, styleOptions);

                if (styleOptions != null && styleOptions.has("url"))
                {
                    // One-row cursor shaped like a data extension row: "value" carries the URL,
                    // serial_ref is the object's serial, and _id and serial are -1. The adapter
                    // receives its data directly and no loader is started.
                    MatrixCursor data = new MatrixCursor(new String[] { "_id", "value", "title", "subtitle",
                            "link", "picture_url", "table_name", "serial_ref", "serial", }, 1);

                    data.addRow(new Object[] { Integer.valueOf(-1), // id
                            styleOptions.optString("url", ""), // value
                            "", // title
                            "", // subtitle
                            "", // link
                            "", // picture url
                            "", // table
                            Integer.valueOf(mDataObj.serial()), // serial ref
                            Integer.valueOf(-1), // serial of the rows
                                                 // returned
                    });
                    adapter.swapCursor(data);

                    launchLoader = false;
                } else if (styleOptions != null && styleOptions.has("feedback_set"))
                {
                    // Same one-row shape, with the feedback set name in "value".
                    MatrixCursor data = new MatrixCursor(new String[] { "_id", "value", "title", "subtitle",
                            "link", "picture_url", "table_name", "serial_ref", "serial", }, 1);

                    data.addRow(new Object[] { Integer.valueOf(-1), // id
                            styleOptions.optString("feedback_set", ""), // value
                            "", // title
                            "", // subtitle
                            "", // link
                            "", // picture url
                            "", // table
                            Integer.valueOf(mDataObj.serial()), // serial ref
                            Integer.valueOf(-1), // serial of the rows
                                                 // returned
                    });

                    adapter.swapCursor(data);

                    launchLoader = false;
                }
                mPreviousHeader = headerToDisplay;
            }
            // After any allowed section, the raw header title becomes the value the next row is
            // compared with; a section that was not allowed leaves it unchanged.
            mPreviousHeader = headerTitle;
        }
        // The adapter is null when the section was not allowed or its style produced nothing; the
        // walk then simply moves on.
        if (adapter != null)
        {
            // Store the adapter
            mAdapters.put(sortOrder, adapter);
            // Stored under the same key as the adapter so populateSection and
            // findAdapterByDisplayStyle can find the style.
            mDisplayedStyles.put(sortOrder, style);

            // Style the adapter
            if (adapter instanceof RowAdapter)
            {
                ((RowAdapter) adapter).setEnableShowMore(true);
                ((RowAdapter) adapter).setSideMargin(getSideMargin());
                ((RowAdapter) adapter).setUseDetailsTheme();
                ((RowAdapter) adapter).setDarkTheme(isBlurredBackgroundEnabled());

                adapter.registerDataSetObserver(new DataSetObserver()
                {
                    @Override
                    public void onChanged()
                    {
                        super.onChanged();
                    }
                });
            }
            // View adapters get the details theme, and the dark variant when the blurred
            // background is enabled.
            if (adapter instanceof ViewAdapter)
            {
                ((ViewAdapter) adapter).setUseDetailsTheme();
                ((ViewAdapter) adapter).setDarkTheme(isBlurredBackgroundEnabled());
            }

            // Launch the loader unless it is a ViewAdapter (except for the
            // ShareMySchedule one)
            if (launchLoader && (!(adapter instanceof ViewAdapter)
                    || style.equals(DetailsDisplay.EStyle.SHARE_MY_SCHEDULE)))
            {
                // Starts the loader for cursor-backed sections and for the share-my-schedule view
                // adapter, which needs the friends cursor. The walk then waits for onLoadFinished.
                launchLoader(sortOrder, style, dataExtensionKey);
            } else
            {
                // add the adapter's views directly
                for (int i = 0; i < adapter.getCount(); ++i)
                {
                    // Views are built straight from the adapter, and null entries are skipped.
                    final View myView = adapter.getView(i, null, getViewHolder());
                    if (myView != null)
                    {
                        getViewHolder().addView(myView);
                    }
                }
                // Continues right away because nothing here is loaded asynchronously.
                loadNextSection();
            }

        }
        // Else load the next section
        else
        {
            // Nothing to show for this row; move on to the next.
            loadNextSection();
        }
    }

    /**
     * Get an adapter for the provided style
     * 
     * @param sortOrder
     * @param headerTitle
     * @param headerToDisplay
     *            may be null if a previous section with the same header
     *            already shows some content
     * @param style
     * @param styleOptions
     * 
     * @return
     */
    protected CursorAdapter getAdapterForStyle(final int sortOrder, final String headerTitle, String headerToDisplay,
            final IStyle style, JSONObject styleOptions)
    {
        // Returns null for styles not listed here or when a view builder yields nothing, and the
        // caller then skips the section. View adapters hold prebuilt views; cursor adapters are
        // filled later by their loader.
        CursorAdapter adapter = null;
        // Add the header
        if (style.equals(EStyle.HEADER) || style.equals(EStyle.HEADER_CENTERED_TITLE))
        {
            // Get the header
            View headerView = getHeaderView(styleOptions);

            // Styled events get an extra highlighted view placed above the header.
            adapter = new ViewAdapter(getActivity());
            if (isEvent() && ((Event) mDataObj).isStyled())
            {
                View highlightedView = View.inflate(getActivity(), R.layout.details_highlighted, null);
                ((ViewAdapter) adapter).addLayoutView(highlightedView);
            }
            ((ViewAdapter) adapter).addLayoutView(headerView);
        } else if (style.equals(EStyle.HEADER_LONGBREATHED_TITLE_AND_CATEGORY))
        {
            // getHeaderLongBreathedTitleAndCategoryView casts the object to Event, so this style
            // works only for events.
            View headerLongCategoryView = getHeaderLongBreathedTitleAndCategoryView();

            adapter = new ViewAdapter(getActivity());
            ((ViewAdapter) adapter).addLayoutView(headerLongCategoryView);
        } else if (style.equals(EStyle.ADD_FAVORITE))
        {
            // Null when favorites are disabled for this type, so no section is added.
            View addFavoriteView = getAddFavoriteView();
            if (addFavoriteView != null)
            {
                adapter = new ViewAdapter(getActivity());
                ((ViewAdapter) adapter).addLayoutView(addFavoriteView);
            }
        } else if (style.equals(EStyle.SCHEDULE))
        {
            // True for events, and for index entries unless CONFIG_force_detail_event_view is set;
            // false for venues, where a click opens the event instead.
            final boolean showVenue = isEvent()
                    || (isIndex() && !Settings.getBoolean("CONFIG_force_detail_event_view", false));

            final OnClickListener clickListener = new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The event serial is read back from the clicked view's tag.
                    final long eventSerial = EventAdapter.getEventSerialFromViewTag(v);
                    if (showVenue)
                    {
                        // The venue is opened only when its serial is positive and the venue
                        // exists; otherwise an info message is shown.
                        Event event = new Event(eventSerial);
                        final long venueSerial = event.venueSerial();
                        {

                            if (venueSerial > 0 && (new Venue(venueSerial)).exist())
                            {
                                new Venue(venueSerial).openDetails();
                            } else
                            {
                                ViewUtil.displayMsgOnUI(getActivity(),
                                        R.string.event_detail_time_place_alert_venue_unavailable, Style.INFO);
                            }
                        }
                    } else
                    {
                        getOnEventClickListener().onClick(v);
                    }
                }
            };

            // Created with no cursor; the data arrives later through populateSection.
            adapter = EventAdapter.newInstance(getActivity(), null, clickListener, mGAPageUri);
            ((EventAdapter) adapter).setMainHeaderTitle(headerToDisplay);
            ((EventAdapter) adapter).setShowMainHeader(true);
            ((EventAdapter) adapter).setUseDateTimeFormat(true);
        } else if (style.equals(EStyle.SUBEVENTS))
        {
            // Sub-events open their own details page when clicked.
            adapter = EventAdapter.newInstance(getActivity(), null, getOnEventClickListener(), mGAPageUri);
            ((EventAdapter) adapter).setMainHeaderTitle(headerToDisplay);
            ((EventAdapter) adapter).setShowMainHeader(true);
            ((EventAdapter) adapter).setUseDateTimeFormat(true);
        } else if (style.equals(EStyle.PARTICIPANTS) || style.equals(EStyle.SUBINDEX_BY_GROUP)
                || style.equals(EStyle.SUBINDEX_COMBINED))
        {
            // One adapter type serves participants and both sub-index styles; the auto group
            // header defaults to on.
            adapter = new IndexWithSubtitlesAdapter(getActivity(), mGAPageUri);
            ((IndexWithSubtitlesAdapter) adapter).setDefaultHeader(headerToDisplay);
            // Check 'CONFIG_index_show_auto_header' for showing groups
            // indexes headers
            ((IndexWithSubtitlesAdapter) adapter).setShowAutoHeader(Settings.getBoolean("CONFIG_index_show_auto_header",
                    true));

            // For events, rows are grouped by the entity_name column so each participant appears
            // under its event type.
            if (style.equals(EStyle.PARTICIPANTS) && isEvent())
            {
                // Show which participant belongs to which event type...
                ((IndexWithSubtitlesAdapter) adapter).addGroupColumnIndexesFirst(Event.getProjectionIndex().index(
                        "entity_name"));
            }
        } else if (style.equals(EStyle.CATEGORIES))
        {
            // Category table by type; any object that is neither an event nor an index entry uses
            // the venue table.
            String categoryTableName = null;
            if (isEvent())
            {
                categoryTableName = "event_category";
            } else if (isIndex())
            {
                categoryTableName = "event_type_category";
            } else
            {
                categoryTableName = "venue_category";
            }
            adapter = new CategoryAdapter(getActivity(), null, categoryTableName);
            ((CategoryAdapter) adapter).setDefaultHeader1(headerToDisplay);
        } else if (style.equals(EStyle.PARENT_OBJS))
        {
            // The adapter kind follows the object type; parents of index entries never show auto
            // headers.
            if (isEvent())
            {
                adapter = EventAdapter.newInstance(getActivity(), null, getOnEventClickListener(), mGAPageUri);
                ((EventAdapter) adapter).setMainHeaderTitle(headerToDisplay);
                ((EventAdapter) adapter).setShowMainHeader(true);
                ((EventAdapter) adapter).setUseDateTimeFormat(true);
            } else if (isIndex())
            {
                adapter = new IndexWithSubtitlesAdapter(getActivity(), mGAPageUri);
                ((IndexWithSubtitlesAdapter) adapter).setShowAutoHeader(false);
                ((IndexWithSubtitlesAdapter) adapter).setDefaultHeader(headerToDisplay);
            } else if (isVenue())
            {
                adapter = new VenueAdapter(this, mGAPageUri);
                ((VenueAdapter) adapter).setHeader(headerToDisplay);
            }
        } else if (style.equals(EStyle.SPONSORS))
        {
            adapter = new SponsorAdapter(getActivity());
            ((SponsorAdapter) adapter).setDefaultHeader(headerToDisplay);
        } else if (style.equals(EStyle.NOTES))
        {
            // The notes layout is added below its own section header; the notes view is also kept
            // in mNotesView for saving.
            View notesView = getNotesView();
            if (notesView != null)
            {
                adapter = new ViewAdapter(getActivity());
                ((ViewAdapter) adapter).addLayoutView(getSectionHeaderView(headerToDisplay));
                ((ViewAdapter) adapter).addLayoutView(notesView);
            }
        } else if (style.equals(EStyle.VENUE_MAP))
        {
            // Determine if this venue is using a detail map, if so show deep
            // maps view, otherwise show mapview
            boolean enabled = DeepMapSettings.getInstance().isEnabled();
            // The deep map is used only when deep maps are enabled and the venue has region links;
            // otherwise the plain map.
            if (isInLinksTable() && enabled)
            {
                adapter = getDeepMapAdapter(headerToDisplay);
            } else
            {
                adapter = getMapAdapter(headerToDisplay);
            }
        } else if (style.equals(EStyle.VENUE))
        {
            if (mVenue != null)
            {
                // Objects are compared by name. When the venue name equals the object's name, as
                // when the venue is the shown object, a map replaces the venue row.
                if (mDataObj.name().equals(mVenue.name())) // Eg: when the
                                                           // object's venue is
                                                           // the details object
                {
                    adapter = getMapAdapter(headerToDisplay);
                } else
                {
                    adapter = new VenueAdapter(this, mGAPageUri);
                    ((VenueAdapter) adapter).setHeader(headerToDisplay);
                }
            }
        } else if (style.equals(EStyle.SHARE_MY_SCHEDULE))
        {
            // Returns false when share-my-schedule is off or there is no event serial, and no
            // section is built.
            final boolean shareMySchedEnabled = initShareMySched(sortOrder);
            if (shareMySchedEnabled)
            {
                adapter = new ViewAdapter(getActivity());
                if (!TextUtils.isEmpty(headerToDisplay))
                {
                    View sectionHeaderView = getSectionHeaderView(headerToDisplay);
                    // set the content as not visible so that the section header
                    // doesn't display unless there are friends for that event.
                    sectionHeaderView.setVisibility(View.GONE);
                    ((ViewAdapter) adapter).addLayoutView(sectionHeaderView);
                }
            } // else leave adapter as null
        } else if (style.equals(EStyle.SUBVENUES))
        {
            // Sub-venues list rows under the given header.
            adapter = new VenueAdapter(this, mGAPageUri);
            ((VenueAdapter) adapter).setHeader(headerToDisplay);

        } else if (style.equals(EStyle.ACTION_ADDRESS))
        {
            // Null unless the venue has directions available.
            View actionAddressView = getActionAddressView(getApplicationContext());
            if (actionAddressView != null)
            {
                adapter = new ViewAdapter(getActivity());

                if (!TextUtils.isEmpty(headerToDisplay))
                {
                    ((ViewAdapter) adapter).addLayoutView(getSectionHeaderView(headerToDisplay));
                }

                ((ViewAdapter) adapter).addLayoutView(actionAddressView);
            }
        } else if (style.equals(EStyle.ACTION_TICKETS))
        {
            // Tickets are built only for events; other types get no section.
            if (isEvent())
            {
                TicketAdapter ticketAdapter = new TicketAdapter(getActivity(), mDataObj);
                ticketAdapter.setHeader(headerToDisplay);
                adapter = ticketAdapter;
            }
        } else if (style.equals(EStyle.RELATED))
        {
            // Related items are listed as events or venues depending on the object type; index
            // entries get nothing.
            if (isEvent())
            {
                adapter = EventAdapter.newInstance(getActivity(), null, getOnEventClickListener(), mGAPageUri);
                ((EventAdapter) adapter).setMainHeaderTitle(headerToDisplay);
                ((EventAdapter) adapter).setShowMainHeader(true);
                ((EventAdapter) adapter).setUseDateTimeFormat(true);
            } else if (isVenue())
            {
                adapter = new VenueAdapter(this, mGAPageUri);
                ((VenueAdapter) adapter).setHeader(headerToDisplay);
            }
        } else if (style.equals(EStyle.REGISTRATION))
        {
            // Null unless the object is an event with a non-zero registration requirement.
            View registrationView = getRegistrationView();
            if (registrationView != null)
            {
                adapter = new ViewAdapter(getActivity());
                ((ViewAdapter) adapter).addLayoutView(registrationView);
            }
        } else if (style.equals(EStyle.COUNTDOWN))
        {
            // getCountdownView returns null here, so this style produces no section unless a
            // subclass supplies a view.
            View countdownView = getCountdownView(getApplicationContext());
            if (countdownView != null)
            {
                adapter = new ViewAdapter(getActivity());
                if (!TextUtils.isEmpty(headerToDisplay))
                {
                    ((ViewAdapter) adapter).addLayoutView(getSectionHeaderView(headerToDisplay));
                }

                ((ViewAdapter) adapter).addLayoutView(countdownView);
            }
        } else if (!isStandardShareEnabled()
                && (style.equals(EStyle.SHARE_EMAIL) || style.equals(EStyle.SHARE_SMS)
                        || style.equals(EStyle.SHARE_FACEBOOK) || style.equals(EStyle.SHARE_TWITTER) || style
                            .equals(EStyle.SHARE_LINKEDIN)))
        {

            // Per-network share rows are built only when the standard share menu is off, so both
            // share paths are never shown at once.
            Drawable drawableSelector = Theme.getDrawableSelector(getApplicationContext(), R.drawable.details_row_bg);
            View shareView = ShareUtil.makeShareView(getActivity(), headerToDisplay, style, mDataObj, getSideMargin(),
                    mGAPageUri, drawableSelector);
            if (shareView != null)
            {
                // Themed like the other rows before it is wrapped in an adapter.
                applyTheme(shareView);
                adapter = new ViewAdapter(getActivity());
                ((ViewAdapter) adapter).addLayoutView(shareView);
            }
        }
        return adapter;
    }

    /**
     * Get the user data database.
     * 
     * @return
     */
    public static SQLiteDatabase getDb()
    {
        // Static access to the user data database held by the UserData singleton.
        SQLiteDatabase db = UserData.getInstance().getdb();
        return db;
    }

    /**
     * Check if the venue being viewed is in the links table.
     * Having links in the table indicates the venue uses a detail map and
     * should be shown in deep maps view.
     * 
     * @return
     */
    private boolean isInLinksTable()
    {
        // Any row for this venue in venue_map_region_links counts as linked. The serial is an int
        // concatenated into the query, and the cursor is closed after one move.
        boolean found = false;
        if (mVenue != null)
        {
            final int venueSerial = mVenue.serial();
            SqliteDB db = Database.getDB(getApplicationContext());
            Cursor cursor = db.query("SELECT venue FROM venue_map_region_links WHERE venue = " + venueSerial,
                    null);
            if (cursor.moveToFirst())
            {
                found = true;
            }

            cursor.close();
        }
        return found;
    }

    /**
     * Get the data extension adapter. It may be overridden by other classes.
     * 
     */
    protected DataExtensionAdapter getDataExtensionAdapter(String headerToDisplay, IStyle style, String key,
            JSONObject styleOptions)
    {
        // Subclasses may override this to supply their own data extension adapter; the object and
        // the page URI are passed through.
        return new DataExtensionAdapter(this, null, headerToDisplay, style, false, mGAPageUri, key, styleOptions,
                mDataObj);

    }

    /**
     * Load the next section
     */
    protected void loadNextSection()
    {
        // The only place that advances the sections cursor. At the end it closes the cursor, and
        // onLoadFinished checks for that to ignore later results.
        if (mSectionsCursor.moveToNext())
        {
            loadSection();
        } else
        {
            mSectionsCursor.close();
            finishedLoadingSections();
        }
    }

    private void finishedLoadingSections()
    {
        if (mScrollView != null)
        {
            // Returns to the offset saved by onStop; on the first load this is 0.
            mScrollView.scrollTo(0, mScrollPosition);
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data)
    {
        // The loader id is the section's sort order. Every result, including one from a restarted
        // loader, is applied to its section first.
        final int id = loader.getId();
        populateSection(data, id);
        // Only the section currently being loaded moves the chain on
        if (!mSectionsCursor.isClosed() && mSectionsCursor.getInt(0) == id)
        {
            loadNextSection();
        }
    }

    /**
     * Populate a section with a new cursor
     * 
     * @param data
     * @param id
     */
    protected void populateSection(Cursor data, final int id)
    {
        // A missing adapter, for example after a rebuild, leaves the result unused.
        Adapter adapter = mAdapters.get(id);
        if (adapter != null)
        {
            // Populate the appropriate adapter
            if (adapter instanceof ViewAdapter)
            {
                final ViewAdapter viewAdapter = (ViewAdapter) adapter;
                final IStyle style = mDisplayedStyles.get(id);
                // Only the share-my-schedule view adapter reacts to loader data; other view
                // adapters ignore it.
                if (style != null && style.equals(EStyle.SHARE_MY_SCHEDULE))
                {
                    if (data.getCount() > 0)
                    {
                        View shareMySchedView;
                        // The first view is taken as the header unless it contains the avatars
                        // list. friendsIndex is then 1 with a header and 0 without one.
                        View headerView = viewAdapter.getCountViews() > 0 ? viewAdapter.getFirstLayoutView() : null;
                        if (headerView != null && headerView.findViewById(R.id.friends_avatars) != null)
                        { // i.e. no header, the first view is the friends view
                            headerView = null;
                        }
                        final int friendsIndex = headerView != null ? 1 : 0;
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        // Example: an adapter holding only the header has a count of 1, equal to
                        // friendsIndex 1, so the friends view is created. A later result sees
                        // count 2 and reuses the view at index 1.
                        if (viewAdapter.getCountViews() == friendsIndex)
                        { // i.e. the friends view is not created yet
                            // The header and friends view go into the holder only on first
                            // creation; later results reuse them, so nothing is added twice.
                            shareMySchedView = LayoutInflater.from(getActivity()).inflate(R.layout.details_friends, null);
                            applyTheme(shareMySchedView);
                            viewAdapter.addLayoutView(shareMySchedView);
                            if (headerView != null)
                            {
                                getViewHolder().addView(headerView);
                            }
                            getViewHolder().addView(shareMySchedView);
                        } else
                        { // i.e. reuse the existing friends view
                            shareMySchedView = viewAdapter.getLayoutView(friendsIndex);
                        }
                        populateFriends(data, shareMySchedView);
                    } else
                    { // i.e. don't have friends
                        // Hide all adapter's views
                        for (int i = 0; i < viewAdapter.getCount(); ++i)
                        {
                            View view = viewAdapter.getLayoutView(i);
                            view.setVisibility(View.GONE);
                        }
                    }

                }

                // else the adapter doesn't care, don't do anything
            } else if (adapter instanceof CursorAdapter)
            {
                // Cursor-backed sections are filled here once their loader returns.
                CursorAdapter listAdapter = (CursorAdapter) adapter;
                // Hide the header when a previous data extension section with
                // the same header already holds some data.
                if (listAdapter instanceof DataExtensionAdapter)
                {
                    DataExtensionAdapter currentDataExtAdapter = (DataExtensionAdapter) listAdapter;

                    // Keys come out in section order. From this section's position the loop walks
                    // back while the entries are data extension adapters, and it stops at the
                    // first other kind.
                    ArrayList<Integer> keyList = new ArrayList<Integer>(mAdapters.keySet());
                    int indexSortOrder = keyList.indexOf(id);

                    for (int i = indexSortOrder; i > 0; --i)
                    {
                        Adapter previousAdapter = mAdapters.get(keyList.get(i));
                        if (previousAdapter == null || !(previousAdapter instanceof DataExtensionAdapter))
                        {
                            break;
                        }
                        DataExtensionAdapter previousDataExtAdapter = (DataExtensionAdapter) previousAdapter;
                        Cursor previousCursor = previousDataExtAdapter.getCursor();

                        // The header is hidden when an earlier data extension section in the run
                        // has rows and exactly the same header.
                        if (previousCursor != null
                                && previousCursor.getCount() > 0
                                && currentDataExtAdapter.getHeader().equals(previousDataExtAdapter.getHeader()))
                        {
                            // => this header will not be displayed.
                            currentDataExtAdapter.setShowHeader(false);
                            break;
                        }

                    }

                }

                // A null result leaves the adapter and views as they are.
                if (data != null)
                {
                    listAdapter.swapCursor(data);
                    // Example: if the collapsed limit were 3 and the cursor held 10 rows, 4 views
                    // would be added and 10 passed to configShowMoreButton.
                    int totalCount = data.getCount();
                    // at most one row more than the collapsed limit
                    int count = Math.min(totalCount, RowAdapter.getMaxCountToDisplayWhenCollapsed() + 1);
                    for (int i = 0; i < count; ++i)
                    {
                        final View myView = listAdapter.getView(i, null, getViewHolder());
                        getViewHolder().addView(myView);
                    }
                    // Receives the full row count so it can account for rows not shown.
                    RowAdapter.configShowMoreButton(getViewHolder(), listAdapter, totalCount, getApplicationContext());
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel: with density 1.5, 7dp gives 10.5 + 0.5 = 11.0, which is 11px.
     */
    protected int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Create an OnClickListener opening the details of the clicked event.
     * 
     * @return
     */
    private OnClickListener getOnEventClickListener()
    {
        // Used by event lists; it opens the details page for the serial in the clicked view's tag.
        return new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final long eventSerial = EventAdapter.getEventSerialFromViewTag(view);
                EventObj.launchDetailsPageFromEventSerial(eventSerial);
            }
        };
    }

    /**
     * Launch a loader
     * 
     * @param sortOrder
     * @param style
     * @param dataExtensionKey
     */
    protected void launchLoader(int sortOrder, IStyle style, String dataExtensionKey)
    {
        // The extension key may be null. The style is wrapped in DisplayStyle so it can travel in
        // the bundle.
        final Bundle args = new Bundle();
        args.putString(LOADER_ARG_DATA_EXT_KEY, dataExtensionKey);
        args.putSerializable(LOADER_ARG_STYLE, new DisplayStyle(style));
        // restartLoader replaces any loader with the same sort order id, so a later call, such as
        // after a share-my-schedule sync, reloads with fresh data.
        getLoaderManager().restartLoader(sortOrder, args, this);
    }

    @Override
    public void onStop()
    {
        // mScrollView must already be set by initDataset. Every section loader is destroyed so no
        // results arrive while stopped; a later rebuild starts new ones.
        mScrollPosition = mScrollView.getScrollY();
        // destroy the loaders
        if (mAdapters != null)
        {
            for (Integer sortOrder : mAdapters.keySet())
            {
                getLoaderManager().destroyLoader(sortOrder);
            }
        }

        super.onStop();
    }

    /**
     * Get an adapter containing the venue map
     * 
     * @param header
     * @return
     */
    private CursorAdapter getMapAdapter(String header)
    {
        // Returns null without a venue, venue coordinates or Play services. createMapView and
        // setupMapView come from the base class.
        ViewAdapter adapter = null;
        if (mVenue != null && mVenue.latLng() != null && Util.isGooglePlayStoreAvailable(getActivity()))
        {
            // Create an adapter
            adapter = new ViewAdapter(getActivity());

            // Add the header
            adapter.addLayoutView(getSectionHeaderView(header));

            // Add the map image
            final View map = createMapView();
            adapter.addLayoutView(map);

            // Setup the map view
            setupMapView();
        }
        return adapter;
    }

    /**
     * Get the adapter containing the deep map
     * 
     * @param header
     * @return
     */
    private CursorAdapter getDeepMapAdapter(String header)
    {
        ViewAdapter adapter = null;
        // Returns null without a venue, Play services or a created view.
        if (mVenue != null && Util.isGooglePlayStoreAvailable(getActivity()) && getView() != null)
        {
            // Create an adapter
            adapter = new ViewAdapter(getActivity());

            // Add the header
            adapter.addLayoutView(getSectionHeaderView(header));

            // Add the deep map view
            final View map = createDeepMapView();
            adapter.addLayoutView(map);

            // Setup the map view
            setupDeepMapView();
        }
        return adapter;
    }

    /**
     * Get the title view for a section
     * 
     * @param title
     * @return the title view, null when title is empty
     */
    protected View getSectionHeaderView(String title)
    {
        // Returns null for an empty title; otherwise the title is upper-cased and padded by the
        // side margin.
        View sectionHead = null;
        if (!TextUtils.isEmpty(title))
        {
            int sidePadding = getSideMargin();

            sectionHead = ViewUtil.MakeSectionHeaderItem.with(getActivity(), title.toUpperCase()).prefix(mPrefix)
                    .sidePadding(sidePadding).getView();
        }
        return sectionHead;
    }

    /**
     * Nothing to release: adapters keep their cursors until swapped.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
    {
    }

    /**
     * Get header View
     * 
     * @return the header View
     */
    protected View getHeaderView(@Nullable JSONObject styleOptions)
    {
        // The header kind comes from the options: any type containing "wide" uses the wide layout,
        // "title" hides the picture, and anything else shows a square thumbnail. Example:
        // "wide_square" takes the wide branch.
        View headerView;
        ImageView headerPictureView, zoomThumbBtn = null;
        ImageView playBtn;
        TextView nameTv;
        TextView subtitleTv;
        String headerType = getHeaderType(styleOptions);

        // wide
        if (headerType.contains("wide"))
        {
            // The prefix also picks the placeholder for the header image in initHeaderImage.
            mPrefixHeaderImage = mPrefix;
            headerView = ViewUtil.makeHeaderItem(getActivity(), HeaderType.DEFAULT);
            headerPictureView = (ImageView) headerView.findViewById(R.id.detail_wide_picture);
            zoomThumbBtn = (ImageView) headerView.findViewById(R.id.header_wide_thumb_zoom);
            playBtn = (ImageView) headerView.findViewById(R.id.header_wide_play);
            nameTv = (TextView) headerView.findViewById(R.id.header_name);
            subtitleTv = (TextView) headerView.findViewById(R.id.subtitle);

        } else
        { // square or title
            headerView = ViewUtil.makeHeaderItem(getActivity());
            mPrefixHeaderImage = "";
            if (headerType.equals("title"))
            {
                // With no picture view, initHeaderImage does nothing; the picture background and
                // top padding are hidden.
                headerPictureView = null;
                headerView.findViewById(R.id.detail_picture_bg).setVisibility(View.GONE);
                // hide the top padding
                headerView.findViewById(R.id.detail_header_text_padding).setVisibility(View.GONE);
            } else
            {
                headerPictureView = (ImageView) headerView.findViewById(R.id.thumb);
                zoomThumbBtn = (ImageView) headerView.findViewById(R.id.thumb_zoom);
            }
            playBtn = (ImageView) headerView.findViewById(R.id.header_play);
            nameTv = (TextView) headerView.findViewById(R.id.header_name);
            subtitleTv = (TextView) headerView.findViewById(R.id.subtitle);
        }
        // Category colouring is on by default and applies only to events and index entries.
        if (Settings.getBoolean("CONFIG_enable_category_color_in_details_header", true))
        {
            if (isEvent())
            {
                EventCategory category = ((Event) mDataObj).getCategoryWithColor(getApplicationContext());
                if (category != null)
                {
                    String bgColor = category.backgroundColor();
                    String textColor = category.textColor();
                    // For events an empty text colour becomes opaque black, so only the background
                    // colour decides. Index entries need both colours set.
                    textColor = TextUtils.isEmpty(textColor) ? "#FF000000" : textColor;

                    // if both colors are set => applies the new color.
                    if (!TextUtils.isEmpty(bgColor) && !TextUtils.isEmpty(textColor))
                    {
                        TextView categoryHeader = (TextView) headerView.findViewById(R.id.details_header_text_category);
                        if (categoryHeader != null)
                        {
                            // set the colors of the section header
                            categoryHeader.setBackgroundColor(ViewUtil.parseHexaColor(bgColor));
                            categoryHeader.setTextColor(ViewUtil.parseHexaColor(textColor));
                            categoryHeader.setText(category.name());
                            categoryHeader.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            else if (isIndex())
            {
                IndexCategory category = ((Index) mDataObj).getCategoryWithColor(getApplicationContext());
                if (category != null)
                {
                    String bgColor = category.backgroundColor();
                    String textColor = category.textColor();

                    // if both colors are set => applies the new color.
                    if (!TextUtils.isEmpty(bgColor) && !TextUtils.isEmpty(textColor))
                    {
                        TextView categoryHeader = (TextView) headerView.findViewById(R.id.details_header_text_category);
                        if (categoryHeader != null)
                        {
                            // set the colors of the section header
                            categoryHeader.setBackgroundColor(ViewUtil.parseHexaColor(bgColor));
                            categoryHeader.setTextColor(ViewUtil.parseHexaColor(textColor));
                            categoryHeader.setText(category.name());
                            categoryHeader.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        // The play button appears only for event objects that have media, and only while quick
        // play is enabled.
        if (mDataObj instanceof EventObj)
        {
            if (Settings.getBoolean("CONFIG_quickplay_details_header_enable", true))
            {
                final EventObj eventObj = (EventObj) mDataObj;
                if (eventObj.hasMedia(this.getApplicationContext()))
                {
                    // Setup the play hook when the event has media
                    playBtn.setVisibility(View.VISIBLE);
                    playBtn.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Playback is attempted only with an internet connection; that helper
                            // handles the no-connection case.
                            if (NetworkUtil.internetConnectedOrCrouton(getActivity()))
                            {
                                eventObj.quickPlayMedia(getActivity());
                            }
                        }
                    });
                }

            }
        }

        // The name is always shown; the subtitle depends on the options.
        nameTv.setText(mDataObj.name());
        // The subtitle is shown only when options exist and use_subtitle is 1, which is the
        // default when the key is missing. Null options hide it.
        if (styleOptions != null && styleOptions.optInt("use_subtitle", 1) == 1)
        {

            String subtitle = mDataObj.subtitle().trim();

            // An empty subtitle falls back to the category list when that setting is on, which it
            // is by default.
            if (TextUtils.isEmpty(subtitle) && Settings.getBoolean("CONFIG_show_details_subtitle_categories", true))
            {
                subtitle = mDataObj.categoriesCSV();
            }
            if (!TextUtils.isEmpty(subtitle))
            {
                subtitleTv.setText(subtitle);
            } else
            {
                subtitleTv.setVisibility(View.GONE);
            }
        } else
        {
            subtitleTv.setVisibility(View.GONE);
        }
        // The picture is filled in last, once the prefix for this header kind has been set.
        initHeaderImage(headerPictureView, zoomThumbBtn);
        return headerView;
    }

    /**
     * Initializes listeners on headerPictureView and applies the picture to the
     * ImageView of headerView.
     * 
     * @param headerPictureView
     * @param zoomThumbBtn
     */
    protected void initHeaderImage(final ImageView headerPictureView, ImageView zoomThumbBtn)
    {
        // Nothing happens for title headers. A big picture enables the zoom icon and a
        // tap-to-fullscreen dialog; without one the regular picture is shown with no tap action.
        if (headerPictureView != null)
        {
            String pictureUrl;
            pictureUrl = mDataObj.picture_big_url();
            if (TextUtils.isEmpty(pictureUrl))
            {
                // fall back to picture_url
                pictureUrl = mDataObj.picture_url();
            } else
            {
                if (zoomThumbBtn != null && Settings.getBoolean("CONFIG_details_header_picture_zoom_ic_enable", false))
                {
                    zoomThumbBtn.setVisibility(View.VISIBLE);
                }
                // implement on click for full screen when a big picture exists.
                headerPictureView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The fullscreen dialog shows the drawable already in the header view, not
                        // a new load, and a tap closes it.
                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                        ImageView fullScreenImageView = new AzimovImageView(getActivity());

                        fullScreenImageView.setImageDrawable(headerPictureView.getDrawable());
                        fullScreenImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));

                        fullScreenImageView.setOnClickListener(new OnClickListener()
                        {
                            @Override
                            // close if clicked on
                            public void onClick(View view)
                            {
                                dialog.dismiss();
                            }
                        });

                        dialog.setContentView(fullScreenImageView);
                        dialog.show();
                    }
                });
            }

            // Get the place holder
            ViewUtil.PLACEHOLDER_TYPE placeholderType = mDataObj.getPlaceholderType();
            // The placeholder depends on the object type and the prefix chosen by getHeaderView.
            Drawable placeHolder = ViewUtil.getPlaceholderDrawable(getApplicationContext(), placeholderType,
                    mPrefixHeaderImage);

            // Make and populate the image view
            ImageUtil.PopulateImageView.with(getActivity(), headerPictureView, pictureUrl).placeholder(placeHolder).run();
        }
    }

    /**
     * Get the header type for the current detail view, defaults to 'square' if
     * no style is provided.
     * 
     * @param styleOptions
     * @return
     */
    protected String getHeaderType(@Nullable JSONObject styleOptions)
    {
        // Defaults to "square" when there are no options or no "type" key.
        return styleOptions == null ? "square" : styleOptions.optString("type", "square");
    }

    /**
     * Get the long header view with a category
     * 
     * @return
     */
    private View getHeaderLongBreathedTitleAndCategoryView()
    {
        // Casts the object to Event. The subtitle is set only when a category exists; the category
        // label appears only when both colours are set.
        View view = View.inflate(getApplicationContext(), R.layout.details_header_long_category, null);

        TextView nameTv = (TextView) view.findViewById(R.id.header_name);
        TextView subtitleTv = (TextView) view.findViewById(R.id.subtitle);

        ViewUtil.applyThemingOnHeaderView(getApplicationContext(), view, "", "", R.color.details_header_textColor);
        nameTv.setText(mDataObj.name());

        EventCategory category = ((Event) mDataObj).getCategoryWithColor(getApplicationContext());
        if (category != null)
        {
            String bgColor = category.backgroundColor();
            String textColor = category.textColor();

            // if both colors are set => applies the new color.
            if (!TextUtils.isEmpty(bgColor) && !TextUtils.isEmpty(textColor))
            {
                TextView categoryHeader = (TextView) view.findViewById(R.id.details_header_text_category);

                // set the colors of the section header
                categoryHeader.setBackgroundColor(ViewUtil.parseHexaColor(bgColor));
                categoryHeader.setTextColor(ViewUtil.parseHexaColor(textColor));
                categoryHeader.setText(category.name());
                categoryHeader.setVisibility(View.VISIBLE);
            }
            subtitleTv.setText(mDataObj.subtitle());
        }
        return view;
    }

    /*
     * Favorite in the details
     */

    @Subscribe
    public void onFavoriteChange(FavoriteStatusChange change)
    {
        // Reacts only to status changes for the object shown here.
        if (mDataObj.equals(change.mDataObject))
        {
            setFavoriteLabel(change.mStatus);
        }
    }

    /**
     * Set the favorite label
     * 
     * @param status
     */
    private void setFavoriteLabel(FavoriteStatus status)
    {
        // Does nothing when no add-favorite row was built.
        if (mAddFavoriteTextView != null)
        {
            String label = getAddFavoriteLabel(status);
            mAddFavoriteTextView.setText(label);
        }
    }

    /**
     * Add favorite view for the details header. Will return null if favorites
     * are disabled; the view is hidden when the favorite status is HIDDEN.
     * 
     * @return
     */
    protected View getAddFavoriteView()
    {
        // The row is built with an empty title, whose view is kept so bus events can relabel it. A
        // HIDDEN status still returns the view, hidden, so the section exists.
        View view = null;
        if (isAddFavoriteEnabled())
        {
            view = ViewUtil.MakeRowItem.with(getActivity(), "").setSerial(mDataObj.serial()).getView();

            // Setup the generic theme of the view
            view.findViewById(R.id.content_layout).setBackgroundColor(Theme.getColor(getActivity(),
                    R.color.details_favorite_add_bg));
            // The row itself is not clickable; the FavoriteView inside it handles taps.
            view.setClickable(false);
            view.setPadding(this.getSideMargin(), view.getPaddingTop(), this.getSideMargin(),
                    view.getPaddingBottom());

            mAddFavoriteTextView = (TextView) view.findViewById(R.id.title);
            FavoriteView favoriteView = (FavoriteView) view.findViewById(R.id.favorite);
            favoriteView.initFavoriteViewWith(mDataObj, "", getActivity());

            final FavoriteStatus status = favoriteView.getStatus();
            setFavoriteLabel(status);

            // The page URI tag lets analytics attribute favorite actions to this page.
            view.setTag(R.id.tag_GA_page_uri, mGAPageUri);

            view.findViewById(R.id.thumbnail).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);

            applyDetailsViewTheme(view, getApplicationContext());

            // Hide the view only when the status is hidden
            if (status.equals(FavoriteStatus.HIDDEN))
            {
                view.setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * @return true if the favorite button should be displayed
     */
    protected boolean isAddFavoriteEnabled()
    {
        String type = mDataObj.getDetailsDisplayType();
        // False when the object has no details display type or FavConfig does not allow favorites
        // for it.
        return !TextUtils.isEmpty(type) && FavConfig.getInstance().isTypeFavoritable(type);
    }

    /**
     * @param status
     *            The status of the datasource
     * @return The label for the status
     */
    protected String getAddFavoriteLabel(FavoriteStatus status)
    {
        // Labels can be overridden per table; for table "event" the keys are
        // SEMANTICS_detail_event_favorite_add and ..._added. Both are upper-cased.
        String labelAdd = Settings.getString("SEMANTICS_detail_" + mDataObj.getTableName() + "_favorite_add",
                getString(R.string.add_to_my_favorites)).toUpperCase();
        String labelAdded = Settings.getString("SEMANTICS_detail_" + mDataObj.getTableName() + "_favorite_added",
                getString(R.string.added_to_my_favorites)).toUpperCase();
        String label;
        // Only FAVORITED shows the "added" label; every other status shows "add".
        if (status.equals(FavoriteStatus.FAVORITED))
        {
            label = labelAdded;
        } else
        {
            label = labelAdd;
        }
        return label;
    }

    /*
     * Notes
     */

    /**
     * get the note views
     * 
     * @return
     */
    protected View getNotesView()
    {
        // The view is kept in mNotesView so saveNotes and exportNote can read it later.
        mNotesView = View.inflate(getActivity(), R.layout.details_notes, null);
        applyTheme(mNotesView);

        final EditText edit = (EditText) mNotesView.findViewById(R.id.notesEditText);

        final RatingBar ratingBar = (RatingBar) mNotesView.findViewById(R.id.notesRatingBar);
        // The rating bar is shown only when CONFIG_disable_notes_star_rating is false; its default
        // of true hides it.
        if (!Settings.getBoolean("CONFIG_disable_notes_star_rating", true))
        {
            ratingBar.setVisibility(View.VISIBLE);
        } else
        {
            ratingBar.setVisibility(View.GONE);
        }

        // Load a saved note
        NoteFavorites.Note note = NoteFavorites.loadNote(mDataObj.getType(), mDataObj.serial());
        // A loaded note becomes the baseline that saveNotes compares against.
        if (note != null)
        {
            edit.setText(note.text);
            ratingBar.setRating(note.rating);

            mPreviousNoteVersion = note;
        }

        Button exportBtn = (Button) mNotesView.findViewById(R.id.notesExportBtn);

        // Retrieve the setting, defaults at true
        boolean enable = Settings.getBoolean("CONFIG_enable_export_note_detail", true);

        // Config to enable export button
        if (enable)
        {
            // The export button is shown by default and hidden when the setting is off.
            exportBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The keyboard is closed before the export choice dialog opens.
                    Util.hideKeyboard(getActivity(), v.getWindowToken());

                    // Determine selected export method
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(R.string.export_notes);
                    alert.setCancelable(true);
                    alert.create();
                    alert.setPositiveButton(R.string.export_this_note, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            GATrackEvent("Export Notes", "", 0);
                            // Exports the note as currently shown, without saving it first.
                            exportNote();
                        }
                    });
                    alert.setNeutralButton(R.string.export_all_notes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            GATrackEvent("Export Notes", "", 0);
                            // The current note is saved first so the full export includes unsaved
                            // edits.
                            saveNotes();
                            NoteFavorites.exportAllNotes(getActivity());
                        }
                    });

                    // show the dialog
                    alert.show();
                }
            });
        } else
        {
            exportBtn.setVisibility(View.GONE);
        }

        return mNotesView;
    }

    /**
     * Export the note as currently displayed, even if it is not saved yet.
     */
    protected void exportNote()
    {
        // The rating is -1 when the bar is hidden. When the entry came from an event, the note is
        // attributed to that event rather than to the shown object. The text is not trimmed here.
        NoteFavorites.Note note = new NoteFavorites.Note();
        RatingBar ratingBar = (RatingBar) mNotesView.findViewById(R.id.notesRatingBar);
        if (ratingBar.getVisibility() == View.VISIBLE)
        {
            note.rating = ratingBar.getRating();
        } else
        {
            note.rating = -1.0f;
        }

        EditText edit = (EditText) mNotesView.findViewById(R.id.notesEditText);
        note.text = edit.getText().toString();
        if (mEventSerialComeFrom > 0)
        {
            note.serial = mEventSerialComeFrom;
            note.type = "event";
        } else
        {
            note.serial = mDataObj.serial();
            note.type = mDataObj.getType();
        }

        NoteFavorites.exportNotes(getActivity(), note);
    }

    /**
     * Save the notes
     */
    protected void saveNotes()
    {
        // Skipped when no notes view exists. The trimmed text and rating are compared with the
        // baseline. Example: baseline "Hello" with rating 0 and an edit to "Hello " gives equal
        // trimmed text, so nothing is written or synced.
        if (mNotesView != null)
        {
            EditText edit = (EditText) mNotesView.findViewById(R.id.notesEditText);
            final RatingBar ratingBar = (RatingBar) mNotesView.findViewById(R.id.notesRatingBar);

            final float rating = ratingBar.getRating();
            final String noteText = edit.getText().toString().trim();

            if (!mPreviousNoteVersion.text.equals(noteText) || mPreviousNoteVersion.rating != rating)
            {
                // Flag stored with the note: 1 when the trimmed text is non-empty, otherwise 0.
                final int hasText = !TextUtils.isEmpty(noteText) ? 1 : 0;
                NoteFavorites.saveEditedNote(mDataObj.getType(), mDataObj.serial(), noteText, rating, hasText);

                // Sync runs only when auto-sync on notes is enabled and the attendee is logged in.
                if (NoteSyncApi.getInstance().isAutoSyncOnNoteEnabled()
                        && AttendeeApi.getInstance().isLoggedIn(getApplicationContext()))
                {
                    NoteSyncApi.getInstance().syncNotes(getActivity(), null);
                }

                // Set the current version to the Previous Note Version.
                mPreviousNoteVersion.text = noteText;
                mPreviousNoteVersion.rating = rating;
            }
        }
    }

    /**
     * Get the side margin
     * 
     * @return
     */
    protected int getSideMargin()
    {
        // The dimension is truncated to whole dp before conversion, so 12.7dp is treated as 12dp.
        return Util.dpToPixel((int) Theme.GetDimension.with(getApplicationContext())
                .res(R.dimen.details_side_margin).getDimensionFloat().floatValue());
    }




    /*
     * Registration
     */

    /**
     * Get the view for the subscription
     * 
     * @return
     */
    protected View getRegistrationView()
    {
        // Only works for events...
        View view = null;
        // Built only for events whose registration requirement is non-zero; otherwise null and no
        // section.
        if (this.isEvent())
        {

            // Determine if registration requirement is ON for this event
            int registrationRequirement = mDataObj.getRegistrationRequirement();
            if (registrationRequirement != 0)
            {
                // Add the enable subscription row
                LinearLayout container = new LinearLayout(getActivity());
                container.setOrientation(LinearLayout.VERTICAL);

                int pad = Util.dpToPixel(8);
                // 8dp of padding on every side of the container.
                container.setPadding(pad, pad, pad, pad);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View registerView = inflater.inflate(R.layout.event_detail_register_row, null, false);
                // The tag lets updateRegistrationView find the row again from the root view.
                registerView.setTag(EStyle.REGISTRATION); // Tag so you can
                                                          // update later and
                                                          // find by tag
                container.addView(registerView);

                populateRegistrationView(registerView);

                view = container;
            }
        }

        return view;
    }

    /**
     * Update Registration View content
     * 
     * @param view
     */
    private void populateRegistrationView(View view)
    {

    }

    /**
     * Find and update registration view
     */
    protected void updateRegistrationView()
    {

        // Requires a created view; nothing happens when no registration row was built.
        final View registration = getView().findViewWithTag(EStyle.REGISTRATION);
        if (registration != null)
        {
            populateRegistrationView(registration);
        }
    }

    /**
     * OnEvent
     * 
     * @param event
     */
    @Subscribe
    public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event)
    {
        // Refreshes the registration row whenever the registration state changes.
        updateRegistrationView();
    }


    /*
     * Share My Schedule
     */

    /**
     * Initialize the share my schedule button
     */
    protected boolean initShareMySched(final int sortOrder)
    {
        // Check if enabled
        boolean enabled = false;
        // The global switch is checked first. For events the serial is their own; other objects
        // need an originating event serial, or the method returns false.
        if (ShareMySchedule.isEnabled(getActivity()))
        { // global share my
          // schedule kill switch
            // Get serial
            if (isEvent())
            {
                mSerialShareMySchedule = mDataObj.serial();
            } else
            {
                if (mEventSerialComeFrom > 0)
                {
                    mSerialShareMySchedule = mEventSerialComeFrom;
                } else
                {
                    // No event serial to share
                    return enabled;
                }
            }

            // Let's get data
            (ShareMySchedule.getInstance(getActivity())).sync(getActivity(),
                    new OnFinishListenerWithErrorMsg()
                    { // Use Sync to get the
                      // data. Then will enable
                      // the views or hide the
                      // views
                        @Override
                        public void onFinish(Boolean success, String errorMsg)
                        {
                            // If data changed, reload
                            if (success != null && success)
                            {
                                // Rebuild the Container on UI Thread
                                Util.runOnUiThread(getActivity(), new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Start the loader
                                        launchLoader(sortOrder, EStyle.SHARE_MY_SCHEDULE, null);
                                    }
                                });
                            }
                        }
                    });

            // Share my sched is enabled
            enabled = true;
        }

        // True only when the switch is on and an event serial was found.
        return enabled;
    }

    /**
     * Populate friends view
     * 
     * @param friendsByEventCursor
     * @param friendsView
     */
    private void populateFriends(Cursor friendsByEventCursor, final View friendsView)
    {
        // Up to three avatars are shown, plus an ellipsis when there are more. Example: 5 friends
        // give 3 avatars and "..." with a title built for count 5. The avatars are cleared first
        // so a reused view does not pile them up.
        final int count = friendsByEventCursor.getCount();
        final int MAX_ITEMS_DISPLAYED = 3;
        LinearLayout avatarsList = (LinearLayout) friendsView.findViewById(R.id.friends_avatars);
        avatarsList.removeAllViews();
        int i = 0;
        while (friendsByEventCursor.moveToNext() && i < MAX_ITEMS_DISPLAYED)
        {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.friend_avatar, null);

            ImageView avatarIV = (ImageView) view.findViewById(R.id.friend_avatar);
            avatarsList.addView(view);
            ++i;
            ShareMySchedule.Friend friend = new ShareMySchedule.Friend(friendsByEventCursor.getString(0),
                    friendsByEventCursor.getString(1), friendsByEventCursor.getString(2),
                    friendsByEventCursor.getString(3));
            // checkIfSame(true) is passed so the loader can tell whether the image view already
            // shows this URL.
            ImageUtil.PopulateImageView.with(getActivity(), avatarIV, friend.thumbnailUrl)
                    .placeholder(ViewUtil.getPlaceholderDrawable(getApplicationContext(),
                            ViewUtil.PLACEHOLDER_TYPE.ATTENDEE)).checkIfSame(true).run();

        }

        if (count > MAX_ITEMS_DISPLAYED)
        {
            AzimovTextView ellipsis = new AzimovTextView(getActivity());
            ellipsis.setText("...");
            avatarsList.addView(ellipsis);
        }

        TextView showAllFriendsTv = (TextView) friendsView.findViewById(R.id.title);
        // The title is a plural resource chosen per social network and formatted with the friend
        // count.
        showAllFriendsTv.setText(getResources().getQuantityString(
                ShareMySchedule.getResourceIdForChosenSocialNetwork(getActivity(), "plurals", "friends_title"), count,
                Integer.valueOf(count)));

        friendsView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

    }


    /*
     * Countdown Timer
     */

    /**
     * The countdown timer view
     * 
     * @param context
     * @return
     */
    protected View getCountdownView(Context context)
    {
        // No countdown view here, so the COUNTDOWN style builds nothing unless a subclass
        // overrides this.
        return null;
    }

    /**
     * Update the countdown view
     */
    protected void updateCountdownView()
    {
        // not implemented
    }

    /*
     * Action address
     */

    /**
     * The action address view
     * 
     * @param context
     * @return
     */
    protected View getActionAddressView(Context context)
    {
        // Built only when the venue has directions. The label can be overridden by semantics
        // settings and also names the analytics event.
        View actionAddressView = null;
        if (mVenue != null && mVenue.isDirectionsAvailable())
        {
            final String address = mVenue.address();
            final LatLng venueLatLng = mVenue.latLng();

            // The label can be overridden by the semantics settings
            String label = Settings.getString("SEMANTICS_detail_venue_action_get_directions", getString(R.string.Directions));

            actionAddressView = ViewUtil.MakeRowItem.with(getApplicationContext(), label).setSubtitle(address)
                    .setThumbnailDefault(R.drawable.ic_menu_directions)
                    .setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A tap records analytics, opens a directions chooser for the venue,
                            // and triggers the game action for directions.
                            GATrackEvent("Clicked",
                                    Settings.getString("SEMANTICS_detail_venue_action_get_directions",
                                            getString(R.string.Directions)), 0);

                            String chooser = getString(R.string.Directions) + "...";
                            Util.gmapsDirections_intent(getActivity(), venueLatLng, address, chooser);
                            GameApi.getInstance().triggerActionWithDataObject(GameActionType.DETAIL_DIRECTIONS,
                                    mDataObj);

                        }
                    }).getView();
            // Themed like the other detail rows.
            applyTheme(actionAddressView);
        }
        return actionAddressView;
    }



    /*
     * Theming
     */

    /**
     * Apply the theme to a new view
     * 
     * @param view
     */
    protected void applyTheme(View view)
    {
        // Margin, background and colours are applied in that order to views built for this screen.
        applySideMargin(view);
        applyBackground(view);
        applyDetailsViewTheme(view, getApplicationContext());
    }

    /**
     * Apply the side margin to a new view
     * 
     * @param view
     */
    protected void applySideMargin(View view)
    {
        // The layout params are cast to LinearLayout.LayoutParams, so content_layout and divider
        // must sit in LinearLayouts. Margins are changed in place, which works for views that are
        // not yet laid out.
        int sideMargin = getSideMargin();
        // Override view padding
        View contentLayout = view.findViewById(R.id.content_layout);
        if (contentLayout != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
            params.setMargins(sideMargin, 0, sideMargin, 0);
        }

        View divider = view.findViewById(R.id.divider);
        if (divider != null)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            params.setMargins(sideMargin, 0, sideMargin, 0);
        }
    }

    /**
     * Apply the background to a new view
     * 
     * @param view
     */
    protected void applyBackground(View view)
    {
        // Only content_layout gets the row background selector; a view without it is left alone.
        View contentLayout = view.findViewById(R.id.content_layout);
        if (contentLayout != null)
        {
            // Override view background
            Reflect.setViewBackgroundDrawable(contentLayout, Theme.getDrawableSelector(getActivity(),
                    R.drawable.details_row_bg));
        }
    }

    /**
     * Apply the details text colors and divider color to a view.
     * 
     * @param view
     */
    public static void applyDetailsViewTheme(View view, Context context)
    {
        // title text colors
        setTitleTextColor((TextView) view.findViewById(R.id.title), context);
        setTitleTextColor((TextView) view.findViewById(R.id.name), context);
        setTitleTextColor((TextView) view.findViewById(R.id.descriptionText), context);

        // subtitle text colors
        setSubtitleTextColor((TextView) view.findViewById(R.id.subtitle), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.subtitle2), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.subtitle3), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.date), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.distance), context);
        setSubtitleTextColor((TextView) view.findViewById(R.id.event_distance), context);

        // divider color
        View divider = view.findViewById(R.id.divider);
        if (divider != null)
        {
            // The divider colour comes from the details theme.
            divider.setBackgroundColor(Theme.GetColor.with(context).res(R.color.details_divider_line).getColor());
        }

    }

    /**
     * A null view is ignored, so callers can pass the result of findViewById directly.
     */
    public static void setTitleTextColor(TextView titleTV, Context context)
    {
        if (titleTV != null)
        {
            titleTV.setTextColor(Theme.GetColor.with(context).res(R.color.details_row_title_textColor).getColor()
                    .intValue());
        }
    }

    /**
     * Same null tolerance as setTitleTextColor, using the subtitle colour.
     */
    public static void setSubtitleTextColor(TextView subtitleTV, Context context)
    {
        if (subtitleTV != null)
        {
            subtitleTV.setTextColor(Theme.GetColor.with(context).res(R.color.details_row_subtitle_textColor)
                    .getColor().intValue());
        }
    }

    /*
     * Life cycle
     */

    /**
     * Save the notes before pausing
     */
    @Override
    public void onPause()
    {
        // Notes are saved on every pause, before the base class pauses.
        saveNotes();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the countdown on each resume; here the method does nothing.
        updateCountdownView();

    }



    /*
     * Share & export
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        // Add the share menu buttons only if it's enabled
        if (isStandardShareEnabled() && !this.isDialog())
        {
            // The share menu appears only when standard sharing is allowed for this type and the
            // fragment is not shown as a dialog.
            inflater.inflate(R.menu.share_menu, menu);

            // Set social media intent and sharing message
            MenuItem item = menu.findItem(R.id.menu_item_share);

            // The provider is kept so setShareIntent can update it.
            mShareActionProvider = (AzimovShareActionProvider) MenuItemCompat.getActionProvider(item);

            // default share intent
            final String msg = mDataObj.getEmailMessage(this.getApplicationContext());
            // The email message and subject form the default share text.
            final String title = mDataObj.getEmailSubject(this.getApplicationContext());
            // Returning true means this listener has handled the share; false lets the provider
            // launch the intent as chosen.
            mShareActionProvider.setOnShareTargetSelectedListener(new AzimovShareActionProvider.OnShareTargetSelectedListener()
            {
                @SuppressWarnings("null")
                @Override
                public boolean onShareTargetSelected(AzimovShareActionProvider source, Intent intent)
                {
                    boolean handled = true;
                    // The component is the share target the user picked from the provider.
                    ComponentName componentName = intent.getComponent();
                    String packageName = componentName.getPackageName();
                    if ("com.twitter.android".equalsIgnoreCase(packageName))
                    {
                        // The Twitter target gets a Twitter-specific message and is started here.
                        final String twitterMessage = mDataObj.getTwitterMessage(getApplicationContext());
                        intent.putExtra(Intent.EXTRA_TEXT, twitterMessage);
                        getActivity().startActivity(intent);

                        GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_TWITTER, mDataObj);
                    } else if ("com.facebook.katana".equalsIgnoreCase(packageName))
                    {
                        // Facebook goes through FacebookApi; the intent itself is not started.
                        FacebookApi.getInstance().shareViaFacebook(getActivity(), mDataObj);

                        GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_FACEBOOK, mDataObj);
                    } else if ("com.linkedin.android".equalsIgnoreCase(packageName))
                    {
                        // LinkedIn and the Gmail and Inbox apps only record the game action and
                        // return false, so the provider launches the intent.
                        GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_LINKEDIN, mDataObj);

                        handled = false;
                    } else if ("com.google.android.gm".equalsIgnoreCase(packageName)
                            || "com.google.android.apps.inbox".equalsIgnoreCase(packageName))
                    {

                        GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_EMAIL, mDataObj);
                        handled = false;
                    } else if ("com.android.mms".equalsIgnoreCase(packageName)
                            || "com.google.android.talk".equalsIgnoreCase(packageName))
                    {

                        // The messaging targets drop the subject, record SMS, and start the intent
                        // themselves.
                        intent.removeExtra(Intent.EXTRA_SUBJECT);
                        GameApi.getInstance().triggerActionWithDataObject(GameActionType.SHARE_SMS, mDataObj);
                        getActivity().startActivity(intent);
                    } else
                    {

                        /*
                         * Resolve the package name to the app name and tag the share with it.
                         */
                        Context context = getApplicationContext();
                        // For any other app, its label is tagged with Elrozo once Elrozo setup is
                        // complete. An unknown package is skipped without tagging.
                        if (Elrozo.getInstance(context).isSetupComplete())
                        {
                            try
                            {
                                // Get the package manager to determine the name of the app (human readable).
                                PackageManager pm = context.getPackageManager();
                                ApplicationInfo ai;
                                ai = pm.getApplicationInfo(packageName, 0);
                                CharSequence appName = pm.getApplicationLabel(ai);
                                Elrozo.getInstance(context).tag(new String[] { "Sharing", appName.toString() });
                            } catch (PackageManager.NameNotFoundException e)
                            {
                                // Unable to determine the app name so do not
                                // log the tagging.
                            }
                        }
                        handled = false;
                    }
                    return handled;
                }
            });

            // Share
            {
                // Plain-text send intent carrying the email message and subject; the listener
                // above changes it per target.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                sendIntent.setType("text/plain");

                setShareIntent(sendIntent);
            }

            // The base menu is added only inside this branch, so it is skipped whenever sharing is
            // off.
            super.onCreateOptionsMenu(menu, inflater);
        }
    }


    private Boolean isStandardShareEnabled()
    {
        // Empty or "all" allows every type. Otherwise the setting is a JSON array of types.
        // Example: ["event","venue"] allows "venue" but not "attendee". A malformed array allows
        // none.
        String myType = mDataObj.getDetailsDisplayType();

        String sharableDetailTypes = Settings.getString("CONFIG_sharable_detail_types", "all");
        if (!TextUtils.isEmpty(sharableDetailTypes) && !sharableDetailTypes.equals("all"))
        {
            try
            {
                JSONArray array = new JSONArray(sharableDetailTypes);
                for (int i = 0; i < array.length(); i++)
                {

                    String curType = array.optString(i);
                    if (!curType.equals("") && curType.equals(myType))
                    {
                        return true;
                    }
                }
                return false;

            } catch (JSONException e)
            {
                Log.e(TAG, "CONFIG_sharable_detail_types is malformed", e);
                return false;
            }
        } else
        {
            return true;
        }
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent)
    {
        // Ignored until onCreateOptionsMenu has created the provider.
        if (mShareActionProvider != null)
        {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
}
