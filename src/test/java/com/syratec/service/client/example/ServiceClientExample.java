/*
 * Shows the usual setup of a client: a base URL, an API interface, a token provider, and a request
 * interceptor that adds a header.
 */
package com.syratec.service.client.example;

import com.sun.net.httpserver.HttpServer;
import com.syratec.service.client.ServiceClientBuilder;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import lombok.val;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Runs a small API on 127.0.0.1 that answers with the path and Authorization header it got, and
 * calls it through a client built by ServiceClientBuilder, once for each argument.
 */
public class ServiceClientExample {

    public interface FruitApi {
        @GET("fruits/{name}")
        Call<ResponseBody> get(@Path("name") String name);
    }

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, and the second 0 asks for the default backlog.
        val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The reply also echoes X-Caller, so the output shows the header the interceptor
            // added.
            val answer = ("path=" + exchange.getRequestURI().getPath()
                    + " authorization=" + exchange.getRequestHeaders().getFirst("Authorization")
                    + " caller=" + exchange.getRequestHeaders().getFirst("X-Caller")).getBytes(StandardCharsets.UTF_8);
            // The length is that of the encoded bytes rather than of the string, so any non-ASCII
            // text still fits.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();

        // The base URL ends with a slash, so the relative path fruits/{name} resolves below it.
        FruitApi api = new ServiceClientBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/", FruitApi.class)
                .setAuthTokenProvider(() -> "example-token")
                .addRequestInterceptor(context -> context.getAdditionalRequestHeaders().put("X-Caller", "example"))
                .build();

        // With no arguments it asks once for "apple" and prints path=/fruits/apple
        // authorization=Bearer example-token caller=example.
        for (String item : args.length > 0 ? args : new String[]{"apple"}) {
            System.out.println(api.get(item).execute().body().string());
        }
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }
}
