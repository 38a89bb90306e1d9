package com.syratec.service.client.interceptor.context;

/**
 * Copies what a request needs from the calling thread into its context; it runs on that thread.
 */
@FunctionalInterface
public interface ThreadContextPropagator {

    void accept(RequestContext requestContext);
}
