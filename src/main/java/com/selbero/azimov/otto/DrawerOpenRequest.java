package com.selbero.azimov.otto;

/**
 * Bus event asking to open, close or toggle a drawer, and to lock it closed or unlock it.
 */
public class DrawerOpenRequest {

    public enum RequestType {
        open, close, toggle
    }

    /**
     * The drawer gravity (Gravity.LEFT or Gravity.RIGHT)
     */
    public final int gravity;

    public final RequestType requestType;

    /**
     * True to lock the drawer closed afterwards, false to unlock it
     */
    public final boolean lock;

    public DrawerOpenRequest(int gravity, RequestType requestType) {
        this(gravity, requestType, false);
    }

    public DrawerOpenRequest(int gravity, RequestType requestType, boolean lock) {
        this.gravity = gravity;
        this.requestType = requestType;
        this.lock = lock;
    }
}
