// Stand-in for the N6 platform server, the host program: it installs the eAssist module with settings from -D properties.
package com.markit.n6platform.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.N6Module;
import com.markit.n6platform.server.core.config.ServerInfoProvider;
import com.markit.n6platform.server.core.config.internal.ModuleConfiguration;
import com.markit.n6platform.server.core.config.types.IntegerConfig;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.server.core.lifecycle.LifeCycleManager;
import com.lanlafen.n6platform.eassist.EAssistModule;

import java.time.Clock;
import java.util.List;

public class N6Server {
    public static void main(String[] args) throws Exception {
        LifeCycleManager lifeCycleManager = Guice.createInjector(new HostModule(), new EAssistModule()).getInstance(LifeCycleManager.class);
        Runtime.getRuntime().addShutdownHook(new Thread(lifeCycleManager::shutdown));
        lifeCycleManager.start();
        Thread.currentThread().join();
    }

    public static class HostModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(Clock.class).toInstance(Clock.systemUTC());
            bind(ModuleConfiguration.class).toInstance(new ModuleConfiguration(List.of(new N6Module("EAssist for Excel Add-in", "ui"))));
            bind(ServerInfoProvider.class).toInstance(new ServerInfoProvider(System.getProperty("n6.buildNumber", "1.0.0"),
                    new StringConfig(System.getProperty("n6.environment", "dev"))));
        }

        @Provides
        @Singleton
        @ModuleProperty("Eassist.rest.port")
        IntegerConfig restPort() {
            return new IntegerConfig(Integer.getInteger("Eassist.rest.port", 8080));
        }

        @Provides
        @ModuleProperty("Excel.authn.sso.client.okta.secretTemplate")
        StringConfig oktaSecretTemplate() {
            return new StringConfig(System.getProperty("Excel.authn.sso.client.okta.secretTemplate", "eassist/%s/okta"));
        }

        @Provides
        @ModuleProperty("Eassist.url")
        StringConfig eassistUrl() {
            return new StringConfig(System.getProperty("Eassist.url"));
        }

        @Provides
        @ModuleProperty("Eassist.llm.url")
        StringConfig llmUrl() {
            return new StringConfig(System.getProperty("Eassist.llm.url", "http://localhost:8081/v1/chat/completions"));
        }
    }
}
