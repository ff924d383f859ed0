/*
 * Builds SQL against the details_display table, whose rows list the sections a details screen
 * shows, and turns each row's style text into a DisplayStyle. DisplayStyle.with instantiates the
 * style class named in settings by reflection, so a subclass can supply its own IStyle values. The
 * base constructor resolves the name against EStyle and falls back to DEFAULT. In the query
 * methods, edit mode selects editable rows; otherwise it selects rows not hidden. Results are
 * ordered by sort_order.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.Util;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Locale;

public class DetailsDisplay {
  private static final String TAG = DetailsDisplay.class.getName();

  public static final String TABLE_NAME = "details_display";

  public static enum EStyle implements IStyle {
    HEADER,
    HEADER_WIDE,
    HEADER_CENTERED_TITLE,
    HEADER_LONGBREATHED_TITLE_AND_CATEGORY,
    IBGAME,
    ADD_FAVORITE,
    VENUE_MAP,
    VENUE,
    SCHEDULE,
    DESCRIPTION_SHOW_MORE,
    SUBINDEX_BY_GROUP,
    SUBINDEX_COMBINED,
    SUBVENUES,
    SUBEVENTS,
    PARTICIPANTS,
    PARENT_OBJS,
    RELATED,
    SPONSORS,
    CATEGORIES,
    NOTES,
    MULTILINE_TEXT,
    VIDEO,
    MUSIC,
    GOOGLE_PLAY,
    ACTION_WEB,
    ACTION_FACEBOOK,
    ACTION_TWITTER,
    ACTION_LINKEDIN,
    ACTION_EMAIL,
    ACTION_LAUNCH_EXTERNAL,
    ACTION_PHONE,
    ACTION_ADDRESS,
    ACTION_TICKETS,
    SHARE_FACEBOOK,
    SHARE_TWITTER,
    SHARE_EMAIL,
    SHARE_SMS,
    SHARE_LINKEDIN,
    SHARE,
    FEEDBACK,
    SHARE_MY_SCHEDULE,
    REGISTRATION,
    DOCUMENTS,
    ATTENDEE_CATEGORIES,
    ATTENDEE_MESSAGING,
    COUNTDOWN,
    FLICKR_SET,
    FLICKR_GROUP,
    SESSION_LIVE,
    SESSION_LIVE_STREAM,
    SESSION_LIVE_POLLS,
    SESSION_LIVE_RADAR,
    SESSION_LIVE_TWITTER,
    DEEP_LINK,
    DEEP_LINK_FIX,
    LINK_REPLACE,
    SINGLE_LINE,
    QUESTION,
    PROFILE,
    EMBEDDED_WEBSITE,
    DEFAULT,
    ADD_TAG,
    TAGS,
    ADD_REMINDER,
  }

  /**
   *
   * This interface defines the contract of what a display style should look like.
   *
   */
  public interface IStyle{
    
  }

  /**
   * Wrapper around details display style
   *
   */
  public static class DisplayStyle implements Serializable {

    /**
     * Style for the display
     */
    protected IStyle mStyle;

    /**
     * Constructor from an existing style
     *
     */
    public DisplayStyle(IStyle style) {
      mStyle = style;
    }

    /**
     * Return a display style from the input, using the configured display style class
     */
    public static DisplayStyle with(String styleIn) {

      DisplayStyle displayStyle = null;

      try {

        // If we have a custom details display class, check it
        Class<?> klass = Util.getClassFromSettings("CONFIG_details_display_class", DisplayStyle.class);


        // The configured class must declare a constructor taking a single String; setAccessible is
        // needed because the base DisplayStyle(String) is protected.
        Constructor<?> ctor = klass.getDeclaredConstructor(String.class);

        ctor.setAccessible(true);

        displayStyle = (DisplayStyle) ctor.newInstance(styleIn);

      } catch (Exception anEx) {

        // Any failure here, such as a missing constructor or a class that is not a DisplayStyle,
        // is only logged, so the method returns null and callers must handle that.
        Log.e(DisplayStyle.class.getName(), "getString", anEx);

      }

      return displayStyle;

    }

    /**
     * Constructor from a style name; unknown or empty names fall back to DEFAULT
     *
     */
    protected DisplayStyle(String styleIn) {

      if (!TextUtils.isEmpty(styleIn)) {

        try {

          // Matching ignores case, so "venue_map" gives VENUE_MAP, while "foo" logs a warning and
          // leaves mStyle null for the fallback below.
          mStyle = EStyle.valueOf(styleIn.toUpperCase(Locale.US));

        } catch (IllegalArgumentException anEx) {

          Log.w(DisplayStyle.class.getName(), "unknown style: " + styleIn);

        }
      }

      // Covers both an empty name and an unknown one, so getStyle never returns null for instances
      // built here.
      if (mStyle == null) {

        mStyle = EStyle.DEFAULT;

      }
    }

    /**
     * Get mStyle
     *
     * @return mStyle
     */
    public IStyle getStyle() {
      return mStyle;
    }

  }
  
  /**
   * Wrap the nasty looking query that we use for getting the details displays for a given data type
   */
  public static Cursor getDetailsDisplaysForTypeCursor(Context context, String dataType,
      boolean isEdit) {

    return Database.getDB(context).query(getDetailsDisplaysForTypeQuery(dataType, isEdit));

  }

  public static SqlQuery getDetailsDisplaysForTypeQuery(String dataType, boolean isEdit) {
    final SqlQuery lQuery = new SqlQuery();

    lQuery.sqlAppend("SELECT dd.sort_order, dd.header_title, dd.style, dd.data_extension_key, dd.options, dd.access_restriction FROM "
        + TABLE_NAME + " AS dd"
        + " WHERE dd.type = ?"
        + (isEdit ? " AND dd.editable = 1" : " AND (dd.hidden IS NULL OR dd.hidden='' OR dd.hidden<>1)")
        + " ORDER BY dd.sort_order");
    // Binds dataType to the single ? placeholder.
    lQuery.sqlArgsAppend(dataType);

    return lQuery;
  }

  public static Cursor getDetailsDisplaysForDataObjCursor(final Context context,
      final DataObject baseObject, final boolean isEdit, String[] detailsDisplayStylesIn) {

    final SqlQuery lQuery = new SqlQuery();

    lQuery.sqlAppend("SELECT dd.sort_order, dd.header_title, dd.style, dd.data_extension_key, dd.options, dd.access_restriction, dd.serial FROM "
        + TABLE_NAME
        + " AS dd");

    // The join narrows the rows to the details_display_type of the one row in the object's table
    // whose serial matches.
    if (baseObject != null && baseObject.hasDetailDisplayTypeCol()) {

      lQuery.sqlAppend(" JOIN " + baseObject.getTableName() + " AS t ON dd.type = t.details_display_type AND t.serial = ?");
      lQuery.sqlArgsAppend(Integer.toString(baseObject.serial()));
    }

    if (isEdit) {

      lQuery.sqlAppend(" WHERE dd.editable = 1");
    } else {
      lQuery.sqlAppend(" WHERE (dd.hidden IS NULL OR dd.hidden='' OR dd.hidden<>1)");
    }
    
    // Arguments are appended in placeholder order, so this type must come after the join's serial
    // argument.
    if (baseObject != null) {
      lQuery.sqlAppend(" AND "
          + " dd.type = ? ");
      lQuery.sqlArgsAppend(baseObject.getDetailsDisplayType());
    }

    // Null means no filtering by style: every EStyle name is allowed.
    if (detailsDisplayStylesIn == null) {

      final EStyle[] values = EStyle.values();

      detailsDisplayStylesIn = new String[values.length];

      for (int i = 0; i < values.length; ++i) {
        detailsDisplayStylesIn[i] = values[i].toString();
      }

    }

    String showTheseSectionsOnlyString = null;

    // Builds the inner part of a quoted list; {"VIDEO", "MUSIC"} becomes video','music, which the
    // next append wraps as ('video','music'). These values are placed directly in the SQL text
    // rather than bound as arguments.
    for (String element : detailsDisplayStylesIn) {

      if (showTheseSectionsOnlyString == null) {
        showTheseSectionsOnlyString = "";
      } else {

        showTheseSectionsOnlyString += "','";
      }

      showTheseSectionsOnlyString += element.toLowerCase(Locale.US);

    }

    lQuery.sqlAppend(" AND dd.style IN ('" + showTheseSectionsOnlyString + "')");
    
    lQuery.sqlAppend(" ORDER BY dd.sort_order");

    Log.d(TAG, lQuery.toString());

    return Database.getDB(context).query(lQuery);
  }

  public static String getDetailsDisplayOptions(Context activity, String type, String dataExtKey) {
    // Reads the options column of a row matching both the type and the data extension key.
    return Database.getDB(activity).getString(TABLE_NAME, "options", "type = ? AND data_extension_key = ?", new String[] { type,
                                                                                                                          dataExtKey }, null, null, null, null);
  }

}
