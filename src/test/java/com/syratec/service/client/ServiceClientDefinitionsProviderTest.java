/*
 * Checks that filling a definition with null defaults keeps the fields the caller set and gives
 * built-in values to the rest.
 */
package com.syratec.service.client;

import com.syratec.service.client.config.HttpClientConfig;
import com.syratec.service.client.config.RequestDestination;
import com.syratec.service.client.config.RequestLogLevel;
import com.syratec.service.client.config.ServiceClientDefinition;

import java.util.List;

import lombok.val;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServiceClientDefinitionsProviderTest {

    @Test
    void keepsWhatTheCallerSetAndFillsTheRest() {
        // Only client type and destination are set. Both differ from the built-in OKHTTP and
        // CLASSIC, so keeping them is visible.
        val definition = new ServiceClientDefinition();
        definition.setClientType(HttpClientType.ASYNC_HTTP_CLIENT);
        definition.setDestination(RequestDestination.CLOUD);

        val filled = new ServiceClientDefinitionsProvider(null).getDefinition(definition);

        assertEquals(HttpClientType.ASYNC_HTTP_CLIENT, filled.getClientType());
        assertEquals(RequestDestination.CLOUD, filled.getDestination());
        // HttpClientConfig equality comes from @Data, so this compares the two timeouts of 10000
        // ms each.
        assertEquals(new HttpClientConfig(), filled.getHttpClientConfig());
        assertEquals(RequestLogLevel.NONE, filled.getLogLevel());
        // The lists are filled as empty lists instead of being left null.
        assertEquals(List.of(), filled.getConverters());
        assertEquals(List.of(), filled.getCallAdapters());
    }
}
