package com.syratec.service.client.interceptor.response;

import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

public interface ResponseInterceptorFactory {

    /**
     * Returns null where the definition needs no such interceptor.
     */
    ResponseInterceptor create(Map<String, String> map, ServiceClientDefinition serviceClientDefinition);
}
