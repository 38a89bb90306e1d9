/*
 * Runs when a response arrives and reads it through the request's context.
 */
package com.syratec.service.client.interceptor.response;

import com.syratec.service.client.interceptor.context.RequestContext;

public interface ResponseInterceptor {

    void processResponse(RequestContext requestContext);
}
