/*
 * Where a request goes; the tests show that EXTERNAL requests carry no trace headers.
 */
package com.syratec.service.client.config;

public enum RequestDestination {
    CLASSIC,
    CLOUD,
    EXTERNAL
}
