package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.View;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.view.FeedbackViewGroup;

/**
 * Section holding the feedback form of the object, with the question set of the row's
 * options ("feedback_set")
 */
public class FeedbackSection extends DetailsSectionImpl {

    private static final String OPTION_FEEDBACK_SET = "feedback_set";

    public FeedbackSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View initView() {
        FeedbackViewGroup form = new FeedbackViewGroup(getActivity(), getStyleOptions());
        form.initDataSet(mDataObject, getStyleOptions().optInt(OPTION_FEEDBACK_SET));
        return form;
    }

    /**
     * Not attached without a question set
     */
    @Override
    public Status getStatus() {
        return getStyleOptions().has(OPTION_FEEDBACK_SET) ? super.getStatus() : Status.NOT_ATTACHED;
    }
}
