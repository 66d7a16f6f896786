/*
 * HK2 binder for Jersey: it hands Jersey the OktaClientProvider that Guice builds, and lets HK2
 * create RequestProvider itself as a singleton.
 */
package org.glassfish.jersey.internal.inject;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanlafen.n6platform.eassist.rest.OktaClientProvider;
import com.lanlafen.n6platform.eassist.rest.RequestProvider;

import jakarta.inject.Singleton;

public class GuiceBridgeBinder extends AbstractBinder {
    private final Injector injector;

    @Inject
    public GuiceBridgeBinder(Injector injector) {
        this.injector = injector;
    }

    @Override
    protected void configure() {
        // Fetched from Guice once, when configure runs, and bound as a fixed instance.
        bind(injector.getInstance(OktaClientProvider.class)).to(OktaClientProvider.class);
        bindAsContract(RequestProvider.class).in(Singleton.class);
    }
}
