/*
 * Mutable settings from which RetrofitClientFactory builds one client.
 */
package com.syratec.service.client.config;

import com.syratec.service.client.HttpClientType;

import java.util.List;

import lombok.Data;

import retrofit2.CallAdapter;
import retrofit2.Converter;

/**
 * Every field stays null until set; ServiceClientDefinitionsProvider fills the rest.
 */
@Data
public class ServiceClientDefinition {

    /**
     * Base URL handed to Retrofit.
     */
    private String url;
    /**
     * Fully qualified interface name, loaded with Class.forName.
     */
    private String apiClass;
    private HttpClientType clientType;
    private RequestDestination destination;
    private HttpClientConfig httpClientConfig;
    /**
     * A null list is replaced by the defaults, while an empty list is kept as set.
     */
    private List<CallAdapter.Factory> callAdapters;
    private List<Converter.Factory> converters;
    private RequestLogLevel logLevel;
}
