package com.selbero.azimov.interfaces;

import android.support.v4.content.CursorLoader;

import java.util.Collection;

/**
 * Edits the tags of an attendee.
 */
public interface TagsController {

    boolean hasTags();

    void addTag(Tag tag);

    void removeTag(Tag tag);

    /**
     * Store the tags and send them to the server
     */
    void saveTags();

    Collection<Tag> getActiveTags();

    Collection<Tag> getTags();

    void registerObserver(TagObserver observer);

    void removeObserver(TagObserver observer);

    /**
     * @return a loader of the tags matching the text, best matches first
     */
    CursorLoader getAllTagsThatMatch(String match);
}
