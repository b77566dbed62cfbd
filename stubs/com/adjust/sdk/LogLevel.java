// Stand-in for the Adjust SDK: its log levels.
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE here, of the several levels Adjust's enum has.
     */
    VERBOSE,
}
