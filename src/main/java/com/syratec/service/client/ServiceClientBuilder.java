/*
 * Turns a service URL, an API type and optional settings into a Retrofit-based client. Setters
 * either write into a shared ServiceClientDefinition or collect request and response interceptors,
 * an auth type, a token provider and a tracer. build() resolves defaults into the definition, lets
 * the auth and then the trace supplier work on the interceptor lists and the definition, wraps the
 * lists in an InterceptorAdapter and hands both to RetrofitClientFactory. Every setter returns the
 * builder, so calls can be chained in any order before build().
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ForcedAuthTokenProvider;
import com.syratec.service.client.config.AuthorizationConfig;
import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.AuthInterceptorsSupplier;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.TraceInterceptorsSupplier;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import io.opencensus.trace.Tracer;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;
import lombok.val;

import retrofit2.CallAdapter;
import retrofit2.Converter;

@Slf4j
public class ServiceClientBuilder {

    /**
     * Filled directly by the setters until build(), where it is reassigned to whatever the
     * defaults provider returns; everything after that step works on the new value.
     */
    private ServiceClientDefinition serviceClientDefinition = new ServiceClientDefinition();

    /**
     * Kept in the order added; build() later passes these same lists to the auth and trace
     * suppliers and then to InterceptorAdapter.
     */
    private List<RequestInterceptor> requestInterceptors = new ArrayList<>();
    private List<ResponseInterceptor> responseInterceptors = new ArrayList<>();

    /**
     * Null means the default auth type, but only when a token provider is also set; a type without
     * a provider makes build() throw.
     */
    private AuthType authType;
    private AuthTokenProvider authTokenProvider;

    private Tracer tracer;

    /**
     * Stores the class's binary name from getName, so both constructors end up holding a string; a
     * nested type Foo inside Api gives "Api$Foo" with its package prefix.
     */
    public ServiceClientBuilder(@NonNull String url, @NonNull Class apiClass) {
        this(url, apiClass.getName());
    }

    public ServiceClientBuilder(@NonNull String url, @NonNull String apiClass) {
        serviceClientDefinition.setUrl(url);
        serviceClientDefinition.setApiClass(apiClass);
    }

    public ServiceClientBuilder setHttpClientType(HttpClientType httpClientType) {
        serviceClientDefinition.setClientType(httpClientType);
        return this;
    }

    public ServiceClientBuilder setRequestDestination(RequestDestination requestDestination) {
        serviceClientDefinition.setDestination(requestDestination);
        return this;
    }

    public ServiceClientBuilder setHttpClientConfiguration(HttpClientConfig httpClientConfig) {
        serviceClientDefinition.setHttpClientConfig(httpClientConfig);
        return this;
    }

    public ServiceClientBuilder addRequestInterceptor(RequestInterceptor requestInterceptor) {
        requestInterceptors.add(requestInterceptor);
        return this;
    }

    public ServiceClientBuilder addRequestInterceptors(List<RequestInterceptor> requestInterceptors) {
        this.requestInterceptors.addAll(requestInterceptors);
        return this;
    }

    public ServiceClientBuilder addResponseInterceptor(ResponseInterceptor responseInterceptor) {
        responseInterceptors.add(responseInterceptor);
        return this;
    }

    public ServiceClientBuilder addResponseInterceptors(List<ResponseInterceptor> responseInterceptors) {
        this.responseInterceptors.addAll(responseInterceptors);
        return this;
    }

    public ServiceClientBuilder setAuthType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public ServiceClientBuilder setAuthTokenProvider(AuthTokenProvider authTokenProvider) {
        this.authTokenProvider = authTokenProvider;
        return this;
    }

    public ServiceClientBuilder setTracer(Tracer tracer) {
        this.tracer = tracer;
        return this;
    }

    public ServiceClientBuilder setCallAdapters(List<CallAdapter.Factory> callAdapters) {
        serviceClientDefinition.setCallAdapters(callAdapters);
        return this;
    }

    /**
     * Creates the list on first use; after setCallAdapters the factory is appended to the list
     * that was passed in, so both kinds of call combine in order.
     */
    public ServiceClientBuilder addCallAdapters(CallAdapter.Factory callAdapter) {
        if (serviceClientDefinition.getCallAdapters() == null) {
            serviceClientDefinition.setCallAdapters(new ArrayList<>());
        }

        serviceClientDefinition.getCallAdapters().add(callAdapter);
        return this;
    }

    public ServiceClientBuilder setConverters(List<Converter.Factory> converters) {
        serviceClientDefinition.setConverters(converters);
        return this;
    }

    public ServiceClientBuilder addConverter(Converter.Factory converter) {
        if (serviceClientDefinition.getConverters() == null) {
            serviceClientDefinition.setConverters(new ArrayList<>());
        }

        serviceClientDefinition.getConverters().add(converter);
        return this;
    }

    public ServiceClientBuilder setLogLevel(RequestLogLevel logLevel){
        serviceClientDefinition.setLogLevel(logLevel);
        return this;
    }

    /**
     * Defaults are resolved first so the auth and trace suppliers see the completed definition,
     * and the adapter is built only after both have worked on the interceptor lists. The cast to T
     * is unchecked, so a wrong target type fails where the caller assigns the result.
     */
    public <T> T build() {
        applyDefault();
        addAuth();
        addTrace();

        RetrofitClientFactory retrofitClientFactory = new RetrofitClientFactory();
        // Only a ForcedAuthTokenProvider lets the adapter renew a token after a 401; any other
        // provider, or none, gives an adapter whose token provider is null, so it never retries.
        val interceptorAdapter = authTokenProvider instanceof ForcedAuthTokenProvider ?
                new InterceptorAdapter(requestInterceptors, responseInterceptors, (ForcedAuthTokenProvider) authTokenProvider) :
                new InterceptorAdapter(requestInterceptors, responseInterceptors);
        return (T) retrofitClientFactory.createClient(serviceClientDefinition, interceptorAdapter);
    }

    private void addTrace() {
        if (tracer != null) {
            new TraceInterceptorsSupplier(tracer)
                    .supply(requestInterceptors, responseInterceptors, serviceClientDefinition);
        }
    }

    private void addAuth() {
        // Example: setAuthType without setAuthTokenProvider throws here, while
        // setAuthTokenProvider alone falls back to DEFAULT_AUTH_TYPE through getAuthType.
        if (authTokenProvider == null && authType != null) {
            throw new ServiceClientRuntimeException("Invalid configuration: authType and authTokenProvider are inconsistent.");
        }
        if (authTokenProvider != null) {
            new AuthInterceptorsSupplier(getAuthType(), authTokenProvider)
                    .supply(requestInterceptors, responseInterceptors, serviceClientDefinition);
        }
    }

    private void applyDefault() {
        // The definition built so far goes through the provider, and its result replaces it for
        // the rest of build().
        val serviceClientDefinitionsProvider = new ServiceClientDefinitionsProvider(null);
        serviceClientDefinition = serviceClientDefinitionsProvider.getDefinition(serviceClientDefinition);
    }

    private AuthType getAuthType() {
        return authType == null ? AuthorizationConfig.DEFAULT_AUTH_TYPE : authType;
    }
}
