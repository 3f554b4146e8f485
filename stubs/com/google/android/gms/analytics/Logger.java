// Stand-in for Google Analytics' Logger: nothing is sent, so there is nothing to log.
package com.google.android.gms.analytics;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    public void setLogLevel(int level_) {
    }
}
