package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Creates each request's context on the calling thread, runs the thread context propagators on
 * it there, and marks the request with the context's id for the interceptors further on.
 */
@RequiredArgsConstructor
public class ContextPropagationDecorator implements Call.Factory {

    public static final String REQUEST_ID_HEADER = "X-Request-Id";

    @NonNull
    private final Call.Factory callFactory;

    @NonNull
    private final InterceptorAdapter interceptorAdapter;

    private final RequestDestination requestDestination;

    @Override
    public Call newCall(Request request) {
        val requestContext = interceptorAdapter.getRequestContextHolder().create(request.url().toString(), requestDestination);
        requestContext.apply(interceptorAdapter.getRequestContextPropagators());
        return callFactory.newCall(request.newBuilder().header(REQUEST_ID_HEADER, requestContext.getId()).build());
    }
}
