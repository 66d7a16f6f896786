/*
 * Gives the host and port of the Eassist.url setting, parsing it as a URI on every call.
 */
package com.lanlafen.n6platform.eassist.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.server.core.config.ModuleProperty;
import com.markit.n6platform.server.core.config.types.StringConfig;

import java.net.URI;
import java.util.Objects;

@Singleton
public class EAssistUrlService {
    private final StringConfig eassistUrl;

    @Inject
    public EAssistUrlService(@ModuleProperty("Eassist.url") StringConfig eassistUrl) {
        this.eassistUrl = eassistUrl;
    }

    public String getDns() {
        return eassistUrl.get() == null ? null : URI.create(eassistUrl.get()).getHost();
    }

    public int getPort() {
        // Unlike getDns, a missing setting throws; a URL with no explicit port gives -1.
        return URI.create(Objects.requireNonNull(eassistUrl.get(), "Eassist.url is not set.")).getPort();
    }
}
