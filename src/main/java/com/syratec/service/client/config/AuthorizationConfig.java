/*
 * Holds the scheme used when none is chosen; the class cannot be instantiated.
 */
package com.syratec.service.client.config;

import com.syratec.service.client.auth.AuthType;

public final class AuthorizationConfig {

    public static final AuthType DEFAULT_AUTH_TYPE = AuthType.BEARER;

    private AuthorizationConfig() {
    }
}
