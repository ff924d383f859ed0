/*
 * Binds rows of an event cursor into the event_row layout: title, time, subtitle, thumbnail,
 * favorite, reminder, registration, ticket, Eventbrite, distance, friends count and optional
 * section headers. bindView copies every needed column into local values first, then sets the view
 * tag, restriction state, headers and favorite on the calling thread. It then starts a background
 * thread that fills the remaining views. The holder id is set to the event serial before that
 * thread starts, and the thread checks it again after slow steps so that a row rebound to another
 * event is left alone. Display flags are set through the setters and read on each bind, so rows
 * already shown keep their old look until they are bound again.
 */
package com.selbero.azimov.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.PidDetails_F;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;
import com.selbero.azimov.view.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Event list adapter
 *
 */
public class EventAdapter extends RowAdapter
{
    /**
     * Tag for the error log written when a category color column cannot be read.
     */
    protected static final String TAG = EventAdapter.class.getName();
    /**
     * Display flags read by bindView, setHeader, setFavorite, setReminders, setFriendsCount and
     * getAlphabetIndexColumn on every bind; changing one affects only rows bound afterwards.
     */
    protected boolean mShowDaySectionHeader = false;
    protected boolean mShowNameIndexSectionHeader = false;
    protected boolean mShowScrollAlphaIndex = false;
    protected boolean mShowMainHeader = false;
    protected boolean mShowReminders = false;
    protected boolean mShowFriendsCount = true;
    protected boolean mShowFavorites = true;
    /**
     * When null or empty, setHeader takes the main header title from the
     * SEMANTICS_search_event_header_M setting, falling back to the WhatsOn string.
     */
    protected String mMainHeaderTitle = null;
    protected String mGAPageUri;
    /**
     * Column index of the top-right image in the event projection, looked up once in the
     * constructor; bindView reads the column only when this is greater than zero.
     */
    protected int mIndexTopRightImage = -1;
    /**
     * Chooses between Event.getDateTimeFormatted and Event.getTimeFormatted in setDatetime.
     */
    protected boolean mUseDateTimeFormat = false;
    // SPECIAL CLICK LISTENER
    ///////////////////////////////////////////////////////

    /**
     * The click listener used when the event is disabled
     */
    public View.OnClickListener mItemClickListenerDisabled = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Installed by setEventRestrictionStatus on rows whose restriction status is DISABLED.
            // PidDetails_F decides which of two dialogs appears: registered users get a plain
            // notice, the others get an offer to open the registration link.
            final Context context = mActivity;

            if (PidDetails_F.isRegistered(context))
            {
                new AlertDialog.Builder(
                        context).setTitle(R.string.schedule_event_disabled_alert_title)
                                .setMessage(R.string.schedule_event_disabled_alert_message)
                                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener()
                                {
                                    // Left empty because an AlertDialog button already dismisses
                                    // the dialog; nothing else happens on close.
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id)
                                    {
                                    }
                                })
                                .create()
                                .show();

            }
            else
            {
                // The message resource takes one format argument, which is filled with an empty
                // string here.
                new AlertDialog.Builder(
                        context).setTitle(R.string.schedule_event_disabled_unregistered_alert_title)
                                .setMessage(context.getString(R.string.schedule_event_disabled_unregistered_alert_message_x,
                                        ""))
                                .setNegativeButton(R.string.schedule_event_disabled_unregistered_negative_button,
                                        new DialogInterface.OnClickListener()
                                        {
                                            // Declining only dismisses the dialog.
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id)
                                            {
                                            }
                                        })
                                .setPositiveButton(R.string.schedule_event_disabled_unregistered_positive_button,
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(final DialogInterface dialogInterface,
                                                    int i)
                                            {
                                                // The link is looked up when the button is pressed,
                                                // not when the dialog is built, using the pid
                                                // currently held by Model.
                                                String url = CachePidTable.getInstance(context)
                                                        .getRegistrationLinkFromPid(Model.getPid());

                                                // With no stored link, the dialog closes and nothing
                                                // is opened.
                                                if (!TextUtils.isEmpty(url))
                                                {
                                                    Util.browser_intent(context, url,
                                                            context.getString(R.string.open_in_browser_question),
                                                            false);
                                                }
                                            }
                                        })
                                .create()
                                .show();
            }
        }
    };

    // FACTORY
    ///////////////////////////////////////////////////////
    /**
     * Create the adapter provided by the current product
     */
    public static EventAdapter newInstance(final FragmentActivity activity,
                                           final Cursor cursor,
                                           final View.OnClickListener itemClickListener,
                                           String GAPageUri)
    {
        // The current Product chooses which EventAdapter, possibly a subclass, is built. Callers
        // that want product-specific rows go through this method rather than the constructor.
        return Product.getInstance().getEventAdapter(activity, cursor, itemClickListener, GAPageUri);
    }

    // CONSTRUCTOR
    ///////////////////////////////////////////////////////
    public EventAdapter(final FragmentActivity activity,
                        final Cursor cursor,
                        final View.OnClickListener itemClickListener,
                        String GAPageUri)
    {
        super(activity, cursor, itemClickListener);
        // Kept for the dialogs, fragment manager access and website openers used by click
        // listeners and UI-thread posts below.
        mActivity = activity;
        // Resolved once per adapter, so a projection change after construction is not picked up
        // here.
        mIndexTopRightImage = Event.getProjectionEvents().index("event.top_right_image_url");

        mGAPageUri = GAPageUri;
    }

    @Override
    public long getItemId(final int position)
    {
        // A closed cursor yields id 0 instead of throwing.
        if (getCursor().isClosed())
        {
            return 0;
        }

        // Side effect: the cursor is left on this position after the call.
        getCursor().moveToPosition(position);

        // The id is the same _id column that bindView uses as the event serial.
        return getCursor().getLong(Event.getProjectionEvents().index("_id"));
    }


    /**
     * Reminder button is shown only when this flag is set and setReminders also finds the setting
     * enabled and the event remindable.
     */
    public void setShowReminders()
    {
        mShowReminders = true;
    }


    public void setHideReminders()
    {
        mShowReminders = false;
    }


    /**
     * Friends count is also hidden when the count is zero; see setFriendsCount.
     */
    public void setShowFriendsCount()
    {
        mShowFriendsCount = true;
    }


    public void setHideFriendsCount()
    {
        mShowFriendsCount = false;
    }


    /**
     * In setHeader the day header takes precedence: the name-index header is used only when this
     * is false.
     */
    public void setShowDaySectionHeader(boolean show)
    {
        mShowDaySectionHeader = show;
    }


    public void setShowNameIndexSectionHeader(boolean show)
    {
        mShowNameIndexSectionHeader = show;
    }


    /**
     * Makes getAlphabetIndexColumn return the event.name column instead of the base class choice.
     */
    public void setShowScrollAlphaIndex(boolean show)
    {
        mShowScrollAlphaIndex = show;
    }


    /**
     * The main header appears only above the row at cursor position zero or below.
     */
    public void setShowMainHeader(boolean show)
    {
        mShowMainHeader = show;
    }


    public void setMainHeaderTitle(String title)
    {
        mMainHeaderTitle = title;
    }


    /**
     * Every row uses the same layout, whatever the cursor holds.
     */
    @Override
    protected int getLayoutResId(final Cursor cursor)
    {
        return R.layout.event_row;
    }


    // BIND
    ///////////////////////////////////////////////////////
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor)
    {
        // BASE
        super.bindView(view, context, cursor);

        // STORE VIEWS INFO
        final ViewHolder holder = (ViewHolder) view.getTag(R.id.tag_view_holder_id);

        // The serial doubles as the view tag and the holder id, which the background thread
        // compares to detect that the row has been rebound.
        final int eventSerial = cursor.getInt(Event.getProjectionEvents().index("_id"));

        // CURSOR: read the column values of the current row
        final String eventName = cursor.getString(Event.getProjectionEvents().index("event.name"));
        // Start and stop times are strings; DateUtil.datetime_from_utc parses them later for
        // headers and the Eventbrite cut-off.
        final String eventTimeStart = cursor.getString(Event.getProjectionEvents().index("event.time_start"));
        final String eventTimeStop = cursor.getString(Event.getProjectionEvents().index("event.time_stop"));
        final String eventTimeDisplay = cursor.getString(Event.getProjectionEvents().index("event.time_display"));
        // Only a stored 1 counts as true; any other value, including 0, is false.
        final boolean eventShowWhatson = cursor.getInt(Event.getProjectionEvents().index("event.show_whatson")) == 1;
        final String eventPictureUrl = cursor.getString(Event.getProjectionEvents().index("event.picture_url"));
        final String eventSubtitle = cursor.getString(Event.getProjectionEvents().index("event.subtitle"));
        final String eventAccessRestriction = cursor.getString(Event.getProjectionEvents().index("event.access_restriction"));
        final String eventAccessEffect = cursor.getString(Event.getProjectionEvents().index("event.access_effect"));
        final int eventRegistrationRequirement = cursor.getInt(Event.getProjectionEvents().index("event.registration_requirement"));
        // Used by setRegistrationStatus to find the event whose registration status is shown.
        final String eventOriginalSerial = cursor.getString(Event.getProjectionEvents()
                .index("event.original_serial"));
        // display_style 1 turns on the highlight background in setHighlightedEvent; other values
        // use the normal background.
        final boolean isHighlighted = cursor.getInt(Event.getProjectionEvents().index("event.display_style")) == 1;

        // The music and video columns may be absent from the projection; an index of -1 leaves the
        // link null, which hides quick play.
        int iMusicLink = Event.getProjectionEvents().index("music_link");
        final String musicLink = (iMusicLink > -1) ? cursor.getString(iMusicLink) : null;
        int iVideoLink = Event.getProjectionEvents().index("video_link");
        final String videoLink = (iVideoLink > -1) ? cursor.getString(iVideoLink) : null;

        final String ticketsUrl = cursor.getString(Event.getProjectionEvents().index("event.tickets_url"));

        // get favorite separator view color
        final int[] favoriteSeparatorColor = {context.getResources().getColor(R.color.row_separator_color)};

        // Category colors take precedence; left_image_url is consulted only when this setting is
        // off.
        if (Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false))
        {
            String[] background_color = {null};
            try
            {
                // Two column aliases are tried in turn; a failing read is only logged and keeps
                // the value found so far.
                background_color[0] = cursor.getString(Event.getProjectionEvents()
                        .index("main_event_category__background_color"));
            }
            catch (Exception ex)
            {
                Log.e(TAG, "main_event_category__BACKGROUND_COLOR", ex);
            }

            try
            {
                // Read second, so when both aliases are readable this one wins.
                background_color[0] = cursor.getString(Event.getProjectionEvents()
                        .index("main_event_category.background_color"));
            }
            catch (Exception ex)
            {
                Log.e(TAG, "main_event_category.BACKGROUND_COLOR", ex);
            }

            // The value may list several colors separated by commas; the first entry that parses
            // is used. For "x,#112233" the first entry yields null and the second becomes the
            // separator color.
            if (!TextUtils.isEmpty(background_color[0]))
            {
                // color may contain multiple colors, take first not null
                String[] color_buffer = background_color[0].split(",");
                for (String color : color_buffer)
                {
                    Integer tmpColor = ViewUtil.parseHexaColor(color, null);
                    if (tmpColor != null)
                    {
                        favoriteSeparatorColor[0] = tmpColor;
                        break;
                    }
                }
            }
        }
        // left_image_url may hold a color for the separator
        else if (SqliteDB.fieldExists("event", "event.left_image_url"))
        {
            final int index = Event.getProjectionEvents().index("event.left_image_url");
            final String colorString = cursor.getString(index);
            // An unparsable or null string gives null, which keeps the default separator color.
            final Integer color = ViewUtil.parseHexaColor(colorString, null);
            if (color != null)
            {
                favoriteSeparatorColor[0] = color;
            }
        }

        // Venue id and location feed the Eventbrite venue button and the distance label.
        final long eventVenueSerial = cursor.getLong(Event.getProjectionEvents().index("venue.serial"));
        final String eventVenueAddress = cursor.getString(Event.getProjectionEvents().index("venue.address_street"));
        final Double eventVenueGpsLat = cursor.getDouble(Event.getProjectionEvents().index("venue.gps_lat"));
        final Double eventVenueGpsLon = cursor.getDouble(Event.getProjectionEvents().index("venue.gps_long"));

        String venueName = cursor.getString(Event.getProjectionEvents().index("venue.name"));
        // Special case TBA
        String mainVenueName = cursor.getString(Event.getProjectionEvents().index("main_parent.name"));
        final String eventVenueName;
        // Venue label: an empty venue name gives the TBA text; a venue with a parent gives "Stage
        // - Park"; otherwise just the venue name.
        if (TextUtils.isEmpty(venueName))
        {
            // Replacement for TBA event location
            eventVenueName = Venue.getTBAText();
        }
        else if (TextUtils.isEmpty(mainVenueName))
        {
            eventVenueName = venueName;
        }
        else
        {
            eventVenueName = venueName + " - " + mainVenueName;
        }
        // The Eventbrite id is read only when the API is enabled, so the column is needed in the
        // projection only then.
        final String eventbriteId = (EventbriteApi.isEnabled())
                ? cursor.getString(Event.getProjectionEvents().index("event.eventbrite_id"))
                : null;

        // Left null when the index is not greater than zero; Reflect then finds no drawable and
        // the icon is hidden.
        final String[] topRightImage = {null};
        if (mIndexTopRightImage > 0)
        {
            topRightImage[0] = cursor.getString(mIndexTopRightImage);
        }

        // Tags the row with the int serial, which getEventFromViewTag and
        // getEventSerialFromViewTag can turn back into an event or serial.
        setViewTag(view, eventSerial);

        // Computed synchronously because both the click listener and the subtitle on the
        // background thread depend on it.
        final Restrictions.EventRestrictionStatus restrictionStatus = setEventRestrictionStatus(view, holder,
                eventAccessRestriction, eventAccessEffect);
        // Runs before the thread because it moves the cursor to the previous row and back; the
        // cursor must not be used once bindView returns.
        setHeader(view, cursor);

        // Shared by setFavorite and by the favorited-subevent check in the thread.
        final Event event = new Event(eventSerial);

        setFavorite(event, view, favoriteSeparatorColor[0]);

        // AUX
        // ---
        holder.setId(eventSerial);

        // Only the local copies taken above are used from here on, never the cursor, since its
        // position belongs to the caller after bindView returns.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // STOP PROCESSING IF NOT POINTING TO THE LAST EVENT ANYMORE !
                if (eventSerial != holder.getId())
                {
                    // DO NOT SET ANYTHING !
                    return;
                }

                // THUMBNAIL
                setThumbnail(context, holder, eventPictureUrl);

                // Checked again after the thumbnail load, which can be slow, so text of a previous
                // event is not written into a reused row.
                if (eventSerial != holder.getId())
                {
                    return;
                }

                // DATETIME
                setDatetime(context, eventTimeStart, eventTimeStop, eventShowWhatson,
                        eventTimeDisplay, holder);

                // NAME
                setEventName(holder, eventName);

                // SUBTITLE
                setSubtitle(restrictionStatus, holder, context, eventSubtitle, eventVenueName);


                // Looks up the registration status by original serial; the requirement count
                // decides whether anything is shown.
                setRegistrationStatus(holder, eventRegistrationRequirement, context, eventOriginalSerial);

                // EVENTBRITE
                if (EventbriteApi.isEnabled())
                {
                    // Same enabled check as when the id was read, so eventbriteId is only null
                    // here if the column itself was null.
                    setEventbrite(holder, eventbriteId, eventTimeStart, eventVenueSerial);
                }

                setDistance(eventVenueGpsLat, eventVenueGpsLon, eventVenueAddress, context, holder);

                setHighlightedEvent(holder, isHighlighted);

                setReminders(holder, eventSerial, context);

                // Checks again before the ticket, quick play and friends views, after several
                // database-backed steps.
                if (eventSerial != holder.getId())
                {
                    return;
                }

                // Ticket
                if (!TextUtils.isEmpty(ticketsUrl))
                {
                    // A ticket URL takes over the ticket view and opens the site on click.
                    populateVisibleView(holder.getView(R.id.ticket), true);
                    holder.getView(R.id.ticket).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            Util.OpenWebSite.with(mActivity, ticketsUrl).open();
                        }
                    });
                }
                else
                {
                    // support to show favorites subevents, secondary use of the ticket view
                    if (Settings.getBoolean("CONFIG_enable_details_subevent_highlight_favorited", false))
                    {
                        // Favorite state is read on this background thread; the icon change itself
                        // is posted to the view.
                        if (event.isFavorite())
                        {
                            populateVisibleView(holder.getView(R.id.ticket), true);

                            final ImageView ticket = (ImageView) holder.getView(R.id.ticket);
                            // Clears any earlier ticket click listener, since in this mode the
                            // view is only a marker.
                            ticket.setOnClickListener(null);
                            // The image resource is set through post so the change runs on the
                            // thread that owns the view.
                            ticket.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ticket.setImageResource(R.drawable.subevent_favorite_highlight);
                                }
                            });
                        }
                        else
                        {
                            populateVisibleView(holder.getView(R.id.ticket), false);
                        }
                    }
                    else
                    {
                        // Any row without a ticket URL and without the favorited highlight has the
                        // ticket view hidden, so a recycled row does not keep an old ticket.
                        populateVisibleView(holder.getView(R.id.ticket), false);
                    }
                }

                // QUICK PLAY
                setQuickPlay(context, holder, musicLink, videoLink, eventName);

                // MSM
                int friendsCount = 0;
                // The friends count stays 0 when sharing is disabled, which hides the count.
                if (ShareMySchedule.isEnabled(context))
                {
                    friendsCount = ShareMySchedule.getInstance(context).getFriendsCountByEvent(eventSerial);
                }

                // Final check before the friends count and top-right icon, after the friends
                // lookup.
                if (eventSerial != holder.getId())
                {
                    return;
                }
                setFriendsCount(holder, friendsCount);

                // topRightImage icon
                Drawable topRightIcon = Reflect.getResourceDrawable(context, topRightImage[0]);
                View topRightView = holder.getView(R.id.top_right_icon);
                if (topRightIcon != null)
                {
                    populateVisibleView(topRightView, true);
                    populateImageView(null, (ImageView) topRightView, topRightIcon);
                }
                else
                {
                    populateVisibleView(topRightView, false);
                }
            }
        }).start();
    }

    protected Restrictions.EventRestrictionStatus setEventRestrictionStatus(View view,
                                                               ViewHolder holder,
                                                               String eventAccessRestriction,
                                                               String eventAccessEffect)
    {
        // Restrictions decides the status from the row's restriction and effect strings.
        final Restrictions.EventRestrictionStatus restrictionStatus = Restrictions.getInstance()
                .getEventRestrictionStatus(mContext, eventAccessRestriction,
                        eventAccessEffect);

        // Both branches set alpha and listener, so a recycled row never keeps the dimmed state or
        // listener of its previous event.
        switch (restrictionStatus)
        {
            case DISABLED:
                // Disabled rows are drawn at half opacity and get the explanatory dialog instead
                // of the normal click.
                holder.getView(R.id.content_layout).setAlpha(0.5F);
                getContentLayout(view).setOnClickListener(mItemClickListenerDisabled);
                break;
            default:
                holder.getView(R.id.content_layout).setAlpha(1.0F);
                getContentLayout(view).setOnClickListener(mItemClickListener);
                break;
        }

        return restrictionStatus;
    }

    /**
     * Override this to use an other header view, by default we use ViewUtil
     * section row
     */
    protected void setHeader(final View view, final Cursor cursor)
    {
        // The header container may be missing from a layout; then no header is drawn at all.
        final LinearLayout headerLayout = ((LinearLayout) view.findViewById(R.id.header_layout));

        if (headerLayout != null)
        {
            // hide by default
            headerLayout.setVisibility(View.GONE);
            // Cleared on every bind because a recycled row may still hold headers from the
            // previous position.
            headerLayout.removeAllViews();

            // The main header appears only on the first row and can be stacked with a day or
            // name-index header below it.
            if (mShowMainHeader && cursor.getPosition() <= 0)
            {
                final String title = TextUtils.isEmpty(mMainHeaderTitle)
                        ? Settings.getString("SEMANTICS_search_event_header_M", mContext.getString(
                        R.string.WhatsOn))
                        : mMainHeaderTitle;

                ViewUtil.MakeSectionHeaderItem makeSectionHeaderItem = ViewUtil.MakeSectionHeaderItem.with(mContext,
                        title).sidePadding(mSideMargin);
                // The details theme switches the section header to its details_ prefixed styling.
                if (mUseDetailsTheme)
                {
                    makeSectionHeaderItem.prefix("details_");
                }
                final View sectionHeader = makeSectionHeaderItem.getView();

                headerLayout.addView(sectionHeader,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                headerLayout.setVisibility(View.VISIBLE);
            }
            // check if the day section header must be added
            if (mShowDaySectionHeader)
            {
                // get current position
                final int curPos = cursor.getPosition();
                // get time_start
                final String curTimeStart = cursor.getString(Event.getProjectionEvents().index("event.time_start"));

                // init calendar at current position
                final Date curDate = DateUtil.datetime_from_utc(curTimeStart);
                // Days are computed in the festival time zone, not the device zone.
                final Calendar curCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
                curCal.setTime(curDate);
                // if current time before the midnight hour, we must back to the
                // previous day
                if (curCal.get(Calendar.HOUR_OF_DAY) < DateUtil.getMidnight_hour())
                {
                    curCal.roll(Calendar.DAY_OF_YEAR, -1);
                }

                boolean showHeader = false;
                // The first row always opens a new day section.
                if (curPos <= 0)
                {
                    // first element, should always add the section header
                    showHeader = true;

                }
                else
                {
                    // go to the previous position
                    cursor.moveToPosition(curPos - 1);
                    // get the previous event time_start
                    final String prevTimeStart = cursor.getString(Event.getProjectionEvents()
                            .index("event.time_start"));

                    // init calendar at previous position
                    final Date prevDate = DateUtil.datetime_from_utc(prevTimeStart);
                    final Calendar prevCal = Calendar.getInstance(DateUtil.getFestivalTimeZone());
                    prevCal.setTime(prevDate);
                    // if previous time before the midnight hour, we must back
                    // to the previous day
                    if (prevCal.get(Calendar.HOUR_OF_DAY) < DateUtil.getMidnight_hour())
                    {
                        prevCal.roll(Calendar.DAY_OF_YEAR, -1);
                    }

                    // get the day of the current and the previous position
                    final String curDay = getEventDay(curCal.getTime());
                    final String prevDay = getEventDay(prevCal.getTime());

                    // check if the days differ
                    if (!prevDay.equalsIgnoreCase(curDay))
                    {
                        showHeader = true;
                    }

                    // set back the cursor to the current position
                    cursor.moveToPosition(curPos);
                }

                // finally add the day section header if needed
                if (showHeader && !TextUtils.isEmpty(curTimeStart))
                {

                    // The visible label uses the configurable pattern, while the day comparison
                    // above uses the fixed one.
                    String curDay = getFavoritesEventsDayHeader(curCal.getTime());

                    headerLayout.addView(ViewUtil.MakeSectionHeaderItem.with(mContext, curDay).sidePadding(mSideMargin).getView(),
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Don't want to see clickable arrow
                    headerLayout.setOnClickListener(null);

                    // show header
                    headerLayout.setVisibility(View.VISIBLE);
                }

            }
            else if (mShowNameIndexSectionHeader)
            {
                // get current position
                final int curPos = cursor.getPosition();
                // get name_index
                final String curNameIndex = cursor.getString(Event.getProjectionEvents().index("event.name_index"));

                boolean showHeader = false;
                if (curPos <= 0)
                {
                    // first element, should always add the section header
                    showHeader = true;

                }
                else
                {
                    // go to the previous position
                    cursor.moveToPosition(curPos - 1);
                    // get the previous event name_index
                    final String prevNameIndex = cursor.getString(Event.getProjectionEvents()
                            .index("event.name_index"));

                    // check if index differs and not empty
                    if (!TextUtils.isEmpty(prevNameIndex) && !TextUtils.isEmpty(curNameIndex) && !prevNameIndex.equalsIgnoreCase(
                            curNameIndex))
                    {
                        showHeader = true;
                    }

                    // set back the cursor to the current position
                    cursor.moveToPosition(curPos);
                }

                // finally add the name index section header if needed
                if (showHeader && !TextUtils.isEmpty(curNameIndex))
                {

                    headerLayout.addView(ViewUtil.MakeSectionHeaderItem.with(mContext, curNameIndex).sidePadding(mSideMargin).getView(),
                            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                    // show header
                    headerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    protected void setThumbnail(Context context, ViewHolder holder, String eventPictureUrl)
    {
        // When thumbnails are turned off, the whole thumbnail area is hidden instead of showing
        // the placeholder.
        if (Settings.getBoolean("CONFIG_show_event_row_thumbnail", true))
        {
            populateImageView(
                    context,
                    (ImageView) holder.getView(R.id.thumbnail),
                    eventPictureUrl,
                    ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.EVENT));
        }
        else
        {
            populateVisibleView(holder.getView(R.id.thumbnail_layout), false);
        }
    }


    protected void setQuickPlay(final Context context, ViewHolder holder, final String musicLink, final String videoLink,
                                final String name)
    {
        // The overlay is shown when either link exists; clicking it plays only when the list-play
        // setting is on.
        if (TextUtils.isEmpty(musicLink) && TextUtils.isEmpty(videoLink))
        {
            populateVisibleView(holder.getView(R.id.thumbnail_quick_play), false);
            // Clears the listener so a recycled row cannot play the links of its previous event.
            holder.getView(R.id.thumbnail).setOnClickListener(null);
        }
        else
        {
            populateVisibleView(holder.getView(R.id.thumbnail_quick_play), true);

            if (Settings.getBoolean("CONFIG_enable_quick_play_schedule_list_play", false))
            {
                holder.getView(R.id.thumbnail).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Video wins when both links exist; music plays only when the context is
                        // an Azimov_Activity, and otherwise the click does nothing.
                        if (!TextUtils.isEmpty(videoLink))
                        {
                            // Launch Video
                            Index.quickPlayVideo(mActivity, videoLink);
                        }
                        else if (context instanceof Azimov_Activity)
                        {
                            // Launch Music
                            ((Azimov_Activity) context).quickPlayMusic(musicLink, name, null);
                        }
                    }
                });
            }
        }
    }


    protected void setDatetime(Context context, String evtTimeStart, String evtTimeStop,
                               boolean evthowWhatson, String evtTimeDisplay, ViewHolder holder)
    {
        String timeFormatted = "";
        if (mUseDateTimeFormat)
        {
            // Both formatters receive the same inputs; the flag only decides whether the date is
            // included.
            timeFormatted = Event.getDateTimeFormatted(context, evtTimeStart, evtTimeStop, evthowWhatson,
                    evtTimeDisplay);
        }
        else
        {
            timeFormatted = Event.getTimeFormatted(context, evtTimeStart, evtTimeStop, evthowWhatson,
                    evtTimeDisplay);
        }

        TextView view = (TextView) holder.getView(R.id.date);
        populateTextView(view, timeFormatted);
    }


    protected void setEventName(ViewHolder holder, String evtName)
    {
        TextView view = (TextView) holder.getView(R.id.name);
        populateTextView(view, evtName);
    }

    protected void setSubtitle(Restrictions.EventRestrictionStatus restrictionStatus, ViewHolder holder, Context context,
                               String evtSubtitle, String venueName)
    {
        final String subtitle;
        // Priority: the restriction message for disabled events, then the event subtitle, then the
        // venue label built in bindView.
        if (restrictionStatus == Restrictions.EventRestrictionStatus.DISABLED)
        {
            subtitle = context.getString(R.string.access_restriction_msg);
        }
        else
        {
            if (TextUtils.isEmpty(evtSubtitle))
            {
                subtitle = venueName;
            }
            else
            {
                subtitle = evtSubtitle;
            }
        }
        TextView view = (TextView) holder.getView(R.id.subtitle);
        populateTextView(view, subtitle);
    }


    protected void setRegistrationStatus(ViewHolder holder, int eventRegistrationRequirement,
                                         final Context context, String eventOriginalSerial)
    {
        final TextView registrationTV = (TextView) holder.getView(R.id.event_registration);
        final ImageView registrationImageView = (ImageView) holder.getView(R.id.img_registration);

        // Only events with a positive registration requirement show a status; the others hide the
        // label and clear the image.
        if (eventRegistrationRequirement > 0)
        {
            // The status is looked up on the event found through the original serial, not on the
            // row's own serial.
            final long serial = Event.getSerial_from_originalSerial(eventOriginalSerial);
            final Event event = new Event(serial);
            final RegistrationSession.RegistrationStatus registrationSessionStatus = RegistrationSession.getRegistrationStatus(
                    context,
                    event);

            if (registrationSessionStatus != null)
            {
                populateVisibleView(registrationTV, true);
                String text = registrationSessionStatus.text;
                int color = registrationSessionStatus.color;
                Drawable leftDrawable = registrationSessionStatus.leftDrawable;
                final Drawable rightDrawable = registrationSessionStatus.rightDrawable;

                // A right drawable replaces the text form: it is set on the image view on the UI
                // thread and the label text is not changed.
                if (rightDrawable != null)
                {
                    Util.runOnUiThread(mActivity, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            registrationImageView.setImageDrawable(rightDrawable);
                        }
                    });
                }
                else
                {
                    populateTextView(registrationTV, text, color, leftDrawable);
                }
            }
        }
        else
        {
            populateVisibleView(registrationTV, false);

            // Clearing the image is posted to the UI thread, like setting it above.
            Util.runOnUiThread(mActivity, new Runnable()
            {
                @Override
                public void run()
                {
                    registrationImageView.setImageDrawable(null);
                }
            });
        }
    }


    protected void setEventbrite(final ViewHolder holder, final String eventbriteId,
                                 final String eventTimeStart, final long eventVenueSerial)
    {
        setEventbriteButton(holder, eventbriteId, eventTimeStart, eventVenueSerial);
    }


    private void setEventbriteButton(final ViewHolder holder, final String eventbriteId,
                                     @Nullable String eventTimeStart, final long eventVenueSerial)
    {
        final Button eventbriteBtn = (Button) holder.getView(R.id.eventbrite_btn);

        // Without a start time there is no cut-off to compare, so the button is hidden.
        if (eventTimeStart == null)
        {
            populateVisibleView(eventbriteBtn, false);
        }
        else
        {
            // Sales close a configurable number of minutes before the start. With the default 15
            // that is 900000 ms, so an event starting at 20:00 stops selling at 19:45.
            int timeStartMin = Settings.getInt("CONFIG_eventbrite_tickets_disable_timestart_min", 15);
            int timeStartMs = timeStartMin * 60 * 1000;
            long timeTicketClose = DateUtil.datetime_from_utc(eventTimeStart).getTime() - timeStartMs;

            // Compared against the device clock; from the cut-off onward the button shows the
            // passed state.
            boolean isTicketOpen = (System.currentTimeMillis() < timeTicketClose);

            if (!isTicketOpen)
            {
                // A closed sale still shows the button, with the disabled background and the
                // passed text.
                populateVisibleView(eventbriteBtn, true);
                populateBackgroundView(eventbriteBtn, R.drawable.btn_eventbrite_buytickets_default_normal_disable);
                populateTextView(eventbriteBtn, mContext.getString(R.string.eventbrite_passed));
            }
            else
            {
                final EventbriteApi.TicketAvailability ticketAvailability = EventbriteApi.getInstance()
                        .getTicketAvailability(eventbriteId);

                // With no availability from the API, the button is hidden.
                if (ticketAvailability == null)
                {
                    populateVisibleView(eventbriteBtn, false);
                }
                else
                {
                    /* Set Eventbrite Button */

                    int textResId;
                    int btnResId; // background drawable resource
                    View.OnClickListener onClickListener;

                    textResId = -1;
                    btnResId = -1;
                    onClickListener = null;

                    switch (ticketAvailability)
                    {
                        // RUSH opens a dialog offering to close, view the venue or open the
                        // configured rush website.
                        case RUSH:

                            textResId = R.string.eventbrite_rush;
                            btnResId = R.drawable.btn_eventbrite_rush_default;

                            onClickListener = new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle(Settings.getString("SEMANTICS_eventbrite_rush_title",
                                                    R.string.eventbrite_rush_message_title))
                                            .setMessage(Settings.getString("SEMANTICS_eventbrite_rush_message",
                                                    R.string.eventbrite_rush_message))
                                            .setNegativeButton(R.string.close,
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog, final int which)
                                                        {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .setNeutralButton(R.string.eventbrite_rush_view_venue, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    Venue venue = new Venue(eventVenueSerial);
                                                    // Passes the venue to ReplaceInfoUtil, which
                                                    // receives the venue to show.
                                                    ReplaceInfoUtil.post(venue);
                                                }
                                            })
                                            .setPositiveButton(R.string.eventbrite_rush_more_info,
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(final DialogInterface dialog, final int which)
                                                        {
                                                            Util.OpenWebSite.with(mActivity, Settings.getString("CONFIG_eventbrite_rush_website")).open();
                                                        }
                                                    })
                                            .create()
                                            .show();
                                }
                            };
                            break;
                        // BUY opens the configured purchase URL with the event id in it.
                        case BUY:

                            textResId = R.string.eventbrite_buy;
                            btnResId = R.drawable.btn_eventbrite_buytickets_default;

                            onClickListener = new View.OnClickListener()
                            {

                                @Override
                                public void onClick(View v)
                                {
                                    String url = Settings.getString("CONFIG_eventbrite_buy_website",
                                            "http://eventbrite.com/event/%@/xomo");
                                    // Every "%@" in the template is replaced by the Eventbrite id;
                                    // with id 123, ".../event/%@/..." becomes ".../event/123/...".
                                    url = url.replace("%@", eventbriteId);
                                    Util.OpenWebSite.with(mActivity, url).open();
                                }
                            };

                            break;
                    }

                    // Text, background and listener are set together so a recycled button reflects
                    // only this event's availability.
                    populateVisibleView(eventbriteBtn, true);
                    populateBackgroundView(eventbriteBtn, btnResId);
                    populateTextView(eventbriteBtn, (mContext.getString(textResId)));
                    eventbriteBtn.setOnClickListener(onClickListener);
                }

            }
        }
    }

    /**
     * set main favorite view
     *
     * @param event
     * @param view
     * @param color separator color
     */
    protected void setFavorite(Event event, View view, int color)
    {
        final FavoriteView favorite = (FavoriteView) view.findViewById(R.id.favorite);

        // Favorites are bound with the row's separator color; when disabled the view is hidden.
        if (mShowFavorites)
        {
            favorite.initFavoriteViewWith(event, "btn_favorite", mActivity);
            favorite.setSeparatorColor(color);
        }
        else
        {
            favorite.setVisibility(View.GONE);
        }
    }


    protected void setDistance(Double eventVenueGpsLat, Double eventVenueGpsLon,
                               String eventVenueAddress, Context context, ViewHolder holder)
    {
        // Distance needs the setting on and Venue reporting that directions are available for the
        // coordinates or address.
        if (Settings.getBoolean("CONFIG_event_show_distance", true) && Venue.isDirectionsAvailable(
                eventVenueGpsLat,
                eventVenueGpsLon, eventVenueAddress))
        {
            final String venueDistance = LocationUtil.distance(context,
                    LocationUtil.createLocation(eventVenueGpsLat, eventVenueGpsLon));

            // An empty distance string, for example when no distance can be computed, hides the
            // label.
            if (!TextUtils.isEmpty(venueDistance))
            {
                populateVisibleView(holder.getView(R.id.event_distance), true);
                populateTextView((TextView) holder.getView(R.id.event_distance), venueDistance);
            }
            else
            {
                populateVisibleView(holder.getView(R.id.event_distance), false);
            }
        }
        else
        {
            populateVisibleView(holder.getView(R.id.event_distance), false);
        }
    }


    protected void setHighlightedEvent(ViewHolder holder, boolean isHighlighted)
    {
        // The content layout background switches between the highlight color and the adapter's
        // normal background drawable.
        final View bgView = holder.getView(R.id.content_layout);
        if (isHighlighted)
        {
            // Highlight color
            populateBackgroundView(bgView, Theme.DrawableBuilder.with(mContext).res(R.color.event_row_highlight).build());
        }
        else
        {
            populateBackgroundView(bgView, getBackgroundDrawable(mContext));
        }
    }


    protected void setReminders(final ViewHolder holder, final int eventSerial,
                                final Context context)
    {
        final View reminder = holder.getView(R.id.reminder);
        final View reminderSeparator = holder.getView(R.id.reminder_separator);

        // Create event
        final Event event = new Event(eventSerial);

        // The reminder needs the adapter flag, the reminders setting and an event that reports
        // itself remindable; otherwise the button and its separator are hidden.
        if (mShowReminders && Settings.getBoolean("CONFIG_enable_reminders", true) && event.isRemindable())
        {
            populateVisibleView(reminder, true);
            populateVisibleView(reminderSeparator, true);

            reminder.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onReminderClickListener(mActivity, eventSerial);
                }

            });

            // Marked selected when the event has an app reminder or was added to the calendar.
            final boolean selected = event.hasReminder(context) || event.hasBeenAddedToCalendar();

            populateSelectedView(reminder, selected);
        }
        else
        {
            populateVisibleView(reminder, false);
            populateVisibleView(reminderSeparator, false);
        }
    }


    public static void onReminderClickListener(final FragmentActivity activity,
                                               final int eventSerial)
    {
        // Static so other screens can open the same reminder dialog; the serial reaches the
        // fragment through the "event_serial" argument.
        final ReminderDialog_F dialog = new ReminderDialog_F();

        final Bundle args = new Bundle();
        args.putInt("event_serial", eventSerial);

        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }


    // Note: Do not call the method with a null holder
    protected void setFriendsCount(final ViewHolder holder,
                                   final int friendsCount)
    {
        // The icon and number are shown only when the flag is on and at least one friend has the
        // event.
        final boolean doShow = mShowFriendsCount && friendsCount > 0;

        populateVisibleView(holder.getView(R.id.event_friends_count_icon), doShow);

        final TextView tv = (TextView) holder.getView(R.id.event_friends_count_number);

        populateVisibleView(tv, doShow);

        if (doShow)
        {
            populateTextView(tv, Integer.toString(friendsCount));
        }
    }


    /**
     * @param v
     * @return encapsulated event model
     */
    public static Event getEventFromViewTag(View v)
    {
        // Accepts an Integer serial or an Event as the tag; any other tag, or none, gives null.
        final Object tag = v.getTag();
        Event event = null;

        if (tag != null)
        {
            if (tag instanceof Integer)
            {
                event = new Event(((Integer) tag));
            }
            else if (tag instanceof Event)
            {
                event = (Event) tag;
            }
        }

        return event;
    }


    /**
     * @param v
     * @return the event serial from view tag
     */
    public static long getEventSerialFromViewTag(View v)
    {
        // Also accepts a Long tag; a missing or unrecognized tag gives 0.
        Object tag = v.getTag();
        long eventSerial = 0;
        if (tag != null)
        {
            if (tag instanceof Integer)
            {
                eventSerial = ((Integer) tag);
            }
            else if (tag instanceof Long)
            {
                eventSerial = ((Long) tag);
            }
            else if (tag instanceof Event)
            {
                eventSerial = ((Event) tag).serial();
            }
        }

        return eventSerial;
    }


    public void setUseDateTimeFormat(boolean use)
    {
        mUseDateTimeFormat = use;
    }


    /**
     * format the favorites events tab day header
     *
     * @return formatted day header
     */
    protected String getFavoritesEventsDayHeader(Date date)
    {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                Settings.getString("CONFIG_favorites_events_day_header", "EE MMMM d"));

        simpleDateFormat.setTimeZone(DateUtil.getFestivalTimeZone());

        // Return date in string
        return simpleDateFormat.format(date);
    }


    protected String getEventDay(Date date)
    {
        // The fixed pattern makes two dates equal exactly when they fall on the same calendar day
        // in the festival zone.
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");

        simpleDateFormat.setTimeZone(DateUtil.getFestivalTimeZone());

        // Return day in string
        return simpleDateFormat.format(date);
    }


    public void setShowFavorites(boolean flag)
    {
        mShowFavorites = flag;
    }


    @Override
    protected int getAlphabetIndexColumn(final Cursor cursor)
    {
        // With the alpha index on, the fast scroll index is built from event names; otherwise the
        // base class picks the column.
        return mShowScrollAlphaIndex ? Event.getProjectionEvents().index("event.name") : super.getAlphabetIndexColumn(cursor);
    }
}
