package com.sap.smp.client.httpc.filters;

/**
 * Runs the next request filter, or ends the chain with null.
 */
public interface IRequestFilterChain {

    Object filter();
}
