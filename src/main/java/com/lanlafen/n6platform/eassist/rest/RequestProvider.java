/*
 * Lets singleton callers reach the current Jetty request and response through injected providers.
 * Each getter asks its provider on every call, so this object holds no request state of its own.
 */
package com.lanlafen.n6platform.eassist.rest;

import com.lanlafen.n6platform.eassist.model.RequestContext;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

@Singleton
public class RequestProvider {
    private final Provider<Request> requestProvider;
    private final Provider<Response> responseProvider;

    @Inject
    public RequestProvider(Provider<Request> requestProvider, Provider<Response> responseProvider) {
        this.requestProvider = requestProvider;
        this.responseProvider = responseProvider;
    }

    public Request getRequest() {
        return requestProvider.get();
    }

    public Response getResponse() {
        return responseProvider.get();
    }

    /**
     * Builds a new RequestContext from the current request on each call, with no caching.
     */
    public RequestContext getRequestContext() {
        return RequestContext.fetchFromRequest(requestProvider.get());
    }
}
