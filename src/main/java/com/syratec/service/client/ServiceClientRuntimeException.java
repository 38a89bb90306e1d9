/*
 * Unchecked exception for failures while building a client, such as an API class that cannot be
 * loaded.
 */
package com.syratec.service.client;

public class ServiceClientRuntimeException extends RuntimeException {

    public ServiceClientRuntimeException(String message) {
        super(message);
    }

    public ServiceClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
