/*
 * Tests two request interceptors on contexts built by a shared RequestContextHolder. In the first
 * test, an authorization appender is fed by a counting, thread-dependent token provider. In the
 * second, a URL modifier should mark the context for a URL change only when its function returns a
 * different URL.
 */
package com.syratec.service.client.interceptor.request;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.auth.ThreadContextDependent;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.interceptor.context.RequestContextHolder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.val;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestInterceptorsTest {

	private final RequestContextHolder requestContextHolder = new RequestContextHolder();

	/**
	 * Joins both interfaces so one anonymous class can act as token provider and thread-dependent
	 * marker.
	 */
	interface ThreadBoundProvider extends AuthTokenProvider, ThreadContextDependent {
	}

	@Test
	void cachedTokenServesOnceThenAFreshOneIsFetched() {
		val calls = new AtomicInteger();
		ThreadBoundProvider provider = new ThreadBoundProvider() {
			@Override
			public String getToken() {
				// Each call yields a new token, "t1" then "t2", so the header values show how many
				// fetches happened.
				return "t" + calls.incrementAndGet();
			}

			@Override
			public boolean isDependent() {
				return true;
			}
		};
		val appender = new AuthorizationHeaderAppender(provider, AuthType.BEARER);
		val context = requestContextHolder.create("http://127.0.0.1/a", RequestDestination.CLASSIC);

		// The propagator runs before processing; the assertion expects one header value per
		// request, in call order.
		appender.getContextPropagator().accept(context);
		appender.processRequest(context);
		appender.processRequest(context);

		assertEquals(List.of("Bearer t1", "Bearer t2"), context.getAdditionalRequestHeaders().get(AuthorizationHeaderAppender.AUTHORIZATION_HEADER));
	}

	@Test
	void urlModifierReturningTheSameUrlLeavesTheRequestAlone() {
		val context = requestContextHolder.create("http://127.0.0.1/a", RequestDestination.CLASSIC);

		// The identity function leaves the flag false, while appending "/b" makes it true.
		new UrlModifier(url -> url).processRequest(context);
		assertFalse(context.shouldUrlBeChanged());
		new UrlModifier(url -> url + "/b").processRequest(context);
		assertTrue(context.shouldUrlBeChanged());
	}
}
