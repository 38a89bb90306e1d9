package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.Map;

public interface RequestInterceptorFactory {

	/**
	 * Returns null where the definition needs no such interceptor.
	 */
	RequestInterceptor create(Map<String, String> map, ServiceClientDefinition serviceClientDefinition);
}
