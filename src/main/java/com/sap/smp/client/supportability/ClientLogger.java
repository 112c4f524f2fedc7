/*
 * Logs messages to android.util.Log under the logger's id, letting each through by comparing its
 * level with the logger's own.
 */
package com.sap.smp.client.supportability;

import android.util.Log;

/**
 * Writes messages through android.util.Log, tagged with the logger's id, when its level lets them
 * through.
 */
public class ClientLogger {

    private final String id;
    /**
     * Fixed at DEBUG, so both levels pass: DEBUG.compareTo(DEBUG) is 0 and ERROR.compareTo(DEBUG)
     * is 1, both at least 0.
     */
    private final ClientLogLevel logLevel = ClientLogLevel.DEBUG;

    ClientLogger(final String id) {
        this.id = id;
    }

    public ClientLogLevel getLogLevel() {
        return logLevel;
    }

    public void logDebug(final String message) {
        if (ClientLogLevel.DEBUG.isEnabled(logLevel)) {
            Log.d(id, message);
        }
    }

    public void logError(final String message) {
        if (ClientLogLevel.ERROR.isEnabled(logLevel)) {
            Log.e(id, message);
        }
    }

    public void logError(final String message, final Throwable throwable) {
        if (ClientLogLevel.ERROR.isEnabled(logLevel)) {
            Log.e(id, message, throwable);
        }
    }
}
