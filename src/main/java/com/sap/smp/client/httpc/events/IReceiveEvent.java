package com.sap.smp.client.httpc.events;

import com.sap.smp.client.httpc.ConversationContext;

import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A received response, as response filters see it.
 */
public interface IReceiveEvent {

    int getResponseStatusCode();

    /**
     * Header values by name; names compare without regard to case.
     */
    Map<String, List<String>> getResponseHeaders();

    URL getResponseURL();

    /**
     * A reader over the whole body, from its start on each call.
     */
    InputStreamReader getReader();

    ConversationContext getConversationContext();
}
