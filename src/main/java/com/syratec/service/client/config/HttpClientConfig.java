/*
 * Connect and read timeouts in milliseconds, ten seconds each unless set.
 */
package com.syratec.service.client.config;

import lombok.Data;

@Data
public class HttpClientConfig {

    private int connectTimeoutMillis = 10000;
    private int readTimeoutMillis = 10000;
}
