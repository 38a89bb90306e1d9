/*
 * Holds the state of one outgoing request as interceptors and thread context propagators see it.
 * The id, URL and destination are fixed at construction. The extra request headers, the response
 * headers, a free-form key-value map and an optional replacement URL stay mutable.
 */
package com.syratec.service.client.interceptor.context;

import com.syratec.service.client.config.RequestDestination;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

@Getter
@ToString
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class RequestContext {

    private final String id;

    /**
     * Lombok's generated constructor throws NullPointerException when url is null; id and
     * destination get no such check.
     */
    @NonNull
    private final String url;

    private final RequestDestination requestDestination;

    private MultiValuedMap<String, String> additionalRequestHeaders = new ArrayListValuedHashMap<>();

    private MultiValuedMap<String, String> responseHeaders = new ArrayListValuedHashMap<>();

    /**
     * Scratch space shared by propagators and interceptors; for example, the authorization
     * appender stores a token here and later removes it.
     */
    private Map<String, Object> context = new HashMap<>();

    @Setter
    private String overriddenUrl;

    public void apply(List<ThreadContextPropagator> threadContextPropagators) {
        threadContextPropagators.stream()
                .forEach(propagator -> propagator.accept(this));
    }

    /**
     * Example: with url "a", an override of "b" gives true, while an override of "a" or null gives
     * false.
     */
    public boolean shouldUrlBeChanged() {
        return overriddenUrl != null && !Objects.equals(url, overriddenUrl);
    }
}
