/*
 * Request filter run at authentication priority. It takes the bearer token from RequestProvider's
 * request context. When that token is null or the external Okta client's validateToken refuses it,
 * the filter aborts with a bare 401 and no resource method runs. Otherwise it does nothing and the
 * request goes on.
 */
package com.lanlafen.n6platform.eassist.auth;

import com.lanlafen.n6platform.eassist.rest.OktaClientProvider;
import com.lanlafen.n6platform.eassist.rest.RequestProvider;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;

@Priority(Priorities.AUTHENTICATION)
public class RequestInterceptor implements ContainerRequestFilter {
    private final RequestProvider requestProvider;
    private final OktaClientProvider oktaClientProvider;

    @Inject
    public RequestInterceptor(RequestProvider requestProvider, OktaClientProvider oktaClientProvider) {
        this.requestProvider = requestProvider;
        this.oktaClientProvider = oktaClientProvider;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        String token = requestProvider.getRequestContext().token();
        // The null check comes first, so validateToken is never called with a null token.
        if (token == null || !oktaClientProvider.getExternalOktaClient().validateToken(token)) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
        }
    }
}
