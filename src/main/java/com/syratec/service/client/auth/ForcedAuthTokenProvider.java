package com.syratec.service.client.auth;

public interface ForcedAuthTokenProvider extends AuthTokenProvider {

    /**
     * A fresh token, asked for after the server refused the current one.
     */
    String getTokenForced();
}
