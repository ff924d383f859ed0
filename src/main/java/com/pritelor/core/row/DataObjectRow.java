/*
 * Shows one DataObject as a list row (favorite button, date, title and subtitle) and supports a
 * checked state through Checkable. Factory inflates a row or reuses convertView, then calls
 * setObj, which stores the object and calls update to fill the child views. Child views are looked
 * up in onFinishInflate, and update skips any that are null. One static click listener serves
 * every row's favorite button: it finds the enclosing row, queues a favorite update and, when that
 * completes, refreshes the row or shows the error.
 */
package com.pritelor.core.row;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionFavoriteUpdate;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.util.ViewUtil;
import com.pritelor.core.view.ThemedTextView;
import com.selbero.azimov.R;

/**
 * Class used to display DataObject rows within the app.
 */

public class DataObjectRow extends LinearLayout implements Checkable {
  /**
   * Merged into the drawable state while checked, so state_checked selectors in the row's
   * background take effect.
   */
  private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

  private boolean mChecked;

  /**
   * The listener keeps no reference to a row, so it finds the row from the clicked view on each
   * click; recycled rows can therefore share it without holding stale data.
   */
  private static View.OnClickListener sFavoriteClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final DataObjectRow row = ViewUtil.getParentWithClass(v, DataObjectRow.class);
      // Clicks are ignored when no enclosing row is found or the row has no object yet.
      if (row != null && row.mObj != null) {
        new ActionFavoriteUpdate(row.mObj, true, new AuthAction.IListener() {
          @Override
          public void complete(@NonNull AuthAction action, boolean success, @Nullable AppError error) {
            if (success) {
              // Refreshes all child views from the row's current mObj, which updates the favorite
              // image.
              row.update();
            } else {
              // The cast requires the row's context to be an Activity.
              AppError.showError((Activity) row.getContext(), error);
            }
          }
        }).enqueue();
      }
    }
  };

  @Nullable
  private DataObject mObj;
  @Nullable
  private ImageButton mFavoriteButton;
  @Nullable
  private ThemedTextView mDate;
  @Nullable
  private ThemedTextView mName;
  @Nullable
  private ThemedTextView mSubtitle;

  /**
   * Constructor
   *
   * @param context Context.
   * @param attrs   Attribute set.
   */
  public DataObjectRow(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate() {
    // A layout may omit any of these children; nulls are kept and update checks for them.
    mFavoriteButton = ViewUtil.checkedViewById(this, R.id.favorite, ImageButton.class);
    if (mFavoriteButton != null) {
      mFavoriteButton.setOnClickListener(sFavoriteClickListener);
    }

    mDate = ViewUtil.checkedViewById(this, R.id.date, ThemedTextView.class);
    mName = ViewUtil.checkedViewById(this, R.id.name, ThemedTextView.class);
    mSubtitle = ViewUtil.checkedViewById(this, R.id.subtitle, ThemedTextView.class);
  }

  /**
   * Checkable methods
   */
  @Override
  public void setChecked(boolean checked) {
    // Skips the drawable refresh when the state does not change.
    if (mChecked != checked) {
      mChecked = checked;
      refreshDrawableState();
    }
  }

  @Override
  public boolean isChecked() {
    return mChecked;
  }

  @Override
  public void toggle() {
    mChecked = !mChecked;
    refreshDrawableState();
  }

  @Override
  protected int[] onCreateDrawableState(final int extraSpace) {
    // Asks for one extra slot so that mergeDrawableStates has room to add state_checked.
    final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
    if (isChecked()) {
      mergeDrawableStates(drawableState, CHECKED_STATE_SET);
    }

    return drawableState;
  }

  /**
   * Sets the data for this row.
   *
   * @param obj DataObject to display, or null to clear the display.
   */
  public void setObj(@Nullable DataObject obj) {
    mObj = obj;
    // Passing null clears all three texts and shows the btn_favorite_0 image.
    update();
  }

  /**
   * Update the row.
   */
  private void update() {
    if (mFavoriteButton != null) {
      mFavoriteButton
          .setImageResource((mObj != null && mObj.isFavorite()) ? R.drawable.btn_favorite_1 : R.drawable.btn_favorite_0);
    }

    if (mDate != null) {
      mDate.setText((mObj == null) ? null : mObj.getStartTimeAndDateDisplay());
    }

    if (mName != null) {
      mName.setText((mObj == null) ? null : mObj.getCellTitle());
    }

    if (mSubtitle != null) {
      mSubtitle.setText((mObj == null) ? null : mObj.getCellSubtitle());
    }
  }

  /**
   * Factory class to make a data object row.
   */
  public static class Factory implements IRowFactory {
    private final int mResId;
    private final LayoutInflater mLayoutInflater;

    /**
     * Constructor
     *
     * @param context  Context.
     * @param layoutId Resource id of the layout to display.
     */
    public Factory(Context context, @LayoutRes int layoutId) {
      mLayoutInflater = LayoutInflater.from(context);
      mResId = layoutId;
    }

    @Override
    public View getRow(BaseAdapter adapter, int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        // The row is inflated with attachToRoot false because the list attaches it to parent.
        convertView = mLayoutInflater.inflate(mResId, parent, false);
      }

      // The cast requires the layout's root to be a DataObjectRow, and the adapter's items to be
      // DataObjects.
      final DataObjectRow row = (DataObjectRow) convertView;
      row.setObj((DataObject) adapter.getItem(position));

      return convertView;
    }
  }
}
