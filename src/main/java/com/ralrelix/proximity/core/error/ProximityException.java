package com.ralrelix.proximity.core.error;

public class ProximityException extends RuntimeException {
    public ProximityException(ErrorCode errorCode) {
        super(errorCode.name());
    }
}
