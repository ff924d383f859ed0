package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;

/**
 * Shown when the user needs to log in
 */
public class LoginPlaceholder_F extends Azimov_F {

    /**
     * A key to determine the title of the place holder
     */
    public static final String KEY_TITLE = "KEY_TITLE";

    /**
     * The picture res
     */
    public static final String KEY_PICTURE_RES_ID = "KEY_PICTURE_RES_ID";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() must be non-null. A missing title or picture key falls back to the
        // default login text and image.
        View v = inflater.inflate(R.layout.login_placeholder, null);

        // set the text 
        ((TextView)v.findViewById(R.id.login_title)).setText(getArguments().getString(KEY_TITLE, getString(R.string.attendee_list_please_login)));

        // set the image
        ((ImageView)v.findViewById(R.id.login_picture)).setImageResource(getArguments().getInt(KEY_PICTURE_RES_ID, R.drawable.attendee_list_login));
        
        // login button
        v.findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the same login flow as the login button in ListWithAdBanners_F's empty
                // view, passing null as the second argument.
                AttendeeApi.getInstance().login(getActivity(), null);
            }
        });
        
        return v;
    }
}
