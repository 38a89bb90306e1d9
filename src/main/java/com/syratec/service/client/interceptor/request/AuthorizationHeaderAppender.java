/*
 * Adds an Authorization header to requests, made of the auth type's prefix followed by a token.
 * When the token provider reports itself thread-context dependent, the supplied propagator fetches
 * a token when it runs and stores it in the request context under a random key. processRequest
 * then takes that cached token instead of asking the provider again. Any failure while obtaining
 * the token is turned into a 401 HttpException.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.rest.exceptions.HttpException;
import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ThreadContextDependent;
import com.syratec.service.client.interceptor.ThreadContextPropagatorProvider;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.context.ThreadContextPropagator;

import java.util.UUID;

import javax.annotation.Nullable;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@RequiredArgsConstructor
@ToString(onlyExplicitlyIncluded = true)
public class AuthorizationHeaderAppender implements RequestInterceptor, ThreadContextPropagatorProvider {

	public static final String AUTHORIZATION_HEADER = "Authorization";

	/**
	 * The key is random per class load, so it is unlikely to collide with other entries in the
	 * context map.
	 */
	public static final String CACHED_TOKEN_KEY = UUID.randomUUID().toString();

	@NonNull
	private final AuthTokenProvider authTokenProvider;

	@NonNull
	@ToString.Include
	private final AuthType authType;

	@Override
	public void processRequest(final RequestContext requestContext) {
		try {
			final String token = getActualToken(requestContext);

			// A null or blank token leaves the request without the header; only a warning is
			// logged.
			if (StringUtils.isNotBlank(token)) {
				final String authZ = getAuthz(token);
				requestContext.getAdditionalRequestHeaders().put(AUTHORIZATION_HEADER, authZ);
			} else {
				log.warn("Auth token is empty");
			}
		} catch (final Throwable t) {
			// Catching Throwable means errors are also reported as 401, and the original cause
			// appears only in the log.
			log.error("Caught an exception during acquiring an authZ token", t);
			throw HttpException.with(401);
		}
	}

	public String getAuthz(final String token) {
		// The prefix is joined as is, so any separator such as a space must be part of the prefix.
		return authType.getPrefix() + token;
	}

	// A token cached by the context propagator takes precedence over a freshly acquired one
	private String getActualToken(RequestContext requestContext) {
		// remove rather than get, so a cached token is used once and a later call on the same
		// context asks the provider again.
		final String cachedToken = (String) requestContext.getContext().remove(CACHED_TOKEN_KEY);
		return cachedToken != null
				? cachedToken
				: authTokenProvider.getToken();
	}

	@Override
	@Nullable
	public ThreadContextPropagator getContextPropagator() {
		final boolean threadContextDependent =
				authTokenProvider instanceof ThreadContextDependent && ((ThreadContextDependent) authTokenProvider).isDependent();

		// Null means no propagator is needed, and the token is then fetched inside processRequest.
		return threadContextDependent
				? requestContext -> requestContext.getContext().put(CACHED_TOKEN_KEY, authTokenProvider.getToken())
				: null;
	}
}
