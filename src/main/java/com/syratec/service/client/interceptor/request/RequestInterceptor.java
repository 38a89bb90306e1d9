/*
 * Runs before a request is sent and changes it through the request's context.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.interceptor.context.RequestContext;

public interface RequestInterceptor {

	void processRequest(RequestContext requestContext);
}
