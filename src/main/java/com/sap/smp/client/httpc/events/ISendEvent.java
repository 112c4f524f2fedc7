package com.sap.smp.client.httpc.events;

import com.sap.smp.client.httpc.HttpMethod;

import java.util.Map;

/**
 * A request about to be sent, as request filters see it.
 */
public interface ISendEvent {

    HttpMethod getMethod();

    /**
     * The live map of headers to send; names compare without regard to case.
     */
    Map<String, String> getRequestHeaders();
}
