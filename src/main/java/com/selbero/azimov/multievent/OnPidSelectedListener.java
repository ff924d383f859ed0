package com.selbero.azimov.multievent;

import com.selbero.azimov.model.Pid;

/**
 * Notified when an event is chosen in the multi-event picker.
 */
public interface OnPidSelectedListener {

    void onPidSelected(Pid pid);
}
