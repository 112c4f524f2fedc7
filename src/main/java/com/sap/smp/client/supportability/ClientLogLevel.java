package com.sap.smp.client.supportability;

/**
 * Log levels, from most to least verbose.
 */
public enum ClientLogLevel {
    DEBUG,
    ERROR;

    /**
     * True when a message of this level is logged by a logger set to the given level.
     */
    public boolean isEnabled(final ClientLogLevel current) {
        return compareTo(current) >= 0;
    }
}
