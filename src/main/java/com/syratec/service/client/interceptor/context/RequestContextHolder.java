/*
 * Keeps the context of each request in flight under a random UUID id. A ConcurrentHashMap lets
 * threads create, read and remove contexts at the same time.
 */
package com.syratec.service.client.interceptor.context;

import com.syratec.service.client.config.RequestDestination;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.val;

/**
 * The contexts of the requests in flight, by id.
 */
public class RequestContextHolder {

    private final Map<String, RequestContext> contexts = new ConcurrentHashMap<>();

    /**
     * The returned id is what ContextPropagationDecorator sends as X-Request-Id. The context stays
     * here until remove is called with that id.
     */
    public RequestContext create(String url, RequestDestination requestDestination) {
        val requestContext = new RequestContext(UUID.randomUUID().toString(), url, requestDestination);
        contexts.put(requestContext.getId(), requestContext);
        return requestContext;
    }

    /**
     * A null id yields null instead of an exception, since ConcurrentHashMap rejects null keys.
     */
    public RequestContext get(String id) {
        return id == null ? null : contexts.get(id);
    }

    /**
     * Removing an id that is not held does nothing.
     */
    public void remove(String id) {
        contexts.remove(id);
    }
}
