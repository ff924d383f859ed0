/*
 * Social networks that the schedule-sharing code can be configured to use.
 */
package com.selbero.azimov.services;

public enum SocialNetwork {
    FACEBOOK, LINKEDIN
}
