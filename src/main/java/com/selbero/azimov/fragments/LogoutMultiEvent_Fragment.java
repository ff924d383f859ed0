package com.selbero.azimov.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.services.AttendeeApi;

/**
 * /logout: leaves the current event of a multi-event app. A logged in user first confirms
 * the logout; then the event picker opens (unless the app starts with a login) and the
 * current activity closes.
 */
public class LogoutMultiEvent_Fragment extends AzimovFragmentImpl {

    private static final String TAG = LogoutMultiEvent_Fragment.class.getSimpleName();

    public LogoutMultiEvent_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            return;
        }

        final Activity activity = getActivity();
        if (AttendeeApi.getInstance().isLoggedIn(activity)) {
            DialogController.showLogoutDialog(new OnFinishListener<Boolean>() {
                @Override
                public void onFinish(Boolean loggedOut) {
                    if (loggedOut) {
                        leaveEvent(activity);
                    } else if (isAdded()) {
                        getFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            leaveEvent(activity);
        }
    }

    private void leaveEvent(Activity activity) {
        if (!AttendeeApi.needsLoginOnAppStart(activity)) {
            MultiEventPicker.launch(activity);
        }
        activity.finish();
    }
}
