package com.selbero.azimov.otto;

/**
 * Bus event asking to open, close or toggle a drawer.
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

    public DrawerOpenRequest(int gravity, RequestType requestType) {
        this.gravity = gravity;
        this.requestType = requestType;
    }
}
