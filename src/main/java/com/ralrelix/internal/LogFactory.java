package com.ralrelix.internal;

import com.ralrelix.logging.Logger;

public final class LogFactory {
    private LogFactory() {
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }
}
