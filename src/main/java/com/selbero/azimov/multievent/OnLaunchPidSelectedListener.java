package com.selbero.azimov.multievent;

import com.selbero.azimov.model.Pid;

/**
 * Opens the chosen event.
 */
public interface OnLaunchPidSelectedListener {

    void onLaunchPid(Pid pid);
}
