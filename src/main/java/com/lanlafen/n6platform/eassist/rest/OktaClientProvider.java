/*
 * Builds the external SSO authentication client through a SingleItemCache and hands out the cached
 * instance. The environment name picks the builder and the credential source. The secret template
 * config is read inside the supplier, when the cache asks for a client.
 */
package com.lanlafen.n6platform.eassist.rest;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.ServerInfoProvider;
import com.markit.n6platform.server.core.config.types.StringConfig;
import com.markit.n6platform.util.cache.SingleItemCache;
import com.lanlafen.authn.AuthNClient;
import com.lanlafen.authn.ClientCredentials;
import com.lanlafen.authn.SsoAuthNClient;

@Singleton
public class OktaClientProvider {
    private final ServerInfoProvider serverInfoProvider;

    private final StringConfig oktaSsoClientSecretTemplate;
    private SingleItemCache<SsoAuthNClient> externalOktaClient;

    @Inject
    public OktaClientProvider(@ModuleProperty("Excel.authn.sso.client.okta.secretTemplate") StringConfig oktaSsoClientSecretTemplate,
                              ServerInfoProvider serverInfoProvider) {
        this.oktaSsoClientSecretTemplate = oktaSsoClientSecretTemplate;
        this.serverInfoProvider = serverInfoProvider;
        initializeExternalOktaClient();
    }

    /**
     * Public and called from the constructor. Calling it again replaces the cache, so any client
     * built earlier is dropped. A null environment value fails here with a NullPointerException.
     */
    public void initializeExternalOktaClient() {
        String env = serverInfoProvider.getEnvironment().get();
        // "prod" and "uat", in any case, use the main builder with credentials from the template
        // plus the environment name. Every other environment uses the Uat builder with the config
        // value as a direct secret reference.
        boolean useOktaProdEnv = env.equalsIgnoreCase("prod") || env.equalsIgnoreCase("uat");
        if (useOktaProdEnv) {
            externalOktaClient = new SingleItemCache<>(() -> AuthNClient.buildExternalSsoClient(ClientCredentials.fromAwsSecretTemplate(oktaSsoClientSecretTemplate.get(), env)).build());
        } else {
            externalOktaClient = new SingleItemCache<>(() -> AuthNClient.buildExternalSsoClientUat(ClientCredentials.fromAwsSecret(oktaSsoClientSecretTemplate.get())).build());
        }
    }

    public SsoAuthNClient getExternalOktaClient() {
        return externalOktaClient.get();
    }
}
