package com.sap.smp.client.httpc;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * State that filters keep for one conversation, restarts included, in maps by name.
 */
public class ConversationContext {

    private final ConcurrentMap<String, ConcurrentMap<String, Object>> stateMaps = new ConcurrentHashMap<String, ConcurrentMap<String, Object>>();

    /**
     * The state map of that name; null when it is absent and create is false.
     */
    public ConcurrentMap<String, Object> getStateMap(final String name, final boolean create) {
        if (create) {
            return stateMaps.computeIfAbsent(name, key -> new ConcurrentHashMap<String, Object>());
        }
        return stateMaps.get(name);
    }
}
