package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;

import com.selbero.azimov.MultiEventPickerCategory_Activity;
import com.selbero.azimov.model.baseDb.CachePidTable;

/**
 * Lists the events of the catalogue category chosen in the picker.
 */
public class MultiEventCategorySelectedListener implements OnCategorySelectedListener {

    private final Activity mActivity;

    public MultiEventCategorySelectedListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCategorySelected(int categoryId) {
        if (mActivity == null) {
            return;
        }
        Intent intent = new Intent(mActivity, MultiEventPickerCategory_Activity.class);
        intent.putExtra(MultiEventPickerCategory_Activity.EXTRA_CATEGORY, categoryId);
        intent.putExtra(MultiEventPickerCategory_Activity.KEY_ARRAY_NAMES,
                new String[]{CachePidTable.SORT.DATE.getDisplayName(),
                        CachePidTable.SORT.DISTANCE.getDisplayName(),
                        CachePidTable.SORT.NAME.getDisplayName()});
        mActivity.startActivity(intent);
    }
}
