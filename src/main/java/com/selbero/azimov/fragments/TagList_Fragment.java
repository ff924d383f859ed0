package com.selbero.azimov.fragments;

import com.selbero.azimov.controllers.TagListController;
import com.selbero.azimov.interfaces.TagFragmentController;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.TagImpl;

/**
 * The attendees carrying a tag (/tags_list, serial = the tag)
 */
public class TagList_Fragment extends AbsTagList_Fragment {

    private static final String TAG = TagList_Fragment.class.getSimpleName();

    public TagList_Fragment() {
    }

    @Override
    protected TagFragmentController createController() {
        Nav nav = getNav();
        return new TagListController(getLoaderManager(), new TagImpl(nav.getSerial()), this);
    }

    @Override
    public CharSequence getTitle() {
        Nav nav = getNav();
        String title = nav.getTitle();
        return title != null && title.length() > 0 ? title : nav.getSerial();
    }
}
