/*
 * Guice module binding the REST server as an eager singleton, which is built as soon as the
 * injector is created.
 */
package com.lanlafen.n6platform.eassist;

import com.google.inject.AbstractModule;
import com.lanlafen.n6platform.eassist.rest.EAssistRestServer;

public class EAssistModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(EAssistRestServer.class).asEagerSingleton();
    }
}
