/*
 * Auth data of one request: fetchFromRequest keeps what follows "Bearer " in the Authorization
 * header as the token, or null.
 */
package com.lanlafen.n6platform.eassist.model;

import org.eclipse.jetty.server.Request;

public record RequestContext(String token) {
    private static final String BEARER_PREFIX = "Bearer ";

    public static RequestContext fetchFromRequest(Request request) {
        String authorization = request.getHeaders().get("Authorization");
        // The prefix match is case-sensitive, so "bearer x" yields a null token.
        boolean bearer = authorization != null && authorization.startsWith(BEARER_PREFIX);
        return new RequestContext(bearer ? authorization.substring(BEARER_PREFIX.length()) : null);
    }
}
