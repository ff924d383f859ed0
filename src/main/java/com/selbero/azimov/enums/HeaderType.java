package com.selbero.azimov.enums;

/**
 * The layout of a details header; read from the "type" style option of the
 * header section.
 */
public enum HeaderType {
    DEFAULT, WIDE, WIDE_XL, CENTERED, TITLE
}
