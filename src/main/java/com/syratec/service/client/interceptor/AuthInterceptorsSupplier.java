/*
 * Adds one request interceptor that writes the Authorization header, using the token provider and
 * the chosen scheme's prefix.
 */
package com.syratec.service.client.interceptor;

import com.syratec.service.client.auth.AuthTokenProvider;
import com.syratec.service.client.auth.AuthType;
import com.syratec.service.client.config.ServiceClientDefinition;
import com.syratec.service.client.interceptor.request.AuthorizationHeaderAppender;
import com.syratec.service.client.interceptor.request.RequestInterceptor;
import com.syratec.service.client.interceptor.response.ResponseInterceptor;

import java.util.List;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AuthInterceptorsSupplier {

    /**
     * The generated constructor rejects null for both fields.
     */
    @NonNull
    private final AuthType authType;

    @NonNull
    private final AuthTokenProvider authTokenProvider;

    /**
     * Appends to the caller's request list, so the header's place in the interceptor order depends
     * on when supply runs. The response list and the definition are not used.
     */
    public void supply(List<RequestInterceptor> requestInterceptors, List<ResponseInterceptor> responseInterceptors,
                       ServiceClientDefinition serviceClientDefinition) {
        requestInterceptors.add(new AuthorizationHeaderAppender(authTokenProvider, authType));
    }
}
