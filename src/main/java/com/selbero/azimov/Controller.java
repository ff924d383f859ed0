package com.selbero.azimov;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;

import com.selbero.azimov.factories.DetailsSectionFactory;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.JSONParser;
import com.selbero.azimov.interfaces.MeetingAdapter;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;
import com.selbero.azimov.services.ApiRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: the global context, and the set-up that has to be done before any activity,
 * service or receiver runs.
 */
public class Controller extends Application {

    private static Controller sInstance;

    public static Controller getInstance() {
        return sInstance;
    }

    public static Controller sharedInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        com.pritelor.core.util.Log.initialize(this);
        com.pritelor.core.util.Rx.initialize(this);
        Settings.initialize(this);
        com.pritelor.core.model.Model.initialize(this);
        Model.step0_initModel(this);
        Nav.initialize(this);
    }

    /**
     * Opens the screen of the given navigation in the current host.
     */
    public void handleNav(Nav nav) {
        BusProvider.post(new ReplaceInfo(nav));
    }

    public DetailsSectionFactory getDetailsSectionFactory(DataObject dataObject, DetailsView view,
            LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        return new DetailsSectionFactory(dataObject, view, callbacks);
    }

    /**
     * The meetings of the current attendee come from the meetings API, as {"meetings": [...]}.
     */
    public MeetingAdapter getMeetingsAdapter() {
        return new MeetingAdapter() {
            @Override
            public ApiRequest getMeetingsRequest() {
                return ApiRequest.with(Controller.this, Settings.getString("API_meetings_url",
                        getString(R.string.server_root) + "api/meetings")).withPid().asGet();
            }

            @Override
            public JSONParser getJSONParser() {
                return new JSONParser() {
                    @Override
                    public JSONArray parseArray(JSONObject jsonObject) {
                        JSONArray meetings = jsonObject != null ? jsonObject.optJSONArray("meetings") : null;
                        return meetings != null ? meetings : new JSONArray();
                    }
                };
            }
        };
    }
}
