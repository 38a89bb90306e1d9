/*
 * Turns a filled-in ServiceClientDefinition into a Retrofit proxy for the API interface it names.
 * createClient wraps the HTTP call factory chosen by the client type in a
 * ContextPropagationDecorator, so each call gets its request context on the calling thread first.
 * The same InterceptorAdapter is then wired into the HTTP client: as request and response filters
 * for AsyncHttpClient, or as an OkHttp interceptor. The adapter's context holder links the two
 * stages through the request id header that the decorator sets.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.ContextPropagationDecorator;
import com.syratec.service.client.interceptor.InterceptorAdapter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.asynchttpclient.Dsl;
import org.asynchttpclient.extras.retrofit.AsyncHttpClientCall;
import org.asynchttpclient.extras.retrofit.AsyncHttpClientCallFactory;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit client of a definition over the HTTP client of its type.
 */
@Slf4j
public class RetrofitClientFactory {

    public Object createClient(ServiceClientDefinition definition, InterceptorAdapter interceptorAdapter) {
        // The decorator wraps the HTTP client's factory, so the context is created and the thread
        // propagators run inside newCall, before the HTTP client handles the request.
        val callFactory = new ContextPropagationDecorator(createCallFactory(definition, interceptorAdapter),
                interceptorAdapter, definition.getDestination());
        val retrofitBuilder = new Retrofit.Builder()
                .baseUrl(definition.getUrl())
                .callFactory(callFactory);
        // Factories are added in list order, which is the order Retrofit tries them. A null list
        // would throw here, so the definition has to be filled first.
        definition.getConverters().forEach(retrofitBuilder::addConverterFactory);
        definition.getCallAdapters().forEach(retrofitBuilder::addCallAdapterFactory);
        // An unknown class name fails here with ServiceClientRuntimeException, before any HTTP
        // call is made. The proxy is returned as Object, and the caller casts it.
        return retrofitBuilder.build().create(loadApiClass(definition.getApiClass()));
    }

    /**
     * Wraps the checked ClassNotFoundException, so createClient stays free of checked exceptions.
     */
    private Class<?> loadApiClass(String apiClass) {
        try {
            return Class.forName(apiClass);
        } catch (ClassNotFoundException e) {
            throw new ServiceClientRuntimeException("API class not found: " + apiClass, e);
        }
    }

    private Call.Factory createCallFactory(ServiceClientDefinition definition, InterceptorAdapter interceptorAdapter) {
        val config = definition.getHttpClientConfig();
        // Any other client type, OKHTTP included, falls through to the OkHttp branch below.
        if (definition.getClientType() == HttpClientType.ASYNC_HTTP_CLIENT) {
            // Both clients take their timeouts from the same HttpClientConfig. Here the adapter's
            // inner RequestFilter and ResponseFilter, each bound to this adapter instance, do the
            // interceptor work. The definition's log level is read only on the OkHttp path.
            val asyncHttpClient = Dsl.asyncHttpClient(Dsl.config()
                    .setConnectTimeout(config.getConnectTimeoutMillis())
                    .setReadTimeout(config.getReadTimeoutMillis())
                    .addRequestFilter(interceptorAdapter.new RequestFilter())
                    .addResponseFilter(interceptorAdapter.new ResponseFilter()));
            // The customizer runs for calls made by this factory, so a failed request still frees
            // its context.
            return AsyncHttpClientCallFactory.builder().httpClient(asyncHttpClient)
                    .callCustomizer(call -> releaseContextOnFailure(call, interceptorAdapter)).build();
        }
        // OkHttp's request log goes to this class's slf4j logger at info level.
        val loggingInterceptor = new HttpLoggingInterceptor(log::info);
        // Maps RequestLogLevel to HttpLoggingInterceptor.Level by constant name. The two enums
        // must therefore keep the same names (NONE, BASIC, HEADERS, BODY); an unmatched name makes
        // valueOf throw.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.valueOf(definition.getLogLevel().name()));
        // The adapter is added before the logging interceptor, so the log shows the request after
        // the adapter has changed it.
        return new OkHttpClient.Builder()
                .connectTimeout(config.getConnectTimeoutMillis(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeoutMillis(), TimeUnit.MILLISECONDS)
                .addInterceptor(interceptorAdapter)
                .addInterceptor(loggingInterceptor)
                .build();
    }

    /**
     * A request that fails never reaches the response filter, so its context is released here.
     */
    private void releaseContextOnFailure(AsyncHttpClientCall.AsyncHttpClientCallBuilder call, InterceptorAdapter interceptorAdapter) {
        // The reference carries the id from the start callback to the failure callback; a new one
        // is made each time the customizer runs.
        val requestId = new AtomicReference<String>();
        // The start callback records the id from the X-Request-Id header set by the decorator. On
        // failure, that id's context is removed from the holder, which
        // releasesTheContextOfAFailedRequest checks.
        call.onRequestStart(request -> requestId.set(request.header(ContextPropagationDecorator.REQUEST_ID_HEADER)))
                .onRequestFailure(failure -> interceptorAdapter.getRequestContextHolder().remove(requestId.get()));
    }
}
