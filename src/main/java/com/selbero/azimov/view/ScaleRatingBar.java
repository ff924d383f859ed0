package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Util;

/**
 * A rating scale: a row of numbered cells from 1 to max; tapping a cell selects that rating.
 * A rating of 0 (or less) means not rated.
 */
public class ScaleRatingBar extends LinearLayout {

    private final TextView[] mCells;
    private final int mSelectedColor;
    private final int mNormalColor;
    private int mRating = 0;
    private OnRatingChangedListener mOnRatingChangedListener;

    /**
     * @param context the context
     * @param max     the highest rating
     */
    public ScaleRatingBar(Context context, int max) {
        super(context);
        setOrientation(HORIZONTAL);
        mSelectedColor = Theme.GetColor.with(context).res(R.color.default_btn_text_color).getColor();
        mNormalColor = Theme.GetColor.with(context).res(R.color.row_title_textColor).getColor();

        mCells = new TextView[max];
        int padding = Util.dpToPixel(8);
        for (int i = 0; i < max; i++) {
            final int rating = i + 1;
            TextView cell = new AzimovTextView(context, Typeface.BOLD);
            cell.setText(String.valueOf(rating));
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, padding, 0, padding);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRating(rating);
                    if (mOnRatingChangedListener != null) {
                        mOnRatingChangedListener.onRatingChanged(rating);
                    }
                }
            });
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mCells[i] = cell;
        }
        updateCells();
    }

    public void setRating(int rating) {
        mRating = rating;
        updateCells();
    }

    public int getRating() {
        return mRating;
    }

    public void setOnRatingChangeListener(OnRatingChangedListener listener) {
        mOnRatingChangedListener = listener;
    }

    private void updateCells() {
        for (int i = 0; i < mCells.length; i++) {
            boolean selected = (i + 1) == mRating;
            mCells[i].setSelected(selected);
            mCells[i].setTextColor(selected ? mSelectedColor : mNormalColor);
            mCells[i].setBackgroundResource(selected ? R.drawable.btn_default : 0);
        }
    }

    public interface OnRatingChangedListener {
        void onRatingChanged(int rating);
    }
}
