package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selbero.azimov.model.DetailsDisplay.DisplayStyle;
import com.selbero.azimov.model.DetailsDisplay.IStyle;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a tab in the details screen
 *
 */
public class DetailsDisplayTab implements Parcelable {

  /**
   * The database table for the tabs
   */
  public static final String TABLE_NAME = "details_display_tabs";

  /**
   * Parcel creator
   */
  public static final Parcelable.Creator<DetailsDisplayTab> CREATOR = new Parcelable.Creator<DetailsDisplayTab>() {

    @Override
    public DetailsDisplayTab createFromParcel(Parcel parcel) {
      return new DetailsDisplayTab(parcel);
    }

    @Override
    public DetailsDisplayTab[] newArray(int size) {
      return new DetailsDisplayTab[size];
    }
  };

  /**
   * Serial
   */
  private long mSerial;

  /**
   * Name of the tab
   */
  private String mName;
  
  /**
   * Styles of the tab. These should match details display styles
   */
  private List<DisplayStyle> mStyles;

  /**
   * Temporary count for how many blocks are within this tab
   */
  private int mCount;

  /**
   * Constructor
   * @param serial
   * @param name
   * @param styls
   */
  public DetailsDisplayTab(long serial, String name, List<DisplayStyle> styls) {
    super();
    mSerial = serial;
    mName = name;
    mStyles = styls;
  }

  /**
   * Return a list of tabs based on the details display values
   *
   * @param context
   * @param detailsDisplayType
   * @return list of tabs
   */
  public static ArrayList<DetailsDisplayTab> getTabsForDetailsDisplayType(final Context context, String detailsDisplayType) {

    final ArrayList<DetailsDisplayTab> tabs = new ArrayList<DetailsDisplayTab>();

    // If the table is absent, an empty list is returned, not null.
    if (SqliteDB.tableExists(Database.getDB(context), TABLE_NAME)) {

      final SqlQuery query = new SqlQuery();
      // GROUP_CONCAT gives one comma-joined style string per tab. The inner join drops tabs with
      // no display rows of this type. Tabs are ordered by their own sort_order.
      query.sqlAppend("SELECT ddt.serial, ddt.name, GROUP_CONCAT(dd.style) FROM " + TABLE_NAME + " ddt" + " JOIN "
          + DetailsDisplay.TABLE_NAME + " dd ON dd.tabs_ref_uid = ddt.serial" + " AND dd.type = ? GROUP BY ddt.serial ORDER BY ddt.sort_order");

      query.sqlArgsAppend(detailsDisplayType);

      Cursor cursor = Database.getDB(context).query(query);

      if (cursor != null) {
        while (cursor.moveToNext()) {

          long serial = cursor.getLong(0);
          String name = cursor.getString(1);
          // Splitting on "," relies on GROUP_CONCAT's default separator, so a style value
          // containing a comma would be split in two.
          String[] arrayStyleStrings = cursor.getString(2).split(",");

          List<DisplayStyle> arrayStyle = new ArrayList<DetailsDisplay.DisplayStyle>(arrayStyleStrings.length);

          for (String styleString : arrayStyleStrings) {
            // DisplayStyle.with returns null when the configured class cannot be built, so entries
            // in this list may be null.
            arrayStyle.add(DisplayStyle.with(styleString));
          }

          tabs.add(new DetailsDisplayTab(serial, name, arrayStyle));
        }

        cursor.close();
      }
    }

    return tabs;
  }

  /**
   * Get mSerial
   *
   * @return mSerial
   */
  public long getSerial() {
    return mSerial;
  }

  /**
   * Set mSerial
   *
   * @param serial
   */
  public void setSerial(long serial) {
    this.mSerial = serial;
  }

  /**
   * Get mName
   *
   * @return mName
   */
  public String getName() {
    return mName;
  }

  /**
   * Set mName
   *
   * @param name
   */
  public void setName(String name) {
    this.mName = name;
  }

  /**
   * @return the mStyles
   */
  public List<DisplayStyle> getStyles() {
    return mStyles;
  }

  /**
   * @param styles the mStyles to set
   */
  public void setStyles(List<DisplayStyle> styles) {
    this.mStyles = styles;
  }

  /**
   * Return the count of objects within this tab
   *
   * @return mCount
   */
  public int getCount() {
    return mCount;
  }

  /**
   * Set the count
   *
   * @param count
   */
  public void setCount(int count) {
    mCount = count;
  }

  /**
   * Return the name of the tab. If the count is > 0 add it to the name
   *
   * @return
   */
  public String getNameWithCount() {
    // For example "Speakers" with a count of 3 gives "Speakers (3)". A count of 0 or below gives
    // the bare name.
    return mCount > 0 ? mName + " (" + mCount + ")" : mName;
  }

  /**
   * Constructor
   *
   * @param parcel
   */
  public DetailsDisplayTab(Parcel parcel) {
    // Fields are read in the order writeToParcel writes them: serial, name, styles. mCount is not
    // parcelled and comes back as 0.
    mSerial = parcel.readLong();
    mName = parcel.readString();
    mStyles = parcel.readArrayList(DisplayStyle.class.getClassLoader());
  }

  @Override
  public boolean equals(final Object object) {

    // Tabs are equal by serial alone; name, styles and count are ignored.
    return object instanceof DetailsDisplayTab && ((DetailsDisplayTab) object).mSerial == mSerial;
  }

  @Override
  public int hashCode() {
    // Truncating the long still keeps equal serials at equal hashes, as equals requires.
    return (int) mSerial;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flag) {
    parcel.writeLong(mSerial);
    parcel.writeString(mName);
    // Each DisplayStyle is written as a Serializable, so its IStyle must be serializable too.
    // EStyle is, being an enum.
    parcel.writeList(mStyles);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Helper method to return a boolean if we should show the style or not
   * @param styleToFind
   * @return
   */
  public boolean containsStyle(IStyle styleToFind) {
    
    for(DisplayStyle displayStyle:getStyles()) {
      
      // For EStyle values equals is identity, so a DisplayStyle only matches the same enum
      // constant.
      if(displayStyle.getStyle().equals(styleToFind)) {
        
        return true;
      }
    }
    
    return false;
  }

}
