/*
 * Keeps one ClientLogger per id in a concurrent map behind a single shared instance, creating each
 * on first request.
 */
package com.sap.smp.client.supportability;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one {@link ClientLogger} per id.
 */
public class Supportability {

    private static final Supportability instance = new Supportability();

    private final ConcurrentMap<String, ClientLogger> loggers = new ConcurrentHashMap<String, ClientLogger>();

    private Supportability() {

    }

    public static Supportability getInstance() {
        return instance;
    }

    public ClientLogger getClientLogger(final Context context, final String id) {
        // computeIfAbsent returns the same logger for every call with one id, even from several
        // threads; the context plays no part.
        return loggers.computeIfAbsent(id, ClientLogger::new);
    }
}
