/*
 * Declares constant string keys for attendee fields: first and last name, company, job, linkedin,
 * and normal and big picture URLs.
 */
package com.selbero.azimov.util;

public class AttendeeUtil {

    public static final String FIRST_NAME = "first_name";

    public static final String LAST_NAME = "last_name";

    public static final String COMPANY = "company";

    public static final String JOB = "job";

    public static final String LINKEDIN = "linkedin";

    public static final String PICTURE_URL = "picture_url";

    public static final String BIG_PICTURE_URL = "big_picture_url";
}
