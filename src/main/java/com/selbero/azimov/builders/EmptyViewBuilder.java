package com.selbero.azimov.builders;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.emptyview.EmptyView;

/**
 * Collects title, subtitle, picture and an optional button, then inflates the empty_message layout
 * for an EmptyView.
 */
public class EmptyViewBuilder {

    private String title;
    private String subtitle;
    private Drawable picture;
    private EmptyView emptyView;
    private boolean mHasButton;
    private String mButtonText;
    private View.OnClickListener mOnClickListener;
    private FragmentActivity mActivity;

    public EmptyViewBuilder() {
        this.title = "";
        this.subtitle = "";
        // Default target view built on the Controller context; withEmptyView replaces it.
        this.emptyView = new EmptyView(Controller.getContext());
    }

    /**
     * Sets the empty view the message is added to
     * */
    public EmptyViewBuilder withEmptyView(EmptyView view) {
        emptyView = view;
        return this;
    }

    /**
     * Sets the title to add to the empty message view
     * @param title String title
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Sets the title to add to the empty message view
     * @param res int resource title
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder title(int res) {
        // Resource ids of 0 or below are ignored, keeping the previous title (empty by default).
        if (res > 0) {
            this.title = Controller.getContext().getString(res);
        }
        return this;
    }

    /**
     * Sets the sub title to add to the empty message view
     * @param res int resource sub title
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder subtitle(int res) {
        if (res > 0) {
            this.subtitle = Controller.getContext().getString(res);
        }
        return this;
    }

    /**
     * Sets the sub title to add to the empty message view
     * @param string sub title
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder subtitle(String string) {
        this.subtitle = string;
        return this;
    }

    /**
     * Sets the picture to appear in the empty message
     * @param drawable picture to use
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder picture(Drawable drawable) {
        this.picture = drawable;
        return this;
    }

    /**
     * Adds a login button to the empty message
     * @param activity activity used to start the login
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder loginEnabled(final FragmentActivity activity) {
        mHasButton = true;
        mActivity = activity;
        mButtonText = Controller.getContext().getString(R.string.login);
        // The listener reads mActivity when clicked, not when created.
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AttendeeApi.getInstance().login(mActivity, null);
            }
        };
        return this;
    }

    /**
     * Adds a button with the given listener and text to the empty message
     * @param listener listener to handle
     * @param res int resource button text
     * @return EmptyViewBuilder
     */
    public EmptyViewBuilder withButton(View.OnClickListener listener, int res) {
        mOnClickListener = listener;
        // Replaces any listener and text set by loginEnabled; whichever call comes last wins.
        mButtonText = Controller.getContext().getString(res);
        mHasButton = true;
        return this;
    }

    /**
     * Adds the EmptyMessage View to the empty view
     * @return EmptyView with the empty_message layout added
     */
    public EmptyView build() {
        // Each call inflates and adds a fresh message view, so calling build twice adds two.
        emptyView.addView(0, buildView());
        return emptyView;
    }

    /**
     * Creates the EmptyMessage View
     * @return View with the empty_message layout already inflated
     */
    public View buildView() {
        LayoutInflater inflater = LayoutInflater.from(Controller.getContext());
        // Not attached here; emptyView only supplies layout parameters, and build or the caller
        // adds the view.
        View v = inflater.inflate(R.layout.empty_message, emptyView, false);
        View emptyMessage = v.findViewById(R.id.empty_message);
        // The message is returned hidden; nothing in this builder makes it visible.
        emptyMessage.setVisibility(View.GONE);

        TextView tv = (TextView)emptyMessage.findViewById(R.id.empty_title);
        ViewUtil.setTvText(tv, title);

        tv = (TextView)emptyMessage.findViewById(R.id.empty_subtitle);
        ViewUtil.setTvText(tv, subtitle);

        ImageView iv = (ImageView)emptyMessage.findViewById(R.id.empty_picture);
        if (picture != null) {
            iv.setImageDrawable(picture);
        } else {
            iv.setVisibility(View.GONE);
        }

        // Any button, including one from withButton, uses the login_btn view.
        Button bn = (Button) emptyMessage.findViewById(R.id.login_btn);
        if (mHasButton) {
            bn.setVisibility(View.VISIBLE);
            bn.setOnClickListener(mOnClickListener);
            bn.setText(mButtonText);
        } else {
            bn.setVisibility(View.GONE);
        }


        return v;
    }

}
