package com.selbero.azimov.pojo.sections;

import java.util.Map;

/**
 * A details section whose values the user can edit.
 */
public interface EditableSection {

    /**
     * @return the edited values, by user data key
     */
    Map<String, String> getEditMap();
}
