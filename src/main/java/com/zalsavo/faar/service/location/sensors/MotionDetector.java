package com.zalsavo.faar.service.location.sensors;

public interface MotionDetector {
    boolean isMoving();
}
