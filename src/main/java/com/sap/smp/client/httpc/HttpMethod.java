package com.sap.smp.client.httpc;

/**
 * The HTTP methods a conversation sends.
 */
public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE
}
