package com.sap.smp.client.httpc.filters;

import java.io.IOException;

/**
 * Runs the next response filter, or ends the chain with null.
 */
public interface IResponseFilterChain {

    Object filter() throws IOException;
}
