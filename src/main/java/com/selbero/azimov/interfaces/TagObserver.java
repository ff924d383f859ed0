package com.selbero.azimov.interfaces;

import java.util.Collection;

/**
 * Notified when the tags of a TagsController change.
 */
public interface TagObserver {

    void onTagUpdate(Collection<Tag> tags);
}
