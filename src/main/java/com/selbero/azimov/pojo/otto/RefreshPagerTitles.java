package com.selbero.azimov.pojo.otto;

/**
 * Bus event: the titles of the details pager tabs changed.
 */
public class RefreshPagerTitles {
}
