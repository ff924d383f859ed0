package com.ralrelix.internal;

import com.ralrelix.logging.Logger;

public final class Loggers {
    private Loggers() {
    }

    public static Logger getLogger(String name) {
        return LogFactory.getLogger(name);
    }

    /**
     * Logger for static contexts (class initializers).
     */
    public static Logger getStaticLogger(String name) {
        return LogFactory.getLogger(name);
    }
}
