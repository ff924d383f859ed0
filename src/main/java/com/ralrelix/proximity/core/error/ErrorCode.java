package com.ralrelix.proximity.core.error;

public enum ErrorCode {
    PROXIMITY_INTERNAL_BLE_ADV_INVALID
}
