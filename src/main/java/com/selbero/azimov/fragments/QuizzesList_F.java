package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;

/**
 * The list of quizzes; a tap opens the quiz (/quiz)
 */
public class QuizzesList_F extends AzimovList_F {

    private static final String TAG = QuizzesList_F.class.getSimpleName();

    private QuizAdapter mAdapter;

    @Override
    protected void initDataset() {
        mAdapter = new QuizAdapter(getActivity());
        setListAdapter(mAdapter);
        setListShown(false);
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return Quiz.getQuizzesCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private void openQuiz(int quizSerial) {
        Nav nav = new Nav("/quiz");
        nav.setQuizSerial(quizSerial);
        ReplaceInfoUtil.post(nav);
    }

    private class QuizAdapter extends CursorAdapter {

        public QuizAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.row_1line, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int serial = cursor.getInt(0);
            ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(1));

            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            String pictureUrl = cursor.getString(2);
            if (TextUtils.isEmpty(pictureUrl)) {
                thumbnail.setVisibility(View.GONE);
            } else {
                thumbnail.setVisibility(View.VISIBLE);
                ImageUtil.populateImageView(context, thumbnail, pictureUrl, null);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openQuiz(serial);
                }
            });
        }
    }
}
