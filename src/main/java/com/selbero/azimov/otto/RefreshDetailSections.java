package com.selbero.azimov.otto;

/**
 * Bus event: the sections of the shown details screen must reload.
 */
public class RefreshDetailSections {
}
