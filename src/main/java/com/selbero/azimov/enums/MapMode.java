package com.selbero.azimov.enums;

/**
 * The kind of map shown: Google map, deep (indoor) map, or the map of a details screen.
 */
public enum MapMode {
    gmap, deepMap, details
}
