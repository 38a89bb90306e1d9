/*
 * Tests ServiceClientBuilder end to end against the MockWebServer, mostly once per HttpClientType.
 * They cover calls by execute and by enqueue, the choice of HTTP client, converters and call
 * adapters, and request and response interceptors. They also cover the Authorization header,
 * OpenCensus tracing and the read timeout. Two tests check that build fails for an unknown API
 * class and for an auth type without a token provider.
 */
package com.syratec.service.client;

import com.syratec.rest.exceptions.HttpException;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.request.UrlModifier;

import io.opencensus.common.Scope;
import io.opencensus.trace.Tracing;
import io.opencensus.implcore.trace.RecordEventsSpanImpl;
import io.opencensus.trace.samplers.Samplers;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.val;

import okhttp3.mockwebserver.MockResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceClientBuilderTest extends MockServerTest {

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void callsTheApiWithExecuteAndEnqueue(HttpClientType httpClientType) throws Exception {
        // Two answers, used in order by the two calls below.
        answer(200, 201);
        // Builds from the class name as a string, which the factory loads with Class.forName.
        Api api = new ServiceClientBuilder(server.url("/").toString(), Api.class.getName())
                .setHttpClientType(httpClientType).build();

        assertEquals("answer 200", api.get("1").execute().body().string());
        // enqueue yields the body itself, and the 5-second wait keeps a stuck call from hanging
        // the test.
        assertEquals("answer 201", api.enqueue("2").get(5, TimeUnit.SECONDS).string());
        assertEquals("/items/1", server.takeRequest().getPath());
        assertEquals("/items/2", server.takeRequest().getPath());
    }

    @Test
    void unknownApiClassFailsBuild() {
        // No class loader can find this name, so build must fail with
        // ServiceClientRuntimeException instead of ClassNotFoundException.
        val builder = new ServiceClientBuilder(server.url("/").toString(), "com.example.Missing$Api");
        assertThrows(ServiceClientRuntimeException.class, builder::build);
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void sendsThroughTheChosenHttpClient(HttpClientType httpClientType) throws Exception {
        answer(200);
        // The explicit <Api> fixes build's generic return type, which cannot be inferred when a
        // call is chained on the result.
        builder(httpClientType).<Api>build().get("1").execute();
        val userAgent = server.takeRequest().getHeader("User-Agent");
        // Each client sends its own default User-Agent, "okhttp/" or "AHC/", which shows which
        // client carried the request. The header value is also the failure message.
        assertTrue(userAgent.startsWith(httpClientType == HttpClientType.OKHTTP ? "okhttp/" : "AHC/"), userAgent);
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void handsConvertersAndCallAdaptersToRetrofit(HttpClientType httpClientType) {
        answer(200);
        // Accepts only String return types and runs the call synchronously, returning the body.
        // For any other type it returns null, so Retrofit tries the next factory.
        CallAdapter.Factory executing = new CallAdapter.Factory() {
            @Override
            public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
                return returnType != String.class ? null : new CallAdapter<String, String>() {
                    @Override
                    public Type responseType() {
                        return String.class;
                    }

                    @Override
                    public String adapt(Call<String> call) {
                        try {
                            return call.execute().body();
                        } catch (IOException e) {
                            // Wraps the checked IOException, since adapt cannot throw it.
                            throw new IllegalStateException(e);
                        }
                    }
                };
            }
        };
        // The scalars converter reads the body as a String. Log level BODY also runs the mapping
        // to OkHttp's logging levels.
        Api api = builder(httpClientType)
                .addConverter(ScalarsConverterFactory.create())
                .setCallAdapters(new ArrayList<>(List.of(executing)))
                .setLogLevel(RequestLogLevel.BODY)
                .build();

        // "answer 200" comes back only if both the converter and the call adapter reached
        // Retrofit.
        assertEquals("answer 200", api.text());
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void runsRequestInterceptorsInOrderAndSendsTheirHeaders(HttpClientType httpClientType) throws Exception {
        answer(200);
        // One interceptor is added on its own and one inside a list, and both put X-Order into the
        // additional headers.
        builder(httpClientType)
                .addRequestInterceptor(context -> context.getAdditionalRequestHeaders().put("X-Order", "1"))
                .addRequestInterceptors(List.of(context -> context.getAdditionalRequestHeaders().put("X-Order", "2")))
                .<Api>build().get("1").execute();

        // Both values arrive as separate headers, "1" before "2", in the order the interceptors
        // were added.
        assertEquals(List.of("1", "2"), server.takeRequest().getHeaders().values("X-Order"));
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void urlModifierChangesWhereTheRequestGoes(HttpClientType httpClientType) throws Exception {
        answer(200);
        builder(httpClientType)
                .addRequestInterceptor(new UrlModifier(url -> url.replace("/items/", "/moved/")))
                .<Api>build().get("1").execute();

        assertEquals("/moved/1", server.takeRequest().getPath());
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void responseInterceptorsSeeTheResponseHeaders(HttpClientType httpClientType) throws Exception {
        // MockResponse defaults to status 200; this one adds an extra header.
        server.enqueue(new MockResponse().addHeader("x-answer", "42"));
        List<String> seen = new ArrayList<>();
        builder(httpClientType)
                .addResponseInterceptor(context -> seen.addAll(context.getResponseHeaders().get("x-answer")))
                .<Api>build().get("1").execute();

        assertEquals(List.of("42"), seen);
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void sendsTheAuthorizationOfTheProvider(HttpClientType httpClientType) throws Exception {
        // Three answers for the three clients built below.
        answer(200, 200, 200);
        builder(httpClientType).setAuthTokenProvider(() -> "token").<Api>build().get("1").execute();
        builder(httpClientType).setAuthTokenProvider(() -> "token").setAuthType(AuthType.BASIC).<Api>build().get("2").execute();
        // The first client uses the default Bearer scheme, the second switches the prefix to
        // Basic, and the third has a blank token.
        builder(httpClientType).setAuthTokenProvider(() -> " ").<Api>build().get("3").execute();

        assertEquals("Bearer token", server.takeRequest().getHeader("Authorization"));
        assertEquals("Basic token", server.takeRequest().getHeader("Authorization"));
        // A blank token leads to no Authorization header at all.
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void throwingProviderFailsTheCallWith401(HttpClientType httpClientType) {
        // A provider that throws instead of returning a token.
        Api api = builder(httpClientType).setAuthTokenProvider(() -> {
            throw new IllegalStateException("no token");
        }).build();

        val failure = assertThrows(Exception.class, () -> api.get("1").execute());
        // The HttpException may be wrapped, so it is looked for anywhere in the cause chain.
        val httpException = ExceptionUtils.throwableOfType(failure, HttpException.class);
        assertEquals(401, httpException.getStatus());
        // The provider's failure becomes status 401 before anything is sent, so the server sees no
        // request.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    void authTypeWithoutProviderFailsBuild() {
        // Choosing BASIC without a token provider must make build fail.
        val builder = builder(HttpClientType.OKHTTP).setAuthType(AuthType.BASIC);
        assertThrows(ServiceClientRuntimeException.class, builder::build);
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void tracesClassicRequestsAndNotExternalOnes(HttpClientType httpClientType) throws Exception {
        answer(200, 200, 200);
        val tracer = Tracing.getTracer();
        List<RequestContext> contexts = new ArrayList<>();
        // The caller span is always sampled, so it and its child spans are recorded.
        val callerSpan = tracer.spanBuilder("caller").setSampler(Samplers.alwaysSample()).startSpan();
        try (Scope ignored = tracer.withSpan(callerSpan)) {
            // The recording interceptor keeps each context; the first context's SPAN entry holds
            // the client span.
            Api api = builder(httpClientType).setTracer(tracer).addRequestInterceptor(contexts::add).build();
            api.get("1").execute();
            api.enqueue("2").get(5, TimeUnit.SECONDS);
            // A separate client with an EXTERNAL destination sends the third request.
            builder(httpClientType).setTracer(tracer).setRequestDestination(RequestDestination.EXTERNAL)
                    .<Api>build().get("3").execute();
        }

        val clientSpan = (RecordEventsSpanImpl) contexts.get(0).getContext().get("SPAN");
        // The client span of the first, synchronous call is a child of the caller span made
        // current by withSpan.
        assertEquals(callerSpan.getContext().getSpanId(), clientSpan.toSpanData().getParentSpanId());
        // The first request carries the client span's id as B3 lowercase hex.
        assertEquals(List.of(clientSpan.getContext().getSpanId().toLowerBase16()), server.takeRequest().getHeaders().values("X-B3-SpanId"));
        // The second, enqueued request still carries the caller's trace id.
        assertEquals(List.of(callerSpan.getContext().getTraceId().toLowerBase16()), server.takeRequest().getHeaders().values("X-B3-TraceId"));
        // The client span has ended by the time the call returned.
        assertNotNull(clientSpan.toSpanData().getEndTimestamp());
        // The third request, to EXTERNAL, has no trace header.
        assertNull(server.takeRequest().getHeader("X-B3-TraceId"));
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void appliesTheReadTimeout(HttpClientType httpClientType) {
        // The headers are held back for 3 seconds, against a read timeout of 300 ms set below.
        server.enqueue(new MockResponse().setHeadersDelay(3, TimeUnit.SECONDS));
        val httpClientConfig = new HttpClientConfig();
        httpClientConfig.setReadTimeoutMillis(300);
        Api api = builder(httpClientType).setHttpClientConfiguration(httpClientConfig).build();

        // With both clients, the timeout surfaces as an IOException from execute.
        assertThrows(IOException.class, () -> api.get("1").execute());
    }
}
