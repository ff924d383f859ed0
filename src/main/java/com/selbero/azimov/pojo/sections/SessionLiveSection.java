package com.selbero.azimov.pojo.sections;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

import java.util.Locale;

/**
 * A row, titled by the section's header, opening a session live screen (stream, polls, Twitter)
 * for the object: the screen's path is the name of the row's style.
 */
public class SessionLiveSection extends DetailsSectionImpl {

    public SessionLiveSection(Cursor sectionInfo, DetailsView view, DataObject dataObject) {
        super(sectionInfo, view, dataObject);
    }

    @Override
    protected View initView() {
        TextView row = new TextView(getActivity());
        int padding = Util.dpToPixel(12);
        row.setPadding(0, padding, 0, padding);
        row.setText(getHeaderTitle());
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Nav nav = new Nav("/" + getStyle().name().toLowerCase(Locale.US));
                nav.setSessionId(SessionLiveApi.getSessionIdByDataObject(mDataObject));
                ReplaceInfoUtil.post(nav);
            }
        });
        return row;
    }

    @Override
    protected boolean shouldThemeView() {
        return true;
    }

    /**
     * The title is the row itself
     */
    @Override
    public boolean hasHeader() {
        return false;
    }
}
