package com.selbero.azimov.voting;

import com.selbero.azimov.Settings;

/**
 * Settings of the voting feature: voting is on favorite indexes of one details display type.
 */
public class VotingConfiguration {

    private static final String DEFAULT_VOTING_DETAILS_DISPLAY_TYPE = "et_voting";

    public boolean isVotingEnabled() {
        return Settings.getBoolean("CONFIG_voting_enabled", false);
    }

    /**
     * @return the details display type of the indexes voted on
     */
    public String getVotingDetailsDisplayType() {
        return Settings.getString("CONFIG_voting_details_display_type", DEFAULT_VOTING_DETAILS_DISPLAY_TYPE);
    }
}
