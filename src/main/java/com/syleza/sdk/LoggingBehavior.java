package com.syleza.sdk;

/**
 * Specify what to log.
 */
public enum LoggingBehavior {

    /**
     * Local debug output.
     */
    INCLUDE_LOCAL_DEBUG,

    /**
     * Push messaging.
     */
    GCM,

    /**
     * Integration mistakes.
     */
    DEVELOPER_ERRORS,
}
