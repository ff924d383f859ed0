package com.selbero.azimov.enums;

import com.selbero.azimov.R;

/**
 * The sides of the dual panel, with the id of the frame holding each side.
 */
public enum Side {
    left(R.id.frame_master),
    right(R.id.frame_slave);

    public final int holder;

    Side(int holder) {
        this.holder = holder;
    }
}
