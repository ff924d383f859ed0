package com.selbero.azimov.enums;

/**
 * Where a fragment is placed in the dual panel: as the list (master), as the detail
 * next to it (slave), or alone in its own activity (independent).
 */
public enum FragmentPlacement {
    MASTER, SLAVE, INDEPENDENT
}
