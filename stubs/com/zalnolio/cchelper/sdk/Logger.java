/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: its logger. The app only
 * takes the shared instance.
 */
package com.zalnolio.cchelper.sdk;

public class Logger {
    private static final Logger sInstance = new Logger();

    public static Logger getInstance() {
        return sInstance;
    }
}
