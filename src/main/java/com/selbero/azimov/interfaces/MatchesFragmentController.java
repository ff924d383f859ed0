package com.selbero.azimov.interfaces;

/**
 * Provides the list of the attendee matches screen.
 */
public interface MatchesFragmentController extends TagFragmentController {

    /**
     * Load the matches into the list
     */
    void populateData();
}
