package com.sap.smp.client.httpc.filters;

import com.sap.smp.client.httpc.events.ISendEvent;

/**
 * Runs before a request is sent. Returning chain.filter() goes on; any other non-null result
 * cancels the conversation with that result as the reason.
 */
public interface IRequestFilter {

    Object filter(ISendEvent event, IRequestFilterChain chain);

    Object getDescriptor();
}
