/*
 * Runs the configured request and response interceptors around each HTTP call, for OkHttp through
 * intercept and for async-http-client through the inner RequestFilter and ResponseFilter.
 * Per-request state lives in a RequestContext that is looked up by the request-id header and
 * shared by both halves of the call. That state includes the headers the interceptors want added,
 * an optional URL override, the response headers and a counter of token renewals. When a request
 * that carried an Authorization header gets a 401 and a forced token provider is present, a fresh
 * token is forced and the request is sent again, up to maxRenewTokenAttemptCount times. After
 * response processing the context is removed from the holder.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.ServiceClientRuntimeException;
import com.syratec.service.client.auth.ForcedAuthTokenProvider;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.RequestContextHolder;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;
import com.syratec.service.client.interceptor.request.AuthorizationHeaderAppender;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.MultiValuedMap;
import org.asynchttpclient.filter.FilterContext;
import org.asynchttpclient.filter.FilterException;
import org.slf4j.MDC;

/**
 * Adapt Request Interceptor for retrofit and async-http-client library
 */
@Slf4j
@ToString
public class InterceptorAdapter implements Interceptor {

    /**
     * Context key for how many token renewals this request has had; it starts at 0 and goes up by
     * one per renewal.
     */
    private static final String RENEW_TOKEN_ATTEMPT = "renew-token";
    private static final String REQUEST_URL = "retrofit-url";
    private static final String REQUEST_ID = "retrofit-request-id";
    /**
     * Compared with that counter: with the default 1, a counter of 0 allows one renewal and a
     * counter of 1 stops any further one.
     */
    @Setter
    private int maxRenewTokenAttemptCount = 1;
    private final List<RequestInterceptor> requestInterceptors;
    private final List<ResponseInterceptor> responseInterceptors;
    private final ForcedAuthTokenProvider authTokenProvider;
    /**
     * First AuthorizationHeaderAppender among the request interceptors, or null; it turns a
     * freshly forced token into the Authorization header value.
     */
    private final AuthorizationHeaderAppender authorizationHeaderAppender;
    private final List<ThreadContextPropagatorProvider> propagatorProviders = new ArrayList<>();
    /**
     * Per-request contexts keyed by the request-id header; an entry is removed after response
     * processing or, in intercept, when sending throws.
     */
    @Getter
    private final RequestContextHolder requestContextHolder = new RequestContextHolder();
    /**
     * Lower-case header names whose values are kept out of the debug log; the key is lowercased
     * before the check, so "Authorization" matches.
     */
    private static final List<String> skipLogHeaders = new ArrayList<>();

    static {
        skipLogHeaders.add("authorization");
    }

    public InterceptorAdapter(@NonNull List<RequestInterceptor> requestInterceptors,
                              @NonNull List<ResponseInterceptor> responseInterceptors) {
        this(requestInterceptors, responseInterceptors, null);
    }

    public InterceptorAdapter(@NonNull List<RequestInterceptor> requestInterceptors,
                              @NonNull List<ResponseInterceptor> responseInterceptors,
                              ForcedAuthTokenProvider authTokenProvider) {
        this.requestInterceptors = requestInterceptors;
        this.responseInterceptors = responseInterceptors;
        this.authTokenProvider = authTokenProvider;
        // If several appenders are present, only the first in list order is used.
        this.authorizationHeaderAppender = requestInterceptors.stream()
                .filter(i -> i instanceof AuthorizationHeaderAppender)
                .map(AuthorizationHeaderAppender.class::cast)
                .findFirst()
                .orElse(null);
        // Request interceptors are added first, then response interceptors; an instance that is in
        // both lists appears twice.
        propagatorProviders.addAll(this.requestInterceptors.stream()
                .filter(requestInterceptor -> (requestInterceptor instanceof ThreadContextPropagatorProvider))
                .map(item -> ((ThreadContextPropagatorProvider)item))
                .collect(Collectors.toList()));

        propagatorProviders.addAll(this.responseInterceptors.stream()
                .filter(responseInterceptor -> (responseInterceptor instanceof ThreadContextPropagatorProvider))
                .map(item -> ((ThreadContextPropagatorProvider)item))
                .collect(Collectors.toList()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Finds the context by the request-id header the request already carries; putIfAbsent
        // keeps any existing count instead of resetting it to 0.
        val requestContext = requestContextHolder.get(chain.request().header(ContextPropagationDecorator.REQUEST_ID_HEADER));
        val requestBuilder = chain.request().newBuilder();
        requestContext.getContext().putIfAbsent(RENEW_TOKEN_ATTEMPT, 0);

        Response response;
        try {
            //request processing
            beforeRequestSent(requestContext, headersMap ->
                    headersMap.entries().forEach(entry -> {
                        // addHeader appends, so a header already on the request keeps its old
                        // value alongside the one added here.
                        requestBuilder.addHeader(entry.getKey(), entry.getValue());
                        if(!skipLogHeaders.contains(entry.getKey().toLowerCase())) {
                            log.debug("added header {} : {}", entry.getKey(), entry.getValue());
                        } else {
                            log.debug("added header {}", entry.getKey());
                        }
                    }));
            if(requestContext.shouldUrlBeChanged()) {
                log.debug("Original URL changed from {} to {}", requestContext.getUrl(), requestContext.getOverriddenUrl());
                requestBuilder.url(requestContext.getOverriddenUrl());
            }

            val builtRequest = requestBuilder.build();
            // Taken before sending, so a retry is considered only for a request that actually
            // carried an Authorization header.
            val authz = builtRequest.header("Authorization");
            //send request
            response = chain.proceed(builtRequest);

            //Response processing
            if (isRetryNeeded(authz, requestContext, response.code())) {
                //close implicitly consumed response
                response.close();
                //if session expired, try new one
                modifyUnauthorizedRequest(requestContext, response, requestBuilder);
                //send one more time
                response = chain.proceed(requestBuilder.build());
            }
        } catch (IOException | RuntimeException e) {
            // A request that fails never reaches afterResponseReceived, so its context is released here.
            requestContextHolder.remove(requestContext.getId());
            throw e;
        }

        // A copy is needed because response may be reassigned by the retry, and the lambda can
        // only capture an effectively final variable.
        Response finalResponse = response;
        afterResponseReceived(requestContext, responseHeaders -> {
            finalResponse.headers().toMultimap().forEach((key, values) -> values.forEach(value -> responseHeaders.put(key, value)));
        });

        return finalResponse;
    }

    /**
     * Example: Authorization present, forced provider set, status 401 and counter 0 with limit 1
     * gives true; a counter of 1, a 403 or a missing provider gives false.
     */
    private boolean isRetryNeeded(String authHeaderValue, RequestContext requestContext,  int responseCode) {
        Object renewTokenAttempt = requestContext.getContext().get(RENEW_TOKEN_ATTEMPT);

        return authHeaderValue != null &&
                authTokenProvider != null &&
                401 == responseCode &&
                isAttemptCountNotExceeded(renewTokenAttempt);
    }

    /**
     * Forces a new token, swaps the Authorization header on the builder and raises the counter;
     * the caller rebuilds from that same builder, so the other headers and any URL override stay
     * in place.
     */
    private Response modifyUnauthorizedRequest(RequestContext requestContext, Response unauthorizedResponse, Request.Builder initialRequest) {
        String token = authTokenProvider.getTokenForced();
        initialRequest.removeHeader("Authorization");
        val authz = authorizationHeaderAppender.getAuthz(token);
        initialRequest.addHeader("Authorization", authz);
        requestContext.getContext().compute(RENEW_TOKEN_ATTEMPT, (k,v) -> ((Integer)v) + 1);
        return unauthorizedResponse;
    }

    private boolean isAttemptCountNotExceeded(Object attemptNumber) {

        // A missing counter counts as exceeded, so no retry happens for a context that never got
        // its initial 0.
        return attemptNumber != null && (Integer)attemptNumber < maxRenewTokenAttemptCount;
    }

    /**
     * The URL and request id are in the MDC only while the request interceptors run, so their log
     * lines carry both. Interceptors run in list order, and the headers they collected are handed
     * to the caller's handler only after all of them have run.
     */
    private void beforeRequestSent(RequestContext requestContext, Consumer<MultiValuedMap<String, String>> headersHandler) {
        setContext(requestContext);
        log.debug("Request interception is started");
        requestInterceptors.stream().forEachOrdered(requestHandler -> requestHandler.processRequest(requestContext));

        headersHandler.accept(requestContext.getAdditionalRequestHeaders());
        log.debug("Request interception is finished");
        clearContext();
    }

    /**
     * Response headers are copied into the context before any response interceptor runs, so the
     * interceptors can read them; the context leaves the holder as the last step.
     */
    private void afterResponseReceived(RequestContext requestContext, Consumer<MultiValuedMap<String, String>> responseHeadersFiller) {
        if (requestContext == null) {
            throw new ServiceClientRuntimeException("A request context for the request was not found");
        }

        setContext(requestContext);

        responseHeadersFiller.accept(requestContext.getResponseHeaders());
        log.info("Response interception is started");
        responseInterceptors.stream().forEachOrdered(responseHandler -> responseHandler.processResponse(requestContext));

        log.info("Response interception is finished");
        clearContext();
        requestContextHolder.remove(requestContext.getId());
    }

    /**
     * Asks each provider for a propagator on every call, leaving out providers that return null.
     */
    public List<ThreadContextPropagator> getRequestContextPropagators() {
        return propagatorProviders.stream().map(ThreadContextPropagatorProvider::getContextPropagator).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void setContext(RequestContext requestContext) {
        MDC.put(REQUEST_URL, requestContext.getUrl());
        MDC.put(REQUEST_ID, requestContext.getId());
    }

    private void clearContext() {
        MDC.remove(REQUEST_URL);
        MDC.remove(REQUEST_ID);
    }

    /**
     * Async counterpart of the retry in intercept. On a qualifying 401 it raises the counter,
     * rewrites the Authorization header and asks for a replay; the response interceptors do not
     * run then, and the context stays in the holder for the replay, which carries the same
     * request-id header. Any other response goes to afterResponseReceived, which ends the context.
     */
    public class ResponseFilter implements org.asynchttpclient.filter.ResponseFilter {

        @SuppressWarnings("unchecked")
        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) throws FilterException {
            val requestId = ctx.getRequest().getHeaders().get(ContextPropagationDecorator.REQUEST_ID_HEADER);

            val requestContext = requestContextHolder.get(requestId);
            Integer renewTokenAttemptNumber = (Integer) requestContext.getContext().get(RENEW_TOKEN_ATTEMPT);

            if (ctx.getRequest().getHeaders().get("Authorization") != null &&
                    authTokenProvider != null &&
                    401 == ctx.getResponseStatus().getStatusCode() &&
                    isAttemptCountNotExceeded(renewTokenAttemptNumber)) {
                // With the default limit the counter goes from 0 to 1, so a second 401 on the
                // replay takes the else branch and is processed as the final response.
                requestContext.getContext().put(RENEW_TOKEN_ATTEMPT, renewTokenAttemptNumber + 1);
                modifyHeaders(requestContext, ctx.getRequest().getHeaders());
                ctx = new FilterContext.FilterContextBuilder(ctx).asyncHandler(ctx.getAsyncHandler()).request(ctx.getRequest()).responseHeaders(ctx.getResponseHeaders()).replayRequest(true).build();
            } else {
                FilterContext<T> finalCtx = ctx;
                InterceptorAdapter.this.afterResponseReceived(requestContext, responseHeaders -> {
                    finalCtx.getResponseHeaders().entries().forEach(entry -> responseHeaders.put(entry.getKey(), entry.getValue()));
                });
            }

            return ctx;
        }

        private void modifyHeaders(RequestContext requestContext, HttpHeaders headers) {
            String token = authTokenProvider.getTokenForced();
            headers.remove("Authorization");
            val authz = authorizationHeaderAppender.getAuthz(token);
            headers.add("Authorization", authz);
            // The renewed value is also recorded in the context's additional request headers.
            requestContext.getAdditionalRequestHeaders().put("Authorization", authz);
        }
    }

    /**
     * Async counterpart of the request half of intercept: interceptor headers are added in place
     * to the request's own headers, so only a URL override needs a rebuilt request.
     */
    public class RequestFilter implements org.asynchttpclient.filter.RequestFilter {
        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) throws FilterException {
            val requestId = ctx.getRequest().getHeaders().get(ContextPropagationDecorator.REQUEST_ID_HEADER);

            val requestContext = requestContextHolder.get(requestId);
            // putIfAbsent keeps any count already raised by ResponseFilter for this context.
            requestContext.getContext().putIfAbsent(RENEW_TOKEN_ATTEMPT, 0);

            beforeRequestSent(requestContext, headersMap ->
                    headersMap.entries().forEach(entry -> {
                        ctx.getRequest().getHeaders().add(entry.getKey(), entry.getValue());
                        if(!skipLogHeaders.contains(entry.getKey().toLowerCase())) {
                            log.debug("added header {} : {}", entry.getKey(), entry.getValue());
                        } else {
                            log.debug("added header {}", entry.getKey());
                        }
                    }));

            // The async handler is carried over explicitly into the new filter context.
            FilterContext.FilterContextBuilder<T> newCtxBuilder = new FilterContext.FilterContextBuilder(ctx).asyncHandler(ctx.getAsyncHandler());

            if(requestContext.shouldUrlBeChanged()) {
                log.debug("Original URL changed from {} to {}", requestContext.getUrl(), requestContext.getOverriddenUrl());
                newCtxBuilder.request(ctx.getRequest().toBuilder().setUrl(requestContext.getOverriddenUrl()).build());
            }

            return newCtxBuilder.build();
        }
    }
}
