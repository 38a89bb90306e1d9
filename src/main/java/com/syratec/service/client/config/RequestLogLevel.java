/*
 * Request logging detail; the names must match OkHttp's HttpLoggingInterceptor.Level constants.
 */
package com.syratec.service.client.config;

public enum RequestLogLevel {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
