/*
 * Supplies the token that goes into a request's Authorization header.
 */
package com.syratec.service.client.auth;

public interface AuthTokenProvider {

    String getToken();
}
