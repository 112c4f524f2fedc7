package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.IReceiveEvent;

import java.io.IOException;

/**
 * Runs on each received response. Returning chain.filter() goes on, RESTART_SIGNAL sends the
 * conversation again, and any other non-null result cancels it with that result as the reason.
 */
public interface IResponseFilter {

    Object RESTART_SIGNAL = new Object();

    Object filter(IReceiveEvent event, IResponseFilterChain chain) throws IOException;

    Object getDescriptor();
}
