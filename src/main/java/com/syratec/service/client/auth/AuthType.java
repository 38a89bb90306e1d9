/*
 * Authorization schemes, each with the prefix put before the token, trailing space included.
 */
package com.syratec.service.client.auth;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum AuthType {
    BEARER("Bearer "),
    BASIC("Basic ");

    private final String prefix;
}
