/*
 * Adds OpenCensus tracing to each request as one object that acts as both a request and a response
 * interceptor. On the request side it captures the caller's span once per request context and
 * starts a CLIENT child span. It then writes B3 trace headers into the context's additional
 * request headers. On the response side it ends that child span. All state passes between the two
 * sides through keys in the RequestContext, so separate instances for the request and response
 * sides still pair up. The nested factories create instances only for CLASSIC and CLOUD
 * destinations.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.request.RequestInterceptorFactory;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptorFactory;

import io.opencensus.trace.Span;
import io.opencensus.trace.SpanContext;
import io.opencensus.trace.Tracer;
import io.opencensus.trace.Tracing;
import io.opencensus.trace.propagation.TextFormat;

import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.apache.commons.collections4.MultiValuedMap;

/**
 * This class is responsible for tracing spans
 */
@Slf4j
@RequiredArgsConstructor
public class TraceInterceptor implements RequestInterceptor, ResponseInterceptor, ThreadContextPropagatorProvider {

    /**
     * Flag showing that the caller's trace context has already been captured, either by an earlier
     * processRequest or by the propagator from getContextPropagator.
     */
    private static final String IS_TRACE_CONTEXT_SET = "is-trace-context-set";
    private static final String REQUEST_SPAN = "SPAN";
    private static final String CALLER_SPAN = "caller-span";
    private static final TextFormat TRACE_CONTEXT_B3_FORMAT = Tracing.getPropagationComponent().getB3Format();

    private static final TextFormat.Setter<MultiValuedMap<String, String>> SETTER =
            new TextFormat.Setter<MultiValuedMap<String, String>>() {

                @Override
                public void put(MultiValuedMap<String, String> carrier, String key, String value) {
                    // Replaces the values already set for the key, so the context injected last is sent.
                    carrier.remove(key);
                    carrier.put(key, value);
                }
            };

    @NotNull
    private final Tracer tracer;

    /**
     * Captures the caller span only once per context, then starts a new child span each time it
     * runs. Because SETTER replaces values, the child's B3 headers overwrite the caller's headers
     * injected by exportTraceContext. An invalid child context, such as one from a no-op tracer,
     * injects nothing, which leaves the caller's headers in place.
     */
    @Override
    public void processRequest(RequestContext requestContext) {
        Boolean isTraceContextSet = (Boolean) requestContext.getContext().get(IS_TRACE_CONTEXT_SET);

        if (isTraceContextSet == null || !isTraceContextSet) {
            exportTraceContext(requestContext);
        }
        // A new CLIENT span per request, child of the span that exportTraceContext took on the
        // calling thread.
        val span = tracer
                .spanBuilderWithExplicitParent("sending-receiving", (Span) requestContext.getContext().get(CALLER_SPAN))
                .setSpanKind(Span.Kind.CLIENT)
                .startSpan();
        SpanContext spanContext = span.getContext();
        if (!spanContext.equals(SpanContext.INVALID)) {
            TRACE_CONTEXT_B3_FORMAT.inject(span.getContext(), requestContext.getAdditionalRequestHeaders(), SETTER);
        }
        requestContext.getContext().put(REQUEST_SPAN, span);
    }

    /**
     * Reads the tracer's current span, so it has to run where the caller's span is current; the
     * span stored here becomes the parent in processRequest.
     */
    private void exportTraceContext(RequestContext requestContext) {
        val callerSpan = tracer.getCurrentSpan();
        TRACE_CONTEXT_B3_FORMAT.inject(
                callerSpan.getContext(),
                requestContext.getAdditionalRequestHeaders(),
                SETTER);
        requestContext.getContext().put(IS_TRACE_CONTEXT_SET, true);
        requestContext.getContext().put(CALLER_SPAN, callerSpan);
    }

    /**
     * The method reference lets the capture run ahead of request processing; once it has run, the
     * flag makes processRequest reuse the stored caller span instead of reading the current span
     * again.
     */
    @Nullable
    @Override
    public ThreadContextPropagator getContextPropagator() {
        return this::exportTraceContext;
    }

    /**
     * Ends the span stored by processRequest; the scope is open only around the trace log line so
     * that it is logged with the span current, and it is closed before the span ends.
     */
    @Override
    public void processResponse(RequestContext requestContext) {

            Span span = (Span) requestContext.getContext().get(REQUEST_SPAN);
            val scope = tracer.withSpan(span);
            log.trace("handleResponse with span {}",
                    span.getContext().getTraceId().toLowerBase16() + " " + span.getContext().getSpanId().toLowerBase16() + " " + (span.getContext().getTraceOptions().isSampled() ? "sampled" : "not sampled"));
            scope.close();
            span.end();
    }

    @RequiredArgsConstructor
    public static class RequestFactory implements RequestInterceptorFactory {
        public static final String INTERCEPTOR_NAME = "tracePropagator";

        @NonNull
        private final Tracer tracer;

        /**
         * Returns null for any destination other than CLASSIC or CLOUD, null included. The
         * instance it creates and the one from ResponseFactory are separate objects that meet only
         * through the request context.
         */
        @Override
        public RequestInterceptor create(Map<String, String> map, ServiceClientDefinition serviceClientDefinition) {
            RequestDestination requestDestination = serviceClientDefinition.getDestination();
            if (requestDestination != RequestDestination.CLASSIC && requestDestination != RequestDestination.CLOUD) {
                return null;
            }
            return new TraceInterceptor(tracer);
        }
    }

    @RequiredArgsConstructor
    public static class ResponseFactory implements ResponseInterceptorFactory {
        public static final String INTERCEPTOR_NAME = "traceRestorer";

        @NonNull
        private final Tracer tracer;

        /**
         * Applies the same destination rule as RequestFactory, so both sides are either created
         * together or both skipped.
         */
        @Override
        public ResponseInterceptor create(Map<String, String> map, ServiceClientDefinition serviceClientDefinition) {
            RequestDestination requestDestination = serviceClientDefinition.getDestination();
            if (requestDestination != RequestDestination.CLASSIC && requestDestination != RequestDestination.CLOUD) {
                return null;
            }
            return new TraceInterceptor(tracer);
        }
    }
}
