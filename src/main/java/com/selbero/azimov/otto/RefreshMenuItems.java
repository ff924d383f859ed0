package com.selbero.azimov.otto;

/**
 * Bus event: the side menu items must be rebuilt.
 */
public class RefreshMenuItems {
}
