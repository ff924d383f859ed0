package com.selbero.azimov.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

/**
 * A one-row adapter showing an empty message (in a merge adapter, under the lists it stands
 * for). It has no rows while hidden.
 */
public class EmptyViewAdapter extends BaseAdapter {

    private final String mEmptyText;
    private boolean mShown = true;

    public EmptyViewAdapter() {
        this(null);
    }

    public EmptyViewAdapter(String emptyText) {
        mEmptyText = emptyText;
    }

    public void show() {
        if (!mShown) {
            mShown = true;
            notifyDataSetChanged();
        }
    }

    public void hide() {
        if (mShown) {
            mShown = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mShown ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return mEmptyText;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.empty_message, null);
        }
        TextView titleTV = (TextView) view.findViewById(R.id.empty_title);
        ViewUtil.setTvText(titleTV, mEmptyText);
        View subtitleTV = view.findViewById(R.id.empty_subtitle);
        if (subtitleTV != null) {
            subtitleTV.setVisibility(View.GONE);
        }
        view.setVisibility(TextUtils.isEmpty(mEmptyText) ? View.INVISIBLE : View.VISIBLE);
        return view;
    }
}
