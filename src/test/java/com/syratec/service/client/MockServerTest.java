/*
 * Base for the client tests. Each test instance gets its own MockWebServer on loopback at a free
 * port, started before every test and shut down after it.
 */
package com.syratec.service.client;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * A MockWebServer on loopback and the API the tests call on it.
 */
abstract class MockServerTest {

    /**
     * get returns a Retrofit Call, and enqueue returns a CompletableFuture through Retrofit's
     * built-in adapter. text returns a plain String, which needs a scalar converter and a call
     * adapter supplied by the test.
     */
    public interface Api {
        @GET("items/{id}")
        Call<ResponseBody> get(@Path("id") String id);

        @GET("items/{id}")
        CompletableFuture<ResponseBody> enqueue(@Path("id") String id);

        @GET("text")
        String text();
    }

    protected final MockWebServer server = new MockWebServer();

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 picks a free port, which server.url then reflects.
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @AfterEach
    void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * Points the builder at the server root with the given client type; the tests add the rest.
     */
    protected ServiceClientBuilder builder(HttpClientType httpClientType) {
        return new ServiceClientBuilder(server.url("/").toString(), Api.class).setHttpClientType(httpClientType);
    }

    /**
     * Queues one response per code, in order, each with the body "answer <code>" that the tests
     * compare against.
     */
    protected void answer(int... codes) {
        for (int code : codes) {
            server.enqueue(new MockResponse().setResponseCode(code).setBody("answer " + code));
        }
    }
}
