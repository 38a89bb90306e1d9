/*
 * Runs each test against both HTTP client types. The token tests build clients with
 * ServiceClientBuilder and check the Authorization header the server got, and whether a request is
 * resent after a 401. The cleanup test builds its client with RetrofitClientFactory, so it can
 * keep the InterceptorAdapter and look into its context holder.
 */
package com.syratec.service.client;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.ForcedAuthTokenProvider;
import com.syratec.service.client.auth.ThreadContextDependent;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.InterceptorAdapter;
import com.syratec.service.client.interceptor.context.RequestContext;
import com.syratec.service.client.interceptor.request.RequestInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.val;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Token renewal after a 401 and thread-bound tokens, through a built client.
 */
class InterceptorAdapterTest extends MockServerTest {

    /**
     * Hands out its current token until forced, then switches to "renewed" and keeps it.
     */
    @AllArgsConstructor
    static class RenewingProvider implements ForcedAuthTokenProvider {
        private String token;

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public String getTokenForced() {
            // Assigns and returns in one step, so later getToken calls also get the renewed token.
            return token = "renewed";
        }
    }

    /**
     * Reads its token from a ThreadLocal, so it has a value only on a thread where the test set
     * one.
     */
    static class ThreadBoundProvider implements AuthTokenProvider, ThreadContextDependent {
        static final ThreadLocal<String> TOKEN = new ThreadLocal<>();

        @Override
        public String getToken() {
            return TOKEN.get();
        }

        @Override
        public boolean isDependent() {
            return true;
        }
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void renewsTheTokenAndResendsOnceAfter401(HttpClientType httpClientType) throws Exception {
        // The first call's two tries get 401 and then 200, and the second call's two tries get 401
        // twice.
        answer(401, 200, 401, 401);
        Api api = builder(httpClientType).setAuthTokenProvider(new RenewingProvider("old")).build();

        // The first call is sent with "old", gets 401, and is renewed and resent; the 200 is what
        // it returns.
        assertEquals(200, api.get("1").execute().code());
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"));
        assertEquals("Bearer renewed", server.takeRequest().getHeader("Authorization"));
        // The second call starts with "renewed", gets 401, is renewed and resent once, gets 401
        // again and returns it. That makes 2 requests per call and 4 in all, so no call retries
        // twice.
        assertEquals(401, api.get("2").execute().code());
        assertEquals(4, server.getRequestCount());
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void returns401WithoutCredentialsOrRenewal(HttpClientType httpClientType) throws Exception {
        // One 401 for each client; a count of 2 shows neither request was resent.
        answer(401, 401);
        // An empty token sends no credentials, so nothing is renewed even though this provider
        // could renew.
        Api withoutToken = builder(httpClientType).setAuthTokenProvider(new RenewingProvider("")).build();
        // A lambda is a plain AuthTokenProvider, not a ForcedAuthTokenProvider, so it has no way
        // to renew.
        Api notRenewing = builder(httpClientType).setAuthTokenProvider(() -> "old").build();

        assertEquals(401, withoutToken.get("1").execute().code());
        assertEquals(401, notRenewing.get("2").execute().code());
        assertEquals(2, server.getRequestCount());
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void takesAThreadBoundTokenOnTheCallingThread(HttpClientType httpClientType) throws Exception {
        answer(200);
        Api api = builder(httpClientType).setAuthTokenProvider(new ThreadBoundProvider()).build();
        // Set only on the test thread, while enqueue hands the request to another thread. The
        // header can only carry "caller" if the token was read before that hand-off.
        ThreadBoundProvider.TOKEN.set("caller");
        try {
            // Waits up to 5 seconds, so a stuck call fails the test instead of hanging it.
            api.enqueue("1").get(5, TimeUnit.SECONDS);
        } finally {
            // Cleared in finally, so the value cannot leak into other tests run on this thread.
            ThreadBoundProvider.TOKEN.remove();
        }

        assertEquals("Bearer caller", server.takeRequest().getHeader("Authorization"));
    }

    @ParameterizedTest
    @EnumSource(HttpClientType.class)
    void releasesTheContextOfAFailedRequest(HttpClientType httpClientType) throws IOException {
        // The interceptor records each context, so its id can be looked up after the failure.
        List<RequestContext> contexts = new ArrayList<>();
        val definition = new ServiceClientDefinition();
        definition.setUrl(server.url("/").toString());
        definition.setApiClass(Api.class.getName());
        definition.setClientType(httpClientType);
        // An adapter with this one request interceptor and no response interceptors.
        val adapter = new InterceptorAdapter(List.<RequestInterceptor>of(contexts::add), List.of());
        // Only url, apiClass and client type are set, and null defaults fill the rest.
        Api api = (Api) new RetrofitClientFactory().createClient(new ServiceClientDefinitionsProvider(null).getDefinition(definition), adapter);
        // Shutting the server down before the call makes the connection fail, so no response comes
        // back.
        server.shutdown();

        assertThrows(IOException.class, () -> api.get("1").execute());
        // The context the interceptor saw must have been removed from the holder by the time the
        // failed call returns.
        assertNull(adapter.getRequestContextHolder().get(contexts.get(0).getId()));
    }
}
