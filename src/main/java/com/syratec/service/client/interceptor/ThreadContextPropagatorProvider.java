package com.syratec.service.client.interceptor;

import com.syratec.service.client.interceptor.context.ThreadContextPropagator;

import javax.annotation.Nullable;

/**
 * An interceptor that takes state from the calling thread before the request leaves it.
 */
public interface ThreadContextPropagatorProvider {

    @Nullable
    ThreadContextPropagator getContextPropagator();
}
