package com.selbero.azimov.otto;

/**
 * Bus event: the user asked to retry the database download.
 */
public class RetryDBDownload {
}
