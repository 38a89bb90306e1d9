/*
 * Sets the request's override URL to a caller-supplied function of the original URL, while the
 * original URL itself stays unchanged.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.interceptor.context.RequestContext;

import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString(onlyExplicitlyIncluded = true)
public class UrlModifier implements RequestInterceptor {

	private final Function<String, String> urlTransformation;

	@Override
	public void processRequest(final RequestContext requestContext) {
		// If the function returns null or the same URL, shouldUrlBeChanged reports false.
		requestContext.setOverriddenUrl(urlTransformation.apply(requestContext.getUrl()));
	}
}
