/*
 * Completes a ServiceClientDefinition by copying each null field from a base definition. The base
 * is the one given at construction, or a built-in set when that is null. Fields the caller set are
 * kept, and the same object is changed and returned.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.ArrayList;

import lombok.RequiredArgsConstructor;
import lombok.val;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;

/**
 * Fills the fields a caller left null from the defaults; null defaults mean the built-in ones.
 */
@RequiredArgsConstructor
public class ServiceClientDefinitionsProvider {

    /**
     * May be null; then every call to getDefinition uses builtInDefaults.
     */
    private final ServiceClientDefinition defaults;

    public ServiceClientDefinition getDefinition(ServiceClientDefinition definition) {
        // A built-in base is created anew on each call, so its lists and config are never shared.
        // A given defaults object hands its lists and HttpClientConfig by reference to every
        // definition it fills.
        val base = defaults != null ? defaults : builtInDefaults();
        definition.setUrl(defaultIfNull(definition.getUrl(), base.getUrl()));
        definition.setApiClass(defaultIfNull(definition.getApiClass(), base.getApiClass()));
        definition.setClientType(defaultIfNull(definition.getClientType(), base.getClientType()));
        definition.setDestination(defaultIfNull(definition.getDestination(), base.getDestination()));
        definition.setHttpClientConfig(defaultIfNull(definition.getHttpClientConfig(), base.getHttpClientConfig()));
        // Only null is replaced: an empty list the caller set stays empty.
        definition.setCallAdapters(defaultIfNull(definition.getCallAdapters(), base.getCallAdapters()));
        definition.setConverters(defaultIfNull(definition.getConverters(), base.getConverters()));
        definition.setLogLevel(defaultIfNull(definition.getLogLevel(), base.getLogLevel()));
        return definition;
    }

    /**
     * Leaves url and apiClass null, so those must come from the caller or from the given defaults.
     * For example, a definition with only ASYNC_HTTP_CLIENT and CLOUD set keeps both values. It
     * gets an HttpClientConfig with 10000 ms timeouts, log level NONE and empty lists.
     */
    private static ServiceClientDefinition builtInDefaults() {
        val definition = new ServiceClientDefinition();
        definition.setClientType(HttpClientType.OKHTTP);
        definition.setDestination(RequestDestination.CLASSIC);
        definition.setHttpClientConfig(new HttpClientConfig());
        definition.setCallAdapters(new ArrayList<>());
        definition.setConverters(new ArrayList<>());
        definition.setLogLevel(RequestLogLevel.NONE);
        return definition;
    }
}
