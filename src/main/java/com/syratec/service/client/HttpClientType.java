/*
 * Names the two HTTP clients a Retrofit client can be built over.
 */
package com.syratec.service.client;

public enum HttpClientType {
    OKHTTP,
    ASYNC_HTTP_CLIENT
}
